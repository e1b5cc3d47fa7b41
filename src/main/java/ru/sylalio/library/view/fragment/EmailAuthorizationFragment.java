/*
 * Signs a user in with email and password: loginClick checks both fields locally, then sends them
 * to the server through serverAPI.loginViaEmail and handles the reply in an anonymous listener. On
 * success the listener stores the parsed user and cart token, sends the Firebase token, reloads
 * messages, opens ProfileActivity and finishes the host activity. On failure it hides the progress
 * view and shows a toast. onCreateView must run first, because it fills in every view field and
 * the authClient, serverAPI and eventSender collaborators that the click handlers read. Two more
 * buttons lead to the registration screen and the password-restore screen.
 */
package ru.sylalio.library.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.messages.MessagesInteractorImpl;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.native_classes.User;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.api.okhttp.Cookies;
import ru.sylalio.library.provider.preferences.AuthClient;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.utils.NotificationUtils;
import ru.sylalio.library.utils.ParsingUtils;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.utils.validator.EmailValidator;
import ru.sylalio.library.utils.validator.PasswordValidator;
import ru.sylalio.library.view.activity.ProfileActivity;
import ru.sylalio.library.view.activity.auth.RegisterActivity;
import ru.sylalio.library.view.activity.auth.RestorePasswordActivity;

public class EmailAuthorizationFragment extends Fragment {
    /**
     * Starting offset for the message reload that runs after a successful login.
     */
    private static final int ZERO_OFFSET = 0;
    private EditText emailField;
    private TextView emailLabel;
    private EditText passwordField;
    private TextView passwordLabel;
    private TextView errorMessageLabel;
    private TextView restorePasswordButton;
    private TextView registerButton;
    private TextView loginButton;
    private View progress;
    private ServerAPI serverAPI;
    private EventsAbstract eventSender;
    private View rootView;
    private AuthClient authClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The collaborators come from singletons and a factory each time the view is created, and
        // the click handlers use whatever was assigned last.
        authClient = AuthPreferencesClient.getInstance();
        serverAPI = ServerAPIFactory.getDefaultServerAPIClient();
        eventSender = EventsImpl.getInstance();
        rootView = inflater.inflate(R.layout.fragment_email_authorization, container, false);

        emailField = (EditText) rootView.findViewById(R.id.email_field);
        emailLabel = (TextView) rootView.findViewById(R.id.email_title);
        passwordField = (EditText) rootView.findViewById(R.id.password);
        passwordLabel = (TextView) rootView.findViewById(R.id.password_title);
        restorePasswordButton = (TextView) rootView.findViewById(R.id.restore_password_button);
        registerButton = (TextView) rootView.findViewById(R.id.register_button);
        errorMessageLabel = (TextView) rootView.findViewById(R.id.error_message);
        loginButton = (TextView) rootView.findViewById(R.id.login);
        progress = rootView.findViewById(R.id.activity_indicator);

        // Each field's label changes to one colour while that field has focus and back to another
        // when it loses focus.
        emailField.setOnFocusChangeListener((v, hasFocus) -> emailLabel.setTextColor(hasFocus ? 0xFF0288D1 : 0xFF808080));
        passwordField.setOnFocusChangeListener((v, hasFocus) -> passwordLabel.setTextColor(hasFocus ? 0xFF0288D1 : 0xFF808080));
        restorePasswordButton.setOnClickListener((v) -> restorePasswordClick());
        registerButton.setOnClickListener((v) -> registerClick());
        loginButton.setOnClickListener((v) -> loginClick());

        // A non-empty recoveryEmail in SessionPreferences is copied into the email field, and
        // focus moves to the password field so only the password is left to type.
        SessionPreferences preferences = SessionPreferences.getInstance();
        if (preferences.recoveryEmail != null && preferences.recoveryEmail.length() > 0) {
            emailField.setText(preferences.recoveryEmail);
            passwordField.requestFocus();
        }

        // The restore-password label and button are hidden for every application package name
        // except one fixed value.
        String packageName = getActivity().getApplicationInfo().packageName;
        if (!"ru.sylalio.eapteka".equals(packageName)) {
            TextView tv = (TextView) rootView.findViewById(R.id.restore_password_label);
            tv.setVisibility(View.GONE);
            restorePasswordButton.setVisibility(View.GONE);
        }

        eventSender.trackScreen("EmailAuthorizationFragment");

        return rootView;
    }

    private void restorePasswordClick() {
        Intent intent = new Intent(getActivity(), RestorePasswordActivity.class);
        // The email is passed as typed, untrimmed, under "param_email".
        intent.putExtra("param_email", emailField.getText().toString());
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
        eventSender.send(EventCategory.PROFILE, "reset");
    }

    private void registerClick() {
        Intent intent = new Intent(getActivity(), RegisterActivity.class);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
        eventSender.send(EventCategory.PROFILE, "register");
    }

    private void loginClick() {
        // The cookie user key is reset to empty before validation, so it is cleared even when
        // validation fails and no request is sent.
        Cookies.getInstance(getActivity()).setUserKey("");
        // Only the email is trimmed, so leading or trailing spaces in the password are sent to the
        // server unchanged.
        final String email = emailField.getText().toString().trim();
        final String password = passwordField.getText().toString();

        // The validators return an empty string for valid input. The email is checked first, so at
        // most one message is shown, and focus moves to the field that failed.
        String emailErrorMessage = EmailValidator.validate(email);
        if (emailErrorMessage.length() > 0) {
            NotificationUtils.showNotification(errorMessageLabel, emailErrorMessage);
            emailField.requestFocus();
            return;
        }
        String passwordErrorMessage = PasswordValidator.validate(password);
        if (passwordErrorMessage.length() > 0) {
            NotificationUtils.showNotification(errorMessageLabel, passwordErrorMessage);
            passwordField.requestFocus();
            return;
        }


        // The progress view is hidden again only on the failure paths; on success the activity
        // finishes instead.
        progress.setVisibility(View.VISIBLE);
        serverAPI.loginViaEmail(email, password, new OnServerResponseListener() {
            @Override
            public void onResponse(String response) {
                // The response is parsed before it is checked. A reply shorter than 3 characters,
                // for example "{}" with a length of 2, or a parsed user id of 0 counts as a failed
                // login.
                User user = ParsingUtils.parseUser(response, null);
                if (response.length() < 3 || user.getId() == 0) {
                    // The reply can arrive after the fragment has been detached. When
                    // getActivity() returns null, the callback leaves without touching views or
                    // starting screens.
                    if (getActivity() == null) {
                        return;
                    }
                    progress.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(), "Ошибка авторизации", Toast.LENGTH_LONG).show();
                    return;
                }
                if (getActivity() == null) {
                    return;
                }

                // The user and the cart token both come from the same response. The Firebase token
                // is sent only when getToken() has one, since it can return null.
                authClient.setUser(user);
                PreferencesFactory.getDefaultPreferences(getActivity())
                        .setCartToken(ParsingUtils.parseCartToken(response));
                final String token = FirebaseInstanceId.getInstance().getToken();
                if (token != null) {
                    serverAPI.sendFirebaseTokenToServer(token);
                }
                // The message list is cleared and then requested again from offset 0, with no
                // listener for the result.
                MessagesInteractorImpl messagesInteractor = MessagesInteractorImpl.getInstance();
                messagesInteractor.clearMessages();
                messagesInteractor.getMessagesWithOffset(ZERO_OFFSET, null);
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                // Marks ProfileActivity's intent with the "extra_logged" value "just_logged".
                intent.putExtra("extra_logged", "just_logged");
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
                // Finishing the host activity takes the login screen off the back stack.
                getActivity().finish();
            }

            @Override
            public void onFailure(String errorMessage) {
                // The progress view is hidden before the attachment check, and the server's error
                // text is shown only while an activity is attached.
                progress.setVisibility(View.INVISIBLE);
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
}
