/*
 * Edits the logged-in member's name and last name. The fields are prefilled from
 * ApplicationInstance.user. After a successful User.editProfile, the global member is replaced
 * with the reply and the screen finishes with RESULT_OK.
 */
package com.garronia.module.member;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garronia.app.R;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.ServerResponse;
import com.garronia.model.User;
import com.garronia.single_theme.AbstractActivity;

/**
 * Edits the logged-in member's name and last name.
 */
public class EditProfileActivity extends AbstractActivity {
	private EditText mTxtName, mTxtLastname;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		if (!forceStartSplashscreen) {
			_outletObject();
		}
	}

	@Override
	protected void _outletObject() {
		super._outletObject();
		setTitleApplication(getString(R.string.edit_profile));
		mTxtName = (EditText) findViewById(R.id.txtName);
		mTxtLastname = (EditText) findViewById(R.id.txtLastname);
		// Needs a logged-in member; with none, ApplicationInstance.user is null and this throws.
		mTxtName.setText(ApplicationInstance.user.name);
		mTxtLastname.setText(ApplicationInstance.user.lastname);
	}

	public void submitAction(View v) {
		// Both fields are required. Whitespace alone counts as filled, since the text is not
		// trimmed.
		if (TextUtils.isEmpty(mTxtName.getText()) || TextUtils.isEmpty(mTxtLastname.getText())) {
			simpleAlert(getString(R.string.error), getString(R.string.error_enter_all_required_field));
			return;
		}
		User.editProfile(this, mTxtName.getText().toString(), mTxtLastname.getText().toString(), new User.OnLoginListener() {
			@Override
			public void onEventListener(User user, ServerResponse error) {
				if (error == null) {
					// The reply replaces the global member, including its session, for later
					// calls.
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

	public void closeAction(View v) {
		finish();
	}
}
