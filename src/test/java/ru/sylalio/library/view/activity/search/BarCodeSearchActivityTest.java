/*
 * Every test goes through scan(). It opens the barcode search, which brings zxing's
 * CaptureActivity to the front, then finishes that scanner with either a cancelled result or an OK
 * result built the way the scanner itself builds one. After settle() the search has handled the
 * result: it opens the product, shows its not-found message, or closes.
 */
package ru.sylalio.library.view.activity.search;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CaptureManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;
import ru.sylalio.library.view.activity.ProductActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Search by barcode (library app): the screen starts zxing's scanner; the test plays the scan,
 * which Robolectric's camera cannot make, by finishing the scanner with the result it returns.
 */
@RunWith(EaptekaTestRunner.class)
public class BarCodeSearchActivityTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();

    private void scan(String ean) {
        host.start(new Intent(RuntimeEnvironment.getApplication(), BarCodeSearchActivity.class));
        CaptureActivity scanner = host.front(CaptureActivity.class);
        if (ean == null) {
            scanner.setResult(Activity.RESULT_CANCELED);
        } else {
            // An EAN-13 result that carries only its text; the raw bytes and result points are
            // null.
            Result scanned = new Result(ean, null, null, BarcodeFormat.EAN_13);
            // CaptureManager.resultIntent builds the same extras a real scan returns, so the
            // search reads this result as a genuine scan.
            scanner.setResult(Activity.RESULT_OK, CaptureManager.resultIntent(new BarcodeResult(scanned, null), null));
        }
        // Finishing the scanner delivers the result set on it to the search once pending work has
        // run.
        scanner.finish();
        host.settle();
    }

    @Test
    public void knownBarcodeOpensItsProduct() {
        scan("4601234010047");
        ProductActivity product = host.front(ProductActivity.class);
        assertTrue(AppHost.texts(product).contains("Парацетамол таблетки 500 мг №20"));
        // host.shown records activities in the order they started; the first one, the search
        // itself, is finishing once the product opens.
        assertTrue(host.shown.get(0).isFinishing());
    }

    @Test
    public void unknownBarcodeSaysNothingWasFound() {
        // The backend has no product for this barcode.
        scan("4600000000000");
        BarCodeSearchActivity search = host.front(BarCodeSearchActivity.class);
        assertEquals(View.VISIBLE, search.findViewById(R.id.not_found_message).getVisibility());
        // The hidden progress bar shows that the lookup has ended and is not still loading.
        assertEquals(View.GONE, search.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void cancelledScanClosesTheSearch() {
        scan(null);
        // Nothing is left in front, because the search closed itself after the cancelled scan.
        assertNull(host.front());
    }
}
