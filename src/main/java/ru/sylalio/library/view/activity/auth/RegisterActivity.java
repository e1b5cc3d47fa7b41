/*
 * Registers a new account and then signs the user in with the same credentials. The form is
 * inflated into the container that the drawer base activity provides, and initViews binds it.
 * registerClick runs the validators in a fixed order and stops at the first non-empty message. A
 * registration reply of at least three characters starts authenticateUser, which logs in by email,
 * stores the parsed user and cart token, and replaces this screen with the profile screen. Both
 * server steps show the progress view and hide it again on every failure path.
 */
package ru.sylalio.library.view.activity.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ru.sylalio.library.R;
import ru.sylalio.library.model.enums.WebViewURLs;
import ru.sylalio.library.model.native_classes.User;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.AuthClient;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.utils.NotificationUtils;
import ru.sylalio.library.utils.ParsingUtils;
import ru.sylalio.library.utils.analytics.AFEvents;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.utils.validator.EmailValidator;
import ru.sylalio.library.utils.validator.NameValidator;
import ru.sylalio.library.utils.validator.PasswordValidator;
import ru.sylalio.library.utils.validator.PhoneValidator;
import ru.sylalio.library.view.activity.ProfileActivity;
import ru.sylalio.library.view.activity.WebViewActivity;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;

public class RegisterActivity extends BaseNavigationDrawerActivity {

    /**
     * Assigned in onCreate and used only from the click handlers, so it is already set before any
     * request can be made.
     */
    private ServerAPI serverAPI;
    /**
     * Receives the user only after the follow-up login succeeds; registration on its own stores
     * nothing here.
     */
    private AuthClient authClient;

    private EditText nameField;
    private EditText phoneField;
    private EditText emailField;
    private EditText passwordField;
    private EditText passwordField2;
    private Switch subscriptionSwitch;
    private View passwordContainer;
    private TextView errorMessageLabel;
    /**
     * Shown when a request starts and hidden on each failure branch; on full success it stays
     * visible because the activity finishes.
     */
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate must already have set the base layout, since this container is looked up
        // in it; the form is attached as the container's child.
        RelativeLayout activityContainer = (RelativeLayout) findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_register, activityContainer, true);

        initViews();

        authClient = AuthPreferencesClient.getInstance();
        serverAPI = ServerAPIFactory.getDefaultServerAPIClient();
    }

    @Override
    protected void onResume() {
        super.onResume();

        EventsImpl.getInstance().trackScreen("RegisterActivity");
    }

    @Override
    public String getClassName() { return getClass().getSimpleName(); }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    /**
     * These labels are kept as fields because the focus listeners set up in initViews recolor them
     * long after this method returns.
     */
    private TextView nameLabel;
    private TextView phoneLabel;
    private TextView emailLabel;
    private TextView passwordLabel;
    private void initViews() {
        nameLabel = (TextView) findViewById(R.id.name_title);
        phoneLabel = (TextView) findViewById(R.id.phone_title);
        emailLabel = (TextView) findViewById(R.id.email_title);
        passwordLabel = (TextView) findViewById(R.id.password_title);

        nameField = (EditText) findViewById(R.id.name);
        phoneField = (EditText) findViewById(R.id.phone);
        phoneField.setHintTextColor(0xFF808080);
        emailField = (EditText) findViewById(R.id.email_field);
        passwordContainer = findViewById(R.id.password_field_container);
        // The password block is made visible here whatever the layout's default, because this form
        // asks for and compares two passwords.
        passwordContainer.setVisibility(View.VISIBLE);
        passwordField = (EditText) findViewById(R.id.password);
        passwordField2 = (EditText) findViewById(R.id.password2);
        subscriptionSwitch = (Switch) findViewById(R.id.subscription_switcher);
        errorMessageLabel = (TextView) findViewById(R.id.error_message);
        progress = findViewById(R.id.progress);

        // Highlight the label of the focused field, grey otherwise
        nameField.setOnFocusChangeListener((v, hasFocus) -> nameLabel.setTextColor(hasFocus ? 0xFF0288D1 : 0xFF808080));
        phoneField.setOnFocusChangeListener((v, hasFocus) -> phoneLabel.setTextColor(hasFocus ? 0xFF0288D1 : 0xFF808080));
        emailField.setOnFocusChangeListener((v, hasFocus) -> emailLabel.setTextColor(hasFocus ? 0xFF0288D1 : 0xFF808080));
        passwordField.setOnFocusChangeListener((v, hasFocus) -> passwordLabel.setTextColor(hasFocus ? 0xFF0288D1 : 0xFF808080));
    }

    public void policyClick(View v) {
        Intent licenseIntent = new Intent(this, WebViewActivity.class);
        licenseIntent.putExtra("URL_type", WebViewURLs.LICENSE);
        startActivity(licenseIntent);

        overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
    }

    public void registerClick(View v) {
        hideKeyboard();

        // Name, phone and email are trimmed, so surrounding spaces never reach the validators or
        // the server; passwords are kept exactly as typed.
        String name = nameField.getText().toString().trim();
        String phone = phoneField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        String password2 = passwordField2.getText().toString();

        // Each validator returns an empty string when the value passes; the first non-empty
        // message is shown, focus moves to that field and nothing is sent.
        String errorMessage = NameValidator.validate(name);
        if (errorMessage.length() > 0) {
            NotificationUtils.showNotification(errorMessageLabel, errorMessage);
            nameField.requestFocus();

            return;
        }

        errorMessage = PhoneValidator.validate(phone);
        if (errorMessage.length() > 0) {
            NotificationUtils.showNotification(errorMessageLabel, errorMessage);
            phoneField.requestFocus();

            return;
        }

        errorMessage = EmailValidator.validate(email);
        if (errorMessage.length() > 0) {
            NotificationUtils.showNotification(errorMessageLabel, errorMessage);
            emailField.requestFocus();

            return;
        }

        // Both entries go to one check; any message it returns sends focus to the first password
        // field.
        errorMessage = PasswordValidator.comparePasswords(password, password2);
        if (errorMessage.length() > 0) {
            NotificationUtils.showNotification(errorMessageLabel, errorMessage);
            passwordField.requestFocus();

            return;
        }

        // Every non-digit is removed after validation; e.g. "+7 (912) 345-67-89" becomes
        // "79123456789", so the validator saw the formatted text and the server gets digits only.
        String purePhone = phone.replaceAll("[\\D]", "");
        progress.setVisibility(View.VISIBLE);

        serverAPI.registerUser(name, purePhone, email, password, new OnServerResponseListener() {
            @Override
            public void onResponse(String response) {
                // A body shorter than three characters counts as a failed registration; e.g. "" or
                // "0" ends here with a fixed error toast and no login attempt.
                if (response.length() < 3) {
                    progress.setVisibility(View.INVISIBLE);
                    Toast.makeText(RegisterActivity.this, "\u041e\u0448\u0438\u0431\u043a\u0430 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438", Toast.LENGTH_LONG).show();
                } else {

                    // The analytics event is sent before the login, so it is recorded even if the
                    // sign-in that follows fails.
                    AFEvents.getInstance().sendRegistartionEvent();
                    // The email and password from this click are reused, so the user does not have
                    // to log in by hand after registering.
                    authenticateUser(email, password);
                }
            }
            @Override
            public void onFailure(String text) {
                progress.setVisibility(View.INVISIBLE);
                Toast.makeText(RegisterActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void authenticateUser(String email, String password) {
        serverAPI.loginViaEmail(email, password, new OnServerResponseListener() {
            @Override
            public void onResponse(String response) {
                User resultUser = ParsingUtils.parseUser(response, null);
                // Login counts as failed when the body is under three characters or the parsed
                // user has id 0; either way the progress view is hidden.
                if (response.length() < 3 || resultUser.getId() == 0) {
                    progress.setVisibility(View.INVISIBLE);
                    Toast.makeText(RegisterActivity.this, "\u041e\u0448\u0438\u0431\u043a\u0430 \u0430\u0443\u0442\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u0438", Toast.LENGTH_LONG).show();
                }
                else {
                    // The user and the cart token from the same response are both stored before
                    // the profile screen is started.
                    authClient.setUser(resultUser);
                    PreferencesFactory.getDefaultPreferences(RegisterActivity.this).setCartToken(ParsingUtils.parseCartToken(response));

                    Intent intent = new Intent(RegisterActivity.this, ProfileActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
                    // finish removes the registration form from the back stack, so Back from the
                    // profile does not return to the filled form.
                    finish();
                }
            }
            @Override
            public void onFailure(String text) {
                progress.setVisibility(View.INVISIBLE);
                Toast.makeText(RegisterActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
