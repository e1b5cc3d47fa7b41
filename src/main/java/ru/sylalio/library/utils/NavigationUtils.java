/*
 * Opens a route to a destination in an installed navigation app. It builds a key-sorted map of
 * ACTION_VIEW intents for only those apps that resolve. If none resolve, a snackbar message is
 * shown. A choice remembered in the "navigation" preferences is used when it is still available; a
 * single available app is started directly; otherwise a dialog offers one button per app and saves
 * the tapped choice. Each start sends an analytics event, and clearData forgets the saved choice.
 */
package ru.sylalio.library.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.Map;
import java.util.TreeMap;

import ru.sylalio.library.R;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.utils.analytics.EventsImpl;

public class NavigationUtils {

    private static final String PREFERENCES_NAME = "navigation";

    private static final String YANDEX_NAVI = "Yandex_navi";
    private static final String YANDEX_MAPS = "Yandex_maps";
    private static final String NAVITEL = "Navitel";
    private static final String GOOGLE_MAPS = "Google_maps";

    private static final String NO_NAVIGATOR_CHOSEN = "none";
    /**
     * Zero coordinates stand for "no start point", so a real start on the equator or the prime
     * meridian is treated as absent.
     */
    private static final int NO_DATA = 0;

    public static void mapARoute(Context context, double destLatitude, double destLongitude) {
        mapARoute(context, destLatitude, destLongitude, NO_DATA, NO_DATA);
    }

    public static void mapARoute(Context context, double destLatitude, double destLongitude, double startLatitude, double startLongitude) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String navigationProvider = preferences.getString("chosen_navigator_app", NO_NAVIGATOR_CHOSEN);
        SharedPreferences.Editor editor = preferences.edit();
        TreeMap<String, Intent> navigationApps = getAvailableNavigationApps(context, destLatitude, destLongitude, startLatitude, startLongitude);
        if(navigationApps.size() == 0) {
            try {
                // The context is cast to Activity to find the content view; for any other context
                // the exception is caught and no message appears.
                Snackbar.make(((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content),
                        "Приложение для навигации не обнаружено", Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {  }
        } else if(navigationApps.get(navigationProvider) == null) {
            // Reached both when nothing was chosen yet and when the remembered app no longer
            // resolves; with one entry, firstKey is that app's key.
            if(navigationApps.size() == 1) {
                startNavigator(context, navigationApps.get(navigationApps.firstKey()));
            } else {
                showDialog(context, editor, navigationApps);
            }
        } else {
            startNavigator(context, navigationApps.get(navigationProvider));
        }
    }

    public static void clearData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        preferences.edit().clear().apply();
    }

    private static void startNavigator(Context context, Intent naviIntent) {
        context.startActivity(naviIntent);
        // The TAG extra set in getAvailableNavigationApps names the app, so the event reads
        // "start_navigator_" followed by the map key.
        String tag = naviIntent.getStringExtra("TAG");
        EventsImpl.getInstance().send(EventCategory.MAP, "start_navigator_" + tag);
    }

    private static void showDialog(Context context, SharedPreferences.Editor editor, TreeMap<String, Intent> intentNavigatorPairs)     {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_chose_navigator);
        // Each button's tag holds its map key. A tap starts that app, stores the key so later
        // calls skip the dialog, and closes the dialog; apply writes asynchronously.
        View.OnClickListener clickListener = (View v) -> {
            String naviApp = (String) v.getTag();
            startNavigator(context, intentNavigatorPairs.get(naviApp));
            if(editor != null) {
                editor.putString("chosen_navigator_app", naviApp);
                editor.apply();
            }
            dialog.dismiss();
        };

        Button btnYandexNavi = dialog.findViewById(R.id.btn_yandex_navi);
        Button btnYandexMaps = dialog.findViewById(R.id.btn_yandex_maps);
        Button btnNavitel = dialog.findViewById(R.id.btn_navitel);
        Button btnGoogleMaps = dialog.findViewById(R.id.btn_google_maps);

        for(Map.Entry<String, Intent> entry : intentNavigatorPairs.entrySet()) {
            switch (entry.getKey()) {
                case YANDEX_NAVI:
                    btnYandexNavi.setTag(YANDEX_NAVI);
                    btnYandexNavi.setVisibility(View.VISIBLE);
                    btnYandexNavi.setOnClickListener(clickListener);
                    break;
                case YANDEX_MAPS:
                    btnYandexMaps.setTag(YANDEX_MAPS);
                    btnYandexMaps.setVisibility(View.VISIBLE);
                    btnYandexMaps.setOnClickListener(clickListener);
                    break;
                case NAVITEL:
                    btnNavitel.setTag(NAVITEL);
                    btnNavitel.setVisibility(View.VISIBLE);
                    btnNavitel.setOnClickListener(clickListener);
                    break;
                case GOOGLE_MAPS:
                    btnGoogleMaps.setTag(GOOGLE_MAPS);
                    btnGoogleMaps.setVisibility(View.VISIBLE);
                    btnGoogleMaps.setOnClickListener(clickListener);
                    break;
                // An unknown key returns before show(), leaving the dialog unshown;
                // getAvailableNavigationApps only ever produces the four constant keys.
                default:
                    return;
            }
        }

        dialog.show();
        Window window = dialog.getWindow();
        if(window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Each candidate intent is kept only if queryIntentActivities finds at least one activity for
     * it. The map key matches the TAG extra. Coordinates are joined in with Double's default
     * string form.
     */
    private static TreeMap<String, Intent> getAvailableNavigationApps(Context context, double destLatitude, double destLongitude, double startLatitude, double startLongitude) {
        PackageManager packageManager = context.getPackageManager();
        TreeMap<String, Intent> navigationApps = new TreeMap<>();
        Intent naviIntent;
        Uri addressUri;

        // Yandex-navi
        addressUri = Uri.parse("yandexnavi://build_route_on_map?lat_to=" + destLatitude + "&lon_to=" + destLongitude);
        naviIntent = new Intent(Intent.ACTION_VIEW, addressUri);
        naviIntent.setPackage("ru.yandex.yandexnavi");
        naviIntent.putExtra("TAG", YANDEX_NAVI);
        if(packageManager.queryIntentActivities(naviIntent, 0).size() > 0) navigationApps.put(YANDEX_NAVI, naviIntent);

        // This app's route needs a start point, so it is only offered when both start coordinates
        // are non-zero.
        if((startLatitude != NO_DATA && startLongitude != NO_DATA)) {
            // Yandex-maps
            addressUri = Uri.parse("yandexmaps://maps.yandex.ru/?rtext=" + startLatitude + "," + startLongitude + "~" + destLatitude + "," + destLongitude + "&rtt=auto");
            // Unlike the other three, this intent is not pinned to a package, so any installed app
            // handling that URI scheme qualifies.
            naviIntent = new Intent(Intent.ACTION_VIEW, addressUri);
            naviIntent.putExtra("TAG", YANDEX_MAPS);
            if(packageManager.queryIntentActivities(naviIntent, 0).size() > 0) navigationApps.put(YANDEX_MAPS, naviIntent);
        }

        // Navitel
        addressUri = Uri.parse("google.navigation:ll=" + destLatitude + "," + destLongitude);
        naviIntent = new Intent(Intent.ACTION_VIEW, addressUri);
        naviIntent.setPackage("com.navitel");
        naviIntent.putExtra("TAG", NAVITEL);
        if(packageManager.queryIntentActivities(naviIntent, 0).size() > 0) navigationApps.put(NAVITEL, naviIntent);

        // Google-maps
        addressUri = Uri.parse("google.navigation:q=" + destLatitude + "," + destLongitude);
        naviIntent = new Intent(Intent.ACTION_VIEW, addressUri);
        naviIntent.putExtra("TAG", GOOGLE_MAPS);
        naviIntent.setPackage("com.google.android.apps.maps");
        if(packageManager.queryIntentActivities(naviIntent, 0).size() > 0) navigationApps.put(GOOGLE_MAPS, naviIntent);

        return navigationApps;
    }

}
