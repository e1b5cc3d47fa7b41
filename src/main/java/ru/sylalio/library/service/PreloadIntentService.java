/*
 * An IntentService runs two queued actions, each started by a static helper. The remote-config
 * action sets XML defaults and fetches Firebase Remote Config. When the fetch completes, it
 * activates the values if the fetch succeeded, then always syncs the FCM token with the server
 * according to the notification setting. It also parses the "promo_new_users" gift offer and
 * caches product details, first with one bulk request and then, if that fails, one gift at a time.
 * The history action clears and reloads the order history on the main thread. Both actions only
 * start asynchronous work, so onHandleIntent returns before the results arrive.
 */
package ru.sylalio.library.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;

import com.annimon.stream.Stream;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Date;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.history.HistoryInteractor;
import ru.sylalio.library.interactor.history.OrdersHistoryInteractor;
import ru.sylalio.library.model.enums.From;
import ru.sylalio.library.model.native_classes.gift.Gift;
import ru.sylalio.library.model.native_classes.gift.GiftsInfo;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.utils.ParsingUtils;

public class PreloadIntentService extends IntentService {

  /**
   * Queue of gifts shared by loadGifts and getProductsInfoRecursive; the per-gift path removes the
   * head after each request.
   */
  private ArrayList<Gift> giftList;
  private Client client;
  private ServerAPI serverAPI;
  private Handler handler;

  private static final String ACTION_SET_REMOTE_CONFIG = "ru.sylalio.library.service.action.SET_REMOTE_CONFIG";
  private static final String ACTION_LOAD_HISTORY = "ru.sylalio.library.service.action.LOAD_HISTORY";

  public PreloadIntentService() {
    super("PreloadIntentService");
    client = RealmClientFactory.getRealmClient();
    serverAPI = ServerAPIFactory.getDefaultServerAPIClient();
    // Bound to the main looper, so posted work runs on the UI thread rather than on the
    // IntentService worker.
    handler = new Handler(Looper.getMainLooper());
  }

  @Override
  public void onStart(@Nullable Intent intent, int startId) {
    super.onStart(intent, startId);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Starts this service to perform action SetRemoteConfig and
   * load additional data related to this action. If
   * the service is already performing a task this action will be queued.
   *
   * @see IntentService
   */
  public static void startActionSetFirebaseRomoteConfigAndLoadRelativeData(Context context) {
    Intent intent = new Intent(context, PreloadIntentService.class);
    intent.setAction(ACTION_SET_REMOTE_CONFIG);
    context.startService(intent);
  }



  /**
   * Same queueing as the remote-config starter: intents are handled one at a time in arrival
   * order.
   */
  public static void startActionLoadHistory(Context context) {
    Intent intent = new Intent(context, PreloadIntentService.class);
    intent.setAction(ACTION_LOAD_HISTORY);
    context.startService(intent);
  }

  /**
   * Runs on the worker thread. A null intent, a null action or an unknown action does nothing.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (action == null) return;
      switch (action) {
        case ACTION_SET_REMOTE_CONFIG:
          handleActionSetFirebaseRemoteConfig();
          break;

        case ACTION_LOAD_HISTORY:
          handleActionLoadHistory();
          break;
      }
    }
  }

  private void handleActionSetFirebaseRemoteConfig() {
    FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    // The defaults make getString return the XML values when the fetch fails or nothing has been
    // activated.
    firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

    // 3600 seconds is the cache expiry, so values fetched less than an hour ago are reused without
    // a network call. Token sync and gift loading happen whether or not the fetch succeeded.
    firebaseRemoteConfig.fetch(3600).addOnCompleteListener(task -> {
      if (task.isSuccessful()) {
        firebaseRemoteConfig.activateFetched();
      }

      // getToken may still be null before a token has been issued; in that case token sync is
      // skipped for this run.
      String firebaseToken = FirebaseInstanceId.getInstance().getToken();
      if (firebaseToken != null) {
        sendOrDeleteFirebaseToken(firebaseToken);
      }
      loadGifts(firebaseRemoteConfig.getString("promo_new_users"));
    });
  }

  private void loadGifts(String newGiftsJson) {
    // Input without JSON content, or not valid JSON, gives no offer, so no gifts are loaded then.
    GiftsInfo giftsInfo = ParsingUtils.parseGiftsInfo(newGiftsJson);
    if (giftsInfo == null) return;

    giftList = giftsInfo.getGifts();
    if (giftList == null) return;

    // For example, gifts with ids 12 and 34 give giftIds {12, 34} for a single bulk request.
    final int[] giftIds = Stream.of(giftsInfo.getGifts()).mapToInt(Gift::getId).toArray();

    serverAPI.getProductDetails(giftIds, new OnServerResponseListener() {
      @Override
      public void onResponse(String response) {
        // A null result from storing the bulk response is treated like a failure and falls back to
        // fetching gift by gift. On success, giftList is left untouched.
        if (client.putProductsFromJson(response, -1, false) == null) {
          getProductsInfoRecursive();
        }
      }

      @Override
      public void onFailure(String errorMessage) {
        getProductsInfoRecursive();
      }
    });
  }

  /**
   * Requests details for the head of giftList and removes it after a response or a failure, then
   * recurses. With three gifts this makes three sequential requests and stops once the list is
   * empty.
   */
  private void getProductsInfoRecursive() {
    if (giftList != null && giftList.size() > 0) {
      serverAPI.getProductDetails(giftList.get(0).getId(), new OnServerResponseListener() {
        @Override
        public void onResponse(String response) {
          ProductRealm productRealm = new ProductRealm();
          // The parent id -1 matches the one passed to putProductsFromJson on the bulk path.
          productRealm.setParentId(-1);
          productRealm.setTimestamp(new Date(0));
          client.cacheProductFromJson(response, productRealm);
          giftList.remove(0);
          getProductsInfoRecursive();
        }

        @Override
        public void onFailure(String errorMessage) {
          giftList.remove(0);
          getProductsInfoRecursive();
        }
      });
    }
  }

  private void handleActionLoadHistory() {
    // The interactor calls run on the main thread. The history is cleared first so that it is
    // rebuilt from all sources, and the empty callback discards the results.
    handler.post(() -> {
      HistoryInteractor historyInteractor = OrdersHistoryInteractor.getInstance();
      historyInteractor.clearOrdersHistory();
      historyInteractor.getOrdersHistory(From.ALL_SOURCES, results -> {});
    });
  }

  private void sendOrDeleteFirebaseToken(String firebaseToken) {
    // When notifications are disabled, the server is asked to delete the token instead, with no
    // response listener.
    if (isNotificationsEnabled()) {
      serverAPI.sendFirebaseTokenToServer(firebaseToken);
    } else {
      serverAPI.deleteFirebaseToken(firebaseToken, null);
    }
  }

  private boolean isNotificationsEnabled() {
    // Below KitKat (API 19) notifications count as disabled, so the token is deleted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return false;

    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
    return notificationManagerCompat.areNotificationsEnabled();
  }
}
