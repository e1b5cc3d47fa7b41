/*
 * Loads the bundled tutorial JSON, keeps the tutorials whose version is newer than the last one
 * viewed, and can record the app's current version name as viewed. markTutorialViewed writes the
 * value that getTutorials compares against, so after it is called, tutorials at or below the
 * running version stop being returned.
 */
package ru.sylalio.library.utils;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.sylalio.library.R;
import ru.sylalio.library.application.PharmaApp;
import ru.sylalio.library.model.native_classes.tutorial.Tutorial;
import ru.sylalio.library.model.native_classes.tutorial.TutorialContent;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.view.activity.base.BaseActivity;

public class TutorialUtils {

    public ArrayList<TutorialContent> getTutorials() {
        ArrayList<TutorialContent> tutorialList = new ArrayList<>();
        //read json from file
        String json;
        try {
            Resources resources = PharmaApp.getInstance().getResources();
            InputStream inputStream = resources.openRawResource(R.raw.tutorials);
            // The buffer is sized from available() and filled by a single read call, and the whole
            // resource is decoded as UTF-8.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            json = new String(buffer, "UTF-8");
            // Each pass halves a run of spaces, so three passes shrink a run of 8 spaces to 1, and
            // newlines are removed.
            for (int i = 0; i < 3; i++) {

                json = json.replace("  ", " ").replace("\n", "");
            }
        } catch (IOException e) {
            // A read failure here, or a parse failure below, returns the empty list instead of
            // throwing.
            return tutorialList;
        }

        //parsing json
        Gson gson = new Gson();
        ArrayList<Tutorial> tutorials;
        try {
            tutorials = gson.fromJson(json, new TypeToken<List<Tutorial>>() {
            }.getType());
        } catch (Exception e) {
            return tutorialList;
        }

        //checking version and returning new tutorials
        Preferences preferences = PreferencesFactory.getDefaultPreferences(PharmaApp.getInstance()
                .getApplicationContext());
        String version = preferences.getLastViewedTutorial();
        for (Tutorial tutorial : tutorials) {
            // Versions are compared component by component, so "1.10" sorts after "1.9".
            if (compareVersions(tutorial.getVersion(), version) > 0) {
                tutorialList.addAll(tutorial.getTutorials());
            }
        }
        return tutorialList;
    }

    public void markTutorialViewed() {
        Context context = PharmaApp.getInstance().getApplicationContext();
        Preferences preferences = PreferencesFactory.getDefaultPreferences(context);
        String currentVersion = (String) BaseActivity.getBuildConfigValue(context,"VERSION_NAME");
        preferences.setLastViewedTutorial(currentVersion);
    }

    /**
     * Splits both strings on dots and compares them component by component, padding the shorter
     * one with "0", so "1.2" equals "1.2.0". When a component pair is not numeric, plain string
     * comparison is used, so "0a" against "0" gives a positive result. The first unequal component
     * decides the sign.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String sa = i < pa.length ? pa[i] : "0";
            String sb = i < pb.length ? pb[i] : "0";
            int result;
            try {
                result = Long.valueOf(sa).compareTo(Long.valueOf(sb));
            } catch (NumberFormatException e) {
                result = sa.compareTo(sb);
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
