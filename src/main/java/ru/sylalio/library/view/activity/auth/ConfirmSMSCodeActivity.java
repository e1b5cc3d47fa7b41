/*
 * Finishes a phone login: it asks the server to send an SMS code to the number in
 * PARAM_PHONE_NUMBER, shows a 60-second countdown before a resend is allowed, and submits the
 * typed code via loginViaPhone. Submission starts from the keyboard action, from typing a fourth
 * character, or from the confirm button, and the loginPending flag keeps these from overlapping.
 * On a good response it stores the user and cart token, registers the Firebase token, reloads
 * messages and after 500 ms replaces itself with ProfileActivity. On a bad response or failure it
 * hides the progress view, clears the flag and shows a toast.
 */
package ru.sylalio.library.view.activity.auth;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.messages.MessagesInteractorImpl;
import ru.sylalio.library.model.native_classes.User;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.AuthClient;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.utils.NotificationUtils;
import ru.sylalio.library.utils.ParsingUtils;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.ProfileActivity;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;

public class ConfirmSMSCodeActivity extends BaseNavigationDrawerActivity {

    public static final String PARAM_PHONE_NUMBER = "param_phone_number";

    private static final int TIMER_SECONDS = 60;
    /**
     * Lower bound of the countdown loop, which is exclusive, so the label counts 60 down to 1.
     */
    private static final int ZERO_OFFSET = 0;

    AuthClient  authClient;
    ServerAPI   serverAPI;

    View progress;
    TextView confirmCodeBtn;

    private EditText codeField;
    private TextView countdownLabel;
    private TextView sendAnotherCodeButton;
    private TextView errorMessageLabel;
    private String phone;
    private String smsCode = null;
    /**
     * Set while a loginViaPhone request is running. It is cleared in the error and failure paths
     * and stays set on success because the activity then finishes.
     */
    private boolean loginPending = false;

    @Override
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        authClient = AuthPreferencesClient.getInstance();
        serverAPI = ServerAPIFactory.getDefaultServerAPIClient();

        RelativeLayout container = findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_confirm_smscode, container, true);

        codeField = findViewById(R.id.code);
        countdownLabel = findViewById(R.id.countdown_label);
        sendAnotherCodeButton = findViewById(R.id.send_another_code);
        errorMessageLabel = findViewById(R.id.error_message);
        progress = findViewById(R.id.activity_indicator);
        confirmCodeBtn = findViewById(R.id.confirm_code);

        // Returning true consumes the editor action, so the keyboard's done or enter key only
        // hides the keyboard and submits.
        codeField.setOnEditorActionListener((v, actionId, event) -> {
            hideKeyboard();
            confirmCodeClick(null);
            return true;
        });

        codeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit whose result is exactly four characters, e.g. deleting a
                // fifth digit also resubmits; loginPending drops repeats while a request is
                // running.
                if (codeField.getText().length() == 4) {
                    confirmCodeClick(null);
                }
            }
        });

        // The number is sent as given here; non-digits are removed only in confirmCodeClick.
        phone = getIntent().getStringExtra(PARAM_PHONE_NUMBER);

        serverAPI.requestConfirmationCode(phone);

        startCountdownTimer(TIMER_SECONDS);
    }

    private void startCountdownTimer(final long timerSeconds) {
        // Publishes 60, 59, ... 1 a second apart from a worker thread; onProgressUpdate and
        // onPostExecute run on the UI thread, which then shows the resend button and hides the
        // label.
        AsyncTask<Void, Integer, Void> asyncTask = new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (int i = TIMER_SECONDS; i > ZERO_OFFSET; i--) {
                    publishProgress(i);

                    SystemClock.sleep(1000);
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                String countdownString = "Отправить код повторно можно через " + values[0] + " c";
                countdownLabel.setText(countdownString);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                sendAnotherCodeButton.setVisibility(View.VISIBLE);
                countdownLabel.setVisibility(View.INVISIBLE);
            }
        };

        // THREAD_POOL_EXECUTOR lets the timer run alongside other AsyncTasks instead of queuing
        // behind them on the serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        }

        EventsImpl.getInstance().trackScreen("ConfirmSMSCodeActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Hides the resend button straight away, so no second timer can start until this one has run
     * out.
     */
    public void sendAnotherCodeClick(View view) {
        serverAPI.requestConfirmationCode(phone);
        startCountdownTimer(TIMER_SECONDS);
        sendAnotherCodeButton.setVisibility(View.INVISIBLE);
        countdownLabel.setVisibility(View.VISIBLE);
    }

    public void confirmCodeClick(@Nullable View view) {
        if (loginPending) {
            return;
        }
        // smsCode is null on every entry, because the empty branch and the end of this method both
        // reset it, so the field is always read fresh.
        if (smsCode == null) {
            smsCode = codeField.getText().toString();
        }

        if (smsCode.length() == 0) {
            NotificationUtils.showNotification(errorMessageLabel, "Введите код подтверждения");
            smsCode = null;

            return;
        }

        progress.setVisibility(View.VISIBLE);
        confirmCodeBtn.setEnabled(false);
        // Set before the request, so a fourth-character edit or a done press during the network
        // call returns early.
        loginPending = true;

        //Remove all non digit symbols from phone number.
        phone = phone.replaceAll("[\\D]", "");

        serverAPI.loginViaPhone(phone, smsCode, new OnServerResponseListener() {
            @Override
            public void onResponse(String response) {
                User user = ParsingUtils.parseUser(response, null);

                // Responses shorter than three characters or parsed to a user with id 0 count as
                // failed logins.
                if (response.length() < 3 || user.getId() == 0) {
                    progress.setVisibility(View.INVISIBLE);
                    loginPending = false;

                    Toast.makeText(ConfirmSMSCodeActivity.this, "Ошибка авторизации", Toast.LENGTH_LONG).show();
                } else {
                    authClient.setUser(user);
                    PreferencesFactory.getDefaultPreferences(ConfirmSMSCodeActivity.this)
                            .setCartToken(ParsingUtils.parseCartToken(response));

                    String firebaseToken = FirebaseInstanceId.getInstance().getToken();
                    if (firebaseToken != null) {
                        serverAPI.sendFirebaseTokenToServer(firebaseToken);
                    }

                    MessagesInteractorImpl messagesInteractor = MessagesInteractorImpl.getInstance();
                    messagesInteractor.clearMessages();
                    messagesInteractor.getMessagesWithOffset(0, null);

                    ConfirmSMSCodeActivity activity = ConfirmSMSCodeActivity.this;
                    // The profile screen opens after 500 ms and this activity finishes, leaving
                    // loginPending set so no more submissions go out in the meantime.
                    new Handler().postDelayed(() -> {
                        Intent intent = new Intent(activity, ProfileActivity.class);
                        intent.putExtra("extra_logged", "just_logged");
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
                        activity.finish();
                    }, 500);
                }

                // Runs on both branches; on failure the button can be pressed again.
                confirmCodeBtn.setEnabled(true);
            }

            @Override
            public void onFailure(String errorMessage) {
                progress.setVisibility(View.INVISIBLE);
                loginPending = false;
                confirmCodeBtn.setEnabled(true);

                Toast.makeText(ConfirmSMSCodeActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });

        // Runs right after the request is sent, not when it completes; the code has already been
        // passed to loginViaPhone.
        smsCode = null;
    }
}
