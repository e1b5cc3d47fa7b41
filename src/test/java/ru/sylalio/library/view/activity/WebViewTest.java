/*
 * Tests WebViewActivity, which loads info pages from the test backend under PAGES. Its
 * WebViewClient intercepts requests under that base and fetches the page itself. The helper
 * fetched therefore calls shouldInterceptRequest directly and reads the body as UTF-8. The tests
 * cover About opened from the catalog drawer, the suburb delivery page for the stored region, and
 * a start with no network, where a toast shows and no URL is loaded. The region is set before each
 * test.
 */
package ru.sylalio.library.view.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.R;
import ru.sylalio.library.model.enums.WebViewURLs;
import ru.sylalio.library.provider.preferences.PreferencesFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The info pages: WebViewActivity asks the backend's page path and fetches it with the app's headers. */
@RunWith(AppTestRunner.class)
public class WebViewTest {
    /**
     * The backend's page base. A loaded URL is this plus the path, for example "about" or
     * "delivery?suburb=1".
     */
    private static final String PAGES = "http://127.0.0.1:18080/api/v2/page/";

    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void region() {
        PreferencesFactory.getDefaultPreferences().setRegionCode(1084);
    }

    /** What the WebView is given for a URL: the page the activity's client fetched itself. */
    private static String fetched(WebView webView, String url) throws IOException {
        // The client returns a response only for URLs it fetches itself and null for others, so
        // callers pass only backend URLs here.
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo copies the whole body, and try-with-resources closes the stream even if the
        // copy fails.
        try (InputStream in = response.getData()) {
            in.transferTo(out);
        }
        // Decoded as UTF-8 so that Cyrillic headings compare as written.
        return out.toString("UTF-8");
    }

    @Test
    public void theDrawerOpensAboutFromTheBackendsPagePath() throws IOException {
        CatalogActivity catalog = (CatalogActivity) host.start(new Intent(app, CatalogActivity.class));
        NavigationView drawer = catalog.findViewById(R.id.navigation_drawer_view);
        catalog.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_about));
        host.settle();
        WebViewActivity page = host.front(WebViewActivity.class);
        assertEquals("О компании", page.getTitle().toString());
        WebView webView = page.findViewById(R.id.webView);
        // The WebView is pointed at the backend's path for About, not at a fixed external site.
        assertEquals(PAGES + "about", shadowOf(webView).getLastLoadedUrl());
        assertTrue(fetched(webView, PAGES + "about").contains("<h1>О компании</h1>"));
        // pages elsewhere are left to the WebView
        assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "https://example.org/page/about"));
    }

    @Test
    public void theSuburbDeliveryPageIsTheRegionsFromTheHeaders() throws IOException {
        // Started directly with the URL_type extra, without going through the drawer.
        WebViewActivity page = (WebViewActivity) host.start(new Intent(app, WebViewActivity.class)
                .putExtra("URL_type", WebViewURLs.DELIVERY_SUBURB));
        WebView webView = page.findViewById(R.id.webView);
        assertEquals(PAGES + "delivery?suburb=1", shadowOf(webView).getLastLoadedUrl());
        assertTrue(fetched(webView, PAGES + "delivery?suburb=1").contains("<h2>Тверь, за городом</h2>"));
    }

    @Test
    public void withoutAConnectionTheMessageShowsAndNothingLoads() {
        // A null active network makes the activity see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WebViewActivity page = (WebViewActivity) host.start(new Intent(app, WebViewActivity.class)
                .putExtra("URL_type", WebViewURLs.PAYMENT));
        assertEquals("Необходим доступ в Интернет", ShadowToast.getTextOfLatestToast());
        // No URL reached the WebView at all.
        assertNull(shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
