/*
 * Sends a one-time install postback for installs AppsFlyer attributes to an ad. While the stored
 * flag is false, each call registers a conversion listener. Non-organic conversion data that has
 * both an AppsFlyer UID and a click id triggers a GET on the shared AppsFlyerOkHttpClient. Only an
 * HTTP 200 reply sets the flag and logs an analytics event, so any failure leaves the flag false
 * and a later call retries.
 */
package ru.sylalio.library.provider.appsflyer;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.utils.analytics.EventsImpl;

public class AppsFlyerAPI {

    /**
     * The base URL already carries a query string, so further parameters are appended with '&'.
     */
    private static final String BASE_URL = "http://cpa.tlight.biz/api/postback/pharmacy?platform=android";

    public static void sendAppsFlyerPostback(Context context) {

        Preferences preferences = PreferencesFactory.getDefaultPreferences(context);

        // Postback could be send only once
        if (!preferences.getPostbackSendStatus()) {

            AppsFlyerLib.getInstance().registerConversionListener(context, new AppsFlyerConversionListener() {

                @Override
                public void onInstallConversionDataLoaded(Map<String, String> conversionData) {

                    // Postback could be send only if app was installed from advertisement
                    if (conversionData.get("af_status").equals("Non-organic")) {

                        String appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
                        String clickID = conversionData.get("clickid");
                        String sourceID = conversionData.get("media_source");
                        String campaign = conversionData.get("campaign");

                        // sourceID and campaign may be null; they only feed the analytics event.
                        if (appsFlyerUID != null && clickID != null) {

                            // For clickid abc and UID 123, the request is the base URL plus
                            // "&data1=abc&id=123".
                            String requestURL = BASE_URL
                                    + "&data1=" + clickID
                                    + "&id=" + appsFlyerUID;

                            AppsFlyerOkHttpClient.getInstance().newCall(new Request.Builder().url(requestURL).build())
                                    .enqueue(new Callback() {

                                        @Override
                                        public void onFailure(Request request, IOException e) { /* no op */ }

                                        @Override
                                        public void onResponse(Response response) throws IOException {
                                            // Any other status, even another 2xx code, counts as
                                            // not sent.
                                            if (response.code() == 200) {

                                                // The flag is set before the event is sent, so an
                                                // analytics error cannot cause a second postback.
                                                preferences.setPostbackSendStatus(true);

                                                try {
                                                    EventsImpl.getInstance().send(EventCategory.APPSFLYER, sourceID, campaign);
                                                } catch (Exception ignored) { /* no-op */ }
                                            }
                                        }
                                    });
                        }
                    }
                }

                @Override
                public void onInstallConversionFailure(String s) {/* no-op */}

                @Override
                public void onAppOpenAttribution(Map<String, String> map) {/* no-op */}

                @Override
                public void onAttributionFailure(String s) {/* no-op */}
            });
        }
    }
}
