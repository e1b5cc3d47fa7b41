/*
 * Helpers that put the app into a known user state before a test acts. regionChosen writes
 * preferences directly. signIn performs the real email login against the backend and stores the
 * user and cart token taken from its answer. The two firstStart methods drive AppHost through the
 * city choice of the library's app or of the pilulj app.
 */
package ru.sylalio.library;

import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.utils.ParsingUtils;
import ru.sylalio.library.view.activity.SelectCityActivity;
import ru.sylalio.library.view.activity.tutorial.TutorialActivity;

/** Where a test's user stands: past the first start, or a seed user signed in (Moscow) as the login screens do. */
public final class TestAccounts {

    private TestAccounts() {
    }

    /** Signs in: the user and the cart token stored from the backend's answer. */
    public static void signIn(String email, String password) {
        // The region is stored first, so the login request is made with region 672 already set.
        PreferencesFactory.getDefaultPreferences().setRegionCode(672);
        // Blocks by idling the main looper until the backend answers; a failed login fails the
        // test.
        String response = BackendRule.answer(l -> ServerAPIFactory.getDefaultServerAPIClient().loginViaEmail(email, password, l));
        // The same answer is parsed twice, once for the user and once for the cart token.
        AuthPreferencesClient.getInstance().setUser(ParsingUtils.parseUser(response, null));
        PreferencesFactory.getDefaultPreferences().setCartToken(ParsingUtils.parseCartToken(response));
    }

    /** A region chosen (Moscow) and the tutorial seen, as on a second start. */
    public static Preferences regionChosen() {
        // Returned so a test can later read what start-up wrote into the same preferences.
        return PreferencesFactory.getDefaultPreferences().setRegionCode(672).setLastViewedTutorial("3.0.0");
    }

    /** The library's own app's first start: the pager's first city, then the tutorial closed. */
    public static void firstStart(AppHost host) {
        host.launch();
        host.front(SelectCityActivity.class).selectCityClick(null); // the button's XML onClick
        host.settle();
        host.front(TutorialActivity.class).closeClick(null);
        host.settle();
    }

    /** The pilulj app's first start: the town's button, then continue. */
    public static void firstStart(AppHost host, int town) {
        host.launch();
        host.click(town);
        host.click(ru.sylalio.pilulj.R.id.intro_choose_town_continue_action);
    }
}
