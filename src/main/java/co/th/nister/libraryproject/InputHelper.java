/*
 * Hides the soft keyboard for an activity by asking the input method service to close it for the
 * window token of the activity's decor view.
 */
package co.th.nister.libraryproject;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class InputHelper {

    /** Hides the soft keyboard of the activity's window. */
    public static void hiddenKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 asks for the keyboard to be hidden however it was shown.
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }
}
