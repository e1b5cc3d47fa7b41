/*
 * Builds a fullscreen tutorial from the list that TutorialUtils returns. Each entry whose image
 * name matches a drawable adds an image page to viewFlipper and a text page to textAnimator at the
 * same index, so the two animators move in step. Taps on the next button and horizontal flings
 * move both forward or back together, and setButtonText relabels the button on the last page.
 * Every way out goes through closeClick: the back key, the close button, next on the last page, or
 * finding no pages at all.
 */
package ru.sylalio.library.view.activity.tutorial;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;

import ru.sylalio.library.R;
import ru.sylalio.library.model.native_classes.tutorial.TutorialContent;
import ru.sylalio.library.utils.TutorialUtils;
import ru.sylalio.library.view.activity.CatalogActivity;
import ru.sylalio.library.view.activity.MainActivity;
import ru.sylalio.library.view.custom.CustomViewFlipper;

public class TutorialActivity extends AppCompatActivity {

    private CustomViewFlipper viewFlipper;
    private ViewAnimator textAnimator;
    private TextView nextButton;
    private TutorialUtils tutorialUtils;
    /**
     * Number of pages actually added. Entries with no matching drawable are not counted, so this
     * can be smaller than the tutorial list; it is the upper bound for all navigation checks.
     */
    private int pagesCount;

    /**
     * Display density, used to turn dp values into pixels; at density 2.0 the 200 dp bottom
     * padding becomes 400 px.
     */
    private float scale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Density is read before setData, because building the pages uses it for padding.
        scale = getResources().getDisplayMetrics().density;
        tutorialUtils = new TutorialUtils();

        // Order matters: setData adds children to views that initView looks up, and setButtonText
        // needs the pagesCount that setData produces.
        initView();
        setData();
        setButtonText();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not simply finish; it goes through closeClick so the tutorial is marked viewed
        // and the next screen is started, and returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeClick(null);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void initView() {
        // The fullscreen flag is set before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_tutorial);

        viewFlipper = (CustomViewFlipper) findViewById(R.id.animator);
        textAnimator = (ViewAnimator) findViewById(R.id.text_animator);
        nextButton = (TextView) findViewById(R.id.next_button);

        // Задаем дефолтную анимацию для текста
        textAnimator.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        textAnimator.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

        // The touch listener below returns the inverse of the detector's result, so events the
        // detector does not report as handled are consumed here and never reach the flipper's own
        // touch handling.
        GestureDetector flingDetector = new GestureDetector(this, new CustomGestureDetector());

        // Фильтруем вертикальные свайпы
        viewFlipper.setOnTouchListener((v, event) -> !flingDetector.onTouchEvent(event));
    }

    private void setData() {
        ArrayList<TutorialContent> tutorialContentList = tutorialUtils.getTutorials();

        int resourceId;

        // The counter doubles as the insertion index for text pages.
        pagesCount = 0;

        for (TutorialContent tutorialContent : tutorialContentList) {
            // Image names arrive with a ".png" extension that resource lookup does not use, so
            // "step1.png" is looked up as drawable "step1"; getIdentifier returns 0 when nothing
            // matches.
            resourceId = getResources().getIdentifier(tutorialContent.getImage().replace(".png", ""), "drawable", getPackageName());

            // An entry without a drawable is skipped completely, text included, which keeps image
            // and text children at matching indexes.
            if (resourceId > 0) {
                setFlipperImage(resourceId);
                // Post-increment: the first page's text goes in at index 0, and the count then
                // becomes 1.
                setAnimatorText(tutorialContent.getTitle(), tutorialContent.getText(), pagesCount++);
            }
        }

        // Если на нашли ни каких слайдов, то закрываем туториал
        if (pagesCount == 0) {
            // With no pages the tutorial exits at once; onCreate still goes on to call
            // setButtonText afterwards.
            closeClick(null);
        }
    }

    /**
     * Adds one image page; FIT_END places the image at the bottom of the area left above the 200
     * dp bottom padding.
     */
    private void setFlipperImage(int resourceId) {
        ImageView image = new ImageView(getApplicationContext());
        image.setImageResource(resourceId);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_END);
        image.setPadding(0, 0, 0, (int) (scale * 200));

        viewFlipper.addView(image);
    }

    /**
     * Builds one text page with a 24 sp title over 17 sp body text, both white and centered, with
     * 32 dp side padding.
     */
    private void setAnimatorText(String title, String text, int position) {
        TextView titleTextView = new TextView(this);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setTextSize(24);
        titleTextView.setPadding((int) (scale * 32), (int) (scale * 20), (int) (scale * 32), 0);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setText(title);

        TextView contentTextView = new TextView(this);
        contentTextView.setGravity(Gravity.CENTER);
        contentTextView.setTextSize(17);
        contentTextView.setPadding((int) (scale * 32), (int) (scale * 10), (int) (scale * 32), 0);
        contentTextView.setTextColor(Color.WHITE);
        contentTextView.setText(text);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);
        linearLayout.addView(titleTextView);
        linearLayout.addView(contentTextView);

        // Inserting at an explicit position keeps text page i paired with image page i.
        textAnimator.addView(linearLayout, position, params);
    }

    private void showNext() {
        // Animations are set on every step, because showPrevious replaces them with the opposite
        // direction.
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.left_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.left_out));
        viewFlipper.showNext();
        textAnimator.showNext();

        setButtonText();
    }

    private void showPrevious() {
        // Right-side animations for moving back; the text animator keeps the fade set in initView.
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.right_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.right_out));
        viewFlipper.showPrevious();
        textAnimator.showPrevious();

        setButtonText();
    }

    private void setButtonText() {
        // With pagesCount 3, children 0 and 1 show "next" and child 2 shows "close"; with 0 pages,
        // 0 < -1 is false, so the label reads "close".
        if (viewFlipper.getDisplayedChild() < pagesCount - 1) {
            nextButton.setText("Далее");
        } else {
            nextButton.setText("Закрыть");
        }
    }

    public void nextClick(View v) {
        // Same boundary as setButtonText, so the label and the action always agree.
        if (viewFlipper.getDisplayedChild() < pagesCount - 1) {
            showNext();
        } else {
            closeClick(null);
        }
    }

    public void closeClick(View v) {
        // Marks the tutorial viewed on every exit path before leaving.
        tutorialUtils.markTutorialViewed();

        // One specific package name opens MainActivity; every other package opens CatalogActivity.
        Class activityClass = "ru.sylalio.eapteka".equals(getPackageName()) ? MainActivity.class : CatalogActivity.class;

        Intent activityIntent = new Intent(this, activityClass);
        // CLEAR_TOP removes activities above the target if it is already in the task.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(activityIntent);

        // Zero animation ids turn off the transition, and finish removes the tutorial from the
        // back stack.
        overridePendingTransition(0, 0);
        finish();
    }

    private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener {

        /**
         * Thresholds are in raw pixels, not dp: maximum vertical drift, minimum horizontal
         * distance, and minimum speed in px/s.
         */
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Example: a fling from x=500 to x=300 with 50 px vertical drift and velocityX -800
            // passes both the 120 px and 200 px/s checks, so it advances unless the last page is
            // shown.
            int displayedChild = viewFlipper.getDisplayedChild();

            // Вертикальные свайпы - лишние
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                return false;

            // Если был свайп справа налево, и скорость был больше минимальной и текущий индекс не последний
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if (displayedChild < pagesCount - 1)
                    showNext();
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // Если был свайп слева направо, и скорость был больше минимальной и текущий индекс больше 0
                if (displayedChild > 0)
                    showPrevious();
            }

            // SimpleOnGestureListener returns false here, so the fling is never reported as
            // handled.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}
