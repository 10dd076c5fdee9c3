/*
 * Login screen for the preview build. The e-mail and password path and the preview-code path both
 * call into Shop and share one listener. On success the listener stores the shop's id, API key and
 * the shop itself in MyApplication, then restarts at the splash screen in a fresh task. There,
 * initialShopAndTheme() sees previewShop.id equal SHOP_ID and uses this shop.
 */
package com.garronia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ServerResponse;
import com.garronia.model.Shop;
import com.garronia.single_theme.SplashActivity;

/**
 * Preview build's login: the shop owner's e-mail and password, or a preview code, choose the shop
 * whose id, API key and details the app then uses.
 */
public class LoginManagerUserPasswordActivity extends Activity {
    private MyApplication myApplication;
    private ProgressDialog progressDialog;
    private EditText txtEmail, txtPassword, txtPreviewCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_manager);
        // The application context is the MyApplication instance, so the cast gives the shared
        // state.
        myApplication = (MyApplication) getApplicationContext();
        // A logout leaves no shop logged in until the next login.
        myApplication.SHOP_ID = 0;

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wait_a_sec));
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtPreviewCode = (EditText) findViewById(R.id.txtPreviewCode);
    }

    public void showProgress(boolean isShow) {
        if (isShow) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

    public void loginAction(View v) {
        String email = txtEmail.getText().toString().trim();
        String password = txtPassword.getText().toString();
        // The e-mail is trimmed but the password is not, so spaces in a password are kept. A
        // password of only spaces passes this check.
        if (email.equals("") || password.equals("")) {
            alert(getString(R.string.error_enter_all_required_field));
            return;
        }
        // The reply arrives later through mShopListener.
        Shop.loginToShop(this, email, password, mShopListener);
    }

    public void previewCodeAction(View v) {
        String previewCode = txtPreviewCode.getText().toString().trim();
        if (previewCode.equals("")) {
            alert(getString(R.string.error_enter_all_required_field));
            return;
        }
        Shop.searchByPreviewCode(this, previewCode, mShopListener);
    }

    /**
     * Gets either a shop or an error; on error nothing in MyApplication changes.
     */
    private final Shop.OnResponseListener mShopListener = new Shop.OnResponseListener() {
        @Override
        public void onGetListener(Shop result, ServerResponse error) {
            if (error != null) {
                alert(error.detail);
                return;
            }
            // Set together so that SHOP_ID equals previewShop.id, the condition
            // initialShopAndTheme() checks. The following API calls then use the shop's key.
            myApplication.SHOP_ID = result.id;
            myApplication.API_KEY = result.api_key;
            myApplication.previewShop = result;
            Intent i = new Intent(LoginManagerUserPasswordActivity.this, SplashActivity.class);
            // Clears the whole back stack, so the splash screen starts a new task and Back cannot
            // return to the login.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
        }
    };

    /**
     * One OK button with no action; the dialog only dismisses.
     */
    private void alert(String message) {
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }
}
