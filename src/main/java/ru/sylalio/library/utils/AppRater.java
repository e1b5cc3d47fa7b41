/*
 * Shows a rate-the-app dialog at most twice, at least 30 days apart. It is shown only to an
 * authorized user whose locally stored order history holds more than one order. State lives in a
 * private SharedPreferences file: the prompt count, the time of the last prompt, and a flag set
 * when the user agrees to rate. showRateDialog runs the checks and records each showing.
 * showDialog builds the dialog and wires its buttons to the store page or to the feedback screen.
 */
package ru.sylalio.library.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.history.OrdersHistoryInteractor;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.enums.From;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.contact.FeedbackActivity;

public class AppRater {

    private static final String PREFERENCES_NAME = "app_rater";
    private static final int DAYS_UNTIL_PROMPT = 30;
    private static final int MAX_PROMPT_COUNT = 2;
    private static final int MIN_HISTORY_SIZE = 1;

    public static void showRateDialog(final Context context, boolean displayFeedbackButton) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        int promptCount = prefs.getInt("prompt_count", 0);
        // These checks on stored state run first, so no history lookup is made once two prompts
        // were shown or the user has already agreed to rate.
        if (promptCount >= MAX_PROMPT_COUNT || prefs.getBoolean("dont_show_again", false)) return;

        final boolean isAuthorized = AuthPreferencesClient.getInstance().isUserAuthorized();
        long lastPromptDate = prefs.getLong("prompt_date", 0);
        // 30 days is 2,592,000,000 ms, which is past the int range, so the trailing 1000L makes
        // the product a long. With no stored date the last prompt counts as time 0, so this check
        // never holds back the first prompt.
        final boolean isReadyToBePrompted = System.currentTimeMillis() >= lastPromptDate + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L);

        // This copy is captured by the history callback, which stores the count plus one.
        final int finalPromptCount = promptCount;
        OrdersHistoryInteractor.getInstance().getOrdersHistory(From.LOCAL_STORAGE, history -> {
            // This needs at least two orders, because the size must exceed MIN_HISTORY_SIZE, which
            // is 1.
            boolean historyIsNotEmpty = history != null && history.size() > MIN_HISTORY_SIZE;
            if (historyIsNotEmpty && isAuthorized && isReadyToBePrompted) {
                final SharedPreferences.Editor editor = prefs.edit();
                EventsAbstract events = EventsImpl.getInstance();
                events.send(EventCategory.RATE_APP, "rate_app_dialog_shown");
                // The same editor is handed to the dialog, which may later add dont_show_again and
                // apply it again. The date and count below are applied right away, before any
                // button is pressed.
                showDialog(context, editor, events, displayFeedbackButton);
                editor.putLong("prompt_date", System.currentTimeMillis());
                editor.putInt("prompt_count", finalPromptCount + 1);
                editor.apply();
            }
        });
    }

    /**
     * Inflates the custom rate layout into an AlertDialog. When the feedback button isn't wanted,
     * the layout text is replaced with a plain question.
     */
    private static void showDialog(Context context, SharedPreferences.Editor editor, EventsAbstract events,
                                   boolean displayFeedbackButton) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_rate, null);
        builder.setView(view);
        if (!displayFeedbackButton) {
            ((TextView) view.findViewById(R.id.rate_dialog_text)).setText("Нравится «Piluli»?");
        }
        Button yesButton = (Button) view.findViewById(R.id.btn_yes);
        Button noButton = (Button) view.findViewById(R.id.btn_no);
        final Dialog dialog = builder.show();
        // A transparent window background lets the inflated layout's own look replace the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        yesButton.setOnClickListener(v -> {
            events.send(EventCategory.RATE_APP, "rate_app_agree");
            // Opens this app's store page through the market scheme, using the app's own package
            // name.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
            if (editor != null) {
                editor.putBoolean("dont_show_again", true);
                editor.apply();
            }
            dialog.dismiss();
        });
        noButton.setOnClickListener(v -> {
            events.send(EventCategory.RATE_APP, "rate_app_disagree");
            // Declining opens feedback only when the caller asked for it. It sets no flag, so the
            // stored count and date alone limit later prompts.
            if (displayFeedbackButton) {
                context.startActivity(new Intent(context, FeedbackActivity.class));
            }
            dialog.dismiss();
        });
    }
}
