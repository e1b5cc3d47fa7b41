/*
 * Collects the contact name, phone and email for an order, then opens OrderFormActivity. Each
 * onResume clears session delivery data and refills the fields from preferences, so values that
 * nextClick saved earlier come back. nextClick saves all three values first, then validates name,
 * phone and email in that order and stops at the first error.
 */
package ru.sylalio.library.view.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.sylalio.library.R;
import ru.sylalio.library.model.enums.TotalHeaderType;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.utils.NotificationUtils;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.utils.validator.EmailValidator;
import ru.sylalio.library.utils.validator.NameValidator;
import ru.sylalio.library.utils.validator.PhoneValidator;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.custom.TotalOrderBarView;

public class UserInfoActivity extends BaseNavigationDrawerActivity {

    private EditText nameField, phoneField, emailField;
    private TextView nameLabel, phoneLabel, emailLabel, errorMessageLabel;
    private TotalOrderBarView totalOrderBarView;

    @Override
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout container = (RelativeLayout) findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_user_info, container, true);
        initViews();

        if (!isEaptekaApp) {
            toolbar.setBackgroundColor(ContextCompat.getColor(UserInfoActivity.this, R.color.colorAccent));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Session delivery data is cleared every time this screen resumes, including when the user
        // returns to it from later screens.
        SessionPreferences.getInstance().clearDeliveryData(true);

        nameField.setText(preferences.getContactName());
        phoneField.setText(preferences.getContactPhone());
        emailField.setText(preferences.getContactEmail());
        totalOrderBarView.update(TotalHeaderType.PERSONAL);
        navigationView.getMenu().findItem(R.id.nav_cart).setChecked(true);
        cartInteractor.getSelfDeliveryDates();
        EventsImpl.getInstance().trackScreen("UserInfoActivity");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Eapteka builds get an empty menu and other builds get the FAQ menu.
        final int id = isEaptekaApp ? R.menu.menu_empty : R.menu.menu_faq;
        getMenuInflater().inflate(id, menu);
        return true;
    }

    private void initViews() {
        nameField = (EditText) findViewById(R.id.name);
        phoneField = (EditText) findViewById(R.id.phone);
        emailField = (EditText) findViewById(R.id.email_field);
        // The listeners read the label fields only when focus changes, so assigning the labels a
        // few lines later works. Each label takes one color when its field gains focus and another
        // when it loses it.
        nameField.setOnFocusChangeListener((v, hasFocus) -> nameLabel.setTextColor(hasFocus ? 0xff0288D1 : 0xff808080));
        phoneField.setOnFocusChangeListener((v, hasFocus) -> phoneLabel.setTextColor(hasFocus ? 0xff0288D1 : 0xff808080));
        emailField.setOnFocusChangeListener((v, hasFocus) -> emailLabel.setTextColor(hasFocus ? 0xff0288D1 : 0xff808080));
        nameLabel = (TextView) findViewById(R.id.name_title);
        phoneLabel = (TextView) findViewById(R.id.phone_title);
        emailLabel = (TextView) findViewById(R.id.email_title);
        totalOrderBarView = (TotalOrderBarView) findViewById(R.id.total_bar);
        errorMessageLabel = (TextView) findViewById(R.id.error_message);
    }

    public void nextClick(View view) {
        hideKeyboard();

        String name = nameField.getText().toString();
        String phone = phoneField.getText().toString();
        String email = emailField.getText().toString().trim();
        // Values are saved before validation, so invalid input is still stored and refilled on the
        // next onResume. The email is trimmed, while name and phone are saved as typed.
        preferences
                .setContactName(name)
                .setContactEmail(email)
                .setContactPhone(phone);

        // Each validator returns an empty string when the value passes. The first non-empty
        // message is shown, its field gets focus, and the method returns.
        String nameErrorMessage = NameValidator.validate(name);

        if (nameErrorMessage.length() > 0) {
            NotificationUtils.showNotification(errorMessageLabel, nameErrorMessage);
            nameField.requestFocus();
            return;
        }

        String phoneErrorMessage = PhoneValidator.validate(phone);

        if (phoneErrorMessage.length() > 0) {
            NotificationUtils.showNotification(errorMessageLabel, phoneErrorMessage);
            phoneField.requestFocus();
            return;
        }

        String emailErrorMessage = EmailValidator.validate(email);

        if (emailErrorMessage.length() > 0) {
            NotificationUtils.showNotification(errorMessageLabel, emailErrorMessage);
            emailField.requestFocus();
            return;
        }

        // Reached only when all three checks pass.
        Intent intent = new Intent(this, OrderFormActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
    }
}
