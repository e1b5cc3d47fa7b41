/*
 * Checks a typed e-mail address, returning the message to show or an empty string when it passes.
 */
package ru.sylalio.library.utils.validator;

import android.text.TextUtils;
import android.util.Patterns;

public class EmailValidator {

    /**
     * Returns "" for a valid e-mail, otherwise the message of the first failing check. Like
     * NameValidator, the input is trimmed first and must be non-null.
     */
    public static String validate(String input) {
        String output = "";
        // trim throws on null. Surrounding spaces are ignored, and the pattern is matched against
        // the trimmed text.
        String trimmedInput = input.trim();
        if (TextUtils.isEmpty(trimmedInput)) {
            output = "Введите e-mail";
        } else if (!Patterns.EMAIL_ADDRESS.matcher(trimmedInput).matches()) {
            output = "Некорректный e-mail";
        }
        return output;
    }

}
