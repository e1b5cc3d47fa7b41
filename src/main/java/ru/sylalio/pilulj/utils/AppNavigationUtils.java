/*
 * Wraps Activity.startActivityForResult with optional extras and the app's slide animations, so
 * that a caller needs one call instead of three.
 */
package ru.sylalio.pilulj.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import ru.sylalio.pilulj.R;

public class AppNavigationUtils {

    /**
     * Starts cls for a result with params as its extras, sliding in like the other screens.
     */
    public static void startActivityForResult(Activity activity, Class<? extends Activity> cls,
                                              @Nullable Bundle params, int requestCode) {
        Intent intent = new Intent(activity, cls);
        if (params != null) {
            intent.putExtras(params);
        }
        activity.startActivityForResult(intent, requestCode);
        // Has to follow the start call, because overridePendingTransition applies to the
        // transition that was just requested.
        activity.overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
    }
}
