/*
 * Adapts TextWatcher to a single abstract callback: subclasses implement textWasChanged, and the
 * other two TextWatcher methods do nothing.
 */
package ru.sylalio.library.view.custom;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Reports each change of the watched field's text through textWasChanged(), once the field holds
 * the new text.
 */
public abstract class CustomTextWatcher implements TextWatcher {

    public CustomTextWatcher(EditText editText) {
    }

    public abstract void textWasChanged();

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs once per edit, after the Editable has been updated. Changing the field's text
        // inside textWasChanged fires this watcher again.
        textWasChanged();
    }
}
