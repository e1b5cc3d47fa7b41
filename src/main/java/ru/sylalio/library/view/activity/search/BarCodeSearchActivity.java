/*
 * Starts a barcode scan as soon as the screen is built, looks up the scanned code on the server,
 * and opens the matching product. onCreate inflates the layout into the drawer's container and
 * launches the scanner. The scan result comes back in onActivityResult, which shows the progress
 * view and asks the default server client for product details. The response listener stores the
 * JSON reply through the Realm client, then either opens the first product and finishes or reports
 * that nothing was found. The progress and not-found views are looked up once in onCreate and
 * shared by these steps.
 */
package ru.sylalio.library.view.activity.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.realm.RealmResults;

import ru.sylalio.library.R;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;

public class BarCodeSearchActivity extends BaseNavigationDrawerActivity {

    private View progress;
    private View notFoundMessage;

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into the container from the base drawer activity, so
        // super.onCreate must run first.
        RelativeLayout activityContainer = (RelativeLayout) findViewById(
                R.id.activity_container);
        getInflater().inflate(R.layout.activity_bar_code, activityContainer, true);

        progress = findViewById(R.id.progress);
        notFoundMessage = findViewById(R.id.not_found_message);

        IntentIntegrator integrator = new IntentIntegrator(BarCodeSearchActivity.this);
        // The scan runs in a separate activity, and its result returns through onActivityResult
        // below.
        integrator.initiateScan();

        eventSender.trackScreen("BarCodeSearchActivity");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The parser returns null for results it does not recognise as a scan, so those are
        // ignored.
        final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            final String scanContent = scanResult.getContents();
            // A result with no contents, such as a cancelled scan, closes the screen without
            // querying the server.
            if (scanResult.getContents() != null) {
                progress.setVisibility(View.VISIBLE);
                final Client client = RealmClientFactory.getRealmClient();

                // Both callbacks touch views and may finish the activity, so they depend on this
                // activity still being alive when the reply arrives.
                final OnServerResponseListener onOnlineResponseListener = new OnServerResponseListener() {
                    @Override
                    public void onResponse(final String responseString) {

                        // The reply is stored and the matching rows are returned before the reply
                        // itself is checked.
                        final RealmResults<ProductRealm> products =
                                client.putProductsFromJson(responseString, -1, true);

                        // Replies shorter than three characters count as empty. For example, "[]"
                        // has length 2 and so falls through to the toast.
                        if (responseString.length() >= 3 && products != null) {
                            startProductActivity(products.first());
                            // A missing name becomes "" so both analytics events still get a
                            // label.
                            final String productName = products.first().getName() != null
                                    ? products.first().getName()
                                    : "";
                            eventSender.send(EventCategory.BARCODE, "recognized",
                                    productName);
                            eventSender.send(EventCategory.CATALOG, "barcode_search_for",
                                    productName);
                            finish();
                        } else {
                        Toast.makeText(BarCodeSearchActivity.this,
                                R.string.catalog_screen_nothing_was_found,
                                Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(final String responseString) {
                        // A failed lookup swaps the spinner for the not-found message and reports
                        // the raw response text as the event label.
                        notFoundMessage.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                        eventSender.send(EventCategory.BARCODE, "unrecognized", responseString);
                    }
                };

                ServerAPIFactory.getDefaultServerAPIClient()
                        .getProductDetails(scanContent, onOnlineResponseListener);
            } else {
                finish();
            }
        }
    }

}
