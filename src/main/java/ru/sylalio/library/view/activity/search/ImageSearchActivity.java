/*
 * Runs a photo-to-text product search. On creation it opens a camera screen (a custom camera
 * activity on Lollipop and later, the system capture intent otherwise) while an
 * ImageSearchFragment fills the fullscreen container. When a picture comes back, onActivityResult
 * decodes a scaled bitmap on a background HandlerThread. recognizeTextByGoogle then posts it as
 * Base64 PNG inside JSON to the Google Cloud Vision annotate endpoint. parseResponse turns the
 * text annotations into AnnotationOCR items with areas, and createSearchQuery builds the query
 * that opens a ProductsListFragment. Recognition failures call handleError. photoURI and the
 * background thread are shared state that onPause and onDestroy clean up.
 */
package ru.sylalio.library.view.activity.search;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.sylalio.library.R;
import ru.sylalio.library.model.enums.ContentType;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.native_classes.recognition.AnnotationOCR;
import ru.sylalio.library.model.native_classes.recognition.Point;
import ru.sylalio.library.provider.api.okhttp.EAptekaOkHttpClient;
import ru.sylalio.library.utils.FileUtils;
import ru.sylalio.library.utils.MathUtils;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.fragment.ImageSearchFragment;
import ru.sylalio.library.view.fragment.ProductsListFragment;
import ru.sylalio.library.view.fragment.SearchErrorFragment;

public class ImageSearchActivity extends BaseNavigationDrawerActivity {

    /**
     * Passed as the size limit to every FileUtils decode and resize call here, so the captured
     * image and the bitmap sent for recognition share one bound.
     */
    static final int MAX_IMAGE_SIZE = 300;
    /**
     * Request codes for startActivityForResult; onActivityResult uses them to decide where the
     * captured image lives.
     */
    static final int REQUEST_IMAGE_BY_NATIVE_APP = 1;
    static final int REQUEST_IMAGE_BY_CUSTOM_ACTIVITY = 2;

    private ImageSearchFragment imageSearchFragment;
    /**
     * Set only when the custom camera is launched; onActivityResult uses it to fall back to the
     * native capture app when the custom camera returns without RESULT_OK and without an
     * "extraMessage" extra.
     */
    private boolean isImageRequestedByCustomActivity;
    /**
     * FileProvider content URI of the file the native camera writes into; it is read back after
     * capture and deleted in onDestroy.
     */
    private Uri photoURI;
    private EventsAbstract eventSender;
    /**
     * Created anew by openBackgroundThread for each successful result and stopped in
     * closeBackgroundThread from onPause.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View toolbar = findViewById(R.id.toolbar);
        // The camera is launched before the fragment is set up, so the capture screen appears
        // straight away and this activity only shows the ImageSearchFragment behind it.
        startCameraActivity();
        toolbar.setVisibility(View.GONE);
        // Switches the window to fullscreen with the toolbar hidden; searchByText reverses this
        // and handleError reapplies it.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        imageSearchFragment = new ImageSearchFragment();
        setCurrentFragment(imageSearchFragment);
        eventSender = EventsImpl.getInstance();
        eventSender.trackScreen("ImageSearchActivity");
    }

    /**
     * commitAllowingStateLoss lets this run after the state has been saved, for example from the
     * network callbacks. The transaction is skipped once the activity is finishing.
     */
    protected void setCurrentFragment(final Fragment fragment) {
        if (!isFinishing()) {
            super.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.activity_container, fragment)
                    .commitAllowingStateLoss();
        }
    }

    public void startCameraActivity() {
        // Lollipop and later use CameraIntentActivity; older devices go straight to the system
        // capture intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isImageRequestedByCustomActivity = true;
            Intent intent = new Intent(this, CameraIntentActivity.class);
            startActivityForResult(intent, REQUEST_IMAGE_BY_CUSTOM_ACTIVITY);
        } else {
            getPictureByNativeApp();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cache files are wiped on every pause, and the background thread is joined so no decode
        // keeps running while the activity is paused.
        FileUtils.deleteRecursive(getCacheDir());
        closeBackgroundThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (photoURI != null) {
            // Removes the captured photo through the content resolver when the native path was
            // used.
            getContentResolver().delete(photoURI, null, null);
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Three outcomes: a failed custom-camera result whose intent lacks "extraMessage" falls
        // back to the native camera; any other failure logs "image_capture_fail" and closes the
        // screen; success decodes and recognizes on the worker thread.
        if (resultCode != Activity.RESULT_OK && isImageRequestedByCustomActivity && intent != null && !intent.hasExtra("extraMessage")) {
            // запустить общий интент камеры
            getPictureByNativeApp();
        } else if (resultCode != Activity.RESULT_OK) {
            eventSender.send(EventCategory.IMAGE_SEARCH, "image_capture_fail");
            finish();
        } else {
            openBackgroundThread();
            backgroundHandler.post(() -> {
                Bitmap mImageBitmap = null;
                if (requestCode == REQUEST_IMAGE_BY_NATIVE_APP) {
                    // The native camera wrote the full image to photoURI through EXTRA_OUTPUT, so
                    // the bitmap is decoded from that URI rather than from the result intent.
                    imageSearchFragment.showImage(intent, true, photoURI);
                    mImageBitmap = FileUtils.decodeScaledBitmapFromResource(ImageSearchActivity.this, photoURI, MAX_IMAGE_SIZE);
                } else if (requestCode == REQUEST_IMAGE_BY_CUSTOM_ACTIVITY) {
                    imageSearchFragment.showImage(intent, false, null);
                    // The custom camera returns either a file path extra or an image URI extra. If
                    // neither is present the bitmap stays null, and recognizeTextByGoogle reports
                    // an error.
                    boolean isNewCamera = intent.hasExtra("file_patch");
                    boolean isOldCamera = intent.hasExtra("imageUri");
                    if (isNewCamera) {
                        mImageBitmap = FileUtils.decodeScaledBitmapFromFile(intent.getStringExtra("file_patch"), MAX_IMAGE_SIZE);
                    } else if (isOldCamera) {
                        mImageBitmap = FileUtils.decodeScaledBitmapFromResource(ImageSearchActivity.this, (Uri) intent.getParcelableExtra("imageUri"), MAX_IMAGE_SIZE);
                    }
                }
                recognizeTextByGoogle(mImageBitmap);
                // Sent as soon as the recognition request is queued, whatever the later
                // recognition outcome.
                eventSender.send(EventCategory.IMAGE_SEARCH, "image_capture_ok");
            });
        }
    }

    private void getPictureByNativeApp() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no app can handle the capture intent, and the error
        // fragment is shown instead.
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile;
            try {
                photoFile = FileUtils.createFileInExternalDir(this);
            } catch (IOException ex) {
                // Error occurred while creating the File
                handleError();
                return;
            }
            // Continue only if the File was successfully created
            photoURI = FileProvider.getUriForFile(this,
                    "ru.sylalio.eapteka.fileprovider",
                    photoFile);
            // A FileProvider URI is not readable or writable by other apps by default, so every
            // activity able to handle the capture intent is granted both permissions.
            final List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                final String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(intent, REQUEST_IMAGE_BY_NATIVE_APP);
        } else {
            handleError();
        }
    }

    private void recognizeTextByGoogle(final Bitmap mImageBitmap) {
        // Bitmap to string
        if (mImageBitmap == null) {
            handleError();
            return;
        }
        // Only the encoded string is needed after this step, which is why the resized bitmap is
        // recycled immediately after encoding.
        Bitmap resizedBitmap = FileUtils.resizeBitmapBeforeRecognition(mImageBitmap, MAX_IMAGE_SIZE);
        String encodedString = encodeBitmapToBase64(resizedBitmap);
        // Recycling extra bitmap
        resizedBitmap.recycle();
        // Prepare and Make http request
        if (!encodedString.isEmpty()) {
            final String requestBody = buildRequestBody(encodedString);
            final String url = "https://vision.googleapis.com/v1/images:annotate?key=YOUR_API_KEY";
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(MediaType.parse("application/json"), requestBody))
                    .build();
            // OkHttp runs these callbacks on its own worker thread, which is why searchByText and
            // handleError post their window changes with runOnUiThread.
            EAptekaOkHttpClient.getInstance().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Request request, final IOException e) {
                    eventSender.send(EventCategory.IMAGE_SEARCH, "image_unrecognized_by_google");
                    handleError();
                }

                @Override
                public void onResponse(final Response response) throws IOException {
                    String receivedJSONString = response.body().string();
                    ArrayList<AnnotationOCR> annotations = parseResponse(receivedJSONString);
                    // parseResponse returns an empty list both when no text was found and when
                    // parsing failed; either way no search is started.
                    if (annotations.size() > 0) {
                        final String searchQuery = createSearchQuery(annotations);
                        searchByText(searchQuery);
                        eventSender.send(EventCategory.IMAGE_SEARCH, "image_recognized_by_google", searchQuery);
                    } else {
                        eventSender.send(EventCategory.IMAGE_SEARCH, "image_unrecognized_by_google");
                        handleError();
                    }
                }
            });
        } else {
            handleError();
        }
    }

    /**
     * Restores the toolbar and the normal window flags on the UI thread, then replaces the
     * container with a product list in IMAGE_SEARCH mode using the recognized query.
     */
    private void searchByText(String searchQuery) {
        // переход в каталог
        runOnUiThread(() -> {
            toolbar.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        });
        Bundle args = new Bundle();
        args.putString("contentType", ContentType.IMAGE_SEARCH.name());
        args.putString("query", searchQuery);
        ProductsListFragment fragment = new ProductsListFragment();
        fragment.setArguments(args);
        setCurrentFragment(fragment);
    }

    /**
     * Conversion of the image bitmap to the string in Base64
     *
     * @param bitmap image to encode
     * @return String
     */
    private String encodeBitmapToBase64(Bitmap bitmap) {
        // Stays empty if writing or closing the stream throws; the caller treats an empty result
        // as failure.
        String encodedString = "";
        try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
            // Compressing the bitmap to the byte array
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            // Converting bitmap byte array to Base64 String
            encodedString = Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            return encodedString;

        }
        return encodedString;
    }

    @NonNull
    private String buildRequestBody(String encodedString) {
        return "{\n" +
                "  \"requests\":[\n" +
                "    {\n" +
                "      \"image\":{\n" +
                "        \"content\":\"" + encodedString + "\"\n" +
                "      },\n" +
                "      \"features\":[\n" +
                "        {\n" +
                "          \"type\":\"TEXT_DETECTION\",\n" +
                "          \"maxResults\":1\n" +
                "        }\n" +
                "      ],\n" +
                "      \"imageContext\":{\n" +
                "          \"languageHints\":[\"ru\"]\n" +
                "      }\n" +
                "    }\n" +
                "  ]\n" +
                "}";
    }

    /**
     * Expects responses[0].textAnnotations. Non-JSON input, a missing key or an empty responses
     * array lands in the catch, which shows the error fragment and returns an empty list.
     */
    private ArrayList<AnnotationOCR> parseResponse(String receivedJSONString) {
        JSONObject response = new JSONObject();
        JSONArray responsesArray = new JSONArray();
        JSONArray textAnnotationsArray = new JSONArray();
        ArrayList<AnnotationOCR> annotationsList = new ArrayList<>();
        try {
            response = new JSONObject(receivedJSONString);
            responsesArray = response.getJSONArray("responses");
            JSONObject currentArrayElement = (JSONObject) responsesArray.get(0);
            textAnnotationsArray = currentArrayElement.getJSONArray("textAnnotations");
        } catch (Exception ex) {
            handleError();
            return annotationsList;
        }

        // Each annotation contributes its optional description and the area of its boundingPoly
        // vertices. A missing boundingPoly, x or y throws, and the list collected so far is
        // returned after handleError.
        if (textAnnotationsArray.length() > 0) {
            JSONArray verticesArray = new JSONArray();
            for (int i = 0; i < textAnnotationsArray.length(); i++) {
                AnnotationOCR annotationOCR = new AnnotationOCR();
                ArrayList<Point> pointsList = new ArrayList<>();
                JSONObject currentElement = null;
                try {
                    currentElement = textAnnotationsArray.getJSONObject(i);
                } catch (JSONException jsonEx) {
                    handleError();
                    return annotationsList;
                }
                try {
                    if (currentElement.has("description")) {
                        annotationOCR.setDescription(currentElement.getString("description"));
                    }
                    JSONObject boundingPoly = currentElement.getJSONObject("boundingPoly");
                    verticesArray = boundingPoly.getJSONArray("vertices");
                    for (int j = 0; j < verticesArray.length(); j++) {
                        JSONObject tempJSON = (JSONObject) verticesArray.get(j);
                        Point point = new Point();
                        point.setX(tempJSON.getInt("x"));
                        point.setY(tempJSON.getInt("y"));
                        pointsList.add(point);
                    }
                    // The stored area is what Collections.sort in createSearchQuery orders by,
                    // through AnnotationOCR's own comparison.
                    annotationOCR.setSquare(MathUtils.squareOfQuadrilateral(pointsList));
                    annotationsList.add(annotationOCR);
                } catch (JSONException e) {
                    handleError();
                    return annotationsList;
                }
            }
        }
        return annotationsList;
    }

    /**
     * Builds the query in two parts. First a suffix: the first description from index 1 onward
     * containing the token shown, joined with the description before it (for "A", "500", that
     * token, the suffix is "500" plus the token). Then the first entry is dropped, the rest are
     * sorted, and the first one or two descriptions go in front, giving "X Y 500 …" for sorted
     * heads X and Y.
     */
    private String createSearchQuery(ArrayList<AnnotationOCR> annotations) {
        String result = "";
        for (int i = 1; i < annotations.size(); i++) {
            String currentDescription = annotations.get(i).getDescription().trim();
            if (!currentDescription.isEmpty()) {
                if (currentDescription.contains("мг")) {
                    result = annotations.get(i - 1).getDescription() + " " + annotations.get(i).getDescription();
                    break;
                }
            }
        }
        //  Удаляем треш (в первой строке)
        annotations.remove(0);
        // Сортируем по размеру
        Collections.sort(annotations);
        // Предобработка
        if (annotations.size() > 1) {
            // Обработка первого слова
            String firstWord = annotations.get(0).getDescription();
            // Drops exactly one trailing character when it is one of the listed letters (compared
            // in lower case) or a ™, ® or © sign, so "Name®" becomes "Name". Only the first two
            // sorted words are treated.
            if ((firstWord.substring(firstWord.length() - 1).toLowerCase().equals("о")) ||
                    (firstWord.substring(firstWord.length() - 1).toLowerCase().equals("е")) ||
                    (firstWord.substring(firstWord.length() - 1).equals("™")) ||
                    (firstWord.substring(firstWord.length() - 1).equals("®")) ||
                    (firstWord.substring(firstWord.length() - 1).equals("©"))) {
                String correctedWord = firstWord.substring(0, firstWord.length() - 1);
                annotations.get(0).setDescription(correctedWord);
            }
            // Обработка второго слова
            String secondWord = annotations.get(1).getDescription();
            if ((secondWord.substring(secondWord.length() - 1).toLowerCase().equals("о")) ||
                    (secondWord.substring(secondWord.length() - 1).toLowerCase().equals("е")) ||
                    (secondWord.substring(secondWord.length() - 1).equals("™")) ||
                    (secondWord.substring(secondWord.length() - 1).equals("®")) ||
                    (secondWord.substring(secondWord.length() - 1).equals("©"))) {
                String correctedWord = secondWord.substring(0, secondWord.length() - 1);
                annotations.get(1).setDescription(correctedWord);
            }
        }
        // Начинаем запрос с самых длинных слов
        String words = annotations.get(0).getDescription() + " ";
        if (annotations.size() > 1) {
            words = words + annotations.get(1).getDescription() + " ";
        }
        // Очищаем от всего лишнего
        result = (words + result).replaceAll("[^\\p{L}\\p{N}_ -]", "");
        return result.trim();
    }

    /**
     * Can be called from the worker or OkHttp threads: the window changes are posted to the UI
     * thread, and the error fragment keeps the fullscreen camera look.
     */
    public void handleError() {
        runOnUiThread(() -> {
            toolbar.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        });
        setCurrentFragment(new SearchErrorFragment());
    }

    private void openBackgroundThread() {
        // A new HandlerThread is started for each successful capture result, and its Looper backs
        // backgroundHandler.
        backgroundThread = new HandlerThread("Camera_thread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void closeBackgroundThread() {
        if (backgroundThread != null) {
            // quitSafely, available from API 18, lets messages already queued finish. Older
            // versions use quit, which drops pending work. The join then waits for the thread to
            // end before both fields are cleared; an interrupted join leaves them set.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                backgroundThread.quitSafely();
            } else {
                backgroundThread.quit();
            }
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
            }
        }
    }
}
