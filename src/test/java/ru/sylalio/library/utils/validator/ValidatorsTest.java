/*
 * Calls each validator with a valid input and with inputs that trigger each of its messages. A
 * validator returns "" when the input passes, and otherwise the message that the form shows.
 */
package ru.sylalio.library.utils.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.sylalio.library.AppTestRunner;

/** The forms treat "" as valid and show any other result as the error. */
@RunWith(AppTestRunner.class)
public class ValidatorsTest {

    @Test
    public void email() {
        // Surrounding spaces are trimmed before the check, and whitespace alone counts as an empty
        // field.
        assertEquals("", EmailValidator.validate(" user@example.ru "));
        assertEquals("Введите e-mail", EmailValidator.validate("  "));
        assertEquals("Некорректный e-mail", EmailValidator.validate("user@"));
    }

    @Test
    public void password() {
        assertEquals("", PasswordValidator.validate("secret"));
        assertEquals("Введите пароль", PasswordValidator.validate(""));
        // Five characters are too few; six, as in "secret", pass.
        assertEquals("Пароль должен быть не короче 6 символов", PasswordValidator.validate("12345"));
    }

    @Test
    public void comparePasswordsChecksTheFirstThenTheRepeat() {
        assertEquals("", PasswordValidator.comparePasswords("secret", "secret"));
        // The first password is checked before the two are compared, so an empty pair reports a
        // missing password rather than a match.
        assertEquals("Введите пароль", PasswordValidator.comparePasswords("", ""));
        assertEquals("Пароли не совпадают", PasswordValidator.comparePasswords("secret", "secreT"));
    }

    @Test
    public void phoneAcceptsTheFormattedRussianNumber() {
        // Thin spaces and en dashes are accepted as separators, just like ordinary spaces and
        // hyphens.
        assertEquals("", PhoneValidator.validate("+7\u2009(912)\u2009345\u201367\u201389"));
        assertEquals("", PhoneValidator.validate("8 912 345-67-89"));
        assertEquals("Введите номер телефона", PhoneValidator.validate(" "));
        // Ten digits are too few, a country code other than +7 fails, and a letter among the
        // digits fails.
        assertEquals("Некорректный номер телефона", PhoneValidator.validate("+7 912 345-67"));
        assertEquals("Некорректный номер телефона", PhoneValidator.validate("+1 912 345-67-89"));
        assertEquals("Некорректный номер телефона", PhoneValidator.validate("7912345678a9"));
    }
}
