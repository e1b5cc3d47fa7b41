/*
 * A TextWatcher that passes each change straight to onTextChanged(CharSequence) and reports
 * non-empty text to textWasChanged. When inputDelay is 0 the report is immediate. Otherwise it
 * comes inputDelay ms after the last edit, on the thread that created the watcher. Each edit
 * cancels the previous Timer, so only the last edit in a burst fires.
 */
package ru.sylalio.library.view.custom;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;
import java.util.TimerTask;

public abstract class SearchFieldTextWatcher implements TextWatcher {

    private Handler handler = new Handler();
    private Timer timer = new Timer();
    private int inputDelay;

    SearchFieldTextWatcher() {}

    /**
     * Fired if the user input delay is reached
     * @param query searched text.
     */
    abstract public void textWasChanged(String query);

    abstract public void onTextChanged(CharSequence query);

    void setInputDelay(int inputDelay){
        this.inputDelay = inputDelay;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onTextChanged(s);
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // Empty text never reaches textWasChanged.
        if(editable.toString().isEmpty()) return;
        if(inputDelay == 0){
            textWasChanged(editable.toString());
        } else {
            // A cancelled Timer cannot schedule again, so a fresh one replaces it.
            timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the Timer's background thread. Posting through the handler
                    // moves the callback to the Looper thread the watcher was created on.
                    handler.post(() -> textWasChanged(editable.toString()));
                }
            }, inputDelay);
        }
    }
}
