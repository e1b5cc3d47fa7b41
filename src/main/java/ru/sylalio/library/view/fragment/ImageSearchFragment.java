/*
 * Shows a preview of an image that is decoded off the main thread. showImage starts a
 * HandlerThread and decodes either the Uri it was given or a file path or Uri taken from the
 * intent, scaled with MAX_IMAGE_SIZE. It then posts the bitmap to the main looper to set it on the
 * ImageView. onPause stops and joins the background thread.
 */
package ru.sylalio.library.view.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.sylalio.library.R;
import ru.sylalio.library.utils.FileUtils;

public class ImageSearchFragment extends Fragment {
    /**
     * Size limit passed to every FileUtils decode call.
     */
    static final int MAX_IMAGE_SIZE = 300;
    private ImageView imagePreview;
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    /**
     * Bound to the main looper, so setImageBitmap always runs on the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_image_search, container, false);
        imagePreview = (ImageView) rootView.findViewById(R.id.image_preview);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        closeBackgroundThread();
    }

    /**
     * Nothing happens while the fragment is detached. Each call opens a new background thread for
     * the decode.
     */
    public void showImage(Intent intent, boolean fromDialog, @Nullable Uri imageUri) {
        if (getActivity() == null) {
            return;
        }
        openBackgroundThread();

        backgroundHandler.post(() -> {
            Bitmap bitmap = null;
            boolean haveFilePatch = false;
            boolean haveImageUri = false;
            // With fromDialog set, the intent is ignored and both flags stay false, so the
            // extra-based branch below is skipped.
            if (fromDialog) {
                bitmap = FileUtils.decodeScaledBitmapFromResource(getActivity(), imageUri, MAX_IMAGE_SIZE);
            } else {
                haveFilePatch = intent.hasExtra("file_patch");
                haveImageUri = intent.hasExtra("imageUri");
            }

            // A "file_patch" extra wins over "imageUri" when both are present. With neither, the
            // bitmap stays null and the preview is cleared.
            if (haveFilePatch) {
                String filePatch = intent.getStringExtra("file_patch");
                bitmap = FileUtils.decodeScaledBitmapFromFile(filePatch, MAX_IMAGE_SIZE);
            } else if (haveImageUri) {
                Uri uri = intent.getParcelableExtra("imageUri");
                bitmap = FileUtils.decodeScaledBitmapFromResource(getActivity(), uri, MAX_IMAGE_SIZE);
            }
            Bitmap finalBitmap = bitmap;
            uiHandler.post(() -> imagePreview.setImageBitmap(finalBitmap));
        });
    }

    private void openBackgroundThread() {
        backgroundThread = new HandlerThread("Camera_thread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void closeBackgroundThread() {
        // On API 18 and above, quitSafely lets messages already due run before the looper stops,
        // while quit drops everything pending. The fields are nulled only after join returns
        // without interruption.
        if (backgroundThread != null) {
            if (Build.VERSION.SDK_INT >= 18) {
                backgroundThread.quitSafely();
            } else {
                backgroundThread.quit();
            }
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            }
            catch (InterruptedException e) {
            }
        }
    }
}
