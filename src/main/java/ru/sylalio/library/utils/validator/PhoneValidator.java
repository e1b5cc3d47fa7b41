/*
 * Checks a typed phone number, returning the message to show or an empty string when it passes.
 */
package ru.sylalio.library.utils.validator;

import android.text.TextUtils;

public class PhoneValidator {
    private static final int PHONE_DIGITS = 11;

    /**
     * Returns "" for a valid Russian number, otherwise the message of the first failing check.
     * The number may be formatted as RussianPhoneEditText shows it ("+7 (912) 345–67–89", "8 912
     * ..."): only digits, spaces, brackets, dashes and a leading plus are allowed, and the digits
     * must be 11, starting with 7 or 8. input must be non-null.
     */
    public static String validate(String input) {
        String output = "";
        String trimmedInput = input.trim();
        // All non-digits are stripped, so "+7 (912) 345-67-89" leaves "79123456789": 11 digits
        // starting with 7, which passes. "912 345 67 89" has 10 digits and fails.
        String digits = trimmedInput.replaceAll("[\\D]", "");
        if (TextUtils.isEmpty(trimmedInput)) {
            output = "Введите номер телефона";
        } else if (!trimmedInput.matches("^\\+?[\\d\\s\u2009()\u2013-]+$")
                || digits.length() != PHONE_DIGITS || !digits.matches("^[78].*")) {
            output = "Некорректный номер телефона";
        }
        return output;
    }

}
