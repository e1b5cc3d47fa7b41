package ru.sylalio.library.utils.validator;

import android.text.TextUtils;

public class NameValidator {
    private static final int MIN_NAME_LENGTH = 2;
    private static final int MAX_NAME_LENGTH = 45;


    /**
     * Returns "" for a valid name, otherwise the message of the first failing check. input must be
     * non-null because it is trimmed before any check.
     */
    public static String validate(String input) {
        int inputLength;
        String output = "";
        String trimmedInput = input.trim();
        // Length is counted after trimming, e.g. "  Al  " has length 2 and passes the minimum.
        inputLength = trimmedInput.length();
        if (TextUtils.isEmpty(trimmedInput)) {
            output = "Введите имя";
        } else if (inputLength < MIN_NAME_LENGTH) {
            output = "Слишком короткое имя";
        } else if (inputLength > MAX_NAME_LENGTH) {
            output = "Слишком длинное имя";
        } else if (!trimmedInput.matches("^[^\\d].*")) {
            output = "Имя не может начинаться с цифры";  // Проверка на то, что первый символ в имени - это не цифра
        } else if (!trimmedInput.matches("^[\\p{L}\\p{N}_ .'-]+$")) {
            // Проверка на допустимые символы в имени: буквы, цифры, пробел, точка, знак подчеркивания, апостроф и дефис.
            // Цифры в имени разрешаются регулярным выражением без учета первого символа,
            // так как проверка на отсутствие цифр в начале имени уже реализована выше по коду
            output = "Некорректные символы в имени";
        }
        return output;
    }

}
