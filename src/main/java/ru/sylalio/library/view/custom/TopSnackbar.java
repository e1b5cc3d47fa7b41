package ru.sylalio.library.view.custom;

import android.animation.Animator;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import ru.sylalio.library.R;

public class TopSnackbar {

    // View for the parent container
    private final ViewGroup parent;
    // View for the content view
    private final View snackBar;
    // CharSequence that is shown on the snack bar
    private CharSequence text;
    // Handler to run timed progress updates on
    private static final Handler sHandler = new Handler();
    // Integer for how long to show the bar
    private int duration;
    // Variable to hold if an animation is currently running
    private static boolean isAnimationInProgress = false;

    /**
     * Slide duration in milliseconds, for both in and out.
     */
    private static final int ANIMATION_DURATION = 250;

    // Runnable to close the Snack bar after a duration
    private final Runnable closeSnackBarRunnable = new Runnable() {
        @Override
        public void run() {
            // Guard against a missing parent container
            View view = null;
            if(parent != null) {
                view = parent.findViewById(R.id.top_snackbar);
            } else {
                return;
            }

            if (view != null) {
                animateViewOutAndRemove(view);
            }
        }
    };

    // Global listener to wait for the layout to be inflated, so we can calculate offsets
    private final ViewTreeObserver.OnGlobalLayoutListener
            onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Once we remove it, we want to only calculate the height once
            snackBar.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
            animateViewIn();
        }
    };

    /**
     * Selectable duration for top snack bar
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LENGTH_LONG, LENGTH_SHORT})
    public @interface Duration {}

    public static final int LENGTH_LONG = 2000;

    public static final int LENGTH_SHORT = 1000;

    /**
     * The view is inflated unattached; show adds it to the parent.
     */
    private TopSnackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.text = text;
        this.duration = duration;
        final LayoutInflater inflater = LayoutInflater.from(this.parent.getContext());
        // Inflate our custom view
        snackBar = inflater.inflate(R.layout.item_top_snackbar, this.parent, false);
    }

    @NonNull
    public static TopSnackbar make(@NonNull ViewGroup parent, @NonNull CharSequence text, @Duration int duration){
        TopSnackbar topSnackbar = new TopSnackbar(parent, text, duration);
        return topSnackbar;
    }

    public void show(){
        // Only one bar per parent. A second show reuses the bar already shown, replaces its text
        // and restarts the close delay.
        View view = parent.findViewById(R.id.top_snackbar);
        if(view == null) {
            ((TextView) snackBar.findViewById(R.id.text)).setText(text);
            // Add the view
            parent.addView(snackBar);
            // Wait to calculate the height until after layout inflation
            snackBar.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        } else {
            final ViewGroup viewToAnimate = (ViewGroup) view;
            ((TextView) viewToAnimate.findViewById(R.id.text)).setText(text);
        }
        // Remove all pending close callbacks
        sHandler.removeCallbacksAndMessages(null);
        // The delay counts from show, so it includes the slide-in.
        sHandler.postDelayed(closeSnackBarRunnable, duration);
    }

    private void animateViewIn() {
        // While another animation runs, the bar simply appears without sliding.
        if(isAnimationInProgress) {
            return;
        }
        // Set the view above the screen
        snackBar.setY(-snackBar.getHeight());
        snackBar.animate()
                .translationY(0)
                .setInterpolator(new FastOutSlowInInterpolator())
                .setDuration(ANIMATION_DURATION)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        isAnimationInProgress = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isAnimationInProgress = false;
                    }

                    @Override public void onAnimationCancel(Animator animation) {}

                    @Override public void onAnimationRepeat(Animator animation) {}
                })
                .start();
    }

    private void animateViewOutAndRemove(final View view) {
        // While another animation runs, the bar is removed at once without sliding out.
        if(isAnimationInProgress){
            parent.removeView(view);
            return;
        }
        // ViewPropertyAnimator starts on its own, so this chain needs no start call.
        view.animate()
                .translationY(-view.getHeight())
                .setInterpolator(new FastOutSlowInInterpolator())
                .setDuration(ANIMATION_DURATION)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        isAnimationInProgress = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isAnimationInProgress = false;
                        parent.removeView(view);
                    }

                    @Override public void onAnimationCancel(Animator animation) {}

                    @Override public void onAnimationRepeat(Animator animation) {}
                });
    }

}
