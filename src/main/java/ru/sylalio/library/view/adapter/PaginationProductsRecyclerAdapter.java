/*
 * Feeds a paged product list into a RecyclerView. setData receives Realm query results plus paging
 * parameters, then either redraws everything for the first page or announces only the newly
 * appended tail, using positionStart as the previous size. An optional footer row sits one past
 * the last product and is tracked by isFooterAdded, which both getItemCount and getItemViewType
 * depend on. Each product row is filled by a chain of set* helpers that read cart, favorites and
 * loyalty state from singleton interactors. Cart clicks change amounts and then request a payload
 * rebind, so only quantity, favorite and status views are refreshed, while the isEaptekaApp flag
 * decides which extra views are looked up and bound.
 */
package ru.sylalio.library.view.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.realm.RealmResults;

import java.util.List;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.interactor.favorites.FavoritesInteractor;
import ru.sylalio.library.interactor.favorites.FavoritesInteractorImpl;
import ru.sylalio.library.interactor.loyalty.LoyaltyInteractorImpl;
import ru.sylalio.library.model.enums.ContentType;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.native_classes.PaginationParams;
import ru.sylalio.library.model.native_classes.loyalty.LoyaltyLocal;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.utils.ProductUtils;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.CatalogActivity;
import ru.sylalio.library.view.activity.FavoritesActivity;

/**
 * Positions 0 to size-1 map to products; position size maps to the footer while it is added.
 */
public class PaginationProductsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int HEADER = 0;
    private static final int ITEM = 1;
    private static final int FOOTER = 2;
    /**
     * Payload passed to notifyItemChanged and notifyItemRangeChanged. The payload overload of
     * onBindViewHolder only checks that the first payload is an Integer, so it is the type, not
     * the exact value, that selects the partial rebind.
     */
    private static final Integer ONLY_UPDATE_ITEM = 0x1080;

    private final Context context;
    /**
     * Fixed at construction. It controls which optional views ItemViewHolder looks up and which
     * set* helpers run, so both places must agree.
     */
    private final boolean isEaptekaApp;
    private OnItemClickListener onItemClickListener;
    private OnItemAmountChangeListener onItemAmountChangeListener;

    //Interactors
    private final CartInteractorImpl cartInteractor;
    private final LoyaltyInteractorImpl loyaltyInteractor;
    private FavoritesInteractor favoritesInteractor;
    private final EventsAbstract eventSender;

    /**
     * Replaced in setData and, in the favorites list, by the checked-change listener. It is null
     * until setData runs, which getItemCount treats as an empty list.
     */
    private RealmResults<ProductRealm> productRealms;
    private PaginationParams paginationParams;
    private boolean isFooterAdded;
    /**
     * Size of productRealms after the previous setData call, used as the first inserted position
     * when the next page arrives. Example: a first page of 20, then results grow to 40, gives
     * notifyItemRangeInserted(20, 20).
     */
    private int positionStart;
    /**
     * When true, every bound row shows as a favorite without asking the interactor, and unchecking
     * a row removes it.
     */
    private boolean isFavoritesContentType;

    /**
     * Stores the context and flag and fetches the singleton interactors; nothing is bound until
     * setData is called. The context is later cast to Activity for analytics.
     */
    public PaginationProductsRecyclerAdapter(Context context, boolean isEaptekaApp) {
        this.context = context;
        this.isEaptekaApp = isEaptekaApp;
        cartInteractor = CartInteractorImpl.getInstance();
        loyaltyInteractor = LoyaltyInteractorImpl.getInstance();
        favoritesInteractor = FavoritesInteractorImpl.getInstance();
        eventSender = EventsImpl.getInstance();
    }

    /**
     * Must be set before rows are created, because ItemViewHolder reads the listener in its
     * constructor and installs no row click handler when it is null. Returns this for chaining.
     */
    public PaginationProductsRecyclerAdapter setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    /**
     * Same timing rule: if this is still null when a holder is built, that row's cart buttons get
     * no click handlers at all.
     */
    public PaginationProductsRecyclerAdapter setOnItemAmountChangeListener(OnItemAmountChangeListener onItemAmountChangeListener) {
        this.onItemAmountChangeListener = onItemAmountChangeListener;
        return this;
    }

    /**
     * Offset 0 means a fresh first page, so everything is redrawn. A later page announces only the
     * rows beyond positionStart, and nothing is notified if the result did not grow. contentType
     * must be non-null.
     */
    @UiThread
    public void setData(RealmResults<ProductRealm> realmResults, PaginationParams paginationParams, @NonNull ContentType contentType, String itemsLoadable) {
        this.productRealms = realmResults;
        isFavoritesContentType = contentType == ContentType.FAVORITES;

        if (paginationParams.getOffset() == 0) {
            notifyDataSetChanged();

        } else if (positionStart < realmResults.size()) {
            notifyItemRangeInserted(positionStart, realmResults.size() - positionStart);
        }

        // Recorded after notifying, so the next page's insert range starts from this size; a first
        // page of 20 results leaves 20 here. paginationParams is kept for the favorites re-query.
        positionStart = realmResults.size();
        this.paginationParams = paginationParams;
    }

    /**
     * Does nothing if the footer is already present. The flag is set first so getItemCount already
     * includes the footer, making getItemCount() - 1 equal to the footer index, which is the
     * product count.
     */
    public void addFooter() {
        if (isFooterAdded) return;
        isFooterAdded = true;
        notifyItemInserted(getItemCount() - 1);
    }

    public void removeFooter() {
        if (!isFooterAdded) return;
        // The position is taken before the flag is cleared, because getItemCount stops counting
        // the footer afterwards. Example: 30 products plus footer gives position 30.
        int position = getItemCount() - 1;
        isFooterAdded = false;
        notifyItemRemoved(position);
    }

    /**
     * Drops the footer and redraws. productRealms is left as is, so the rows shown afterwards come
     * from the results still held.
     */
    public void clear() {
        isFooterAdded = false;
        notifyDataSetChanged();
    }

    /**
     * update only visible items, without full dataset refreshing
     */
    public void updateVisibleItems(int first, int last) {
        // Compares first + last with the product count. Below it, a payload-only change is sent
        // for a range starting at first and spanning last items, which rebinds only quantity,
        // favorite and status.
        int countItems = first + last;
        if (countItems < productRealms.size()) {
            notifyItemRangeChanged(first, last, ONLY_UPDATE_ITEM);
        } else {
            // Otherwise the whole list is redrawn with a full bind.
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // Null before the first setData, so the list is empty.
        if (productRealms == null) return 0;
        return isFooterAdded ? productRealms.size() + 1 : productRealms.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The footer appears only at the index equal to the product count, and only while the flag
        // is set; every other index is a product row.
        return position == productRealms.size() && isFooterAdded ? FOOTER : ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than ITEM gets the footer layout.
        return viewType != ITEM ? createFooterViewHolder(parent) : createItemViewHolder(parent);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Full bind path, used when no payload accompanies the bind.
        if (getItemViewType(position) != ITEM) {
            bindFooterViewHolder(holder);
        } else {
            bindItemViewHolder(holder, position);
        }
    }

    /**
     * With an empty payload list, the default adapter behaviour calls the two-argument
     * onBindViewHolder, which does a full bind.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            // Refreshes only the parts that cart and favorite actions change. The image, texts and
            // prices stay untouched, so the thumbnail is not reloaded.
            if (holder instanceof ItemViewHolder && payloads.get(0) instanceof Integer) {
                ProductRealm product = productRealms.get(position);
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                setProductQuantity(itemViewHolder, product);
                setFavorites(itemViewHolder, product);
                setStatus(itemViewHolder, product);
            }
        }
    }

    private RecyclerView.ViewHolder createItemViewHolder(@NonNull ViewGroup parent) {
        // attachToRoot is false: RecyclerView attaches the view itself, while parent still
        // supplies the layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_product, parent, false);
        return new ItemViewHolder(view);
    }

    private RecyclerView.ViewHolder createFooterViewHolder(@NonNull ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_footer, parent, false);
        return new FooterViewHolder(view);
    }

    /**
     * Fields that never change come first, then the cart-dependent ones. setStatus runs after
     * setProductQuantity and, for inactive products without isEaptekaApp, hides the cart button
     * and icon that setProductQuantity just showed.
     */
    private void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        ProductRealm productRealm = productRealms.get(position);

        setIcon(viewHolder, productRealm);
        setProductAndVendor(viewHolder, productRealm);
        setPrice(viewHolder, productRealm);
        setOldPrice(viewHolder, productRealm);
        setMinAmount(viewHolder, productRealm);

        setProductQuantity(viewHolder, productRealm);
        setFavorites(viewHolder, productRealm);
        setStatus(viewHolder, productRealm);
        // These views are only looked up when isEaptekaApp is true, so these calls must stay
        // behind the same flag.
        if (isEaptekaApp) {
            setStars(viewHolder, productRealm);
            setDiscountAndGift(viewHolder, productRealm);
            setLoyalty(viewHolder, productRealm);
        }
    }

    private void setProductQuantity(ItemViewHolder viewHolder, ProductRealm productRealm) {

        // Reads the cart quantity by product id.
        int quantityInCart = cartInteractor.getCartProductQuantity(productRealm.getId());

        // Without isEaptekaApp, a single add button and an in-cart icon swap places; INVISIBLE
        // keeps the button's space in the layout.
        if (!isEaptekaApp) {
            if (quantityInCart == 0) {
                viewHolder.addToCartButton.setVisibility(View.VISIBLE);
                viewHolder.alreadyInCartIcon.setVisibility(View.GONE);
            } else {
                viewHolder.addToCartButton.setVisibility(View.INVISIBLE);
                viewHolder.alreadyInCartIcon.setVisibility(View.VISIBLE);
            }
            return;
        }
        // With the flag, zero shows both add buttons and hides the counters. Any other count shows
        // the counters with the number, so a quantity of 3 shows "3".
        if (quantityInCart == 0) {
            viewHolder.addToCartButton.setVisibility(View.VISIBLE);
            viewHolder.addToCartButtonBottom.setVisibility(View.VISIBLE);
            viewHolder.counterBlock.setVisibility(View.INVISIBLE);
            viewHolder.plusButtonBottom.setVisibility(View.INVISIBLE);
            viewHolder.minusButtonBottom.setVisibility(View.INVISIBLE);

        } else {
            viewHolder.addToCartButton.setVisibility(View.INVISIBLE);
            viewHolder.addToCartButtonBottom.setVisibility(View.INVISIBLE);
            viewHolder.counterBlock.setVisibility(View.VISIBLE);
            viewHolder.plusButtonBottom.setVisibility(View.VISIBLE);
            viewHolder.minusButtonBottom.setVisibility(View.VISIBLE);
            viewHolder.quantity.setText("" + quantityInCart);
        }
    }

    private void setIcon(ItemViewHolder viewHolder, ProductRealm productRealm) {
        // For an empty or null icon URL, any pending Picasso load for this recycled ImageView is
        // cancelled first, so an older request cannot replace the placeholder later.
        if (TextUtils.isEmpty(productRealm.getIcon())) {
            Picasso.get().cancelRequest(viewHolder.thumbnail);
            viewHolder.thumbnail.setImageResource(R.drawable.ic_thumbnail_placeholder);
            return;
        }

        // Below API level M the load also uses noFade. Both branches otherwise share the error
        // placeholder, fit, centerInside and the adapter tag, which lets requests be paused or
        // cancelled as a group. fit() defers the load until the view has a size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Picasso.get().load(productRealm.getIcon())
                    .error(R.drawable.ic_thumbnail_placeholder)
                    .noFade()
                    .fit()
                    .centerInside()
                    .tag("PaginationProductsRecyclerAdapter")
                    .into(viewHolder.thumbnail);

        } else {
            Picasso.get().load(productRealm.getIcon())
                    .error(R.drawable.ic_thumbnail_placeholder)
                    .tag("PaginationProductsRecyclerAdapter")
                    .fit()
                    .centerInside()
                    .into(viewHolder.thumbnail);
        }
    }

    private void setProductAndVendor(ItemViewHolder viewHolder, ProductRealm productRealm) {
        viewHolder.productName.setText(productRealm.getName());
        viewHolder.vendorName.setText(productRealm.getVendor());
    }

    private void setPrice(ItemViewHolder viewHolder, ProductRealm productRealm) {
        // numberToRoubles formats the price. When isEaptekaApp is false, the substring "руб." is
        // shortened to "р." if present.
        String price = LangUtils.numberToRoubles(context, productRealm.getPrice());
        if (!isEaptekaApp) {
            price = price.replace("руб.", "р.");
        }
        viewHolder.price.setText(price);
    }

    private void setOldPrice(ItemViewHolder viewHolder, ProductRealm productRealm) {
        // The old price is shown only when it is strictly greater than the current price, so equal
        // prices hide it. It is drawn struck through by the paint flag set in ItemViewHolder.
        if (productRealm.getPrice() < productRealm.getOldPrice()) {
            String oldPrice = LangUtils.numberToRoubles(context, productRealm.getOldPrice());
            if (!isEaptekaApp) {
                oldPrice = oldPrice.replace("руб.", "р.");
            }
            viewHolder.oldPrice.setText(oldPrice);
            viewHolder.oldPrice.setVisibility(View.VISIBLE);
        } else {
            viewHolder.oldPrice.setVisibility(View.GONE);
        }
    }

    private void setStars(ItemViewHolder viewHolder, ProductRealm productRealm) {
        // Ratings of 0.1 or below count as absent and hide the bar, so a zero rating never shows
        // empty stars.
        if (productRealm.getRate() > 0.1) {
            viewHolder.rating.setRating(productRealm.getRate());
            viewHolder.rating.setVisibility(View.VISIBLE);
        } else {
            viewHolder.rating.setVisibility(View.GONE);
        }
    }

    private void setStatus(ItemViewHolder viewHolder, ProductRealm productRealm) {
        String status;
        int color;
        // The status is chosen in order: inactive products first, then the availability check
        // against the current cart quantity (passed as both quantity arguments), else in stock.
        // Each branch picks a text and a color resource that depends on isEaptekaApp.
        int inCart = cartInteractor.getCartProductQuantity(productRealm.getId());

        if (!productRealm.isActive()) {
            status = "Нет в наличии";
            color = ContextCompat.getColor(context, isEaptekaApp ? R.color.badge : R.color.piluliRed);
            // With the flag, inactive rows show topLayout over a semi-transparent background and
            // hide the buttons. The other two branches restore them, which matters because rows
            // are recycled.
            if (isEaptekaApp) {
                viewHolder.topLayout.setVisibility(View.VISIBLE);
                viewHolder.fakeButton.setVisibility(View.GONE);
                viewHolder.buttonsContainer.setVisibility(View.GONE);
                viewHolder.topLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorCartSemiTransparent));
            } else {
                viewHolder.addToCartButton.setVisibility(View.GONE);
                viewHolder.alreadyInCartIcon.setVisibility(View.GONE);
            }

        } else if (!ProductUtils.isProductAvailableAndShowDialog(context, inCart, inCart, productRealm)) {
            status = "Под заказ";
            color = ContextCompat.getColor(context, isEaptekaApp ? R.color.colorAccent : R.color.piluliRed);
            if (isEaptekaApp) {
                viewHolder.fakeButton.setVisibility(View.VISIBLE);
                viewHolder.buttonsContainer.setVisibility(View.VISIBLE);
                viewHolder.topLayout.setVisibility(View.GONE);
            }
        } else {
            status = "В наличии";
            color = ContextCompat.getColor(context, isEaptekaApp ? R.color.colorPrimary : R.color.piluliGreen);
            if (isEaptekaApp) {
                viewHolder.fakeButton.setVisibility(View.VISIBLE);
                viewHolder.buttonsContainer.setVisibility(View.VISIBLE);
                viewHolder.topLayout.setVisibility(View.GONE);
            }
        }
        viewHolder.productStatus.setText(status);
        viewHolder.productStatus.setTextColor(color);
    }

    private void setFavorites(ItemViewHolder viewHolder, ProductRealm productRealm) {
        // No-op without isEaptekaApp, because favoriteCompoundButton is only looked up with the
        // flag.
        if (!isEaptekaApp) return;

        boolean isContainsInFavorite = false;
        // In the favorites list every row is a favorite, so the interactor lookup is skipped.
        if (isFavoritesContentType) {
            isContainsInFavorite = true;
        } else {
            isContainsInFavorite = favoritesInteractor.isProductContainsInFavorite(productRealm.getId());
        }

        //Detach the listener so that setChecked doesn't trigger it
        viewHolder.favoriteCompoundButton.setOnCheckedChangeListener(null);
        viewHolder.favoriteCompoundButton.setChecked(isContainsInFavorite);
        // Re-registered on every bind. The lambda reads the holder's adapter position when it
        // fires, not the position it was bound at.
        registerCheckedChangeListener(viewHolder);
    }

    /**
     * A toggle stores the new favorite state by product id. In the favorites list the row is
     * announced as removed and the list is re-queried with the saved paginationParams, so setData
     * must have run first.
     */
    private void registerCheckedChangeListener(ItemViewHolder viewHolder) {
        viewHolder.favoriteCompoundButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            int position = viewHolder.getAdapterPosition();
            // NO_POSITION means the holder is being removed or a layout is pending, so the toggle
            // is ignored.
            if (position == RecyclerView.NO_POSITION) return;

            favoritesInteractor.setFavorite(productRealms.get(position).getId(), isChecked);
            if (isFavoritesContentType) {
                notifyItemRemoved(position);
                productRealms = favoritesInteractor.getFavoritesByPaginationParams(paginationParams);
            }
        });
    }

    private void setMinAmount(ItemViewHolder viewHolder, ProductRealm productRealm) {
        // The minimum-order note is shown only for amounts above 1; 0 and 1 hide it. A
        // non-breaking space keeps the number and its unit on one line.
        int minAmount = productRealm.getMin_amount();
        if (minAmount > 1) {
            viewHolder.productMinAmount.setText("Возможен заказ минимум " + String.valueOf(minAmount) + "\u00A0шт.");
            viewHolder.productMinAmount.setVisibility(View.VISIBLE);
        } else {
            viewHolder.productMinAmount.setVisibility(View.GONE);
        }
    }

    private void setDiscountAndGift(ItemViewHolder viewHolder, ProductRealm productRealm) {
        int discount_amount = productRealm.getDiscount_amount();
        int discount_from = productRealm.getDiscount_from();
        String discount_gift = productRealm.getGift();

        // The discount line needs both amount and threshold above zero and a blank gift. For
        // example, 10 and 3 with no gift show a 10% discount from 3 items. gift must be non-null,
        // since it is trimmed directly.
        if (discount_amount > 0 && discount_from > 0 && discount_gift.trim().isEmpty()) {
            viewHolder.discount.setText("Скидка " + String.valueOf(discount_amount) + "% от " + String.valueOf(discount_from) + " шт.");
            viewHolder.discountContainer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.discountContainer.setVisibility(View.GONE);
        }

        // A non-blank gift shows the gift block in place of the discount line.
        if (!discount_gift.trim().isEmpty()) {
            viewHolder.giftText.setText(discount_gift);
            viewHolder.giftContainer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.giftContainer.setVisibility(View.GONE);
        }

        // The recipe block follows the recipe_only flag, independently of discount and gift.
        if (productRealm.isRecipe_only()) {
            viewHolder.recipeContainer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.recipeContainer.setVisibility(View.GONE);
        }
    }

    private void setLoyalty(ItemViewHolder viewHolder, ProductRealm productRealm) {
        // Hidden when the product has no card. Otherwise the card's local loyalty entry supplies
        // the icon name, color and text template.
        if (productRealm.getCard() == null || loyaltyInteractor == null) {
            viewHolder.loyaltyContainer.setVisibility(View.GONE);
            return;
        }

        LoyaltyLocal loyaltyLocal = loyaltyInteractor.getLoyaltyLocalById(productRealm.getCard().getId());
        // An empty first color hides the block before any color parsing is attempted.
        if (loyaltyLocal.getFirst_color().isEmpty()) {
            viewHolder.loyaltyContainer.setVisibility(View.GONE);
            return;
        }

        // The drawable is resolved by name at runtime: the icon name without ".png" is looked up
        // among this package's drawables.
        int resId = context.getResources().getIdentifier(
                loyaltyLocal.getIcon().replace(".png", ""), "drawable", context.getPackageName()
        );
        viewHolder.loyaltyIcon.setImageResource(resId);
        viewHolder.loyaltyText.setTextColor(Color.parseColor(loyaltyLocal.getFirst_color()));
        String price = LangUtils.numberToRoubles(context, productRealm.getCard().getPrice());
        // The first space after the %1$s placeholder becomes a line break, then the placeholder is
        // replaced with the formatted card price, putting the price and the rest of the text on
        // separate lines.
        String text = loyaltyLocal.getProduct_text().replace("%1$s ", "%1$s\n").replace("%1$s", price);
        viewHolder.loyaltyText.setText(text);
        viewHolder.loyaltyContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The footer binds no data; its layout is static.
     */
    private void bindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }


    /**
     * Receives the product id, not the adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(int productId);
    }

    /**
     * Called after each cart change made from a row, before that row is rebound.
     */
    public interface OnItemAmountChangeListener {
        void onItemAmountChanged();
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {

        FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up child views once per holder and wires the click handlers. The listeners and
     * isEaptekaApp it reads are captured at creation, so later changes do not reach holders that
     * already exist.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView productName;
        private ImageView thumbnail;
        private TextView price;
        private TextView oldPrice;
        private TextView vendorName;
        private TextView productMinAmount;
        private TextView productStatus;
        private TextView addToCartButton;
        private TextView addToCartButtonBottom;
        private ImageView alreadyInCartIcon;
        private RatingBar rating;
        private CompoundButton favoriteCompoundButton;
        private View discountContainer;
        private TextView discount;
        private View loyaltyContainer;
        private ImageView loyaltyIcon;
        private TextView loyaltyText;
        private View giftContainer;
        private TextView giftText;
        private View recipeContainer;
        private TextView quantity;
        private View plusButton;
        private View plusButtonBottom;
        private View minusButton;
        private View minusButtonBottom;
        private View topLayout;
        private View fakeButton;
        private View buttonsContainer;
        private View counterBlock;

        ItemViewHolder(View itemView) {
            super(itemView);
            // Every row gets a white background set in code.
            itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));

            thumbnail = itemView.findViewById(R.id.thumbnail);
            productName = itemView.findViewById(R.id.product);
            price = itemView.findViewById(R.id.price);
            oldPrice = itemView.findViewById(R.id.old_price);
            quantity = itemView.findViewById(R.id.amount);
            plusButton = itemView.findViewById(R.id.plus_one);
            minusButton = itemView.findViewById(R.id.minus_one);
            addToCartButton = itemView.findViewById(R.id.add_to_cart_button);
            productMinAmount = itemView.findViewById(R.id.product_min_amount);
            topLayout = itemView.findViewById(R.id.top_layout);
            alreadyInCartIcon = itemView.findViewById(R.id.already_in_cart_icon);
            vendorName = itemView.findViewById(R.id.vendor);
            productStatus = itemView.findViewById(R.id.product_status);
            // Outside this block these fields stay null when the flag is false, and the set*
            // helpers check the same flag before using them.
            if (isEaptekaApp) {
                plusButtonBottom = itemView.findViewById(R.id.plus_one_bottom);
                minusButtonBottom = itemView.findViewById(R.id.minus_one_bottom);
                counterBlock = itemView.findViewById(R.id.counter);
                addToCartButtonBottom = itemView.findViewById(R.id.add_to_cart_button_bottom);
                fakeButton = itemView.findViewById(R.id.fake_button);
                buttonsContainer = itemView.findViewById(R.id.buttons_container);
                rating = itemView.findViewById(R.id.rating_bar);
                favoriteCompoundButton = itemView.findViewById(R.id.favorite);
                discountContainer = itemView.findViewById(R.id.discount_container);
                discount = itemView.findViewById(R.id.discount_text);
                loyaltyContainer = itemView.findViewById(R.id.loyalty_container);
                loyaltyIcon = itemView.findViewById(R.id.loyalty_icon);
                loyaltyText = itemView.findViewById(R.id.loyalty);
                giftContainer = itemView.findViewById(R.id.gift_container);
                recipeContainer = itemView.findViewById(R.id.recipe_container);
                giftText = itemView.findViewById(R.id.gift_text);
            }

            oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            // Cart handlers are only wired if the amount listener was set before this holder was
            // created.
            if (onItemAmountChangeListener != null) {

                // Each click resolves the current position and product, adds one unit, notifies
                // the listener, then rebinds the row with the payload so the add button swaps to
                // the counter or the in-cart icon.
                addToCartButton.setOnClickListener(view -> {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {

                        ProductRealm productRealm = productRealms.get(getAdapterPosition());
                        cartInteractor.addToCart(context, productRealm, 1);

                        onItemAmountChangeListener.onItemAmountChanged();
                        notifyItemChanged(getAdapterPosition(), ONLY_UPDATE_ITEM);
                        // Analytics runs last, so a failure there cannot undo the cart change or
                        // the rebind.
                        sendStatisticsAddToCart(productRealm);
                    }
                });
                if (isEaptekaApp) {
                    // Plus and minus read the current cart quantity and write it back changed by
                    // one, for example 2 to 3 or 2 to 1, then follow the same notify and rebind
                    // steps as the add button.
                    plusButton.setOnClickListener(view -> {
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            ProductRealm product = productRealms.get(getAdapterPosition());
                            int quantity = cartInteractor.getCartProductQuantity(product.getId());
                            quantity++;
                            cartInteractor.changeCartItemAmount(context, product, quantity, null);
                            onItemAmountChangeListener.onItemAmountChanged();
                            notifyItemChanged(getAdapterPosition(), ONLY_UPDATE_ITEM);
                        }
                    });
                    minusButton.setOnClickListener(view -> {
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            ProductRealm product = productRealms.get(getAdapterPosition());
                            int quantity = cartInteractor.getCartProductQuantity(product.getId());
                            quantity--;
                            cartInteractor.changeCartItemAmount(context, product, quantity, null);
                            onItemAmountChangeListener.onItemAmountChanged();
                            notifyItemChanged(getAdapterPosition(), ONLY_UPDATE_ITEM);
                        }
                    });
                }
            }

            // A row click forwards the product id at the holder's current position.
            if (onItemClickListener != null) {
                itemView.setOnClickListener(view -> {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClick(productRealms.get(getAdapterPosition()).getId());
                    }
                });
            }
        }
    }

    /**
     * Reports the add-to-cart event with the product id, under the category that matches the
     * hosting activity; other activities send nothing. Any exception, such as the context not
     * being an Activity, is caught and ignored, so analytics cannot interrupt the cart action.
     */
    private void sendStatisticsAddToCart(ProductRealm productRealm) {
        try {
            Activity activity = (Activity) context;
            if (activity instanceof CatalogActivity) {
                eventSender.send(EventCategory.CATALOG, "add_to_cart", String.valueOf(productRealm.getId()), 0L);

            } else if (activity instanceof FavoritesActivity) {
                eventSender.send(EventCategory.FAVORITES, "add_to_cart", String.valueOf(productRealm.getId()), 0L);
            }
        } catch (Exception ignore) {
        }
    }
}
