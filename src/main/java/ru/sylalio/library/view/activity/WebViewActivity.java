/*
 * Shows one of several fixed backend pages (about, delivery, suburban delivery, payment, license)
 * in a WebView inside the navigation-drawer shell. The page type comes in the "URL_type" extra,
 * and onResume or onNewIntent hands it to openURL. openURL sets the title, the checked drawer item
 * and the tracked screen, then loads BASE_URL plus a path. Requests to the backend host are
 * intercepted and fetched again through the shared OkHttp client, so the user token, region,
 * version, API key and Authorization headers go with them; other requests load as usual. onCreate
 * must run first because it sets BASE_URL, regionId, version and the progress view that openURL
 * uses.
 */
package ru.sylalio.library.view.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ru.sylalio.library.R;
import ru.sylalio.library.model.enums.WebViewURLs;
import ru.sylalio.library.provider.api.okhttp.EAptekaOkHttpClient;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;

public class WebViewActivity extends BaseNavigationDrawerActivity {
    private WebView webView;
    private View progress;

    /**
     * Page root every path is appended to, and the reference host, scheme and port isBackendUrl
     * compares against; set once in onCreate.
     */
    private String BASE_URL;
    private boolean isProduction;
    /**
     * Set by onNewIntent so the onResume that follows does not load a second page; nothing resets
     * it afterwards.
     */
    private boolean isAlreadyOpenedByOnNewIntent;

    private AuthPreferencesClient authClient;
    /**
     * Read once in onCreate and sent as the region-id and version headers on every intercepted
     * request, so later preference changes are not picked up by this activity instance.
     */
    private String regionId = "";
    private String version = "";

    @Override
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The two literals are equal, so isProduction is true; BASE_URL is then the production
        // backend plus "/page/" whichever branch runs.
        isProduction = "PRODUCTION".equals("PRODUCTION");
        if (isEaptekaApp)
            BASE_URL = getString(R.string.backend_production) + "/page/";
        else
            BASE_URL = isProduction ? getString(R.string.backend_production) + "/page/" : "http://stage.example/api/v2/page/";

        authClient = AuthPreferencesClient.getInstance();
        regionId = String.valueOf(preferences.getRegionCode());
        version = preferences.getBuildVersion();

        RelativeLayout container = findViewById(R.id.activity_container);
        // The page layout is inflated into the base activity's container; the WebView itself is
        // looked up later in openURL.
        View inflatedView = getInflater().inflate(R.layout.activity_web_view, container, true);

        progress = inflatedView.findViewById(R.id.progress);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // getIntent() keeps returning the launching intent because onNewIntent never calls
        // setIntent, so a missing "URL_type" extra there closes the activity.
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        if (intent.hasExtra("URL_type")) {
            WebViewURLs urlType = (WebViewURLs) intent.getSerializableExtra("URL_type");

            if (!isAlreadyOpenedByOnNewIntent)
                openURL(urlType);
        } else
            finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent without the extra falls back to the delivery page rather than closing the
        // activity.
        WebViewURLs urlType = WebViewURLs.DELIVERY;
        if (intent.hasExtra("URL_type"))
            urlType = (WebViewURLs) intent.getSerializableExtra("URL_type");

        isAlreadyOpenedByOnNewIntent = true;
        openURL(urlType);
    }

    private void openURL(WebViewURLs urlType) {
        // A null type takes the same path as a lost connection: the internet toast is shown and
        // nothing loads.
        if (!isInternetAvailable() || urlType == null) {
            Toast.makeText(WebViewActivity.this, "Необходим доступ в Интернет", Toast.LENGTH_LONG).show();
            return;
        }

        progress.setVisibility(View.VISIBLE);

        // Pre-filled with the about page so a type not matched below still loads something;
        // LICENSE leaves the drawer selection unchanged.
        String URL = BASE_URL + "about";
        switch (urlType) {
            case ABOUT_COMPANY:
                URL = BASE_URL + "about";
                setTitle("О компании");
                navigationView.getMenu().findItem(R.id.nav_about).setChecked(true);
                eventSender.trackScreen("WebViewActivity_About");
                break;
            case DELIVERY:
                URL = BASE_URL + "delivery";
                setTitle("Доставка");
                navigationView.getMenu().findItem(R.id.nav_delivery).setChecked(true);
                eventSender.trackScreen("WebViewActivity_Delivery");
                break;
            case DELIVERY_SUBURB:
                URL = BASE_URL + "delivery?suburb=1";
                setTitle("Доставка");
                navigationView.getMenu().findItem(R.id.nav_delivery).setChecked(true);
                eventSender.trackScreen("WebViewActivity_Delivery_Suburb");
                break;
            case PAYMENT:
                URL = BASE_URL + "payment";
                setTitle("Оплата");
                navigationView.getMenu().findItem(R.id.nav_payments).setChecked(true);
                eventSender.trackScreen("WebViewActivity_Payment");
                break;
            case LICENSE:
                URL = BASE_URL + "license";
                setTitle("Соглашение");
                eventSender.trackScreen("WebViewActivity_Payment");
                break;
        }

        // A new WebViewClient is installed on each call; the progress view shown above is hidden
        // again in onPageFinished.
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webView.loadUrl("");
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(final WebView view, WebResourceRequest req, WebResourceError rerr) {
                // The API 23 callback passes its request and error fields to the older
                // four-argument overload, so both paths share one handler.
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }

            // WebView calls both shouldInterceptRequest overloads off the UI thread, so the
            // blocking OkHttp call in getNewResponse does not freeze the UI.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return getNewResponse(url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return getNewResponse(request.getUrl().toString());
            }

            // Returning null tells WebView to fetch the URL itself; any exception (network,
            // parsing) also ends up here as null.
            private WebResourceResponse getNewResponse(String url) {
                if (url == null || !isBackendUrl(url))
                    return null;

                String key = getString(R.string.api_key);
                String auth = getString(R.string.basic_auth);
                // A logged-out user sends an empty user-token header rather than none.
                String authToken = authClient.getUser() != null ? authClient.getUser().getToken() : "";

                try {
                    OkHttpClient httpClient = EAptekaOkHttpClient.getInstance();

                    Request.Builder request = new Request.Builder();
                    request.url(url.trim())
                            .addHeader("user-token", authToken)
                            .addHeader("region-id", regionId)
                            .addHeader("platform", "android")
                            .addHeader("version", version)
                            .addHeader("api-key", key)
                            .addHeader("Content-Type", "application/json");

                    // The eApteka app adds the shared basic auth only outside production; the
                    // other app always adds a header, using a stage-specific value outside
                    // production.
                    if (isEaptekaApp) {
                        if (!isProduction) request.addHeader("Authorization", auth);
                    } else {
                        request.addHeader("Authorization", !isProduction ? getString(R.string.basic_auth_stage_piluli) : auth);
                    }

                    // execute() blocks this WebView worker thread until headers arrive; the body
                    // stream is handed unread to WebView.
                    Response response = httpClient.newCall(request.build()).execute();

                    // The content-encoding header value, or "utf-8" when the header is absent, is
                    // passed as the response encoding argument.
                    return new WebResourceResponse(
                            getMimeType(url),
                            response.header("content-encoding", "utf-8"), // Optional
                            response.body().byteStream()
                    );
                } catch (Exception e) {
                    return null; // Return null if shouldn't intercept the request.
                }
            }

            private boolean isBackendUrl(String url) {
                Uri target = Uri.parse(url.trim());
                Uri base = Uri.parse(BASE_URL);
                return base.getHost() != null
                        && base.getHost().equalsIgnoreCase(target.getHost())
                        && base.getScheme() != null
                        && base.getScheme().equalsIgnoreCase(target.getScheme())
                        && base.getPort() == target.getPort();
            }

            // Six web asset extensions map to fixed types; e.g. "app.js" yields "text/javascript",
            // while "logo.png" falls to MimeTypeMap. The result can be null.
            private String getMimeType(String url) {
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
                String mimeType = null;

                if (fileExtension != null)
                    switch (fileExtension) {
                        case "js":
                            return "text/javascript";

                        case "woff":
                            return "application/font-woff";

                        case "woff2":
                            return "application/font-woff2";

                        case "ttf":
                            return "application/x-font-ttf";

                        case "eot":
                            return "application/vnd.ms-fontobject";

                        case "svg":
                            return "image/svg+xml";

                        default:
                            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                    }

                return mimeType;
            }
        });

        webView.loadUrl(URL);
    }

    /**
     * Does nothing until openURL has assigned webView.
     */
    public void setBlankPage() {
        if (webView != null) webView.loadData("", "text/html; charset=UTF-8", null);
    }

    /**
     * False when no connectivity service is available, no network is active, or the active one is
     * not connected.
     */
    boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return false;
    }
}
