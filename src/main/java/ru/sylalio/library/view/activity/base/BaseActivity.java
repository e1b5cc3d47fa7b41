/*
 * Common base for the app's screens. It sets up the shared cart interactor and the app-variant
 * flag after the platform onCreate, and offers small helpers for the inflater, hiding the keyboard
 * and the availability dialog. A static lookup reads the running app's BuildConfig fields by
 * reflection.
 */
package ru.sylalio.library.view.activity.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ru.sylalio.library.interactor.cart.CartInteractor;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.utils.ProductUtils;

/**
 * Base of every screen. cartInteractor and isEaptekaApp are set in onCreate, so subclasses read
 * them after super.onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The singleton cart interactor; it is null until onCreate has run.
     */
    protected CartInteractor cartInteractor;
    // True in the library's own app, false in the pilulj app
    protected boolean isEaptekaApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cartInteractor = CartInteractorImpl.getInstance();
        // Decided by comparing the running package name with a fixed string.
        isEaptekaApp = "ru.sylalio.eapteka".equals(getPackageName());
    }

    /**
     * Wraps getLayoutInflater, so subclasses can override it.
     */
    protected LayoutInflater getInflater() {
        return getLayoutInflater();
    }

    /**
     * Hides the soft keyboard of the focused view; does nothing when no view has focus.
     */
    protected void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            // Passing the focused view's window token lets the input method know which window's
            // keyboard to close.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Delegates to ProductUtils with this activity as the host of the dialog.
     */
    public void showNotAvailableDialog(int qty, int minQty) {
        ProductUtils.showNotAvailableDialog(this, qty, minQty);
    }

    /**
     * Reads a field of the running app's BuildConfig (the class in its package), e.g.
     * "VERSION_NAME". Returns null when the class or the field is missing.
     */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            // getPackageName gives the application id. When that differs from the package the
            // BuildConfig class was generated in, the class is not found and null is returned.
            Class<?> buildConfig = Class.forName(context.getPackageName() + ".BuildConfig");
            // get(null) reads a static field; a non-public field ends in one of the caught
            // exceptions and returns null.
            return buildConfig.getField(fieldName).get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }
}
