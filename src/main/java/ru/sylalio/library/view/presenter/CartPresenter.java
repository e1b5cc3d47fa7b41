/*
 * Drives the cart screen as a single shared presenter: bindView attaches an ICartActivity,
 * restores promo codes from SessionPreferences and installs a cart listener, then either loads and
 * syncs the cart or checks a gift promo code first. Cart changes come back through that listener
 * or through sync callbacks, which refresh the view and the promo and gift buttons. The promoCodes
 * map is shared state: checkPromoCode sends it to the server and rebuilds it from the reply,
 * changeItemAmount prunes it, and unbindView saves it back to the session. Every callback checks
 * iCartActivity for null, because the view may be unbound before an async reply arrives.
 */
package ru.sylalio.library.view.presenter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.sylalio.library.interactor.cart.CartInteractor;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.interactor.cart.OnCartSyncListener;
import ru.sylalio.library.interactor.history.HistoryInteractor;
import ru.sylalio.library.interactor.history.OrdersHistoryInteractor;
import ru.sylalio.library.model.constants.Constants;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.enums.From;
import ru.sylalio.library.model.enums.MergeType;
import ru.sylalio.library.model.native_classes.Link;
import ru.sylalio.library.model.native_classes.PromoCodeInfo;
import ru.sylalio.library.model.native_classes.Status;
import ru.sylalio.library.model.native_classes.gift.GiftsInfo;
import ru.sylalio.library.model.realm_classes.CartItemRealm;
import ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.firebase.FirebaseClientImpl;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.utils.ParsingUtils;
import ru.sylalio.library.utils.UpdateUtils;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.ICartActivity;

/**
 * A presenter for the cart screen working with 2 interactors
 */
public class CartPresenter implements ICartPresenter {

    /**
     * Process-wide singleton, created on the first getInstance call.
     */
    private static CartPresenter instance;

    protected Preferences preferences;
    private CartInteractor cartInteractor;
    private ServerAPI serverAPI;
    private EventsAbstract eventSender;
    private SessionPreferences sp;
    private ICartActivity iCartActivity;
    /**
     * Set by deleteNotActiveProductsAndMakeOrder; the cart listener clears it and calls
     * orderButtonPressed, so ordering waits until the cart change has been reported.
     */
    private boolean isMakeOrderNeeded;
    /**
     * Applied codes keyed by program code ("promo" for a common or gift code, otherwise a loyalty
     * program id); copied to and from SessionPreferences on unbind and bind.
     */
    private HashMap<String, PromoCodeInfo> promoCodes = new HashMap<>();
    private HistoryInteractor historyInteractor;
    private final boolean isEaptekaApp;

    private CartPresenter(boolean isEaptekaApp) {
        this.isEaptekaApp = isEaptekaApp;
        this.cartInteractor = CartInteractorImpl.getInstance();
        this.serverAPI = ServerAPIFactory.getDefaultServerAPIClient();
        this.eventSender = EventsImpl.getInstance();
        this.sp = SessionPreferences.getInstance();
        this.preferences = PreferencesFactory.getDefaultPreferences();
        this.historyInteractor = OrdersHistoryInteractor.getInstance();
    }

    /**
     * Метод, который создает экземпляр презентера
     *
     * @return экземпляр CartPresenter
     */
    public static CartPresenter getInstance(boolean isEaptekaApp) {
        // Only the first call's isEaptekaApp takes effect; later calls return the existing
        // instance and ignore their argument.
        if (instance == null) {
            instance = new CartPresenter(isEaptekaApp);
        }
        return instance;
    }

    @Override
    public void bindView(ICartActivity iCartActivity, String promo, int giftOfferId) {
        this.iCartActivity = iCartActivity;
        // With an empty cart the method returns before restoring promo codes or installing the
        // listener.
        if (cartInteractor.getCart().size() == 0) {
            iCartActivity.showEmptyState();
            return;
        }
        promoCodes = sp.promo;
        // Runs on each cart change reported by the interactor; an empty cart also drops all promo
        // codes, since none can still apply.
        cartInteractor.setOnCartListener((cart, summary) -> {
            if (iCartActivity == null) return;
            if (cart.isEmpty()) {
                iCartActivity.showEmptyState();
                promoCodes.clear();
            } else {
                iCartActivity.showCart(cart);
                iCartActivity.hideProgress();
                if (isMakeOrderNeeded) {
                    isMakeOrderNeeded = false;
                    orderButtonPressed();
                }
            }
        });
        // A gift needs both parts: (5, "X") checks the code first, while (0, "X") or (5, "") only
        // loads the cart.
        boolean isGift = giftOfferId != 0 && !TextUtils.isEmpty(promo);
        if (isGift) {
            checkPromoCode("promo", promo, giftOfferId);
        } else {
            loadCart();
        }
    }

    /**
     * Shows the gift button only for isEaptekaApp, only when the remote-config offer parses and is
     * active (1), and only if no locally stored order has source "app".
     */
    private void decideToShowGiftButton() {
        if (!isEaptekaApp) return;
        // загружаем предложение о подарке из настроек
        String giftsOffer = FirebaseRemoteConfig.getInstance().getString("promo_new_users");
        GiftsInfo giftsInfo = ParsingUtils.parseGiftsInfo(giftsOffer);
        // проверяем, включена ли акция с подарками
        if (giftsInfo == null || giftsInfo.getActive() != 1) return;
        // проверяем, делал ли пользователь заказ из приложения
        historyInteractor.getOrdersHistory(From.LOCAL_STORAGE, results -> {
            // One order placed from the app is enough to suppress the button, so the callback
            // returns without showing it or sending the event.
            for (OrderHistoryRealm orderHistoryRealm : results) {
                if ("app".equals(orderHistoryRealm.getSource())) {
                    return;
                }
            }
            // показываем кнопку
            if (iCartActivity != null)
                iCartActivity.showGiftButton();
            // отправляем ивент
            eventSender.send(EventCategory.PROMO_GIFT, "hown");
        });
    }

    @Override
    public void unbindView() {
        // The view and listener are dropped before the codes are saved, so no late callback can
        // touch the screen.
        iCartActivity = null;
        cartInteractor.setOnCartListener(null);
        sp.promo = promoCodes;
    }

    @Override
    public void loadCart() {
        if (iCartActivity == null) return;
        iCartActivity.showProgress();
        // Progress stays visible until one of the three sync outcomes hides it.
        cartInteractor.getAndSyncCart(new OnCartSyncListener() {

            @Override
            public void onSync() {
                updateAndShowCart();
            }

            @Override
            public void onDesync(final int amountItems) {
                if (iCartActivity == null) return;
                // The dialog is offered until the user has cancelled sync once in this session;
                // after that the desynced cart is shown as it is.
                if (!sp.isCartSyncOnceCancelledByUser) {
                    iCartActivity.showSyncDialog(amountItems);
                } else {
                    updateAndShowCart();
                }
            }

            @Override
            public void onFailure(String message) {
                if (iCartActivity == null) return;
                iCartActivity.hideProgress();
                iCartActivity.showSnackbarMessage(message);
            }
        });
    }

    /**
     * Refreshes the cart items before reading the cart, then shows it and recomputes the buttons
     * from the current promo codes.
     */
    private void updateAndShowCart() {
        if (iCartActivity == null) return;
        UpdateUtils.updateCartItems(() -> {
            if (iCartActivity == null) return;
            iCartActivity.hideProgress();
            RealmResults<CartItemRealm> itemRealmList = cartInteractor.getCart();
            iCartActivity.showCart(itemRealmList);
            decideToShowPromoCodeAndGiftButton();
        });
    }

    @Override
    public void clearCart() {
        if (iCartActivity == null) return;
        iCartActivity.showEmptyState();
        // The view switches to the empty state before the local and server carts are cleared.
        cartInteractor.clearCart(CartInteractorImpl.Clear.LOCAL_AND_SERVER_CART);
        promoCodes.clear();
    }

    @Override
    public void mergeCarts(MergeType mergeType) {
        cartInteractor.mergeCarts(mergeType);
    }

    @Override
    public void checkPromoCode(String programCode, String promoCode, int giftOfferId) {
        if (iCartActivity != null)
            iCartActivity.showProgress();
        // The type follows from the arguments: giftOfferId 7 gives GIFT; 0 with "promo" gives
        // COMMON; 0 with any other program code gives LOYALTY_PROGRAM.
        PromoCodeInfo.Type type = PromoCodeInfo.Type.COMMON;
        if (giftOfferId != 0) {
            type = PromoCodeInfo.Type.GIFT;
        } else if (!"promo".equals(programCode)) {
            type = PromoCodeInfo.Type.LOYALTY_PROGRAM;
        }
        final PromoCodeInfo checkedPromoCodeInfo = new PromoCodeInfo(giftOfferId, type, promoCode);
        // The new code is put into the map before the request, so the server checks it together
        // with every code already held; a second code for the same program replaces the first.
        promoCodes.put(programCode, checkedPromoCodeInfo);
        serverAPI.checkPromoCode(promoCodes, new OnServerResponseListener() {
            @Override
            public void onResponse(String response) {
                if (iCartActivity != null)
                    iCartActivity.hideProgress();
                Gson gson = new Gson();
                ArrayList<Status> statuses;
                try {
                    JSONObject obj = new JSONObject(response);
                    JSONArray array = obj.getJSONArray("status");
                    statuses = gson.fromJson(array.toString(), new TypeToken<ArrayList<Status>>() {
                    }.getType());
                } catch (Exception ignored) { //если json сформирован неправильно, просто показываем ошибку
                    if (iCartActivity != null)
                        iCartActivity.showSnackbarMessage("Ошибка при проверке кода");
                    return;
                }
                HashMap<String, PromoCodeInfo> newPromoCodes = new HashMap<>();
                SpannableStringBuilder sb = new SpannableStringBuilder();
                // Only the status of the program just checked sets the message; the other statuses
                // only decide which codes are kept.
                Status lastStatus = getStatusByProgramCode(programCode, statuses);
                if (lastStatus != null) {
                    // This fixed code value gets a card-activation text instead of the
                    // code-plus-status text.
                    if ("буклет".equals(checkedPromoCodeInfo.getValue())) {
                        sb.append("Карта успешно активирована.").append("\n");
                    } else {
                        int start;
                        String code = checkedPromoCodeInfo.getValue();
                        // The code leads only the app's own success text; a server's message stands alone.
                        String s = code != null && giftOfferId == 0 && lastStatus.getMessage().trim().isEmpty() ? code : "";
                        if (s.isEmpty()) s = "";
                        String status;
                        if (!lastStatus.getMessage().trim().isEmpty()) {
                            status = lastStatus.getMessage().trim();
                        } else {
                            status = " успешно применен.";
                        }
                        // start marks where the code begins, so the bold span covers exactly the
                        // code characters.
                        start = sb.length();
                        if (giftOfferId == 0)
                            sb.append(s);
                        sb.append(status).append("\n");
                        if (giftOfferId == 0)
                            sb.setSpan(new StyleSpan(Typeface.BOLD), start, start + s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // Only programs with status "success" stay: the checked program keeps the new
                // info, the others keep their previous info, and failed codes drop out.
                for (Status status : statuses) {
                    if ("success".equals(status.getStatus())) {
                        String currentProgramCode = status.getProgram();
                        newPromoCodes.put(currentProgramCode, programCode.equals(currentProgramCode) ? checkedPromoCodeInfo : promoCodes.get(currentProgramCode));
                        if (giftOfferId != 0) {
                            eventSender.send(EventCategory.PROMO_GIFT, "applied", promoCode);
                        }
                    }
                }
                // Each appended line ends in "\n"; the card text goes to a snackbar trimmed, and
                // the styled text loses only its final newline so the bold span stays in place.
                if (!sb.toString().trim().isEmpty()) {
                    if (sb.toString().contains("Карта успешно активирована.")) {
                        if (iCartActivity != null)
                            iCartActivity.showSnackbarMessage(sb.toString().trim());
                    } else {
                        sb.delete(sb.length() - 1, sb.length());
                        if (iCartActivity != null)
                            iCartActivity.showMessage(sb, lastStatus);
                    }
                }
                // The map is replaced only after a parsed reply, so onFailure keeps the map with
                // the unconfirmed code still in it.
                promoCodes = newPromoCodes;
                decideToShowPromoCodeAndGiftButton();
                // The raw reply is handed to the interactor to cache as the cart.
                cartInteractor.cacheCart(response);
            }

            @Override
            public void onFailure(String message) {
                if (iCartActivity != null) {
                    iCartActivity.hideProgress();
                    iCartActivity.showSnackbarMessage(message);
                }
            }
        });
        // The "apply" event is sent right after the request is dispatched, before any reply
        // arrives.
        if (giftOfferId != 0) {
            eventSender.send(EventCategory.PROMO_GIFT, "apply", promoCode);
        }
    }

    private void decideToShowPromoCodeAndGiftButton() {
        if (iCartActivity == null) return;
        boolean doResponseContainsGift = false;
        boolean doResponseContainsCommon = false;
        boolean doResponseContainsLoyaltyProgram = false;
        // The order of case labels does not matter: default catches COMMON and any type other than
        // GIFT and LOYALTY_PROGRAM.
        for (PromoCodeInfo promoCodeInfo : promoCodes.values()) {
            switch (promoCodeInfo.getType()) {
                case GIFT:
                    doResponseContainsGift = true;
                    break;
                default:
                    doResponseContainsCommon = true;
                    break;
                case LOYALTY_PROGRAM:
                    doResponseContainsLoyaltyProgram = true;
                    break;
            }
        }
        // With no gift or common code the promo button shows and the gift offer is checked again;
        // loyalty codes alone do not block the gift button.
        if (!doResponseContainsGift && !doResponseContainsCommon) {
            iCartActivity.showPromoCodeButton();
            decideToShowGiftButton();
        }
        // A gift code hides the promo button; a common code hides the gift button and lists the
        // codes; when both are held, the later common branch wins for the gift button.
        if (doResponseContainsGift) {
            iCartActivity.showGiftButton();
            iCartActivity.hidePromoCodeButton();
        }
        if (doResponseContainsCommon) {
            iCartActivity.hideGiftButton();
            iCartActivity.showPromoCodeButton();
            iCartActivity.showPromoCodesAndLoyaltyButtons(promoCodes);
        }
        if (doResponseContainsLoyaltyProgram) {
            iCartActivity.showPromoCodesAndLoyaltyButtons(promoCodes);
        }
    }

    @Nullable
    private Status getStatusByProgramCode(@NonNull String programCode, @NonNull ArrayList<Status> statuses) {
        for (Status statuse : statuses) {
            if (programCode.equals(statuse.getProgram())) return statuse;
        }
        return null;
    }

    @Override
    public void changeItemAmount(Context context, final ProductRealm productRealm, final int amount) {
        if (iCartActivity == null) return;
        iCartActivity.showProgress();
        // Removing a product (amount 0 or less) first drops the promo code tied to it, so the
        // changed map goes along with the new amount.
        if (amount <= 0) {
            removePromoCodeByProduct(productRealm);
        }
        cartInteractor.changeCartItemAmount(context, productRealm, amount, promoCodes);
        // A non-empty cart gets invalid rows removed and the buttons recomputed; an empty cart
        // shows the empty state.
        if (cartInteractor.getCartProductsQuantity() > 0) {
            iCartActivity.removeInvalidCartItems();
            decideToShowPromoCodeAndGiftButton();
        } else {
            iCartActivity.showEmptyState();
        }
    }

    /**
     * Removes at most one entry: a code whose id equals the product id, or a loyalty card key used
     * by fewer than two cart products, which also removes its button.
     */
    private void removePromoCodeByProduct(ProductRealm productRealm) {
        Set<String> keySet = promoCodes.keySet();
        for (String key : keySet) {
            if (productRealm.getId() == promoCodes.get(key).getId()) {
                promoCodes.remove(key);
                // Leaving the loop right after the removal matters, because keySet is a live view
                // of the map being changed.
                break;
            }
            if (productRealm.getCard() != null && productRealm.getCard().getId().equals(key)) {
                int cardAppliedCount = 0;
                RealmResults<ProductRealm> productRealms = cartInteractor.getCartProducts();
                for (ProductRealm realm : productRealms) {
                    if (realm.getCard() != null && realm.getCard().getId().equals(key)) {
                        cardAppliedCount++;
                    }
                }
                // Example: if two cart products carry card "C1", removing one leaves the card
                // applied; with only one carrier the count is 1 and the card is dropped.
                if (cardAppliedCount < 2) {
                    iCartActivity.removeLoyaltyButtonById(key);
                    promoCodes.remove(key);
                    break;
                }
            }
        }
    }

    @Override
    public void deleteNotActiveProductsAndMakeOrder(Context context) {
        // Counts inactive items first and returns when there are none; each removal lowers the
        // count.
        int size = getNotActiveProductsCount();
        if (size == 0) return;
        for (CartItemRealm cartItemRealm : cartInteractor.getCartCopy()) {
            boolean isNotActive = !cartItemRealm.getProduct().isActive();
            if (isNotActive) {
                cartInteractor.changeCartItemAmount(context, cartItemRealm.getProduct(), 0, promoCodes);
                size--;
            }
            // After the loop the flag is true only if every counted inactive item was removed, so
            // the cart listener then places the order.
            isMakeOrderNeeded = size == 0;
        }
    }

    @Override
    public void orderButtonPressed() {
        if (iCartActivity == null) return;
        // Inactive items block ordering before any price check.
        if (getNotActiveProductsCount() > 0) {
            iCartActivity.showNoActiveProductsDialog();
        } else if (!isEaptekaApp) {
            // Only when isEaptekaApp is false is the cart price compared with the region's
            // minimum; otherwise checkout goes ahead directly.
            int minValue = Constants.getRegionByCode(preferences.getRegionCode()).getMinPiluliOrderAmount();
            if (cartInteractor.getCartPrice() < minValue) {
                String msg = "Минимальная сумма заказа из приложения " + minValue + " р.";
                iCartActivity.showSnackbarMessage(msg);
            } else {
                if (iCartActivity != null) {
                    EventsImpl.getInstance().sendECommerceAnalytics("checkout", null, 0, cartInteractor.getCartPrice(), null,null);
                    iCartActivity.makeOrder();
                }
            }
        } else {
            if (iCartActivity != null) {
                EventsImpl.getInstance().sendECommerceAnalytics("checkout", null, 0, cartInteractor.getCartPrice(), null,null);
                iCartActivity.makeOrder();
            }
        }
    }

    private int getNotActiveProductsCount() {
        // Queries the cart items whose linked product has active = false.
        return cartInteractor.getCart()
                .where()
                .equalTo("product.active", false)
                .findAll()
                .size();
    }

    @Override
    public void shareCardPressed() {
        if (iCartActivity == null) return;
        iCartActivity.showProgress();
        RealmResults<CartItemRealm> realmCart = cartInteractor.getCart();
        FirebaseClientImpl.getInstance()
                .createDynamicLink(realmCart, PreferencesFactory.getDefaultPreferences().getRegionCode(), new FirebaseClientImpl.OnLinkListener() {
                    @Override
                    public void onURL(String url) {
                        if (iCartActivity == null) return;
                        iCartActivity.hideProgress();
                        iCartActivity.shareCart(url);
                    }

                    @Override
                    public void onFailure(String message) {
                        if (iCartActivity == null) return;
                        iCartActivity.hideProgress();
                        iCartActivity.showSnackbarMessage(message);
                    }

                    @Override
                    public void onLink(Link link) {
                    }
                });
    }

}
