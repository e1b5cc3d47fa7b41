/*
 * Serves two flows from one layout and picks one in onCreate by whether the launching intent
 * carries link data. Without data, the user enters an email and requests a reset letter. With data
 * that parses into a key-value map, the email block is hidden and the user sets a new password,
 * which is sent with the email and code taken from that map. processParams fills the params field
 * once, and the set-password click handler reads it later. Each request shows the progress view
 * and hides it on failure.
 */
package ru.sylalio.library.view.activity.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import ru.sylalio.library.R;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.utils.NotificationUtils;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.utils.validator.EmailValidator;
import ru.sylalio.library.utils.validator.PasswordValidator;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;

public class RestorePasswordActivity extends BaseNavigationDrawerActivity {

    private EditText emailField;
    private EditText passwordField;
    private EditText passwordField2;
    private TextView emailLabel;
    private TextView restorePasswordButton;
    private TextView errorMessageLabel;
    private View emailContainer;
    private View passwordContainer;
    private TextView info;
    View progress;

    private ServerAPI serverAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        serverAPI = ServerAPIFactory.getDefaultServerAPIClient();

        RelativeLayout activityContainer = (RelativeLayout) findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_restore_password, activityContainer, true);

        emailLabel = (TextView) findViewById(R.id.email_title);
        emailField = (EditText) findViewById(R.id.email_field);
        restorePasswordButton = (TextView) findViewById(R.id.restore_password);
        errorMessageLabel = (TextView) findViewById(R.id.error_message);

        progress = findViewById(R.id.activity_indicator);
        emailContainer = findViewById(R.id.email_field_container);
        passwordContainer = findViewById(R.id.password_field_container);
        info = (TextView) findViewById(R.id.info);

        // Opened from a deep link: set a new password; otherwise request a reset letter
        try {
            // getData() is null for an ordinary launch, so toString() throws and the catch picks
            // the reset-request view; a malformed parameter list throws inside processParams and
            // lands in the same catch.
            String input = getIntent().getData().toString().replaceFirst("eapteka://", "");
            params = processParams(input);
        }
        catch (Exception ex) {
            // Returning here skips the params check below, so params stays null in the
            // reset-request flow.
            initViewRestoreRequest();

            return;
        }

        if (params != null) {
            initViewSetNewPassword();
        }
        else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        EventsImpl.getInstance().trackScreen("RestorePasswordActivity");
    }

    @Override
    public String getClassName() { return getClass().getSimpleName(); }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    /**
     * Set only when onCreate parsed link data; the set-password handler reads "email" and "code"
     * from it.
     */
    private HashMap<String, String> params;
    // Splits "key=value&key2=value2" into a map
    private HashMap<String, String> processParams(String input) {
        String[] items = input.split("&");
        HashMap<String, String> map = new HashMap<>();
        for (String item : items) {
            // Only the first two pieces are used, so "a=b=c" stores "b". An item without '=', or
            // with nothing after it, has no second piece and throws
            // ArrayIndexOutOfBoundsException, which the catch in onCreate turns into the
            // reset-request view.
            String[] entry = item.split("=");
            map.put(entry[0], entry[1]);
        }

        return map;
    }

    /**
     * Prefills the email passed under "param_email" and validates it on each click before asking
     * the server to send the letter.
     */
    private void initViewRestoreRequest() {
        if (getIntent() != null) {
            emailField.setText(getIntent().getStringExtra("param_email"));
        }
        restorePasswordButton.setOnClickListener(v -> {
            // Unlike the registration and profile forms, the email is not trimmed, so it must pass
            // the validator exactly as typed.
            String email = emailField.getText().toString();
            String errorMessage = EmailValidator.validate(email);
            if (errorMessage.length() > 0) {
                NotificationUtils.showNotification(errorMessageLabel, errorMessage);
                emailField.requestFocus();

                return;
            }

            progress.setVisibility(View.VISIBLE);
            serverAPI.resetPassword(null, email, new OnServerResponseListener() {
                @Override
                public void onResponse(String response) {
                    // Any response body counts as success: a fixed message is shown and the screen
                    // closes without hiding the progress view.
                    Toast.makeText(RestorePasswordActivity.this, "\u041f\u0438\u0441\u044c\u043c\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e \u0432\u0430\u043c \u043d\u0430 \u043f\u043e\u0447\u0442\u0443", Toast.LENGTH_SHORT).show();
                    finish();
                }
                @Override
                public void onFailure(String text) {
                    progress.setVisibility(View.INVISIBLE);
                    Toast.makeText(RestorePasswordActivity.this, text, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * Switches the shared layout into set-password mode and binds the two password fields, which
     * only this mode looks up.
     */
    private void initViewSetNewPassword() {
        emailContainer.setVisibility(View.GONE);
        info.setVisibility(View.GONE);
        passwordContainer.setVisibility(View.VISIBLE);
        restorePasswordButton.setText("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u043d\u043e\u0432\u044b\u0439 \u043f\u0430\u0440\u043e\u043b\u044c");

        passwordField = (EditText) findViewById(R.id.password);
        passwordField2 = (EditText) findViewById(R.id.password2);
        restorePasswordButton.setOnClickListener(v -> {
            String password = passwordField.getText().toString();
            String password2 = passwordField2.getText().toString();

            // The password entries are checked first; email and code are read from params only
            // after they pass.
            String errorMessage = PasswordValidator.comparePasswords(password, password2);
            if (errorMessage.length() > 0) {
                NotificationUtils.showNotification(errorMessageLabel, errorMessage);
                passwordField.requestFocus();

                return;
            }

            String email = params.get("email");
            String code = params.get("code");
            // A link missing either key gets a fixed error message and no request is sent; e.g. a
            // link carrying only "code=42" stops here.
            if (email == null || code == null) {
                NotificationUtils.showNotification(errorMessageLabel, "\u041e\u0448\u0438\u0431\u043e\u0447\u043d\u0430\u044f \u0441\u0441\u044b\u043b\u043a\u0430");
                passwordField.requestFocus();

                return;
            }

            progress.setVisibility(View.VISIBLE);
            // The email captured from params is forwarded to the login screen under "param_email",
            // the same key this screen's request flow reads.
            serverAPI.activateNewPassword(null, email, password, code, new OnServerResponseListener() {
                @Override
                public void onResponse(String response) {
                    progress.setVisibility(View.INVISIBLE);
                    Toast.makeText(RestorePasswordActivity.this, "\u041f\u0430\u0440\u043e\u043b\u044c \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0438\u0437\u043c\u0435\u043d\u0435\u043d", Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(RestorePasswordActivity.this, AuthorizationActivity.class);
                    intent.putExtra("param_email", email);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
                }
                @Override
                public void onFailure(String text) {
                    progress.setVisibility(View.INVISIBLE);
                    Toast.makeText(RestorePasswordActivity.this, text, Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
