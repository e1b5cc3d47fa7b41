/*
 * Serves an offer's loyalty entries and the locally bundled loyalty records. getLoyaltyById first
 * filters the loyalty list held in preferences by offer id and answers from it when anything
 * matches. Otherwise it asks the server, parses the JSON array, stamps the offer id on each entry,
 * stores the list in preferences and answers with it. Every outcome reaches the caller's
 * OnLoyaltyReceived through null-tolerant helpers, while the local lookups reparse a raw JSON
 * resource on each call.
 */
package ru.sylalio.library.interactor.loyalty;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.sylalio.library.R;
import ru.sylalio.library.application.PharmaApp;
import ru.sylalio.library.model.native_classes.loyalty.Loyalty;
import ru.sylalio.library.model.native_classes.loyalty.LoyaltyLocal;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;

/**
 * Replies, cached or from the server, go to the listener passed to that call of getLoyaltyById.
 */
public class LoyaltyInteractorImpl extends LoyaltyInteractor {

    private static LoyaltyInteractorImpl instance;

    /**
     * Creates the shared instance on the first call and returns it afterwards; the constructor is
     * public, so separately built instances also exist.
     */
    public static LoyaltyInteractorImpl getInstance() {
        if (instance == null) {
            instance = new LoyaltyInteractorImpl();
        }

        return instance;
    }

    private Preferences preferences;
    private ServerAPI serverAPI;

    /**
     * Reads the context from PharmaApp.getInstance(), so the application object must exist before
     * the first instance is built.
     */
    public LoyaltyInteractorImpl() {
        preferences = PreferencesFactory.getDefaultPreferences(
                PharmaApp.getInstance().getApplicationContext());
        serverAPI = ServerAPIFactory.getDefaultServerAPIClient();
    }

    @Override
    public void getLoyaltyById(final int offerId, String orderNumber,
                                final OnLoyaltyReceived l) {

        // A cache hit answers before any request and before this method returns; only entries
        // whose offer id equals the requested one count.
        ArrayList<Loyalty> loyaltyList = preferences.getLoyalty();

        if (loyaltyList != null && loyaltyList.size() > 0) {

            ArrayList<Loyalty> resultList = new ArrayList<>();

            for (Loyalty loyalty : loyaltyList) {
                if (loyalty.getOfferId() == offerId) {
                    resultList.add(loyalty);
                }
            }

            if (resultList.size() > 0) {
                sendLoyalty(l, resultList);
                return;
            }
        }

        // Reached when the stored list is null, empty or holds nothing for this offer, so an offer
        // whose server answer was an empty array is requested again on every call.
        serverAPI.getLoyaltyProgramInfo(offerId, orderNumber,
            new OnServerResponseListener() {
                @Override
                public void onResponse(String json) {

                    ArrayList<Loyalty> loyalty;

                    Gson gson = new Gson();

                    // Malformed JSON is reported as no loyalty instead of letting the parse
                    // exception escape.
                    try {

                        loyalty = gson.fromJson(json,
                                new TypeToken<ArrayList<Loyalty>>() {}.getType());

                    } catch (Exception e) {
                        sendNoLoyalty(l);
                        return;
                    }

                    // Gson yields null for an empty body, which means no loyalty; an empty array
                    // is instead stored and delivered as an empty list through onLoyaltyReceived.
                    if (loyalty != null) {

                        // Stamping lets the stored entries match the offer id filter above on
                        // later calls; the list is changed in place, not copied.
                        ArrayList<Loyalty> newLoyalty = addOfferId(offerId, loyalty);

                        preferences.setLoyalty(newLoyalty);
                        sendLoyalty(l, newLoyalty);

                    } else {
                        sendNoLoyalty(l);
                    }
                }

                @Override
                public void onFailure(String error) {
                    sendNoLoyalty(l);
                }
            }
        );
    }

    private ArrayList<Loyalty> addOfferId(int offerId, ArrayList<Loyalty> loyaltyList) {

        for (int i = 0; i < loyaltyList.size(); i++) {
            loyaltyList.get(i).setOfferId(offerId);
        }

        return loyaltyList;
    }

    @Override
    public LoyaltyLocal getLoyaltyLocalById(String id) {

        // Returns an empty LoyaltyLocal rather than null when id is null or nothing matches; the
        // loop has no break, so with duplicate ids the last match wins.
        LoyaltyLocal result = new LoyaltyLocal();

        if (id == null) {
            return result;
        }

        ArrayList<LoyaltyLocal> loyaltyLocals = getLoyaltyLocals();

        for (LoyaltyLocal l : loyaltyLocals) {
            if (l.getId().equals(id)) {
                result = l;
            }
        }

        return result;
    }

    /**
     * Reads the whole raw resource as UTF-8 on every call, with no caching, and yields an empty
     * list if reading or parsing throws.
     */
    private ArrayList<LoyaltyLocal> getLoyaltyLocals() {
        
        ArrayList<LoyaltyLocal> result = new ArrayList<>();

        String json;

        try {

            InputStream is = PharmaApp.getInstance().getResources()
                    .openRawResource(R.raw.loyalty);
            
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            return result;
        }

        // Each pass halves runs of spaces and drops newlines: a run of 8 spaces becomes 4, then 2,
        // then 1; this also touches spaces inside JSON string values.
        for (int i = 0; i < 3; i++) {
            json = json.replace("  ", " ").replace("\n", "");
        }

        Gson gson = new Gson();

        try {
            result = gson.fromJson(json,
                    new TypeToken<List<LoyaltyLocal>>(){}.getType());
        } catch (Exception e) {
            return result;
        }

        return result;
    }

    @Override
    public ArrayList<String> getLoyaltyLocalIdList() {

        ArrayList<String> result = new ArrayList<>();

        ArrayList<LoyaltyLocal> loyaltyLocals = getLoyaltyLocals();

        for (LoyaltyLocal l : loyaltyLocals) {
            result.add(l.getId());
        }

        return result;
    }

    private void sendLoyalty(OnLoyaltyReceived l, ArrayList<Loyalty> loyalty) {
        if (l != null) {
            l.onLoyaltyReceived(loyalty);
        }
    }

    private void sendNoLoyalty(OnLoyaltyReceived l) {
        if (l != null) {
            l.onNoLoyaltyReceived();
        }
    }
}
