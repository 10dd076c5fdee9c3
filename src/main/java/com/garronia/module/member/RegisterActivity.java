/*
 * Collects email, name, last name and password twice, checks them locally, then calls
 * User.register. On success, the returned member becomes ApplicationInstance.user, which logs them
 * in, and the screen finishes with RESULT_OK.
 */
package com.garronia.module.member;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import co.th.nister.libraryproject.ValidateHelper;

import com.garronia.app.R;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.ServerResponse;
import com.garronia.model.User;
import com.garronia.single_theme.AbstractActivity;

/**
 * Registers a new member; on success the member is logged in and the screen returns RESULT_OK.
 */
public class RegisterActivity extends AbstractActivity {
	private EditText mTxtEmail, mTxtName, mTxtLastname, mTxtPassword, mTxtConfPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		if (!forceStartSplashscreen) {
			_outletObject();
		}
	}

	@Override
	protected void _outletObject() {
		super._outletObject();
		setTitleApplication(getString(R.string.register));
		mTxtEmail = (EditText) findViewById(R.id.txtEmail);
		mTxtName = (EditText) findViewById(R.id.txtName);
		mTxtLastname = (EditText) findViewById(R.id.txtLastname);
		mTxtPassword = (EditText) findViewById(R.id.txtPassword);
		mTxtConfPassword = (EditText) findViewById(R.id.txtConfPassword);
	}

	public void submitAction(View v) {
		// The email is trimmed before it is checked and sent; the password is kept exactly as
		// typed.
		String email = mTxtEmail.getText().toString().trim();
		String password = mTxtPassword.getText().toString();
		// Checks run in order: required fields, then email format, then the confirmation match.
		// Only the first failure is shown, and nothing is sent unless all three pass.
		if (TextUtils.isEmpty(email) || TextUtils.isEmpty(mTxtName.getText()) || TextUtils.isEmpty(mTxtLastname.getText())
				|| TextUtils.isEmpty(password)) {
			simpleAlert(getString(R.string.error), getString(R.string.error_enter_all_required_field));
		} else if (!ValidateHelper.isEmailValid(email)) {
			simpleAlert(getString(R.string.error_invalid_email_address), getString(R.string.error_invalid_email_address_desc));
		} else if (!password.equals(mTxtConfPassword.getText().toString())) {
			simpleAlert(getString(R.string.error), getString(R.string.error_password_mismatch_confirm_password));
		} else {
			// Name and last name are sent untrimmed, exactly as typed.
			User.register(this, email, mTxtName.getText().toString(), mTxtLastname.getText().toString(), password, new User.OnLoginListener() {
				@Override
				public void onEventListener(User user, ServerResponse error) {
					if (error == null) {
						// The new member is stored globally, so the rest of the app sees them as
						// logged in.
						ApplicationInstance.user = user;
						setResult(RESULT_OK);
						finish();
					} else if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
						errorShopClose(error.detail);
					} else {
						simpleAlert(getString(R.string.error), error.detail);
					}
				}
			});
		}
	}

	public void closeAction(View v) {
		finish();
	}
}
