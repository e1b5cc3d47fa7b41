/*
 * Server-response listener that prints the response body or the error message to standard output
 * and keeps the given FavoritesActivity in a final field.
 */
package ru.sylalio.library.view.activity;

import ru.sylalio.library.provider.api.OnServerResponseListener;

class FavoritesResponseListener implements OnServerResponseListener {
    final FavoritesActivity activity;

    FavoritesResponseListener(FavoritesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String responseBody) {
        System.out.println("responseBody = " + responseBody);
    }

    @Override
    public void onFailure(String errorMessage) {
        System.out.println("errorMessage = " + errorMessage);
    }
}
