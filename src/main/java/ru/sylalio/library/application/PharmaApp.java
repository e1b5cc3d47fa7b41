/*
 * Sets up process-wide services when the app starts and exposes them through a static instance.
 * MultiDex is installed before onCreate runs; onCreate then configures leak detection, the Google
 * Analytics tracker, the default Realm database, AppsFlyer and a Picasso singleton, and keeps a
 * Firebase Analytics handle. The analytics methods rely on that setup: the tracker and Firebase
 * fields are filled in onCreate, so events sent before it would have no target. The two info
 * methods build plain-text device and app descriptions from the package name, build config and OS
 * properties.
 */
package ru.sylalio.library.application;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import ru.sylalio.library.R;
import ru.sylalio.library.model.constants.Constants;
import ru.sylalio.library.model.native_classes.AnalyticsEvent;

import ru.sylalio.library.provider.appsflyer.AppsFlyerAPI;
import ru.sylalio.library.provider.realm.migration.RealmMigration;
import ru.sylalio.library.view.activity.base.BaseActivity;

public class PharmaApp extends Application {

    /**
     * Set once in onCreate and kept for the process lifetime; getInstance returns null before
     * onCreate has run.
     */
    private static PharmaApp instance;

    private Tracker mTracker;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before onCreate, so classes from secondary dex files can be loaded by
        // everything that onCreate touches.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done first so leak tracking covers the services created after it.
        setLeakCanary();
        // Called for its side effect: it creates the tracker eagerly so sendGoogleAnalyticsEvent
        // can use mTracker directly.
        getDefaultTracker();
        setRealmConfiguration();
        setAppsFlyer();
        setPicasso();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if (instance == null)
            instance = this;
    }

    private void setLeakCanary() {
        // This process is dedicated to LeakCanary for heap analysis.
        // You should not init your app in this process.
        if (LeakCanary.isInAnalyzerProcess(this))
            return;
        LeakCanary.install(this);
    }

    public static PharmaApp getInstance() {
        return instance;
    }

    /**
     * Synchronized so concurrent first calls create only one tracker; later calls return the
     * cached one.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null)
            mTracker = setupAnalytics();
        return mTracker;
    }

    protected Tracker setupAnalytics() {
        // The property id comes from string resources, so each build can point at its own
        // analytics property.
        String trackerId = this.getString(R.string.play_services_property_id);
        return GoogleAnalytics.getInstance(this).newTracker(trackerId);
    }

    private void setRealmConfiguration() {
        Realm.init(getApplicationContext());
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .schemaVersion(Constants.REALM_SCHEMA_VERSION) // необходимо увеличивать каждый раз при модификации структуры базы
                .migration(new RealmMigration())
                .build();

        // Code that opens Realm with the default configuration gets this schema version and
        // migration.
        Realm.setDefaultConfiguration(realmConfiguration);
    }

    private void setAppsFlyer() {
        String AppsFlyerId = this.getString(R.string.apps_flyer_id);
        // The resource value "EMPTY" switches AppsFlyer off, so no tracking starts and no postback
        // is sent.
        if (!"EMPTY".equals(AppsFlyerId)) {
            AppsFlyerLib.getInstance().startTracking(this, AppsFlyerId);
            PharmaApp ph = this;
            // Posting to the main-thread queue runs the postback after onCreate returns instead of
            // during startup.
            new Handler().post(() -> AppsFlyerAPI.sendAppsFlyerPostback(ph));
        }
    }

    public void sendFirebaseEvent(String event, Bundle bndl) {
        mFirebaseAnalytics.logEvent(event, bndl);
    }

    /**
     * Both values are stored as strings because Firebase user properties accept only string
     * values.
     */
    public void setFirebaseUserProperties(int regionId, long last_opened) {
        mFirebaseAnalytics.setUserProperty("region_id", String.valueOf(regionId));
        mFirebaseAnalytics.setUserProperty("last_open", String.valueOf(last_opened));
    }

    public void sendGoogleAnalyticsEvent(AnalyticsEvent analyticsEvent) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(analyticsEvent.getCategory())
                .setAction(analyticsEvent.getAction())
                .setLabel(analyticsEvent.getLabel());
        // A value of zero or below is left off the hit, so such events carry only category, action
        // and label.
        if (analyticsEvent.getValue() > 0) {
            eventBuilder.setValue(analyticsEvent.getValue());
        }
        mTracker.send(eventBuilder.build());
    }

    public String getSystemInfo() {
        // Leading blank lines and a dashed rule separate this block from text it is appended to;
        // the app label is chosen by comparing the package name with one fixed id.
        return "\n\n\n --------------------------------------- " +
                "\nDebug-info:" +
                "\n App: " + ("ru.sylalio.eapteka".equals(getApplicationInfo().packageName) ? "eApteka" : "Piluli") + " (Android)" +
                "\n App Version: " + BaseActivity.getBuildConfigValue(this, "VERSION_NAME") +
                "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")" +
                "\n OS API Level: " + Build.VERSION.SDK_INT +
                "\n Device: " + Build.DEVICE;
    }

    public String getShortSystemInfo() {
        // Same fields as getSystemInfo but without the leading blank lines, separator and header.
        return "App: " + ("ru.sylalio.eapteka".equals(getApplicationInfo().packageName) ? "eApteka" : "Piluli") + " (Android)" +
                "\n App Version: " + BaseActivity.getBuildConfigValue(this, "VERSION_NAME") +
                "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")" +
                "\n OS API Level: " + Build.VERSION.SDK_INT +
                "\n Device: " + Build.DEVICE;
    }

    private void setPicasso() {
        Picasso picassoInstance = new Picasso.Builder(getApplicationContext())
                .downloader(new OkHttp3Downloader(getApplicationContext()))
                .build();

        // Picasso accepts a singleton only before its default instance is first used, so this must
        // stay in onCreate ahead of any image loading.
        Picasso.setSingletonInstance(picassoInstance);
    }
}
