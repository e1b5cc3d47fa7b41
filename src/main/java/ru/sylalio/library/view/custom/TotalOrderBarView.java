/*
 * A bar showing an order total and a title for the chosen TotalHeaderType. update reads the cart
 * price and weight from the cart interactor, and the chosen delivery interval and overweight
 * setting from session preferences. It works out the delivery cost and writes the title and price
 * into the two inflated TextViews. Title wording depends on whether the package name equals a
 * fixed value: that variant uses a short label, while the other repeats the sum inside the title.
 */
package ru.sylalio.library.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.cart.CartInteractor;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.model.enums.TotalHeaderType;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.utils.MathUtils;

public class TotalOrderBarView extends RelativeLayout {

    private Context context;
    private TextView totalTitle;
    private TextView totalPrice;

    private CartInteractor cartInteractor;
    private SessionPreferences sp;
    private boolean isEaptekaApp;

    public TotalOrderBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        cartInteractor = CartInteractorImpl.getInstance();
        sp = SessionPreferences.getInstance();
        // Checked once at construction and used by update to pick the title style.
        isEaptekaApp = "ru.sylalio.eapteka".equals(context.getPackageName());

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedLayout = inflater.inflate(R.layout.item_total_order_bar, this, true);
        totalTitle = (TextView) inflatedLayout.findViewById(R.id.total_title);
        totalPrice = (TextView) inflatedLayout.findViewById(R.id.total_price);
    }

    public TotalOrderBarView(Context context) {
        this(context, null);
    }

    public void update(TotalHeaderType totalHeaderType) {
        // Both start empty, so a case that leaves early shows blank or partly filled views.
        String originalTotalPrice = "";
        String title = "";

        switch (totalHeaderType) {
            case PERSONAL: {
                originalTotalPrice = LangUtils.numberToRoubles(context, cartInteractor.getCartPrice());
                title = isEaptekaApp ? "Итого без доставки" : "СУММА БЕЗ ДОСТАВКИ: " +  LangUtils.numberToRoubles(context, cartInteractor.getCartPrice());
                break;
            }
            case SELF_DELIVERY: {
                originalTotalPrice = LangUtils.numberToRoubles(context, cartInteractor.getCartPrice());
                title = isEaptekaApp ? "Итого с самовывозом" : "СУММА С САМОВЫВОЗОМ: " + LangUtils.numberToRoubles(context, cartInteractor.getCartPrice());
                break;
            }
            case DELIVERY:
            case INTERVAL_SELECTION: {
                // The surcharge for the cart's weight must be 0 for the free-delivery shortcut
                // below.
                double overweightSumm = MathUtils.getOverweightPrice(sp.overweight, cartInteractor.getCartWeight());

                // With no chosen interval, the total is the cart price plus the overweight charge,
                // and the title says delivery is not included.
                if (sp.chosenDeliveryInterval != null){
                    String deliveryPrice;

                    try {
                        // Delivery is free when the cart price is strictly above free_from,
                        // free_from is not -1, and there is no overweight charge. Example:
                        // free_from 1000, cart 1500 and overweight 0 give a total of 1500 with no
                        // delivery price in the title.
                        if(cartInteractor.getCartPrice() > sp.chosenDeliveryInterval.getFree_from() && sp.chosenDeliveryInterval.getFree_from() != -1 && overweightSumm == 0) {
                            originalTotalPrice = LangUtils.numberToRoubles(context, cartInteractor.getCartPrice() + overweightSumm);
                            title = isEaptekaApp ? "Итого с доставкой" : "СУММА С ДОСТАВКОЙ: " + originalTotalPrice;
                            break;
                        }

                        // Otherwise the cost is only the overweight charge when above the
                        // threshold, else the interval price plus overweight. Example: cart 800,
                        // free_from 1000, price 200 and overweight 50 give delivery 250 and total
                        // 1050.
                        double deliveryCost = cartInteractor.getCartPrice() > sp.chosenDeliveryInterval.getFree_from() && sp.chosenDeliveryInterval.getFree_from() != -1 ? overweightSumm : sp.chosenDeliveryInterval.getPrice() + overweightSumm;
                        deliveryPrice = LangUtils.numberToRoubles(context, deliveryCost);
                        originalTotalPrice = LangUtils.numberToRoubles(context, cartInteractor.getCartPrice() + deliveryCost);
                    } catch (Exception ignored){
                        // On any exception the switch ends with the title still empty.
                        break;
                    }

                    try {
                        title = isEaptekaApp ? "Итого с доставкой (" + deliveryPrice + ")"
                                :"СУММА С ДОСТАВКОЙ (" + deliveryPrice + "): " + originalTotalPrice;

                    } catch (Exception ignored){}
                } else {
                    originalTotalPrice = LangUtils.numberToRoubles(context, cartInteractor.getCartPrice() + overweightSumm);
                    title = isEaptekaApp ? "Итого" : "СУММА БЕЗ ДОСТАВКИ: " + originalTotalPrice;
                }
                break;
            }
        }

        // The views are set even when the strings stayed empty, which clears any earlier text.
        totalTitle.setText(title);
        totalPrice.setText(originalTotalPrice);

    }

}
