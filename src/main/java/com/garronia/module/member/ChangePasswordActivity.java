/*
 * Lets a signed-in member change their password. _outletObject binds the three text fields, and
 * the layout's buttons call submitAction or cancelAction. submitAction checks that every field is
 * filled and that the new and confirm values match, then hashes each value and passes them to
 * User.changePassword. That call's listener either clears the form and shows a dialog that closes
 * the screen, or reports the server error.
 */
package com.garronia.module.member;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import co.th.nister.libraryproject.InputHelper;
import co.th.nister.libraryproject.StringHelper;

import com.garronia.app.R;
import com.garronia.model.ServerResponse;
import com.garronia.model.User;
import com.garronia.single_theme.AbstractActivity;

public class ChangePasswordActivity extends AbstractActivity {
	
	private EditText mTxtOldPassword;
	private EditText mTxtNewPassword;
	private EditText mTxtConfPassword;

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_change_password );
		// View binding is skipped while forceStartSplashscreen is set, so in that case the three
		// fields stay null.
		if ( !forceStartSplashscreen ) {
			_outletObject();
		}
	}
	
	@Override
	protected void _outletObject() {
		super._outletObject();
		setTitleApplication("Change Password");
		
		mTxtOldPassword = (EditText) findViewById( R.id.txtOldPassword );
		mTxtNewPassword = (EditText) findViewById( R.id.txtNewPassword );
		mTxtConfPassword = (EditText) findViewById( R.id.txtConfPassword );
	}
	
	public void submitAction( View v ) 
	{
		if ( !TextUtils.isEmpty(mTxtOldPassword.getText().toString()) 
				&& !TextUtils.isEmpty(mTxtNewPassword.getText().toString()) 
				&& !TextUtils.isEmpty(mTxtConfPassword.getText().toString()) ) {

			// Validate Confirm Password
			if ( !mTxtNewPassword.getText().toString().equals(mTxtConfPassword.getText().toString()) ) {
				simpleAlert( getString(R.string.error), getString(R.string.error_password_mismatch_confirm_password) );
				return;
			}
			
			// Each field is sent as StringHelper.SHA1 of the typed text with
			// myApplication.SALT_KEY appended, so only hashed values reach User.changePassword.
			// The confirm hash is sent as well, even though equality was already checked above.
			User.changePassword(this, 
					StringHelper.SHA1(mTxtOldPassword.getText().toString().concat(myApplication.SALT_KEY)), 
					StringHelper.SHA1(mTxtNewPassword.getText().toString().concat(myApplication.SALT_KEY)), 
					StringHelper.SHA1(mTxtConfPassword.getText().toString().concat(myApplication.SALT_KEY)), 
				new User.OnChangePasswordListener() {
				@Override
				public void onEventListener( User user, ServerResponse error ) {
					// A null error means success. The fields are cleared first so the old values
					// are not left on screen behind the dialog.
					if ( error == null ) {
						mTxtOldPassword.setText( "" );
						mTxtNewPassword.setText( "" );
						mTxtConfPassword.setText( "" );
						
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangePasswordActivity.this)
							.setTitle(R.string.completed)
							.setMessage(getString(R.string.password_was_changed))
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
					            public void onClick(DialogInterface dialog, int which) {
									try {
										InputHelper.hiddenKeyboard( ChangePasswordActivity.this );
									} 
									catch ( Exception e ) {
										e.printStackTrace();
									}
									// The screen closes only when the dialog's OK is pressed. The
									// keyboard is hidden first, and a failure there is only
									// logged, so finish still runs.
									finish();
					            }
							});
						alertDialog.show();
					}
					else {
						// The shop-closed code gets its own handler; every other error shows its
						// detail text in a plain alert.
						if ( error.code.equals(myApplication.SHOP_CLOSE_CODE) )
							errorShopClose( error.detail );
						else
							simpleAlert( getString(R.string.error), error.detail );
					}
				}
			});
		}
		else {
			simpleAlert( getString(R.string.error), getString(R.string.error_enter_all_required_field) );
		}
	}
	
	public void cancelAction( View v ) 
	{
		finish();
	}

}
