/*
 * Collects a name, phone number and call time for a callback request, validates them, and sends
 * them through the server API client. The call time is not picked here. choseTimeClick opens
 * ChooseCallTimeActivity, and the chosen value is read back from the shared SessionPreferences
 * singleton's operatorCallTime field in onResume and on submit. Name and phone are prefilled from
 * the default Preferences. A server response shows its message and closes the screen, while a
 * failure only shows a toast and keeps the form.
 */
package ru.sylalio.library.view.activity.contact;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import ru.sylalio.library.R;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.utils.IntervalUtils;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.utils.validator.NameValidator;
import ru.sylalio.library.utils.validator.PhoneValidator;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.activity.order.ChooseCallTimeActivity;

public class CallbackActivity extends BaseNavigationDrawerActivity {

    private EditText nameField;
    private EditText phoneField;
    private TextView callTime;
    private TextView nameLabel;
    private TextView phoneLabel;
    /**
     * Session state shared across the process: operatorCallTime is written by the call-time
     * screen, and this activity reads and clears it.
     */
    private SessionPreferences sessionPreferences;


    @Override
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before initView, because initView reads operatorCallTime from it.
        sessionPreferences = SessionPreferences.getInstance();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        navigationView.getMenu()
                .findItem(R.id.nav_contacts_or_piluli_send_email).setChecked(true);

        // Runs on every return from the time picker, so the chosen interval appears without
        // recreating the activity, and the label is switched to black.
        if (sessionPreferences.operatorCallTime != null && callTime != null) {
            callTime.setText(sessionPreferences.operatorCallTime);
            callTime.setTextColor(Color.BLACK);
        }
        EventsImpl.getInstance().trackScreen("CallbackActivity");
    }

    private void initView() {

        // The screen's layout is inflated into the drawer base's container, so the findViewById
        // calls below only find views after this inflate.
        RelativeLayout activityContainer = (RelativeLayout) findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_callback, activityContainer, true);

        Preferences preferences = PreferencesFactory.getDefaultPreferences(this);

        nameField = (EditText) findViewById(R.id.name);
        phoneField = (EditText) findViewById(R.id.phone);
        nameLabel = (TextView) findViewById(R.id.name_title);
        phoneLabel = (TextView) findViewById(R.id.phone_title);
        callTime = (TextView) findViewById(R.id.select_call_time);

        if (sessionPreferences.operatorCallTime != null) {
            callTime.setText(sessionPreferences.operatorCallTime);
        }

        // The label color follows the field's focus, with one color while focused and another
        // otherwise; the phone field below does the same.
        nameField.setOnFocusChangeListener((view, hasFocus) ->

                        nameLabel.setTextColor(hasFocus ? 0xFF0288D1 :
                                0xFF808080)
        );

        phoneField.setOnFocusChangeListener((view, hasFocus) ->

                        phoneLabel.setTextColor(hasFocus ? 0xFF0288D1 :
                                0xFF808080)
        );

        phoneField.setHintTextColor(0xFF808080);
        nameField.setText(preferences.getContactName());
        phoneField.setText(preferences.getContactPhone());
    }


    /**
     * Hides the keyboard before leaving, then opens the time picker with a slide animation. The
     * picked time comes back through SessionPreferences, not as an activity result.
     */
    public void choseTimeClick(View view) {
        CallbackActivity.this.hideKeyboard();
        startActivity(new Intent(this, ChooseCallTimeActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
    }

    /**
     * Checks run in the order name, phone, call time. The first failure shows its message, focuses
     * the field where there is one, and returns, so only one error appears at a time. A non-empty
     * validator result counts as an error.
     */
    public void clickRequestCall(View view) {

        CallbackActivity.this.hideKeyboard();

        String name = nameField.getText().toString();
        String phone = phoneField.getText().toString();
        String validateName = NameValidator.validate(name);

        if (validateName.length() > 0) {
            Toast.makeText(CallbackActivity.this, validateName.trim(),
                    Toast.LENGTH_LONG).show();
            nameField.requestFocus();
            return; // don't ask for anything else
        }

        String validatePhone = PhoneValidator.validate(phone);

        if (validatePhone.length() > 0) {
            Toast.makeText(CallbackActivity.this, validatePhone.trim(),
                    Toast.LENGTH_LONG).show();
            phoneField.requestFocus();
            return; // don't ask for anything else
        }

        if (sessionPreferences.operatorCallTime == null) {
            Toast.makeText(CallbackActivity.this, "Выберите время".trim(),
                    Toast.LENGTH_LONG).show();
            return; // don't ask for anything else
        }

        // Every non-digit is stripped only after validation saw the raw text, e.g. "+7 (912)
        // 345-67-89" is sent as "79123456789".
        phone = phone.replaceAll("[^\\d]", "");

        String hhmm = IntervalUtils.convertIntervalToHH_MM(sessionPreferences.operatorCallTime);
        // The request is asynchronous. onResponse shows the server message and finishes the
        // screen, while onFailure leaves it open with the error toast.
        ServerAPIFactory.getDefaultServerAPIClient().requestCallback(name, phone, hhmm, new OnServerResponseListener() {
            @Override
            public void onResponse(String response) {
                handleMessage(response);
                CallbackActivity.this.finish();
            }

            @Override
            public void onFailure(String errorMessage) {
                Toast.makeText(CallbackActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });

        // Cleared as soon as the request is started, without waiting for a response, so any later
        // submit requires picking a time again.
        sessionPreferences.operatorCallTime = null;
    }

    /**
     * Pulls the "message" key from a JSON body. If the body is not JSON or lacks the key, the
     * exception is ignored and message stays empty, so no toast is shown.
     */
    private void handleMessage(String result) {
        String message = "";

        try {
            JSONObject jObject = new JSONObject(result);
            message = jObject.getString("message");
        } catch (Exception e) {
        }

        if (message != null && message.length() > 0) {
            Toast.makeText(CallbackActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }
}
