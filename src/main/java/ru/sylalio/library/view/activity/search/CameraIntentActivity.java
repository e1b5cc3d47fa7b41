/*
 * Full-screen camera2 screen that takes one photo with the back camera, or takes an image from the
 * gallery, and hands the result back to the caller. Camera setup runs either from the texture
 * listener the first time or from onResume when the surface already exists. Setup picks a preview
 * size, an ImageReader and flash support, then opens the camera, and stateCallback starts a
 * repeating preview session. A shutter press creates a cache file and locks focus. captureCallback
 * waits for the lock, fires a JPEG capture into the reader, and the reader listener saves the file
 * and shows accept and cancel controls. All camera work runs on a HandlerThread that is opened in
 * onResume and closed in onPause.
 */
package ru.sylalio.library.view.activity.search;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.transition.AutoTransition;
import android.support.transition.TransitionManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.sylalio.library.R;
import ru.sylalio.library.utils.FileUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraIntentActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 42;
    /**
     * Request code matched in onActivityResult for the gallery picker.
     */
    private static final int SELECT_FILE_FROM_GALLERY = 64;
    /**
     * Size limit passed to the bitmap decoder for the on-screen preview of the saved photo.
     */
    private static final int MAX_IMAGE_SIZE = 2000;
    /**
     * Values of focusState. captureCallback ignores preview frames in STATE_PREVIEW and checks
     * focus only in STATE_WAIT_LOCK.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAIT_LOCK = 1;
    /**
     * Maps the display rotation to JPEG orientation degrees. It is filled in the static block at
     * the end of the class.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    /**
     * Static so the static ImageSaver can write to it. It is set on each shutter press, then read
     * by the preview decoder and by the accept button.
     */
    private static File imageFile;
    private ImageButton takePhotoBtn;
    private ImageButton acceptBtn;
    private ImageButton cancelBtn;
    private ImageButton galleryBtn;
    private TextureView textureView;
    private ImageView imagePreview;
    private ConstraintLayout tutorialView;
    private View foregroundAcceptCancelView;
    private View somethingWrongView;
    private View progress;
    private View showTutorialView;
    private CheckBox flashCheckBox;
    /**
     * Chosen by setupCamera as the first back-facing camera and used by openCamera. It stays null
     * if no back camera is found on the first setup.
     */
    private String cameraId;
    /**
     * Shared builder. The repeating preview request is built from it once. lockFocus and
     * unlockFocus later reuse it for one-shot autofocus trigger requests.
     */
    private CaptureRequest.Builder previewCaptureRequestBuilder;
    /**
     * Set when the session is configured, and closed and cleared in closeCamera.
     */
    private CameraCaptureSession captureSession;
    private CaptureRequest previewCaptureRequest;
    /**
     * Chosen by getPreviewSize. It sizes the texture buffer, the ImageReader and the display
     * transform.
     */
    private Size previewSize;
    private CameraDevice cameraDevice;
    private AutoTransition autoTransition;
    /**
     * JPEG reader that holds at most one image, so each image must be closed before the next can
     * arrive.
     */
    private ImageReader imageReader;
    private int focusState;
    private boolean isFlashSupported;
    /**
     * Camera callbacks, image saving and decoding all run on this thread. Both fields are null
     * after onPause.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    /**
     * Used only when the texture is not yet available. onResume handles the case where it already
     * is.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener =
            new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
                    // setupCamera must come first, because configureTransform needs previewSize
                    // and openCamera needs cameraId and imageReader.
                    setupCamera(width, height);
                    configureTransform(width, height);
                    openCamera();
                    showTutorial();
                }

                @Override
                public void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int width, final int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {

                }
            };
    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull final CameraDevice cameraDevice) {
            // The device is stored before the session is built because createCameraPreviewSession
            // reads the field.
            CameraIntentActivity.this.cameraDevice = cameraDevice;
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(@NonNull final CameraDevice cameraDevice) {
            // The device is closed and the field cleared so that closeCamera and the session
            // callback see no device.
            cameraDevice.close();
            CameraIntentActivity.this.cameraDevice = null;
        }

        @Override
        public void onError(@NonNull final CameraDevice cameraDevice, final int i) {
            cameraDevice.close();
            CameraIntentActivity.this.cameraDevice = null;

        }
    };
    /**
     * Receives results from the repeating preview request and from the focus trigger captures.
     * Every completed frame goes through process.
     */
    private CameraCaptureSession.CaptureCallback captureCallback =
            new CameraCaptureSession.CaptureCallback() {
                // Acts only while waiting for focus: a frame whose AF state is FOCUSED_LOCKED or
                // NOT_FOCUSED_LOCKED, or that reports no AF state or AF mode OFF, fires the still
                // capture, and any other AF state keeps waiting on later preview frames.
                private void process(final TotalCaptureResult result) {

                    switch (focusState) {
                        case STATE_PREVIEW:
                            break;
                        case STATE_WAIT_LOCK:
                            final Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                            final Integer afMode = result.get(CaptureResult.CONTROL_AF_MODE);
                            if (afState == null || (afMode != null
                                    && afMode == CaptureResult.CONTROL_AF_MODE_OFF)) {
                                // captureStillImage ends with unlockFocus, which returns
                                // focusState to STATE_PREVIEW. Both run on the handler thread, so
                                // only the first qualifying frame fires a capture.
                                captureStillImage();
                            } else {
                                switch (afState) {
                                    case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED:
                                    case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                                        captureStillImage();
                                }
                            }
                            break;
                    }

                }

                @Override
                public void onCaptureStarted(@NonNull final CameraCaptureSession session,
                                             @NonNull final CaptureRequest request, final long timestamp,
                                             final long frameNumber) {

                    super.onCaptureStarted(session, request, timestamp, frameNumber);
                }

                @Override
                public void onCaptureCompleted(@NonNull final CameraCaptureSession session,
                                               @NonNull final CaptureRequest request,
                                               @NonNull final TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    process(result);
                }

                @Override
                public void onCaptureFailed(@NonNull final CameraCaptureSession session,
                                            @NonNull final CaptureRequest request,
                                            @NonNull final CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                }
            };
    private ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(final ImageReader imageReader) {
            // The listener is registered on backgroundHandler, so this runs on the background
            // thread. ImageSaver closes the image, which frees the reader's single slot.
            backgroundHandler.post(new ImageSaver(imageReader.acquireNextImage()));
            // Queued after the saver on the same thread, so the file is written before decoding.
            backgroundHandler.post(() -> previewImageFile());

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the status bar for a full-screen viewfinder.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // onCreate only binds views. The camera is opened later, from onResume or the texture
        // listener.
        setContentView(R.layout.activity_camera_intent);

        textureView = (TextureView) findViewById(R.id.textureview);
        textureView.setSurfaceTextureListener(surfaceTextureListener);

        imagePreview = (ImageView) findViewById(R.id.image_preview);

        progress = findViewById(R.id.progress);

        takePhotoBtn = (ImageButton) findViewById(R.id.take_photo_btn);
        acceptBtn = (ImageButton) findViewById(R.id.accept_btn);
        cancelBtn = (ImageButton) findViewById(R.id.cancel_btn);

        foregroundAcceptCancelView = findViewById(R.id.foreground_accept_cancel_view);
        showTutorialView = findViewById(R.id.show_tutorial_btn);
        galleryBtn = (ImageButton) findViewById(R.id.gallery_btn);
        flashCheckBox = (CheckBox) findViewById(R.id.flash_checkbox);
        somethingWrongView = findViewById(R.id.something_wrong);
        tutorialView = (ConstraintLayout) findViewById(R.id.tutorial);

        autoTransition = new AutoTransition();
        // 500 ms transition used when showing or hiding the tutorial overlay.
        autoTransition.setDuration(500);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The thread must exist before setupCamera, which registers the reader listener on
        // backgroundHandler, and before openCamera, which passes that handler.
        openBackgroundThread();
        // After a pause the surface survives, so the listener will not fire again and setup is
        // repeated here. The camera is opened only if permission is already granted.
        if (textureView.isAvailable()) {
            setupCamera(textureView.getWidth(), textureView.getHeight());
            configureTransform(textureView.getWidth(), textureView.getHeight());
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
        } else {
            // On a first start the listener performs the whole setup once the surface appears.
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    protected void onPause() {
        // The camera and reader are closed before the thread stops, and the tutorial transition is
        // ended before the activity pauses.
        closeCamera();
        closeBackgroundThread();
        TransitionManager.endTransitions(tutorialView);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Sets RESULT_CANCELED with extraMessage "onBackPressed" and finishes before the default
        // back handling runs.
        sendActivityResult(null, "onBackPressed");
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {

        // Denial, or an empty result from an interrupted request, shows the error view. A grant
        // is left to onResume, which follows the permission dialog and opens the camera.
        if (requestCode != REQUEST_CAMERA_PERMISSION || grantResults.length == 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            somethingWrongView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful gallery picks are handled. A cancelled picker leaves the camera screen
        // open.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case (SELECT_FILE_FROM_GALLERY):
                    final Intent returnIntent = new Intent();
                    if (data != null) {
                        // The picked image's Uri is returned under "imageUri". It is not copied
                        // into imageFile.
                        returnIntent.putExtra("imageUri", data.getData());
                        setResult(Activity.RESULT_OK, returnIntent);
                    } else {
                        setResult(Activity.RESULT_CANCELED, returnIntent);
                    }
                    finish();
                    break;
            }

        }

    }

    /**
     * Scans the camera list and configures the first back-facing camera, stopping there. If no
     * back camera or stream map is found, or access fails, the fields keep their previous values.
     */
    private void setupCamera(final int width, final int height) {
        final CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);

        if (cameraManager != null) {
            try {
                for (final String cameraid : cameraManager.getCameraIdList()) {
                    final CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraid);

                    final Integer cameraFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    if (cameraFacing != null && cameraFacing == CameraCharacteristics.LENS_FACING_BACK) {

                        final StreamConfigurationMap map = cameraCharacteristics.
                                get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        if (map == null) return;

                        previewSize = getPreviewSize(map.getOutputSizes(SurfaceTexture.class), width, height);

                        // The reader uses the preview size, so stills come out at the preview
                        // resolution, with at most one image held at a time.
                        imageReader = ImageReader.newInstance(previewSize.getWidth(),
                                previewSize.getHeight(), ImageFormat.JPEG, 1);
                        imageReader.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler);

                        final Boolean available = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        // A missing flash entry counts as unsupported, and the flash checkbox is
                        // shown only when flash is available.
                        isFlashSupported = available == null ? false : available;
                        if (isFlashSupported) {
                            flashCheckBox.setVisibility(View.VISIBLE);
                        }

                        cameraId = cameraid;
                        return;
                    }
                }
            } catch (CameraAccessException ignore) {
            }
        }
    }

    /**
     * Keeps the sizes that cover the view and returns the one with the smallest area. In portrait,
     * an option's width is compared with the view's height. Example: a 1080x1920 view accepts
     * 1920x1080 and 2560x1440, and returns 1920x1080 because 2,073,600 is less than 3,686,400. If
     * nothing covers the view, the first listed size is used.
     */
    private Size getPreviewSize(final Size[] sizes, final int width, final int height) {

        final List<Size> suitableSizes = new ArrayList<>();
        final boolean isHorizontal = width > height;
        for (final Size option : sizes) {
            if (isHorizontal) {
                if (option.getWidth() >= width && option.getHeight() >= height)
                    suitableSizes.add(option);
            } else {
                if (option.getWidth() >= height && option.getHeight() >= width) {
                    suitableSizes.add(option);
                }
            }
        }

        if (suitableSizes.size() > 0)
            return Collections.min(suitableSizes, (lhs, rhs) -> Long.signum(lhs.getWidth()
                    * lhs.getHeight() - rhs.getWidth() * rhs.getHeight()));

        return sizes[0];
    }

    /**
     * Without camera permission it asks for permission and returns. Otherwise it opens cameraId,
     * with stateCallback running on the background handler. An access failure closes the screen
     * with RESULT_CANCELED.
     */
    private void openCamera() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Returns without opening the camera. onResume, which follows the permission dialog,
            // opens it once access is granted.
            requestCameraPermission(null);
            return;
        }

        final CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);

        if (cameraManager != null) {
            try {
                cameraManager.openCamera(cameraId, stateCallback, backgroundHandler);
            } catch (CameraAccessException ignore) {
                sendActivityResult(null);
            }
        }
    }

    /**
     * Closes the session, device and reader in that order. Each is cleared, so a repeated call
     * does nothing.
     */
    private void closeCamera() {

        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }

        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * The session is created with two outputs, the preview surface and the reader surface, so
     * still captures can target the reader without reconfiguring. The preview request itself
     * targets only the preview surface.
     */
    private void createCameraPreviewSession() {

        final SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
        // Matching the buffer to previewSize keeps the frames in line with the transform computed
        // in configureTransform.
        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        final Surface previewSurface = new Surface(surfaceTexture);

        try {
            previewCaptureRequestBuilder =
                    cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            previewCaptureRequestBuilder.addTarget(previewSurface);

            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface())
                    , new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull final CameraCaptureSession cameraCaptureSession) {

                            // The device may already have been closed by onPause or an error
                            // before configuration finished.
                            if (cameraDevice == null) return;

                            previewCaptureRequest = previewCaptureRequestBuilder.build();
                            captureSession = cameraCaptureSession;

                            // This changes only the builder, so the flash setting reaches the
                            // later trigger requests built by lockFocus and unlockFocus, not the
                            // repeating request already built above.
                            setAutoFlash(previewCaptureRequestBuilder);

                            try {
                                captureSession.setRepeatingRequest(previewCaptureRequest, captureCallback,
                                        backgroundHandler);
                            } catch (CameraAccessException ignore) {
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull final CameraCaptureSession cameraCaptureSession) {
                            // A failed configuration closes the screen with RESULT_CANCELED.
                            sendActivityResult(null);
                        }
                    }, null);

        } catch (CameraAccessException ignore) {
            sendActivityResult(null);
        }
    }

    private void openBackgroundThread() {
        // A new thread is created on every resume, paired with closeBackgroundThread in onPause.
        backgroundThread = new HandlerThread("Camera_intent_thread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void closeBackgroundThread() {
        // quitSafely lets messages that are already due finish, and join waits for the thread to
        // end. The fields are cleared only if the wait is not interrupted.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * The state switches to waiting before the trigger is sent, so the trigger's result and the
     * following preview frames go through the lock check in captureCallback.
     */
    private void lockFocus() {
        focusState = STATE_WAIT_LOCK;
        previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_START);

        try {
            captureSession.capture(previewCaptureRequestBuilder.build(), captureCallback, backgroundHandler);

        } catch (CameraAccessException ignore) {

        }
    }

    /**
     * Returns to plain preview and sends a cancel trigger. The shared builder keeps this cancel
     * value for any later builds.
     */
    private void unlockFocus() {
        focusState = STATE_PREVIEW;
        previewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
        setAutoFlash(previewCaptureRequestBuilder);
        try {
            captureSession.capture(previewCaptureRequestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException ignore) {

        }
    }

    /**
     * Builds a separate still-capture request that targets only the reader surface. The JPEG bytes
     * arrive through onImageAvailableListener, not through the local callback.
     */
    private void captureStillImage() {

        try {
            final CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());

            setAutoFlash(captureBuilder);

            // Orientation
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            // Rotation is looked up in ORIENTATIONS. For example, ROTATION_0 gives 90 degrees.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(rotation));

            final CameraCaptureSession.CaptureCallback CaptureCallback
                    = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(@NonNull final CameraCaptureSession session,
                                               @NonNull final CaptureRequest request,
                                               @NonNull final TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                }
            };

            captureSession.capture(
                    captureBuilder.build()
                    , CaptureCallback
                    , null);

            // Focus is released right after the still request is submitted, without waiting for
            // the capture to complete.
            unlockFocus();

        } catch (CameraAccessException ignore) {
        }
    }

    /**
     * Runs on the background thread after ImageSaver has written the file. It decodes a scaled
     * bitmap there, then switches to the UI thread to show it. The shutter is made clickable again
     * and the capture controls are swapped for accept and cancel.
     */
    private void previewImageFile() {

        final Bitmap decodedBitmap =
                FileUtils.decodeScaledBitmapFromFile(imageFile, MAX_IMAGE_SIZE);
        runOnUiThread(() -> {
            imagePreview.setImageBitmap(decodedBitmap);
            imagePreview.setVisibility(View.VISIBLE);
            takePhotoBtn.setClickable(true);
            takePhotoBtn.setVisibility(View.GONE);
            acceptBtn.setVisibility(View.VISIBLE);
            cancelBtn.setVisibility(View.VISIBLE);
            foregroundAcceptCancelView.setVisibility(View.VISIBLE);
            showTutorialView.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            galleryBtn.setVisibility(View.GONE);
            flashCheckBox.setVisibility(View.GONE);
        });
    }

    /**
     * Sets auto-flash only when flash is supported and the box is checked. Otherwise it sets
     * nothing, so a value set earlier on the same builder stays.
     */
    private void setAutoFlash(final CaptureRequest.Builder builder) {
        if (isFlashSupported && flashCheckBox.isChecked()) {
            builder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        }
    }

    /**
     * Does nothing until setupCamera has chosen previewSize. At 90 or 270 degrees it maps the view
     * onto the buffer with swapped sides, scales to cover the view, and rotates by
     * 90*(rotation-2): ROTATION_90 (1) gives -90 and ROTATION_270 (3) gives 90. At 180 degrees it
     * only rotates, and at 0 degrees it leaves the matrix as identity.
     */
    private void configureTransform(final int viewWidth, final int viewHeight) {

        if (textureView == null || previewSize == null) return;

        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
        final Matrix matrix = new Matrix();
        final RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        final RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        final float centerX = viewRect.centerX();
        final float centerY = viewRect.centerY();

        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect,
                    Matrix.ScaleToFit.FILL);
            // Takes the larger ratio so the preview covers the view. For example, a 1920x1080 view
            // over a 1920x1080 preview gives max(1.0, 1.0) = 1.
            float scale = Math.max((float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    private void sendActivityResult(final File file) {
        sendActivityResult(file, null);
    }

    /**
     * With a file it returns RESULT_OK and the path under "file_patch". Otherwise it returns
     * RESULT_CANCELED with an optional "extraMessage". Either way the activity finishes with no
     * exit animation.
     */
    private void sendActivityResult(final File file, @Nullable final String extraMessage) {
        final Intent intent = new Intent();
        if (file != null) {
            intent.putExtra("file_patch", file.getPath());
            setResult(Activity.RESULT_OK, intent);
        } else {
            if (extraMessage != null)
                intent.putExtra("extraMessage", extraMessage);
            setResult(Activity.RESULT_CANCELED, intent);
        }

        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The chosen image comes back in onActivityResult under SELECT_FILE_FROM_GALLERY.
     */
    private void takePictureFromGallery() {
        final Intent intent = new Intent();
        //restricts the selection to images
        intent.setType("image/*");
        //allows to select data and return it
        intent.setAction(Intent.ACTION_GET_CONTENT);
        //starts new activity to select file and return data
        startActivityForResult(Intent.createChooser(intent, "Select File"),
                SELECT_FILE_FROM_GALLERY);
    }

    /**
     * Has the View-argument click signature and is also called with null from openCamera. The
     * error view is hidden before asking, and onRequestPermissionsResult shows it again on denial.
     */
    public void requestCameraPermission(final View view) {
        somethingWrongView.setVisibility(View.GONE);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                REQUEST_CAMERA_PERMISSION);
    }

    /**
     * The tutorial shows only on the first setup. The flag in default preferences keeps it hidden
     * on later visits.
     */
    private void showTutorial() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (!preferences.getBoolean("is_camera_tutorial_was_shown", false)) {
            tutorialView.setVisibility(View.VISIBLE);
            preferences.edit().putBoolean("is_camera_tutorial_was_shown", true).apply();
        }
    }

    /**
     * Dispatches on the clicked view's id. The progress view is hidden first, and the shutter
     * branch shows it again.
     */
    public void onClick(final View view) {

        progress.setVisibility(View.GONE);

        final int viewId = view.getId();
        if (viewId == R.id.take_photo_btn) {
            progress.setVisibility(View.VISIBLE);
            // The shutter stays disabled until previewImageFile enables it. An IOException while
            // creating the file leaves imageFile unchanged.
            takePhotoBtn.setClickable(false);
            try {
                imageFile = FileUtils.createFileInCacheDir(this);
            } catch (IOException ignore) {
            }
            // lockFocus starts the chain: the focus lock leads to the still capture, which is then
            // saved and previewed.
            lockFocus();

        } else if (viewId == R.id.gallery_btn) {
            takePictureFromGallery();

        } else if (viewId == R.id.close_btn) {
            sendActivityResult(null, "closeButtonPressed");

        } else if (viewId == R.id.accept_btn) {
            // Returns whatever file the last shutter press wrote.
            sendActivityResult(imageFile);

        } else if (viewId == R.id.cancel_btn) {
            // Restores the capture controls and hides the photo preview. The repeating preview
            // keeps running, so another shot can be taken at once.
            acceptBtn.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.GONE);
            foregroundAcceptCancelView.setVisibility(View.GONE);
            showTutorialView.setVisibility(View.VISIBLE);
            tutorialView.setVisibility(View.GONE);
            imagePreview.setVisibility(View.GONE);
            takePhotoBtn.setVisibility(View.VISIBLE);
            galleryBtn.setVisibility(View.VISIBLE);
            if (isFlashSupported) {
                flashCheckBox.setVisibility(View.VISIBLE);
            }

        } else if (viewId == R.id.show_tutorial_btn) {
            // Any running tutorial transition is ended before a new one starts, so the two
            // animations do not overlap.
            TransitionManager.endTransitions(tutorialView);
            TransitionManager.beginDelayedTransition(tutorialView, autoTransition);
            tutorialView.setVisibility(View.VISIBLE);

        } else if (viewId == R.id.tutorial) {
            TransitionManager.endTransitions(tutorialView);
            TransitionManager.beginDelayedTransition(tutorialView, autoTransition);
            tutorialView.setVisibility(View.GONE);
        }

    }

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Copies the bytes of the image's first plane into imageFile. Write errors are ignored, and
     * the image is always closed afterwards so the single-slot reader can deliver the next one.
     */
    private static class ImageSaver implements Runnable {

        final Image image;

        private ImageSaver(Image image) {
            this.image = image;
        }

        @Override
        public void run() {
            final ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            final byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            try (FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
                fileOutputStream.write(bytes);
            } catch (IOException ignore) {
            }
            image.close();
        }
    }

}
