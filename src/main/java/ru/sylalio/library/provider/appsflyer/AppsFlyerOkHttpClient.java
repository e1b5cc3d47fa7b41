/*
 * Shared OkHttp 2 client for the AppsFlyer postback, created on the first getInstance call with
 * 30-second connect, read and write timeouts.
 */
package ru.sylalio.library.provider.appsflyer;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

public class AppsFlyerOkHttpClient extends OkHttpClient {

    private final static long CONNECTION_TIMEOUT_IN_SECONDS = 30;
    private final static long READ_TIMEOUT_IN_SECONDS = 30;
    private final static long WRITE_TIMEOUT_IN_SECONDS = 30;

    private static AppsFlyerOkHttpClient instance;

    /**
     * Subclassing lets the constructor apply the timeouts to this very instance.
     */
    private AppsFlyerOkHttpClient() {
        setConnectTimeout(CONNECTION_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
        setReadTimeout(READ_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
        setWriteTimeout(WRITE_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
    }

    public static AppsFlyerOkHttpClient getInstance() {
        if (instance == null) {
            instance = new AppsFlyerOkHttpClient();
        }
        return instance;
    }
}
