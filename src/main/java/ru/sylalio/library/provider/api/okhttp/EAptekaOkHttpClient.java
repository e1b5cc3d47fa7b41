/*
 * Provides one shared OkHttpClient whose application interceptor handles cookies for the backend
 * host only. Before each matching request it builds a Cookie header from the stored cookies and
 * the stored user key. After the response it merges any Set-Cookie pairs back into the store by
 * cookie name. Requests to any other host pass through unchanged.
 */
package ru.sylalio.library.provider.api.okhttp;

import android.content.Context;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.sylalio.library.R;
import ru.sylalio.library.application.PharmaApp;

/**
 * Lazily built OkHttp 2 client shared by the server calls. Requests to the backend's host carry
 * the cookies kept in {@link Cookies}, plus the stored user key as the "user_key" cookie, and the
 * cookies the backend sets are kept there. Other hosts get no cookies.
 */
public class EAptekaOkHttpClient {

    /**
     * Created on first use; every later caller shares this client and its interceptor.
     */
    private static OkHttpClient instance;

    public static OkHttpClient getInstance() {
        if (instance == null) {
            instance = new OkHttpClient();
            // Added as an application interceptor, so it runs once per call, and redirects
            // followed inside OkHttp do not pass through it again.
            instance.interceptors().add(new CookiesInterceptor());
        }
        return instance;
    }

    private static class CookiesInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Context context = PharmaApp.getInstance().getApplicationContext();
            // Re-read per request. Only the host is compared, so the scheme and port do not
            // matter.
            HttpUrl backend = HttpUrl.parse(context.getString(R.string.backend_production));
            if (backend == null || !backend.host().equals(request.httpUrl().host())) {
                return chain.proceed(request);
            }
            Cookies cookies = Cookies.getInstance(context);

            StringBuilder cookieHeader = new StringBuilder();
            // Stored entries are joined with "; ", and each entry is expected to be a bare
            // name=value pair.
            for (String cookie : cookies.getCookies()) {
                if (cookieHeader.length() > 0) cookieHeader.append("; ");
                cookieHeader.append(cookie);
            }
            String userKey = cookies.getUserKey();
            // The user key is appended as one more cookie, only when it is non-empty.
            if (userKey.length() > 0) {
                if (cookieHeader.length() > 0) cookieHeader.append("; ");
                cookieHeader.append("user_key=").append(userKey);
            }

            if (cookieHeader.length() > 0) {
                // header() replaces any Cookie header the request already had.
                request = request.newBuilder().header("Cookie", cookieHeader.toString()).build();
            }
            Response response = chain.proceed(request);

            // A cookie the server sets replaces the stored one of the same name; attributes such
            // as Path are not kept.
            List<String> setCookies = response.headers("Set-Cookie");
            if (!setCookies.isEmpty()) {
                // For example, with stored {a=1, b=2}, "Set-Cookie: a=3; Path=/" becomes pair a=3
                // with name a. The loop drops a=1 and adds the pair, leaving {a=3, b=2}.
                Set<String> stored = new HashSet<>(cookies.getCookies());
                for (String setCookie : setCookies) {
                    String pair = setCookie.split(";")[0].trim();
                    String name = pair.split("=")[0];
                    // Iterates over a copy so that entries can be removed from stored while
                    // looping.
                    for (String old : new HashSet<>(stored)) {
                        if (old.split("=")[0].equals(name)) stored.remove(old);
                    }
                    stored.add(pair);
                }
                cookies.setCookies(stored);
            }
            return response;
        }
    }
}
