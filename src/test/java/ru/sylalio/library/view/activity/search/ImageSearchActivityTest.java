/*
 * picture() writes a PNG in which each line of text is drawn as a QR code. pick() opens the photo
 * search and returns that file as the gallery result of the camera screen, after which the search
 * sends the picture away and shows either products or the error fragment. The tests cover found
 * words, a blank picture, a stopped backend, and the camera permission flow; that last flow needs
 * a preview surface supplied by the test itself. Answers arrive asynchronously, so the tests poll
 * with waitFor, and waitForError watches the activity container for SearchErrorFragment.
 */
package ru.sylalio.library.view.activity.search;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;
import ru.sylalio.library.view.fragment.SearchErrorFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search by photo (library app): a picture picked from the gallery goes to the OCR address, which
 * the stub backend serves (it reads text that the picture carries as QR codes, one line each).
 */
@RunWith(EaptekaTestRunner.class)
public class ImageSearchActivityTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();

    /** A 450x600 picture (small enough to be read without subsampling) with the lines from the top, the first one largest. */
    private static Uri picture(String... lines) throws Exception {
        // The picture is 450 wide and 600 high, erased to opaque white before any code is drawn on
        // it.
        Bitmap bitmap = Bitmap.createBitmap(450, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        int top = 20;
        // The first code is 320 px square and each later code is 250 px, which makes the first
        // line the largest.
        int size = 320;
        for (String line : lines) {
            // The UTF-8 hint makes Cyrillic text go into the code as UTF-8 bytes.
            BitMatrix code = new QRCodeWriter().encode(line, BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Only dark modules are drawn, with each code centred horizontally: the x
                    // offset is (450 - 320) / 2 = 65 for the first code and (450 - 250) / 2 = 100
                    // for the rest.
                    if (code.get(x, y)) bitmap.setPixel((450 - size) / 2 + x, top + y, 0xFF000000);
                }
            }
            // Codes stack downward with a 10 px gap: the first spans y 20 to 339, and the second
            // spans 350 to 599, the last row of the picture. So at most two lines fit.
            top += size + 10;
            size = 250;
        }
        // Each call writes to the same file name in the app's external files directory, so it
        // replaces the previous picture.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Opens the photo search and picks the picture from the gallery in the camera screen. */
    private ImageSearchActivity pick(Uri picture) {
        host.start(new Intent(RuntimeEnvironment.getApplication(), ImageSearchActivity.class));
        CameraIntentActivity camera = host.front(CameraIntentActivity.class);
        host.click(R.id.gallery_btn);
        // receiveResult looks for a started intent equal to this chooser to find its request code,
        // so this intent must match the one the camera screen started.
        Intent gallery = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "Select File");
        shadowOf(camera).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        host.settle();
        // After settling, the photo search is back in front holding the picked picture.
        return host.front(ImageSearchActivity.class);
    }

    private void waitForError(ImageSearchActivity search) {
        host.waitFor(() -> search.getSupportFragmentManager().findFragmentById(R.id.activity_container) instanceof SearchErrorFragment);
    }

    @Test
    public void wordsOnThePictureSearchTheProducts() throws Exception {
        ImageSearchActivity search = pick(picture("Ибупрофен", "таблетки 400 мг"));
        // The list view may not exist until results arrive, so the poll checks both that it exists
        // and that its adapter is non-empty.
        host.waitFor(() -> search.findViewById(R.id.items_list) != null
                && ((RecyclerView) search.findViewById(R.id.items_list)).getAdapter().getItemCount() > 0);
        // asked for the two largest words and the dose: "Ибупрофен таблетки 400 мг"
        List<String> texts = AppHost.texts(search);
        int best = texts.indexOf("Ибупрофен таблетки 400 мг №20");
        // Both products must be listed, with the 400 mg one ranked above the 200 mg one.
        assertTrue(best >= 0 && best < texts.indexOf("Ибупрофен таблетки 200 мг №20"));
    }

    @Test
    public void pictureWithoutTextShowsTheErrorAndItsChoices() throws Exception {
        // With no lines given, the picture is plain white with no codes.
        ImageSearchActivity search = pick(picture());
        waitForError(search);
        assertTrue(AppHost.texts(search).containsAll(Arrays.asList("Сделать снимок ещё раз",
                "Поиск по названию", "Поиск по штрихкоду", "Голосовой поиск")));
        host.click(R.id.search_text_btn);
        host.front(TextSearchActivity.class);
        // Choosing the name search opens TextSearchActivity and finishes the photo search.
        assertTrue(search.isFinishing());
    }

    @Test
    public void unreachableOcrShowsTheErrorWhoseRetakeReopensTheCamera() throws Exception {
        Uri photo = picture("Ибупрофен");
        // The backend is stopped after the picture is written but before the pick, so only the
        // request that reads the picture fails.
        backend.stop();
        ImageSearchActivity search = pick(photo);
        waitForError(search);
        host.click(R.id.retake_btn);
        // Retake brings the camera screen back to the front.
        host.front(CameraIntentActivity.class);
        // leaving the camera with Back closes the photo search too
        host.back();
        assertNull(host.front());
    }

    @Test
    public void cameraAsksForItsPermissionAndARefusalShowsWhatIsWrong() {
        host.start(new Intent(RuntimeEnvironment.getApplication(), ImageSearchActivity.class));
        CameraIntentActivity camera = host.front(CameraIntentActivity.class);
        // Robolectric makes no preview surface: the test hands one over as the system would
        TextureView preview = camera.findViewById(R.id.textureview);
        // The availability callback receives a 1080x1920 surface, and the permission request is
        // asserted right after this call.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(camera).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.tutorial).getVisibility());

        // A denial of the camera permission is delivered straight to the activity's result
        // handler.
        camera.onRequestPermissionsResult(42, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, camera.findViewById(R.id.something_wrong).getVisibility());
    }
}
