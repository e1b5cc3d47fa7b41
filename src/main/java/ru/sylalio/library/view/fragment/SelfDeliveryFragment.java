/*
 * Runs the pickup step of checkout: the user picks a pickup point and an operator call time in
 * separate activities, then places the order. The choices live in the shared SessionPreferences
 * object, which onResume reads each time the screen returns. onResume clears stale data, restores
 * the last stored pickup point from Realm when none is chosen, and shows the expected pickup date.
 * The order button stores the point id in Preferences and calls makeOrder, which sets the region's
 * pickup shipping, sends the order to the server and opens the thank-you page on success;
 * sendOrderAnalytics reports each outcome.
 */
package ru.sylalio.library.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.realm.RealmResults;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.cart.CartInteractor;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.model.constants.Constants;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.enums.TotalHeaderType;
import ru.sylalio.library.model.native_classes.OrderDetails;
import ru.sylalio.library.model.native_classes.Region;
import ru.sylalio.library.model.realm_classes.pickup.PointRealm;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.utils.OrderManager;
import ru.sylalio.library.utils.analytics.AFEvents;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.order.ChooseCallTimeActivity;
import ru.sylalio.library.view.activity.order.SelfDeliveryPickerActivity;
import ru.sylalio.library.view.activity.order.ThankYouPageActivity;
import ru.sylalio.library.view.custom.TotalOrderBarView;

/**
 * Фрагмент выбора самовывоза
 */

public class SelfDeliveryFragment extends Fragment {

    /**
     * Realm access used by setLastPickupPoint to look up pickup points.
     */
    private Client client;
    /**
     * Session-wide order state shared with the picker and call-time activities; this fragment
     * reads their results from it in onResume.
     */
    private SessionPreferences sp;
    private Preferences preferences;
    private EventsAbstract eventSender;
    private AFEvents afEvents;

    private TextView selectPointButton;
    private TextView selectCallTimeButton;
    private TextView deliveryDate;
    private View detailsBlock;

    private CartInteractor cartInteractor;

    private View makeOrderButton;

    private TotalOrderBarView totalOrderBarView;

    private View rootView;
    private View progress;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_self_delivery, container, false);
        eventSender = EventsImpl.getInstance();
        cartInteractor = CartInteractorImpl.getInstance();
        sp = SessionPreferences.getInstance();

        preferences = PreferencesFactory.getDefaultPreferences();

        // Progress overlay, shown from the order click until the server answers or makeOrder
        // refuses the order locally.
        progress = rootView.findViewById(R.id.progress);

        client = RealmClientFactory.getRealmClient();

        afEvents = AFEvents.getInstance();

        selectPointButton = (TextView) rootView.findViewById(R.id.select_point);
        // Picking happens in a separate activity; its choice comes back through sp and is shown on
        // the next onResume.
        selectPointButton.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), SelfDeliveryPickerActivity.class));
            getActivity().overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
        });

        selectCallTimeButton = (TextView) rootView.findViewById(R.id.select_call_time);
        selectCallTimeButton.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), ChooseCallTimeActivity.class));
            getActivity().overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
        });

        deliveryDate = (TextView) rootView.findViewById(R.id.delivery_date);

        detailsBlock = rootView.findViewById(R.id.details_block);

        // The total bar belongs to the host activity's layout, not to this fragment's view, so it
        // is looked up through getActivity().
        totalOrderBarView = (TotalOrderBarView) getActivity().findViewById(R.id.total_bar);

        makeOrderButton = rootView.findViewById(R.id.delivery_order_button);
        makeOrderButton.setOnClickListener(v -> {
            // An order needs a confirmed point. Its id is saved first so that setLastPickupPoint
            // can restore it next time.
            if (sp.confirmedSelfDeliveryPoint != null) {
                progress.setVisibility(View.VISIBLE);
                preferences.setPickupId(sp.confirmedSelfDeliveryPoint.getId());
                makeOrder();
            } else {
                Toast.makeText(getActivity(), "Необходимо выбрать аптеку для самовывоза", Toast.LENGTH_LONG).show();
                // The toast shows first, and the picker opens one second later, unless the screen
                // has been left by then.
                new Handler().postDelayed(() -> {
                    if (getActivity() == null) return;
                    startActivity(new Intent(getActivity(), SelfDeliveryPickerActivity.class));
                    getActivity().overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);

                }, 1000);
            }
        });

        TextView licenseTextView = (TextView) rootView.findViewById(R.id.license);
        String pharmaLicenceConfigName = getString(R.string.pharma_license_key);
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String licenseText = firebaseRemoteConfig.getString(pharmaLicenceConfigName);
        licenseText = licenseText.replaceAll("\\\\n",System.getProperty("line.separator"));
        licenseText = licenseText.replaceAll("\\\\u00A0","\u00A0");
        licenseTextView.setText(licenseText);

        eventSender.trackScreen("SelfDeliveryFragment");

        return rootView;
    }

    /**
     * Restores the pickup point saved in Preferences when it still suits the current cart, fills
     * the point button and details block from it, and returns whether a point was set. The first
     * query keeps the saved id only if its min_cart is strictly below the cart price and, when
     * sp.excludePoints is non-empty, only if the id is not excluded. The second query keeps points
     * whose max_weight exceeds the cart weight or equals 0.0. Example: with price 1500 and weight
     * 3.0, a point with min_cart 1000 and max_weight 0.0 passes, but one with max_weight 2.5 is
     * dropped.
     */
    private boolean setLastPickupPoint() {
        int lastPickupPointId = preferences.getPickupId();
        double cartWeight = cartInteractor.getCartWeight();
        // A stored id of 0 means no point has been saved, so the queries are skipped.
        if (lastPickupPointId == 0) {
            return false;
        }
        RealmResults<PointRealm> points;
        if (sp.excludePoints != null && sp.excludePoints.length > 0) {
            points = client.getSelfdeliveryPoints()
                    .where()
                    .equalTo("id", lastPickupPointId)
                    .lessThan("min_cart", cartInteractor.getCartPrice())
                    .not()
                    .in("id", sp.excludePoints)
                    .findAll()
                    .where()
                    .greaterThan("max_weight", cartWeight)
                    .or()
                    .equalTo("max_weight", 0.0)
                    .findAll();
        } else {
            points = client.getSelfdeliveryPoints()
                    .where()
                    .equalTo("id", lastPickupPointId)
                    .lessThan("min_cart", cartInteractor.getCartPrice())
                    .findAll()
                    .where()
                    .greaterThan("max_weight", cartWeight)
                    .or()
                    .equalTo("max_weight", 0.0)
                    .findAll();
        }

        if (points != null && points.size() > 0) {
            PointRealm point = points.get(0);
            sp.confirmedSelfDeliveryPoint = point;
            // The fresh timestamp makes the restored choice pass the age check in onResume.
            sp.deliveryTimestamp = new Date();
            selectPointButton.setText(sp.confirmedSelfDeliveryPoint.getAddress());
            selectPointButton.setTextColor(Color.BLACK);
            detailsBlock.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Selections older than ten minutes are cleared before the screen is filled.
        // deliveryTimestamp must be non-null here.
        if (sp.deliveryTimestamp.getTime() + Constants.UPDATE_DELIVERY_INTERVAL_IN_MILLS < (new Date()).getTime()) {
            sp.clearDeliveryData(false);
        }
        // Without a confirmed point the saved one is tried; if that fails, the button reverts to
        // the grey placeholder and the details are hidden.
        if (sp.confirmedSelfDeliveryPoint == null) {
            if (!setLastPickupPoint()) {
                selectPointButton.setText(R.string.order_form_screen_select_point_placeholder);
                selectPointButton.setTextColor(0xFF808080);
                detailsBlock.setVisibility(View.GONE);
            }
        } else {
            if (sp.confirmedSelfDeliveryPoint.getAddress() != null) {
                selectPointButton.setText(sp.confirmedSelfDeliveryPoint.getAddress());
                selectPointButton.setTextColor(Color.BLACK);
                detailsBlock.setVisibility(View.VISIBLE);
                eventSender.send(EventCategory.ORDER, "get_address_manually");
            }
        }
        if (sp.operatorCallTime != null) {
            selectCallTimeButton.setText(sp.operatorCallTime);
            selectCallTimeButton.setTextColor(Color.BLACK);
        } else {
            selectCallTimeButton.setText("Звонок оператора");
            selectCallTimeButton.setTextColor(0xFF808080);
        }
        // The cart-wide date is the default. When per-point dates exist and the chosen point has a
        // non-zero id, that point's entry is used instead, looked up with the id as a string; it
        // is null if the map lacks that id. The result is also stored in sp.selfDeliveryDate.
        Date latestCartSelfdeliveryDate = cartInteractor.getLatestCartSelfdeliveryDate();
        HashMap<String, Date> selfdeliveryDates = cartInteractor.getSelfDeliveryDates();
        if (selfdeliveryDates != null && sp.confirmedSelfDeliveryPoint != null && sp.confirmedSelfDeliveryPoint.getId() != 0){
            latestCartSelfdeliveryDate = selfdeliveryDates.get(String.valueOf(sp.confirmedSelfDeliveryPoint.getId()));
        }
        deliveryDate.setText(LangUtils.pickupDateToText(latestCartSelfdeliveryDate));
        sp.selfDeliveryDate = latestCartSelfdeliveryDate;

        // The shared total bar is refreshed with pickup totals only while this page's menu is
        // visible, that is, while it is the page being shown.
        if (this.isMenuVisible()) {
            totalOrderBarView.update(TotalHeaderType.SELF_DELIVERY);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // rootView, and with it totalOrderBarView, stays null until onCreateView has run, so a
        // hint that arrives before the view exists is ignored.
        if (isVisibleToUser && rootView != null) {
            totalOrderBarView.update(TotalHeaderType.SELF_DELIVERY);
        }
    }

    /**
     * Sets the pickup shipping for the user's region, then posts the order built by OrderManager.
     * The loop checks every region, and the last one whose id matches the stored region code wins.
     * If none matches, sp.shipping_id keeps its earlier value, and the order is refused locally
     * when that value is null.
     */
    private void makeOrder() {
        final Context c = getActivity().getApplicationContext();
        Preferences preferences = PreferencesFactory.getDefaultPreferences(c);
        for (Region r : Constants.getRegions()) {
            if (r.getRegionId() == preferences.getRegionCode()) {
                sp.shipping_id = r.getPickupId();
                sp.shipping_price = 0;
            }
        }
        if (sp.shipping_id != null && sp.confirmedSelfDeliveryPoint != null) {
            OrderDetails orderDetails = OrderManager.getOrderDetails(c);
            // The button stays unclickable while the request runs, so a second tap cannot send a
            // duplicate order; both failure paths make it clickable again.
            makeOrderButton.setClickable(false);
            ServerAPIFactory.getDefaultServerAPIClient().makeOrder(orderDetails, new OnServerResponseListener() {
                @Override
                public void onResponse(String response) {
                    progress.setVisibility(View.GONE);
                    // id stays 0 when the response is not JSON or has no integer id, and the next
                    // check treats that as a failed order.
                    int id = 0;
                    try {
                        JSONObject o = new JSONObject(response);
                        id = o.getInt("id");
                    } catch (Exception ignored) {}
                    if (id != 0) {
                        sendOrderAnalytics(true, "", id);
                        PreferencesFactory.getDefaultPreferences().setIsLastOrderWithDelivery(false);
                        Intent intent = new Intent(c, ThankYouPageActivity.class);
                        intent.putExtra("extra_order", id);
                        // The order is placed, so its page opens even when the screen has been
                        // left meanwhile.
                        if (getActivity() != null) {
                            getActivity().startActivity(intent);
                            getActivity().finish();
                        } else {
                            c.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    } else {
                        makeOrderButton.setClickable(true);
                        Toast.makeText(c, "Ошибка при оформлении заказа", Toast.LENGTH_LONG).show();
                        sendOrderAnalytics(false, "", null);
                    }
                }

                @Override
                public void onFailure(String message) {
                    progress.setVisibility(View.GONE);
                    makeOrderButton.setClickable(true);
                    Toast.makeText(c, message, Toast.LENGTH_LONG).show();
                    sendOrderAnalytics(false, message, null);
                }
            });
        } else {
            Toast.makeText(c, "Ошибка при оформлении заказа", Toast.LENGTH_LONG).show();
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Reports the order result. Authorised users get success or failed events and other users the
     * quick_ variants; the purchase event with cart contents and price is sent only on success.
     * The e-commerce purchase event goes out on both outcomes while the fragment is attached, with
     * a null order id on failure.
     */
    private void sendOrderAnalytics(boolean success, String errorMessage, Integer order) {
        if (AuthPreferencesClient.getInstance().isUserAuthorized()) {
            if (success) {
                eventSender.send(EventCategory.ORDER, "success");
                afEvents.sendPurchaseEvent(cartInteractor.getCart(), cartInteractor.getCartPrice());
            } else {
                eventSender.send(EventCategory.ORDER, "failed" , errorMessage);
            }
        } else {
            if (success) {
                eventSender.send(EventCategory.ORDER, "quick_success");
                afEvents.sendPurchaseEvent(cartInteractor.getCart(), cartInteractor.getCartPrice());
            } else {
                eventSender.send(EventCategory.ORDER, "quick_failed", errorMessage);
            }
        }
        if (getActivity() != null) {
            eventSender.sendECommerceAnalytics("purchase", null, 0, cartInteractor.getCartPrice(), null, order);
        }
    }
}
