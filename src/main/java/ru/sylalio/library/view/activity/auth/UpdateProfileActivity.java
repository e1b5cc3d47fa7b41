/*
 * Edits the stored user's name, phone, email and subscription flag. It reuses the registration
 * layout, hides the policy text and relabels the submit button. onCreate loads the user from the
 * auth client and closes at once when there is none, before any view is bound. registerClick
 * validates the three fields, sends them with the user's id, and on a valid reply replaces the
 * stored user and opens the profile screen. A separate button opens the password-reset screen with
 * the current email text.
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
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.native_classes.User;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.AuthClient;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.utils.NotificationUtils;
import ru.sylalio.library.utils.ParsingUtils;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.utils.validator.EmailValidator;
import ru.sylalio.library.utils.validator.NameValidator;
import ru.sylalio.library.utils.validator.PhoneValidator;
import ru.sylalio.library.view.activity.ProfileActivity;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;

public class UpdateProfileActivity extends BaseNavigationDrawerActivity {

    private ServerAPI serverAPI;
    private AuthClient authClient;

    private EditText nameField;
    private EditText phoneField;
    private EditText emailField;
    private Switch subscriptionSwitch;
    private TextView errorMessageLabel;
    private View progress;

    /**
     * Read once in onCreate; its values prefill the form and its id is sent with every update.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout activityContainer = (RelativeLayout) findViewById(R.id.activity_container);
        // The registration layout is reused, so initViews hides its policy labels and sets the
        // button text for updating.
        getInflater().inflate(R.layout.activity_register, activityContainer, true);

        authClient = AuthPreferencesClient.getInstance();
        serverAPI = ServerAPIFactory.getDefaultServerAPIClient();

        user = authClient.getUser();
        // With no stored user the screen closes before initViews, so the form is never bound or
        // filled.
        if (user == null) {
            finish();
            return;
        }

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        EventsImpl.getInstance().trackScreen("UpdateProfileActivity");
    }

    @Override
    public String getClassName() { return getClass().getSimpleName(); }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    private TextView nameLabel;
    private TextView phoneLabel;
    private TextView emailLabel;
    private void initViews() {
        nameLabel = (TextView) findViewById(R.id.name_title);
        phoneLabel = (TextView) findViewById(R.id.phone_title);
        emailLabel = (TextView) findViewById(R.id.email_title);

        nameField = (EditText) findViewById(R.id.name);
        phoneField = (EditText) findViewById(R.id.phone);
        emailField = (EditText) findViewById(R.id.email_field);
        subscriptionSwitch = (Switch) findViewById(R.id.subscription_switcher);
        TextView policyLabel = (TextView) findViewById(R.id.user_agreement);
        TextView policyLabel2 = (TextView) findViewById(R.id.user_agreement2);

        policyLabel.setVisibility(View.GONE);
        policyLabel2.setVisibility(View.GONE);

        // The restore label starts hidden and is shown together with the button only when the
        // inherited app flag is set; otherwise the button keeps the visibility the layout gives
        // it.
        TextView restorePasswordLabel = (TextView) findViewById(R.id.restore_password_label);
        restorePasswordLabel.setVisibility(View.GONE);
        TextView restorePasswordButton = (TextView) findViewById(R.id.restore_password_button);
        if (isEaptekaApp) {
            restorePasswordLabel.setVisibility(View.VISIBLE);
            restorePasswordButton.setVisibility(View.VISIBLE);
        }

        errorMessageLabel = (TextView) findViewById(R.id.error_message);
        progress = findViewById(R.id.progress);

        TextView registerOrUpdateButton = (TextView) findViewById(R.id.register_or_update);
        // Highlight the label of the focused field, grey otherwise
        nameField.setOnFocusChangeListener((v, hasFocus) ->
                nameLabel.setTextColor(hasFocus ? 0xFF0288D1 : 0xFF808080));
        phoneField.setOnFocusChangeListener((v, hasFocus) ->
                phoneLabel.setTextColor(hasFocus ? 0xFF0288D1 : 0xFF808080));
        emailField.setOnFocusChangeListener((v, hasFocus) ->
                emailLabel.setTextColor(hasFocus ? 0xFF0288D1 : 0xFF808080));

        registerOrUpdateButton.setText("\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u043f\u0440\u043e\u0444\u0438\u043b\u044c");
        // The email text is read at click time, so an edited but unsaved address is what the reset
        // screen receives.
        restorePasswordButton.setOnClickListener(v -> {
            Intent intent = new Intent(UpdateProfileActivity.this, RestorePasswordActivity.class);
            intent.putExtra("param_email", emailField.getText().toString());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);

            // The analytics event is sent after the reset screen is started.
            EventsImpl.getInstance().send(EventCategory.PROFILE, "reset");
        });

        // Prefilling comes after the listeners are attached, so the form opens holding the stored
        // values, ready to edit.
        nameField.setText(user.getName());
        phoneField.setText(user.getPhone());
        emailField.setText(user.getEmail());
        // The switch starts from the stored subscription flag, and its state at submit time is
        // sent with the update.
        subscriptionSwitch.setChecked(user.getSubscription());
    }

    /**
     * Uses the same validation order as registration minus the password step; the first non-empty
     * validator message stops the update and focuses that field.
     */
    public void registerClick(View v) {
        hideKeyboard();

        String name = nameField.getText().toString().trim();
        String phone = phoneField.getText().toString().trim();
        String email = emailField.getText().toString().trim();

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

        // Progress is shown before the phone is stripped of non-digits; e.g. "8 912 345-67-89" is
        // sent as "89123456789".
        progress.setVisibility(View.VISIBLE);

        String purePhone = phone.replaceAll("[\\D]", "");
        serverAPI.updateProfile(name, purePhone, email, subscriptionSwitch.isChecked(), user.getId(), new OnServerResponseListener() {
            @Override
            public void onResponse(String response) {
                // The stored user's token goes to the parser, and the result replaces the stored
                // user only when the body has at least three characters, the id is non-zero and
                // isAuth() holds.
                User resultUser = ParsingUtils.parseUser(response, authClient.getUser().getToken());
                if (response.length() < 3 || resultUser.getId() == 0 || !resultUser.isAuth()) {
                    progress.setVisibility(View.INVISIBLE);
                    Toast.makeText(UpdateProfileActivity.this, "\u041e\u0448\u0438\u0431\u043a\u0430 \u0430\u0443\u0442\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u0438", Toast.LENGTH_LONG).show();
                }
                else {
                    // updateUser is used here, whereas registration calls setUser after a fresh
                    // login.
                    authClient.updateUser(resultUser);

                    Intent intent = new Intent(UpdateProfileActivity.this, ProfileActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
                    // finish drops this form from the back stack once the profile screen has been
                    // started.
                    finish();
                }
            }
            @Override
            public void onFailure(String text) {
                progress.setVisibility(View.INVISIBLE);
                Toast.makeText(UpdateProfileActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
