/*
 * A feedback form for a name, an email, a theme picked from a fixed list, and free text, which is
 * sent to the server API. Name and email are prefilled from the default Preferences. Unlike the
 * callback screen, clickSend collects every validation error into one toast before deciding
 * whether to send. A server response shows its message and closes the screen, while a failure
 * keeps the form filled.
 */
package ru.sylalio.library.view.activity.contact;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.utils.validator.EmailValidator;
import ru.sylalio.library.utils.validator.NameValidator;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;

public class FeedbackActivity extends BaseNavigationDrawerActivity {
    private EditText nameField;
    private EditText emailField;
    private EditText textField;

    private TextView nameLabel;
    private TextView textLabel;
    private TextView emailLabel;
    /**
     * A TextView, not an input. Its text is set only by the choseTheme dialog, and empty text
     * means no theme was chosen.
     */
    private TextView themeField;

    @Override
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventsImpl.getInstance().trackScreen("FeedbackActivity");
    }

    private void initView() {
        RelativeLayout activityContainer = (RelativeLayout) findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_feedback, activityContainer, true);

        Preferences preferences = PreferencesFactory.getDefaultPreferences(this);

        nameField = (EditText) findViewById(R.id.name);
        emailField = (EditText) findViewById(R.id.email_field);
        textField = (EditText) findViewById(R.id.text_field);
        nameLabel = (TextView) findViewById(R.id.name_title);
        emailLabel = (TextView) findViewById(R.id.email_title);
        textLabel = (TextView) findViewById(R.id.text_title);
        themeField = (TextView) findViewById(R.id.theme);

        // Each label's color follows its field's focus, with one color while focused and another
        // otherwise.
        nameField.setOnFocusChangeListener((view, hasFocus) ->

                        nameLabel.setTextColor(hasFocus ? 0xFF0288D1 :
                                0xFF808080)
        );

        emailField.setOnFocusChangeListener((view, hasFocus) ->

                        emailLabel.setTextColor(hasFocus ? 0xFF0288D1 :
                                0xFF808080)
        );

        textField.setOnFocusChangeListener((view, hasFocus) ->

                        textLabel.setTextColor(hasFocus ? 0xFF0288D1 :
                                0xFF808080)
        );

        // Only name and email are prefilled; the theme and the message start empty.
        nameField.setText(preferences.getContactName());
        emailField.setText(preferences.getContactEmail());
    }

    /**
     * Builds a list dialog with a custom title view. Tapping an item copies that item's text into
     * themeField, and clickSend sends that text itself as the theme.
     */
    public void choseTheme(View view) {
        View customTitleView = getInflater().inflate(R.layout.dialog_feedback_title, null);

        final CharSequence[] items = {"Работа приложения",
                "Пожелания и предложения", "Доставка заказа", "Оформление заказа", "Гарантия лучшей цены"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Тема сообщения:");

        // which is the tapped index into items, e.g. 2 selects the third entry.
        builder.setItems(items, (dialog, which) -> {

            themeField.setText(items[which]);
            dialog.dismiss();
        });
        AlertDialog alert = builder.create();
        alert.setCustomTitle(customTitleView);
        alert.show();
    }


    public void clickSend(View view) {

        String theme = themeField.getText().toString();
        String name = nameField.getText().toString();
        String email = emailField.getText().toString();
        // Newlines are flattened to spaces, so the message text is sent as a single line.
        String text = textField.getText().toString()
                .replace("\n", " ").replaceAll("\\W&&\\S", " ");


        // Each validator result is appended with a newline even when empty, so output may hold
        // only blank lines, and the trim below tells real errors from those. With a valid name and
        // email but no theme or text, output is "\n\n" followed by the two prompts, which trims to
        // two message lines.
        String output = "";
        String nameValidation = NameValidator.validate(name);
        output += nameValidation + "\n";
        if (nameValidation.length() > 0) {
            nameField.requestFocus();
        }

        String emailValidation = EmailValidator.validate(email);
        output += emailValidation + "\n";
        if (emailValidation.length() > 0) {
            // When both name and email fail, this requestFocus runs last, so focus ends on the
            // email field.
            emailField.requestFocus();
        }

        if (theme.length() == 0) {
            output += "Выберите тему сообщения" + "\n";
        }

        if (text.length() == 0) {
            output += "Введите сообщение";
        }

        if (output.trim().length() > 0) {
            Toast.makeText(FeedbackActivity.this, output.trim(), Toast.LENGTH_LONG).show();
            return; // don't ask for anything else
        }

        // Arguments go in the order name, email, text, theme. The call is asynchronous, and the
        // screen finishes only in onResponse.
        ServerAPIFactory.getDefaultServerAPIClient().sendFeedback(name, email, text, theme, new OnServerResponseListener() {
            @Override
            public void onResponse(String response) {
                handleMessage(response);
                FeedbackActivity.this.finish();
            }

            @Override
            public void onFailure(String errorMessage) {
                Toast.makeText(FeedbackActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Pulls the "message" key from a JSON body. Any parse error or missing key leaves message
     * empty, and then nothing is shown.
     */
    private void handleMessage(String result) {
        String message = "";

        try {
            JSONObject jObject = new JSONObject(result);
            message = jObject.getString("message");
        } catch (Exception e) {
        }

        if (message != null && message.length() > 0) {
            Toast.makeText(FeedbackActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }
}
