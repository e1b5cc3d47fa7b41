/*
 * Takes a phone number, checks it with PhoneValidator, and only when it is valid opens
 * ConfirmSMSCodeActivity with the number under "param_phone_number". No server request is made
 * here; the code step happens on the next screen. The view fields are set in onCreateView, which
 * must run before the button handler reads them.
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

import ru.sylalio.library.R;
import ru.sylalio.library.provider.api.okhttp.Cookies;
import ru.sylalio.library.utils.NotificationUtils;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.utils.validator.PhoneValidator;
import ru.sylalio.library.view.activity.auth.ConfirmSMSCodeActivity;

public class PhoneAuthorizationFragment extends Fragment {
    private EditText phoneField;
    private TextView phoneLabel;
    private TextView errorMessageLabel;
    private TextView getCodeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_phone_authorization, container, false);

        phoneLabel = (TextView) rootView.findViewById(R.id.phone_title);
        phoneField = (EditText) rootView.findViewById(R.id.phone);
        // The hint uses the same gray as the unfocused label, and the label turns another colour
        // while the field has focus.
        phoneField.setHintTextColor(0xFF808080);
        phoneField.setOnFocusChangeListener((v, hasFocus) -> phoneLabel.setTextColor(hasFocus ? 0xFF0288D1 : 0xFF808080));

        errorMessageLabel = (TextView) rootView.findViewById(R.id.error_message);
        getCodeButton = (TextView) rootView.findViewById(R.id.get_code_button);
        getCodeButton.setOnClickListener((v) -> getCodeClick());

        EventsImpl.getInstance().trackScreen("PhoneAuthorizationFragment");

        return rootView;
    }

    private void getCodeClick() {
        // The cookie user key is reset before validation, so even an invalid number clears it.
        Cookies.getInstance(getActivity()).setUserKey("");
        // The number is not trimmed, so it reaches the validator and the next screen exactly as
        // typed.
        String phone = phoneField.getText().toString();
        String phoneErrorMessage = PhoneValidator.validate(phone);
        // A non-empty message from the validator means invalid input: the message is shown in
        // errorMessageLabel, focus returns to the field, and no screen is opened.
        if (phoneErrorMessage.length() > 0) {
            NotificationUtils.showNotification(errorMessageLabel, phoneErrorMessage);
            phoneField.requestFocus();
            return;
        }
        // The slide animations match those used by the email login screen's transitions.
        Intent intent = new Intent(getActivity(), ConfirmSMSCodeActivity.class);
        intent.putExtra("param_phone_number", phone);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
    }
}
