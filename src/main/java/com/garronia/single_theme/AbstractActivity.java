/*
 * Adds member logout to the shared base screen: logoutAction clears the global member and then
 * calls the logoutSuccess hook, which does nothing unless a subclass overrides it.
 */
package com.garronia.single_theme;

import android.view.View;

import com.garronia.instance.ApplicationInstance;

/**
 * Base of most module screens: AbstractFragmentActivity plus the member logout.
 */
public class AbstractActivity extends AbstractFragmentActivity {

    public void logoutAction(View v) {
        // The member is cleared before the hook runs, so an override already sees no one logged
        // in.
        ApplicationInstance.user = null;
        logoutSuccess();
    }

    protected void logoutSuccess() {
    }
}
