/*
 * Fades a view out to invisible or in to visible with a one-shot alpha animation. When no duration
 * is passed, it uses 150 ms. Both methods first cancel any animation already attached to the view.
 * They then attach a new animation whose end callback sets the view's final visibility.
 */
package ru.sylalio.library.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationUtils {

    private static final long DEFAULT_ANIMATION_DURATION_IN_MILLIS = 150L;

    /**
     * мягко убираем вью
     * @param v - view
     * @param time - длительнось анимации
     */
    public static void fadeOutView(final View v, long... time) {
        // Stops a fade that is still attached before a new one replaces it, so a fade-out and a
        // fade-in started close together don't both act on the view.
        Animation anim = v.getAnimation();
        if(anim != null) {
            anim.cancel();
        }
        // Only the first extra argument is read. For example, fadeOutView(v) lasts 150 ms and
        // fadeOutView(v, 300, 500) lasts 300 ms.
        final long duration = time.length > 0 ? time[0] : DEFAULT_ANIMATION_DURATION_IN_MILLIS;
        final AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // An alpha animation doesn't change visibility on its own, so the view is hidden
                // here once it is fully transparent. INVISIBLE keeps the view's space in the
                // layout.
                v.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // setAnimation only attaches the animation, unlike startAnimation. The fade runs from the
        // view's next draw.
        v.setAnimation(alphaAnimation);
    }

    /**
     * плавно возвращаем вью на место
     * @param v - view
     * @param time - длительнось анимации
     */
    public static void fadeInView(final View v, long... time) {
        final Animation anim = v.getAnimation();
        if(anim != null) {
            anim.cancel();
        }
        final long duration = time.length > 0 ? time[0] : DEFAULT_ANIMATION_DURATION_IN_MILLIS;
        // Mirrors fadeOutView with alpha going from 0 to 1. VISIBLE is set only in the end
        // callback below.
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.setAnimation(alphaAnimation);
    }
}
