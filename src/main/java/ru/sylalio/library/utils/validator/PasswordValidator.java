/*
 * Checks a password and its repetition, returning a message for the first failed rule or an empty
 * string.
 */
package ru.sylalio.library.utils.validator;

import android.text.TextUtils;

public class PasswordValidator {
    /**
     * A password of six characters passes; one of five fails.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Returns "" for a valid password, otherwise the message of the first failing check. The
     * password is checked as typed: spaces are part of it.
     */
    public static String validate(String input) {
        String output = "";
        if (TextUtils.isEmpty(input)) {
            output = "Введите пароль";
        } else if (input.length() < MIN_PASSWORD_LENGTH) {
            output = "Пароль должен быть не короче " + MIN_PASSWORD_LENGTH + " символов";
        }
        return output;
    }

    /**
     * Checks the first password, then that the second one repeats it. Returns "" when both pass.
     */
    public static String comparePasswords(String password, String password2) {
        String output = validate(password);
        // The comparison is exact, so case and spaces count. A null password never gets here,
        // because validate already reports it as empty, while a null password2 yields the mismatch
        // message.
        if (output.isEmpty() && !password.equals(password2)) {
            output = "Пароли не совпадают";
        }
        return output;
    }

}
