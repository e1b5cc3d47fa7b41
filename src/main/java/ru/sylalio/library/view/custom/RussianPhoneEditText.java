/*
 * An EditText that reformats a phone number as it is typed. The watcher records the length and
 * cursor before each change, and onTextChanged then passes the new text to format. format keeps at
 * most 11 digits, drops a leading 7 or 8, groups the rest as (XXX) XXX–XX–XX and prepends "+7" or
 * "8". To carry the cursor across the rewrite, digitIndex counts the digits before the cursor and
 * cursorIndex finds the same count in the new text. Deletions are not reformatted. getNumber turns
 * the shown text back into "+" followed by digits.
 */
package ru.sylalio.library.view.custom;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

@SuppressWarnings("unused")
public class RussianPhoneEditText extends EditText {

    private PhoneTextWatcher mWatcher;

    public RussianPhoneEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RussianPhoneEditText(Context context) {
        super(context);
        init();
    }

    public RussianPhoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * If the text starts with 8, non-digits are stripped and that first 8 becomes +7, so "8 (912)"
     * gives "+7912". Any other text gets "+" before its digits, so "+7 (912)" also gives "+7912".
     * Empty text gives "+".
     */
    public String getNumber(){
        String number = getText().toString();
        return number.startsWith("8") ? number.replaceAll("[\\D]", "").replaceFirst("8", "+7") : "+" + number.replaceAll("[\\D]", "");
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_PHONE);
        mWatcher = new PhoneTextWatcher();
        addTextChangedListener(mWatcher);
    }

    /**
     * Removes one leading 7 or 8, so format groups only the remaining subscriber digits.
     */
    private String cutPrefix (String number_digits) {
        if (number_digits.startsWith("7") || number_digits.startsWith("8")) {
            return number_digits.substring(1);
        } else {
            return number_digits;
        }
    }

    // Count number of digits before cursor, not counting a leading 7 or 8
    private int digitIndex(String number, int cursor_position) {
        // A cursor past the end counts every digit, including any prefix digit.
        if (cursor_position > number.length()){
            return number.replaceAll("[\\D]", "").length();
        }
        int prefix_count = 0;
        int index_ = 0;
        int index = 0;
        for (; index < cursor_position; ++index) {
            char ch = number.charAt(index);
            if (ch >= '0' && ch <= '9') {
                // Only the first digit seen can be skipped as a prefix, and only if it is 7 or 8.
                // For "+7 (91" with the cursor at 6, the 7 is skipped and the result is 2.
                if (prefix_count != 0 || (ch != '7' && ch != '8')) {
                    index_++;
                }
                prefix_count++;
            }
        }
        return index_;
    }

    // Set correct cursor position by digit index
    private int cursorIndex(String formText, int digit_index){
        int result_index = 0;

        // result_index ends just after the digit_index-th counted digit. With digit_index 0 it
        // stays at 0.
        if (digit_index > 0) {
            int prefix_count = 0;
            int digit_iterator = 0;
            for (int index = 0; index < formText.length(); ++index) {
                char ch = formText.charAt(index);
                if (ch >= '0' && ch <= '9') {
                    if (prefix_count != 0 || (ch != '7' && ch != '8')) {
                        result_index = index + 1;

                        digit_iterator++;
                        if (digit_iterator == digit_index) {
                            break;
                        }
                    }
                    prefix_count++;
                }
            }
        }

        // Records whether any digit, prefix included, lies before result_index, so the loop below
        // knows whether a leading 7 or 8 is still a prefix to step over.
        boolean haveDigit = false;
        for (int i = 0; i < result_index; ++i) {
            char ch = formText.charAt(i);
            if (ch >= '0' && ch <= '9') {
                haveDigit = true;
                break;
            }
        }

        // Skip separators and a leading 7 or 8 up to the next digit
        int cursor = result_index;
        for (int i = result_index; i < formText.length(); ++i) {
            char ch = formText.charAt(i);
            if (ch >= '0' && ch <= '9') {
                if (haveDigit || (ch != '7' && ch != '8')) {
                    break;
                }
                cursor++;
                haveDigit = true;
            } else {
                cursor++;
            }
        }

        // Skipping separators can run to the end of the text, so the result is clamped to the text
        // length.
        if (cursor >= formText.length())
            return formText.length();
        return cursor;
    }

    private void format(String text_, int prevTextLenth, int cursor_position){
        // A lone "+" typed into an empty field is left unformatted so typing can continue.
        if (prevTextLenth == 0 && text_.startsWith("+") && text_.length() == 1){
            return;
        }

        String digits = text_.replaceAll("[\\D]", "");
        // Digits beyond the eleventh are dropped.
        if (digits.length()>11)
            digits = digits.substring(0,11);

        String formText = cutPrefix(digits);
        String prefix = "";
        // Taken from the raw text before rewriting, because the cursor position refers to that
        // text.
        int digit_index = digitIndex(text_, cursor_position);

        // Detaching the watcher keeps format's own setText from calling format again.
        removeTextChangedListener(mWatcher);
        // Example: digits "79123456789" become "9123456789", shown as thin-spaced (912) 345–67–89.
        if (formText.length() > 8){
            formText = "\u2009(" + formText.substring(0, 3) + ")\u2009" + formText.substring(3, 6) + "–" + formText.substring(6, 8) + "–" + formText.substring(8);
        } else if (formText.length() > 6){
            formText = "\u2009(" + formText.substring(0, 3) + ")\u2009" + formText.substring(3, 6) + "–" + formText.substring(6);
        } else if (formText.length() > 3){
            formText = "\u2009(" + formText.substring(0, 3) + ")\u2009" + formText.substring(3);
        }

        // The prefix follows the first digit: 0–7 or 9 gives "+7", 8 keeps "8", and no digits
        // gives no prefix.
        if (digits.matches("^([0-7]|9).*$")){
            prefix = "" + "+7";
        } else if (digits.startsWith("8")){
            prefix = "" + "8";
        }
        formText = prefix + formText;

        setText(formText);
        int cursor_position_new = cursorIndex(formText, digit_index);
        setSelection(cursor_position_new);
        addTextChangedListener(mWatcher);
    }

    private class PhoneTextWatcher implements TextWatcher {
        private int prevTextLength = 0;
        private int cursor_pos = 0;
        private boolean isDeleting = false;
        @Override
        public void afterTextChanged(Editable arg0) {}
        @Override
        public void beforeTextChanged(CharSequence arg0, int start, int removedCount, int addedCount) {
            prevTextLength = arg0.length();
            // This is where the cursor sits after the change, measured in the new text.
            cursor_pos = start + addedCount;
            // A pure removal is not reformatted, so separators can be erased.
            isDeleting = addedCount == 0 && removedCount > 0;
        }
        @Override
        public void onTextChanged(CharSequence arg0, int start, int before, int count) {
            if(!isDeleting)
                RussianPhoneEditText.this.format(arg0.toString(), prevTextLength, cursor_pos);
        }
    }

}
