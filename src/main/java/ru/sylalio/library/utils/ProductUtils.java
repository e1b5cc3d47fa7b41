/*
 * Checks a requested product quantity against stock and, on the step where the quantity first goes
 * past the stock count, shows a dialog offering the nearest orderable amount.
 */
package ru.sylalio.library.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import ru.sylalio.library.R;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;

public class ProductUtils {

    /**
     * Returns false when getAvailableCount is 0 or newCount exceeds storeCount. The dialog appears
     * only when the count crosses the limit (oldCount within stock, newCount beyond it) and only
     * for an AppCompatActivity context, so a null context gets the result with no dialog.
     */
    public static boolean isProductAvailableAndShowDialog(@Nullable Context context, int oldCount, int newCount, ProductRealm realmObject) {
        int storeCount = realmObject.getStoreCount();
        int min = realmObject.getMin_amount();
        int available = realmObject.getAvailableCount();
        boolean result = true;
        if (available == 0) {
            result = false;
        } else {
            if (oldCount <= storeCount && newCount > storeCount && context instanceof AppCompatActivity) {
                showNotAvailableDialog(context, storeCount, min);
            }
            if (newCount > storeCount) result = false;
        }
        return result;
    }

    /**
     * Tells that only storeCount items are in stock and how many can be ordered instead, in steps
     * of min.
     */
    public static void showNotAvailableDialog(Context context, int storeCount, int min) {
        String message;
        // Rounds up past the stock to a multiple of min: storeCount 7 with min 3 gives 1 + 2 = 3
        // steps, which offers 9.
        int stepsToFullfill = 1 + storeCount / min;
        message = String.format(context.getString(R.string.not_availabe_text), storeCount, stepsToFullfill * min);
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("Ок", (DialogInterface dialog, int which) -> {
                }).show();
    }

}
