/*
 * Checks an e-mail address against a simple pattern; null fails, and the part after the last dot
 * must be two or more letters.
 */
package co.th.nister.libraryproject;

import java.util.regex.Pattern;

public class ValidateHelper {
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    public static boolean isEmailValid(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
