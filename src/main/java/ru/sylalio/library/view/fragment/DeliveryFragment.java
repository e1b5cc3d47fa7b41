/*
 * Runs the delivery step of checkout: it lists the user's saved addresses, asks the server for
 * delivery days and time intervals for the first address in the sorted list, shows the chosen slot
 * with its price, and submits the order. The SessionPreferences singleton holds the shared state
 * (loaded delivery data, chosen day and interval, overweight flag, order comment, change amount,
 * shipping id), and the methods here both read and reset it. onCreateView wires the views and
 * listeners once; onResume reloads addresses and refetches intervals when the cached data is stale
 * or no slot is chosen. Picking, adding or editing an address clears the chosen slot, and
 * makeOrder writes the order fields into the session before building the order details and posting
 * them.
 */
package ru.sylalio.library.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.realm.RealmResults;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.address.AddressInteractor;
import ru.sylalio.library.interactor.address.AddressInteractorImpl;
import ru.sylalio.library.interactor.cart.CartInteractor;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.model.constants.Constants;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.enums.TotalHeaderType;
import ru.sylalio.library.model.native_classes.OrderDetails;
import ru.sylalio.library.model.native_classes.delivery.Day;
import ru.sylalio.library.model.native_classes.delivery.Delivery;
import ru.sylalio.library.model.native_classes.delivery.Interval;
import ru.sylalio.library.model.realm_classes.AddressRealm;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.utils.DecoratorUtils;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.utils.OrderManager;
import ru.sylalio.library.utils.ParsingUtils;
import ru.sylalio.library.utils.analytics.AFEvents;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.order.ChooseDeliveryTimeActivity;
import ru.sylalio.library.view.activity.order.DeliveryPickerActivity;
import ru.sylalio.library.view.activity.order.ThankYouPageActivity;
import ru.sylalio.library.view.adapter.AddressesListAdapter;
import ru.sylalio.library.view.custom.TotalOrderBarView;

public class DeliveryFragment extends Fragment {

    private View rootView;
    /**
     * Session singleton shared with other screens; the chosen-slot fields set elsewhere are read
     * back here on every resume.
     */
    private SessionPreferences sp;

    /**
     * Last delivery response parsed in getDeliveryIntervals; null until the first response
     * arrives, which isDeliveryDataValid treats as invalid.
     */
    private Delivery delivery;

    private TextView address, close, makeOrderButton;
    private EditText comment, change;
    private View progress;
    private ListView addressListView;
    /**
     * Sorted saved addresses; element 0 is the one whose text is shown and whose intervals are
     * fetched.
     */
    private RealmResults<AddressRealm> userAddresses;

    private AddressesListAdapter adapter;

    private View addressContainer;
    private TextView selectDateTimeButton;
    private TextView newAddress;
    private View darkPlate;
    private View detailsBlock;

    private CartInteractor cartInteractor;
    private AddressInteractor addressInteractor;

    private TotalOrderBarView totalOrderBarView;

    private AFEvents afEvents;
    private EventsAbstract eventSender;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views and singletons must be set before initViews, which attaches listeners that use
        // them.
        rootView = inflater.inflate(R.layout.fragment_delivery, container, false);
        sp = SessionPreferences.getInstance();
        cartInteractor = CartInteractorImpl.getInstance();
        addressInteractor = AddressInteractorImpl.getInstance();
        eventSender = EventsImpl.getInstance();
        afEvents = AFEvents.getInstance();
        initViews();
        eventSender.trackScreen("DeliveryFragment");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The address list is reloaded on every resume because the picker screen may have added or
        // edited an address.
        setAddressesAdapter();
        closeAddressesContainer();
        // Decides whether setAddressTextAndGetDeliveryIntervals may start its own fetch, so that
        // one resume never fires two interval requests.
        boolean getIntervals = true;
        Date currentDate = new Date();
        // Cached delivery data expires after 10 minutes
        if (sp.deliveryTimestamp.getTime() + Constants.UPDATE_DELIVERY_INTERVAL_IN_MILLS < currentDate.getTime()) {
            sp.clearDeliveryData(false);
            if (userAddresses != null && userAddresses.size() > 0) {
                // A stale cache with addresses present fetches here directly, without the progress
                // view, and stops the second fetch below.
                getIntervals = false;
                getDeliveryIntervals(userAddresses.get(0));
            }
        }
        setAddressTextAndGetDeliveryIntervals(getIntervals);
        // The comment, change and slot block is only useful once there is an address to deliver
        // to.
        if (userAddresses != null && userAddresses.size() > 0) {
            detailsBlock.setVisibility(View.VISIBLE);
            eventSender.send(EventCategory.ORDER, "get_address_from_map");
        } else detailsBlock.setVisibility(View.GONE);
        setDeliveryDateText();
        totalOrderBarView.update(TotalHeaderType.DELIVERY);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides a spinner left visible by addOrEditAddress or a pending fetch when another screen
        // covers this one.
        progress.setVisibility(View.GONE);
    }

    private void initViews() {
        progress = rootView.findViewById(R.id.progress);
        addressListView = (ListView) rootView.findViewById(R.id.address_list_view);
        close = (TextView) rootView.findViewById(R.id.close);
        newAddress = (TextView) rootView.findViewById(R.id.new_address);
        addressContainer = rootView.findViewById(R.id.address_container);
        address = (TextView) rootView.findViewById(R.id.address);
        comment = (EditText) rootView.findViewById(R.id.comment);
        change = (EditText) rootView.findViewById(R.id.change);
        detailsBlock = rootView.findViewById(R.id.details_block);
        darkPlate = rootView.findViewById(R.id.dark_plate);
        // The total bar lives in the host activity's layout, not in this fragment's, so the
        // activity must contain that view.
        totalOrderBarView = (TotalOrderBarView) getActivity().findViewById(R.id.total_bar);

        address.setOnClickListener(v -> {
            // With saved addresses the tap opens the picker overlay; with none it goes straight to
            // creating a new address.
            if (userAddresses != null && userAddresses.size() > 0) {
                addressContainer.setVisibility(View.VISIBLE);
                darkPlate.setVisibility(View.VISIBLE);
            } else {
                address.setText("");
                addOrEditAddress(-1);
            }
        });
        selectDateTimeButton = (TextView) rootView.findViewById(R.id.select_date_time);
        selectDateTimeButton.setOnClickListener(v -> {
            // The slot chooser only opens after a valid interval response has been stored in the
            // session.
            if (sp.delivery != null && sp.delivery.getDays() != null) {
                startActivity(new Intent(getActivity(), ChooseDeliveryTimeActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
                clearFocus();
            }
        });
        makeOrderButton = (TextView) rootView.findViewById(R.id.delivery_order_button);
        makeOrderButton.setOnClickListener(v -> makeOrder());
        darkPlate.setOnClickListener(v -> closeAddressesContainer());
        newAddress.setOnClickListener(v -> addOrEditAddress(-1));
        close.setOnClickListener(v -> closeAddressesContainer());
        adapter = new AddressesListAdapter();
        // The adapter reports list positions, so _id indexes userAddresses rather than being a
        // database id.
        adapter.setOnButtonClickListener(new AddressesListAdapter.OnButtonClickListener() {
            @Override
            public void onItemClick(int _id) {
                // A new address can have different intervals, so any previously chosen slot is
                // discarded before refetching.
                sp.chosenDeliveryDayIndex = null;
                sp.chosenDeliveryIntervalIndex = null;
                sp.chosenDeliveryDay = null;
                sp.chosenDeliveryInterval = null;
                addressInteractor.setUserAddress(userAddresses.get(_id));
                setAddressesAdapter();
                setAddressTextAndGetDeliveryIntervals(true);
                closeAddressesContainer();
            }

            @Override
            public void onEditClick(int _id) {
                // Here the database id of the address, not its position, is passed on so the
                // picker can load it for editing.
                addOrEditAddress(userAddresses.get(_id).getId());
            }

            @Override
            public void onDeleteClick(int _id) {
                // After deletion the list is reloaded so positions line up with userAddresses
                // again.
                addressInteractor.deleteAddress(userAddresses.get(_id));
                setAddressesAdapter();
            }
        });
        addressListView.setAdapter(adapter);
        TextView license = (TextView) rootView.findViewById(R.id.license);
        String text = FirebaseRemoteConfig.getInstance().getString(getString(R.string.pharma_license_key));
        // The remote config value carries escape text, so a literal backslash-n becomes a real
        // line break and a literal backslash-u00A0 becomes a no-break space.
        text = text.replaceAll("\\\\n", System.getProperty("line.separator")).replaceAll("\\\\u00A0", "\u00A0");
        license.setText(text);
    }

    private void closeAddressesContainer() {
        darkPlate.setVisibility(View.GONE);
        addressContainer.setVisibility(View.GONE);
    }

    private void setAddressesAdapter() {
        // Replaces the field as well as the adapter data, so later position lookups use the same
        // list the user sees.
        userAddresses = addressInteractor.getSortedUserAdresses();
        adapter.setAddresses(userAddresses);
        adapter.notifyDataSetChanged();
    }

    private void setAddressTextAndGetDeliveryIntervals(boolean getIntervals) {
        String addressText = "";
        if (userAddresses != null && userAddresses.size() > 0) {
            addressText = userAddresses.get(0).getShortAddress();
            // Intervals are fetched only when no slot is chosen; with a chosen slot the cached
            // session data is enough to redraw the text.
            if (sp.chosenDeliveryDayIndex == null || sp.chosenDeliveryIntervalIndex == null) {
                if (getIntervals) {
                    // The spinner is hidden again in either callback of getDeliveryIntervals.
                    progress.setVisibility(View.VISIBLE);
                    getDeliveryIntervals(userAddresses.get(0));
                } else setDeliveryDateText();
            } else setDeliveryDateText();
        }
        address.setText(addressText);
    }

    private void setDeliveryDateText() {
        if (sp.chosenDeliveryDayIndex != null && sp.chosenDeliveryIntervalIndex != null) {
            // Relies on sp.delivery being the same data the chosen indices came from; the indices
            // are positions in its days and intervals lists.
            List<Day> days = sp.delivery.getDays();
            String date = LangUtils.deliveryDateToText(days.get(sp.chosenDeliveryDayIndex).getDate(), false);
            Date startDate = days.get(sp.chosenDeliveryDayIndex).getIntervals().get(sp.chosenDeliveryIntervalIndex).getDateTimeFrom();
            Date endDate = days.get(sp.chosenDeliveryDayIndex).getIntervals().get(sp.chosenDeliveryIntervalIndex).getDateTimeTo();
            double freeFrom = days.get(sp.chosenDeliveryDayIndex).getIntervals().get(sp.chosenDeliveryIntervalIndex).getFree_from();
            double price = days.get(sp.chosenDeliveryDayIndex).getIntervals().get(sp.chosenDeliveryIntervalIndex).getPrice();
            // Delivery is free only when a threshold exists and the cart exceeds it: freeFrom 1000
            // with a cart of 1500 gives the free label, a cart of 800 shows the price, and
            // freeFrom -1 always shows the price.
            String priceStr = (cartInteractor.getCartPrice() > freeFrom && freeFrom != -1) ? ", бесплатно" : ", " + LangUtils.numberToRoubles(getActivity(), price);
            String fullText = date + ", " + LangUtils.dateToHH_mm(startDate) + " - " + LangUtils.dateToHH_mm(endDate) + priceStr;
            // The span builder also receives the overweight flag and cart weight, so the same text
            // can be styled differently for heavy carts.
            Spannable spannable = DecoratorUtils.buildDeliverySpan(getActivity(), fullText, sp.overweight, cartInteractor.getCartWeight());
            selectDateTimeButton.setText(spannable);
        } else {
            selectDateTimeButton.setText("Дата и время");
            // With no slot chosen the button shows a grey placeholder.
            selectDateTimeButton.setTextColor(0xff808080);
        }
    }

    private void addOrEditAddress(int id) {
        // The spinner stays visible until onPause hides it as the picker screen takes over.
        progress.setVisibility(View.VISIBLE);
        // The slot is cleared before leaving, since the address it was chosen for may change.
        sp.chosenDeliveryDayIndex = null;
        sp.chosenDeliveryIntervalIndex = null;
        sp.chosenDeliveryDay = null;
        sp.chosenDeliveryInterval = null;
        Intent intent = new Intent(getActivity(), DeliveryPickerActivity.class);
        // An id of -1 means a new address; otherwise it is the database id of the address to edit.
        intent.putExtra("address_id", id);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // rootView is null before onCreateView, and totalOrderBarView is only set in initViews, so
        // the update is skipped until then.
        if (isVisibleToUser && rootView != null) {
            totalOrderBarView.update(TotalHeaderType.DELIVERY);
        }
    }

    /**
     * Valid means at least one interval across all days: days holding 0 and 2 intervals give a
     * total of 2 and pass, while any number of empty days fails.
     */
    private boolean isDeliveryDataValid() {
        if (delivery == null) return false;
        else if (delivery.getDays() == null || delivery.getDays().size() == 0) return false;
        else {
            int intervals = 0;
            for (Day day :
                    delivery.getDays()) intervals += day.getIntervals().size();
            return intervals > 0;
        }
    }

    private void getDeliveryIntervals(AddressRealm address) {
        // The request is keyed by address, the latest delivery date among cart items and the cart
        // weight, so any of these changing needs a new fetch.
        Date startDate = cartInteractor.getLatestCartDeliveryDate();
        double weight = cartInteractor.getCartWeight();
        ServerAPIFactory.getDefaultServerAPIClient().getDeliveryData(address, startDate, weight, new OnServerResponseListener() {
            @Override
            public void onResponse(String response) {
                progress.setVisibility(View.GONE);
                delivery = ParsingUtils.parseDelivery(response);
                // With no usable intervals the button becomes a non-clickable notice, and
                // makeOrder then lets the order go through without a slot.
                if (!isDeliveryDataValid()) {
                    selectDateTimeButton.setText("Информацию уточнит оператор");
                    selectDateTimeButton.setTextColor(0xff000000);
                    selectDateTimeButton.setClickable(false);
                    return;
                } else {
                    selectDateTimeButton.setClickable(true);
                    // The response is stored in the session so setDeliveryDateText and later
                    // screens read the same days and intervals.
                    sp.overweight = delivery.getOverweight();
                    sp.delivery = delivery;

                    // This branch uses the chosen day and interval objects, not their indices, and
                    // uses the same free-delivery rule as setDeliveryDateText.
                    if (sp.chosenDeliveryDay != null && sp.chosenDeliveryInterval != null) {
                        String day = LangUtils.deliveryDateToText(sp.chosenDeliveryDay.getDate(), false);
                        String price = (cartInteractor.getCartPrice() > sp.chosenDeliveryInterval.getFree_from()
                                && sp.chosenDeliveryInterval.getFree_from() != -1) ? ", бесплатно" :
                                ", " + LangUtils.numberToRoubles(getActivity(), sp.chosenDeliveryInterval.getPrice());
                        String fullText = day + ", " + LangUtils.dateToHH_mm(sp.chosenDeliveryInterval.getDateTimeFrom())
                                + "-" + LangUtils.dateToHH_mm(sp.chosenDeliveryInterval.getDateTimeTo()) + price;
                        Spannable spannable = DecoratorUtils.buildDeliverySpan(getActivity(), fullText, sp.overweight, cartInteractor.getCartWeight());
                        selectDateTimeButton.setText(spannable);
                        // The cache timestamp is renewed only when a slot is already chosen, so
                        // onResume's staleness check keeps firing until one is picked.
                        sp.deliveryTimestamp = new Date();
                        totalOrderBarView.update(TotalHeaderType.DELIVERY);
                    } else {
                        selectDateTimeButton.setText("Выберите дату и время");
                        selectDateTimeButton.setTextColor(0xff808080);
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                progress.setVisibility(View.GONE);
                // getActivity is null once the fragment is detached, which can happen before a
                // slow response arrives.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void makeOrder() {
        // Addresses are read afresh rather than from userAddresses, so an address removed
        // elsewhere is not ordered to.
        RealmResults<AddressRealm> addresses = addressInteractor.getSortedUserAdresses();
        if (addresses.size() == 0) {
            Toast.makeText(getActivity(), "Необходимо выбрать адрес доставки", Toast.LENGTH_LONG).show();
        } else if ((sp.chosenDeliveryDay == null || sp.chosenDeliveryInterval == null) && isDeliveryDataValid()) {
            Toast.makeText(getActivity(), "Выберите дату и время доставки",Toast.LENGTH_LONG).show();
            startActivity(new Intent(getActivity(), ChooseDeliveryTimeActivity.class));
            getActivity().overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
        } else {
            final Context context = getActivity();
            double _change;
            try {
                // Empty or non-numeric input becomes 0, so "abc" or "" yields 0 and "500" yields
                // 500.0.
                _change = Double.parseDouble(change.getText().toString());
            } catch (Exception e) {
                _change = 0;
            }
            sp.need_change = _change;
            // A space is always appended, so an empty comment is sent as a single space.
            sp.comment = comment.getText().toString() + " ";
            // Every order from this screen is sent with the same fixed courier shipping id.
            sp.shipping_id = "smacs:courier";
            // The session fields above are written first so the order details are built from this
            // screen's input.
            OrderDetails orderDetails = OrderManager.getOrderDetails(context);
            // The button stays disabled while the request is pending so it cannot be submitted
            // twice; both failure paths enable it again.
            makeOrderButton.setClickable(false);
            ServerAPIFactory.getDefaultServerAPIClient().makeOrder(orderDetails, new OnServerResponseListener() {
                @Override
                public void onResponse(String response) {
                    progress.setVisibility(View.GONE);
                    // 0 stands for failure, and stays 0 when the body is not JSON or has no
                    // integer id.
                    int order_id = 0;
                    try {
                        JSONObject json = new JSONObject(response);
                        order_id = json.getInt("id");
                    } catch (Exception e) {
                    }
                    // A detached fragment is handled as a failure, using the context captured
                    // before the request because getActivity may be null now.
                    if (order_id == 0 || getActivity() == null) {
                        makeOrderButton.setClickable(true);
                        Toast.makeText(context, "Ошибка при оформлении заказа", Toast.LENGTH_LONG).show();
                        // No order id is passed on failure, so the e-commerce event is sent with a
                        // null id.
                        sendOrderAnalytics(false, "", null);
                    } else {
                        sendOrderAnalytics(true, "", order_id);
                        PreferencesFactory.getDefaultPreferences().setIsLastOrderWithDelivery(true);
                        Intent intent = new Intent(getActivity(), ThankYouPageActivity.class);
                        intent.putExtra("extra_order", order_id);
                        // The thank-you screen is opened with the new order id and the current
                        // activity is finished, so back does not return to checkout.
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                }

                @Override
                public void onFailure(String error) {
                    progress.setVisibility(View.GONE);
                    makeOrderButton.setClickable(true);
                    Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                    sendOrderAnalytics(false, error, null);
                }
            });
        }
    }

    private void sendOrderAnalytics(boolean success, String error, Integer orderId) {
        // Authorized users get plain event names while others get names prefixed with quick, and
        // only successful orders send the purchase event with cart contents and price.
        if (AuthPreferencesClient.getInstance().isUserAuthorized()) {
            if (success) {
                eventSender.send(EventCategory.ORDER, "success");
                afEvents.sendPurchaseEvent(cartInteractor.getCart(), cartInteractor.getCartPrice());
            } else {
                eventSender.send(EventCategory.ORDER, "failed", error);
            }
        } else {
            if (success) {
                eventSender.send(EventCategory.ORDER, "quick_success");
                afEvents.sendPurchaseEvent(cartInteractor.getCart(), cartInteractor.getCartPrice());
            } else {
                eventSender.send(EventCategory.ORDER, "quick_failed", error);
            }
        }
        // This purchase event is sent for every outcome, with orderId null whenever the order
        // failed.
        eventSender.sendECommerceAnalytics(
                "purchase",
                null, 0,
                cartInteractor.getCartPrice(),
                null, orderId
        );
    }

    private void clearFocus() {
        // The keyboard is hidden only if some view holds focus, such as the comment or change
        // fields.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean onBackPressed() {
        // Returns true when the back press was used to close the address overlay, and false to let
        // the caller handle it.
        if (addressContainer != null && addressContainer.isShown()) {
            closeAddressesContainer();
            return true;
        } else return false;
    }
}
