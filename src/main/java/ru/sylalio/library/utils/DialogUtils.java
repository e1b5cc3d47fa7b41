/*
 * Asks the user to confirm being 18 or older before showing adult products, and keeps the answer
 * in default preferences. If the stored flag is already true, the listener gets true at once.
 * Otherwise a non-cancellable dialog saves the choice, and after the dialog closes the listener
 * receives the stored value.
 */
package ru.sylalio.library.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;

public class DialogUtils {

    public static void checkIsUserAdultAndRequestIfNot(final Context context, final ResultListener listener){
        final Preferences preferences = PreferencesFactory.getDefaultPreferences(context);
        // A "no" answer stores false, so the dialog appears again on the next call.
        if (preferences.getIsUserAdult()) {
            listener.onUserAdultResult(true);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Подтвердите свой возраст!")
                .setMessage("Вы начинаете просмотр товаров из раздела «Интим».")
                .setPositiveButton("Мне уже 18 ", (dialog, id) -> preferences.setIsUserAdult(true))
                .setNegativeButton("Мне нет 18", (dialog, id) -> preferences.setIsUserAdult(false)).setCancelable(false);

        if(context != null) {
            // Both buttons dismiss the dialog, so every choice reaches the listener. The listener
            // runs 200 ms after dismissal through a Handler on the current thread's looper,
            // reading the flag the button just saved.
            builder.show().setOnDismissListener(
                    dialogInterface -> new Handler().postDelayed(() -> listener.onUserAdultResult(preferences.getIsUserAdult()), 200));
        }
    }

    public interface ResultListener{
        void onUserAdultResult(boolean isAdult);
    }
}
