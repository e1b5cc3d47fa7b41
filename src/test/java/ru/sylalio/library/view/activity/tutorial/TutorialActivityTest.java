/*
 * Launches the app with a region stored and no tutorial viewed, pages through TutorialActivity
 * with its next button until the catalogue comes up, and checks that the last viewed version is
 * stored and that a second launch skips the tutorial. A second test checks what
 * TutorialUtils.getTutorials counts against the stored last viewed version. The class-level Config
 * puts in the empty ViewAnimator shadow, so the flipper pages with its real code.
 */
package ru.sylalio.library.view.activity.tutorial;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.R;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.utils.TutorialUtils;
import ru.sylalio.library.view.activity.CatalogActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The pilulj app shows the pages of raw/tutorials newer than the last viewed version once, from the start. */
@RunWith(AppTestRunner.class)
@Config(shadows = TutorialActivityTest.RealViewAnimator.class)
public class TutorialActivityTest {
    /**
     * Robolectric's own ViewAnimator shadow keeps a page index of its own, which the real
     * addView(child, index) the text pages use moves past the first page; this one leaves the real code alone.
     */
    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {
    }

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void unseenTutorialShowsItsPagesOnceBeforeTheCatalogue() {
        // setRegionCode returns the Preferences, which is kept so the stored tutorial version can
        // be read after the flow ends.
        Preferences preferences = PreferencesFactory.getDefaultPreferences().setRegionCode(672);
        AppHost host = new AppHost();
        host.launch();

        TutorialActivity tutorial = host.front(TutorialActivity.class);
        ViewFlipper images = tutorial.findViewById(R.id.animator);
        // There are three images, one per page, so two clicks reach the last page and a third
        // click closes the tutorial.
        assertEquals(3, images.getChildCount());
        assertNotNull(((ImageView) images.getCurrentView()).getDrawable());
        assertTrue(AppHost.texts(tutorial).contains("Поиск лекарств"));
        host.click(R.id.next_button);
        host.click(R.id.next_button);
        assertTrue(AppHost.texts(tutorial).contains("Напоминания о приёме"));
        assertEquals("Закрыть", ((TextView) tutorial.findViewById(R.id.next_button)).getText().toString());
        host.click(R.id.next_button);

        host.front(CatalogActivity.class);
        // This is the version that the second test shows leaves nothing pending.
        assertEquals("3.0.0", preferences.getLastViewedTutorial());
        AppHost again = new AppHost();
        again.launch();
        // Preferences outlive the host, so this launch reads "3.0.0" and shows only two
        // activities, the last of them the catalogue.
        assertEquals(2, again.shown.size());
        again.front(CatalogActivity.class);
    }

    @Test
    public void onlyVersionsAfterTheLastViewedOneArePending() {
        Preferences preferences = PreferencesFactory.getDefaultPreferences();
        // With nothing viewed, all three pages are pending. With "2.9.1" stored, the stored
        // version is older and all three stay. With "3.0.0" stored, the versions are equal and
        // none stay, so only strictly newer versions count.
        assertEquals(3, new TutorialUtils().getTutorials().size());
        preferences.setLastViewedTutorial("2.9.1");
        assertEquals(3, new TutorialUtils().getTutorials().size());
        preferences.setLastViewedTutorial("3.0.0");
        assertEquals(0, new TutorialUtils().getTutorials().size());
    }
}
