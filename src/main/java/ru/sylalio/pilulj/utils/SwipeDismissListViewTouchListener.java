/*
 * Tracks one touch gesture at a time over a ListView and tells apart a scroll, a tap and a
 * sideways swipe, then runs two animations for each dismissed row: a slide-out and then a height
 * collapse. onTouch dispatches to onDown, onMove and onUp, which share the gesture fields.
 * slideOut records each row in three parallel lists and raises a counter, and closeUp lowers it.
 * reportDismissed runs only when the counter reaches zero; it calls the callback, then restores
 * the row views and empties the lists.
 */
package ru.sylalio.pilulj.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user swipe a row of a ListView sideways to remove it. A row moved past half the list's
 * width, or flung sideways, slides out and closes up; the others spring back. Rows closing at the
 * same time are reported together, highest position first, once the last one has closed; the
 * callback then removes them from the adapter. Set with ListView.setOnTouchListener.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * Implemented by the owner of the adapter; canDismiss is asked on every touch down, and
     * onDismiss is called once per batch.
     */
    public interface DismissCallbacks {
        /**
         * Whether the row at position may be swiped away.
         */
        boolean canDismiss(int position);

        /**
         * The rows at these positions were swiped away; remove them and notify the adapter.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    /**
     * Distance in pixels a finger must move before a drag counts as a scroll or a swipe.
     */
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * Duration of each slide, spring-back and collapse animation, in milliseconds.
     */
    private final long animationTime;

    // The gesture in progress: the touched row, its position and where the touch went down
    private View touchedView;
    private int touchedPosition;
    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * Obtained on touch down and recycled in resetGesture; while it is null no row is tracked, and
     * onMove and onUp ignore the event.
     */
    private VelocityTracker velocityTracker;

    // Rows sliding out or closing, with the height they had in their layout params
    private final List<View> dismissingViews = new ArrayList<>();
    /**
     * Parallel to dismissingViews and originalHeights: index i in each list belongs to the same
     * row.
     */
    private final List<Integer> dismissingPositions = new ArrayList<>();
    private final List<Integer> originalHeights = new ArrayList<>();
    /**
     * Rows whose collapse has not yet ended; reportDismissed runs when this count returns to zero.
     */
    private int runningDismissals;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        touchSlop = configuration.getScaledTouchSlop();
        // A fling has to be clearly faster than a slow drag to count
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 10;
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        animationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Returns true only for the moves and the release of a sideways swipe, so taps, clicks and
     * vertical scrolling stay with the ListView.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(event);
                // Returning false on down leaves the ListView handling the gesture, for press
                // feedback or a click, until a swipe is recognised.
                return false;
            case MotionEvent.ACTION_MOVE:
                return onMove(event);
            case MotionEvent.ACTION_UP:
                return onUp(event);
            case MotionEvent.ACTION_CANCEL:
                // A cancelled swipe springs back and no dismissal is reported.
                if (swiping) {
                    slideBack(touchedView);
                }
                resetGesture();
                return false;
            default:
                return false;
        }
    }

    private void onDown(MotionEvent event) {
        // Clears any gesture left over and recycles its velocity tracker.
        resetGesture();
        int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
        if (position == ListView.INVALID_POSITION) return;
        // getChildAt takes an index among the visible children, hence the offset: position 12 with
        // first visible position 10 is child 2.
        View child = listView.getChildAt(position - listView.getFirstVisiblePosition());
        // A row that is already sliding out cannot be grabbed again, and a row the callback
        // refuses is never tracked.
        if (child == null || dismissingViews.contains(child) || !callbacks.canDismiss(position)) return;
        touchedView = child;
        touchedPosition = position;
        // Raw screen coordinates are used so the row's own translation does not shift the measured
        // distance.
        downX = event.getRawX();
        downY = event.getRawY();
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
    }

    private boolean onMove(MotionEvent event) {
        if (velocityTracker == null) return false;
        velocityTracker.addMovement(event);
        float deltaX = event.getRawX() - downX;
        float deltaY = event.getRawY() - downY;
        if (!swiping) {
            // Ties go to scrolling: a move of 20 px down and 20 px sideways, both beyond the slop,
            // is treated as a scroll.
            if (Math.abs(deltaY) > touchSlop && Math.abs(deltaY) >= Math.abs(deltaX)) {
                // The list is being scrolled: leave this gesture to it
                resetGesture();
                return false;
            }
            // Sideways movement beyond the slop starts the swipe; until then no move event is
            // consumed.
            if (Math.abs(deltaX) > touchSlop) {
                swiping = true;
                // Keeps the ListView and its parents from taking the touch stream away in the
                // middle of the swipe.
                listView.requestDisallowInterceptTouchEvent(true);
                // The list stops treating the touch as a press or a scroll
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                listView.onTouchEvent(cancel);
                // The copy came from obtain, so it is recycled once it has been dispatched.
                cancel.recycle();
            }
        }
        if (swiping) {
            touchedView.setTranslationX(deltaX);
            // The floor of 1 avoids dividing by zero before the list has a width.
            float width = Math.max(1, listView.getWidth());
            // Alpha falls linearly with distance: on a 1000 px wide list a 250 px drag gives 0.75,
            // and a drag of the full width gives 0.
            touchedView.setAlpha(Math.max(0f, Math.min(1f, 1f - Math.abs(deltaX) / width)));
            return true;
        }
        return false;
    }

    private boolean onUp(MotionEvent event) {
        if (velocityTracker == null) return false;
        // Captured before resetGesture clears swiping, to decide whether the release is consumed.
        boolean wasSwiping = swiping;
        if (swiping) {
            velocityTracker.addMovement(event);
            // Velocities are in pixels per second, capped at the system's maximum fling speed.
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            float velocityX = velocityTracker.getXVelocity();
            float velocityY = velocityTracker.getYVelocity();
            float deltaX = event.getRawX() - downX;
            boolean dismiss;
            boolean toRight;
            // Uses integer half of the width: on a 1080 px list, any release more than 540 px from
            // the start dismisses in the direction of the drag, whatever the speed.
            if (Math.abs(deltaX) > listView.getWidth() / 2) {
                dismiss = true;
                toRight = deltaX > 0;
            } else {
                // A fling counts only in the direction the row was already moved
                dismiss = Math.abs(velocityX) >= minFlingVelocity && Math.abs(velocityY) < Math.abs(velocityX)
                        && (velocityX > 0) == (deltaX > 0);
                // Only used when dismiss is true, and in that case the velocity and the drag have
                // the same sign.
                toRight = velocityX > 0;
            }
            if (dismiss) {
                slideOut(touchedView, touchedPosition, toRight);
            } else {
                slideBack(touchedView);
            }
        }
        resetGesture();
        // A release that ended a swipe is consumed, so the ListView does not also treat it as a
        // click.
        return wasSwiping;
    }

    private void slideBack(View view) {
        // Setting the listener to null drops one left on the view by an earlier animation.
        view.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
    }

    private void slideOut(final View view, final int position, boolean toRight) {
        // Counted as soon as the slide starts, so a second row swiped while this one is still
        // moving joins the same batch.
        runningDismissals++;
        dismissingViews.add(view);
        dismissingPositions.add(position);
        // The layout height is saved because closeUp overwrites it; reportDismissed puts it back.
        originalHeights.add(view.getLayoutParams().height);
        view.animate()
                .translationX(toRight ? listView.getWidth() : -listView.getWidth())
                .alpha(0)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Removes this listener so that a later animation on the reused view does
                        // not collapse it again.
                        view.animate().setListener(null);
                        closeUp(view);
                    }
                });
    }

    // Shrinks the row's height to nothing, so the rows below move up into its place
    private void closeUp(final View view) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        // A row measured at 120 px shrinks from 120 to 1 px over animationTime.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 1).setDuration(animationTime);
        animator.addUpdateListener(animation -> {
            params.height = (Integer) animation.getAnimatedValue();
            // Setting the params again requests a layout on every frame, which moves the rows
            // below upward.
            view.setLayoutParams(params);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                runningDismissals--;
                // Only the last collapse in a batch reports; the earlier ones only lower the
                // count.
                if (runningDismissals == 0) {
                    reportDismissed();
                }
            }
        });
        animator.start();
    }

    /**
     * Tells the callback which rows went, then gives the row views back their look and height,
     * since the list reuses them for other rows.
     */
    private void reportDismissed() {
        List<Integer> positions = new ArrayList<>(dismissingPositions);
        // Highest first, so the callback can remove positions one by one without shifting those
        // still to remove: [3, 7, 5] becomes [7, 5, 3].
        Collections.sort(positions, Collections.reverseOrder());
        int[] reverseSortedPositions = new int[positions.size()];
        for (int i = 0; i < positions.size(); i++) {
            reverseSortedPositions[i] = positions.get(i);
        }
        callbacks.onDismiss(listView, reverseSortedPositions);

        // Runs after onDismiss, once the rows have left the adapter and these views will be reused
        // for other rows.
        for (int i = 0; i < dismissingViews.size(); i++) {
            View view = dismissingViews.get(i);
            view.setAlpha(1);
            view.setTranslationX(0);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = originalHeights.get(i);
            view.setLayoutParams(params);
        }
        dismissingViews.clear();
        dismissingPositions.clear();
        originalHeights.clear();
    }

    private void resetGesture() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
        touchedView = null;
        // INVALID_POSITION marks that no row is tracked.
        touchedPosition = ListView.INVALID_POSITION;
        swiping = false;
    }
}
