package ru.sylalio.library;

import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.utils.ParsingUtils;

/** Signs a seed user in (Moscow) as the login screens do: the user and the cart token stored from the backend's answer. */
public final class TestAccounts {

    private TestAccounts() {
    }

    public static void signIn(AppHost host, String email, String password) {
        PreferencesFactory.getDefaultPreferences().setRegionCode(672);
        ServerAPIFactory.getDefaultServerAPIClient().loginViaEmail(email, password, new OnServerResponseListener() {
            @Override
            public void onResponse(String response) {
                AuthPreferencesClient.getInstance().setUser(ParsingUtils.parseUser(response, null));
                PreferencesFactory.getDefaultPreferences().setCartToken(ParsingUtils.parseCartToken(response));
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        });
        host.waitFor(() -> AuthPreferencesClient.getInstance().isUserAuthorized());
    }
}
