/*
 * Shows a paged list of product cards backed by live database results, with an optional loading
 * footer after the last product. A screen passes each newly loaded page to setData, which
 * refreshes everything for the first page and announces only the appended range for later pages.
 * Each card reads its cart quantity from the cart interactor and reads its favorite flag from the
 * product record. Cart buttons and the favorite toggle write back through the interactor and the
 * database client, then re-render one row with a payload so that only the quantity, favorite and
 * stock label change. Both listener setters must be called before any row is created, because each
 * row connects its click handlers only once, in its constructor.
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
import ru.sylalio.library.interactor.loyalty.LoyaltyInteractorImpl;
import ru.sylalio.library.model.enums.ContentType;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.native_classes.PaginationParams;
import ru.sylalio.library.model.native_classes.loyalty.LoyaltyLocal;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.CatalogActivity;
import ru.sylalio.library.view.activity.FavoriteListActivity;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.activity.search.TextSearchActivity;

/**
 * Rows at indexes 0 to size-1 are products; when the footer flag is set, one extra row at index
 * size holds the footer.
 */
public class PaginationRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int HEADER = 0;
    private static final int ITEM = 1;
    private static final int FOOTER = 2;

    /**
     * Payload passed by updateVisibleItems. Its Integer type sends the partial bind into the
     * branch that recomputes availability from the cart, rather than taking it from a Boolean.
     */
    private static final Integer ONLY_UPDATE_ITEM = 4224;

    private final Context context;
    private final boolean isEaptekaApp;

    /**
     * Decides whether getItemCount reports one extra row. Only addFooter, removeFooter and clear
     * change it.
     */
    private boolean isFooterAdded;
    /**
     * Set by setData. When true, unticking a favorite also removes that row from the list.
     */
    private boolean isFavoritesContentType;

    private RealmResults<ProductRealm> productRealms;

    private Client client;
    private final CartInteractorImpl cartInteractor;
    private final LoyaltyInteractorImpl loyaltyInteractor;
    private final EventsAbstract eventSender;

    private OnItemClickListener onItemClickListener;
    private OnItemAmountChangeListener onItemAmountChangeListener;

    /**
     * Product count from the previous setData call, which is where the next page's inserted range
     * starts.
     */
    private int positionStart;

    /**
     * The collaborators are taken from shared singletons, so every adapter instance reads and
     * changes the same cart, loyalty data and analytics sender.
     */
    public PaginationRecyclerAdapter(Context context, boolean isEaptekaApp) {
        this.context = context;
        this.isEaptekaApp = isEaptekaApp;

        this.client = RealmClientFactory.getRealmClient();
        this.cartInteractor = CartInteractorImpl.getInstance();
        this.loyaltyInteractor = LoyaltyInteractorImpl.getInstance();
        this.eventSender = EventsImpl.getInstance();
    }

    public PaginationRecyclerAdapter setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public PaginationRecyclerAdapter setOnItemAmountChangeListener(OnItemAmountChangeListener onItemAmountChangeListener) {
        this.onItemAmountChangeListener = onItemAmountChangeListener;
        return this;
    }

    /**
     * The results object holds every page loaded so far, not only the new one. Example:
     * positionStart is 20 and the new results hold 40, so rows 20 to 39 are reported as inserted.
     * If the size has not grown, nothing is reported.
     */
    @UiThread
    public void setData(RealmResults<ProductRealm> productRealms, PaginationParams paginationParams,
                        ContentType contentType, String filterChips) {
        this.productRealms = productRealms;
        this.isFavoritesContentType = contentType == ContentType.FAVORITES;

        // An offset of zero means a fresh first page, which may have replaced the old rows
        // completely, so a full refresh is needed.
        if (paginationParams.getOffset() == 0) {
            notifyDataSetChanged();
        } else {
            if (positionStart < productRealms.size()) {
                notifyItemRangeInserted(positionStart, productRealms.size() - positionStart);
            }
        }

        positionStart = productRealms.size();
    }

    /**
     * The position is read before the flag is set, which makes it equal to the product count, the
     * index the footer takes. A second call while the footer is present does nothing.
     */
    public void addFooter() {
        if (isFooterAdded) {
            return;
        }

        int position = getItemCount();
        isFooterAdded = true;
        notifyItemInserted(position);
    }

    /**
     * The flag is cleared before the count is read, so the count equals the product count, which
     * is the index the footer occupied.
     */
    public void removeFooter() {
        if (!isFooterAdded) {
            return;
        }

        isFooterAdded = false;
        int position = getItemCount();
        notifyItemRemoved(position);
    }

    /**
     * Only the footer flag is reset. The product results and positionStart stay as they are.
     */
    public void clear() {
        isFooterAdded = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Before the first setData there is nothing to show, so an empty list is reported.
        if (productRealms == null) {
            return 0;
        }

        return isFooterAdded ? productRealms.size() + 1 : productRealms.size();
    }

    /**
     * Redraws only the visible rows with the light payload while the visible range ends before the
     * last product. Example: first row 10, 6 visible, 40 products gives 16 < 40, so rows 10 to 15
     * are refreshed. When the range reaches the end, the whole list is refreshed instead.
     */
    public void updateVisibleItems(int firstVisibleItemPosition, int visibleItemCount) {
        if (firstVisibleItemPosition + visibleItemCount < productRealms.size()) {
            notifyItemRangeChanged(firstVisibleItemPosition, visibleItemCount, ONLY_UPDATE_ITEM);
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer type applies only to index size, and only while the footer flag is set. Every
        // other index is a product.
        return (position == productRealms.size() && isFooterAdded) ? FOOTER : ITEM;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every type other than ITEM gets a footer row.
        return viewType != ITEM ? createFooterViewHolder(parent) : createItemViewHolder(parent);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) != ITEM) {
            bindFooterViewHolder(holder);
        } else {
            bindItemViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position, @NonNull List<Object> payloads) {
        if (!payloads.isEmpty()) {
            if (viewHolder instanceof  ItemViewHolder && (payloads.get(0) instanceof Boolean || payloads.get(0) instanceof Integer)) {
                ProductRealm realm = productRealms.get(position);
                ItemViewHolder holder = (ItemViewHolder) viewHolder;

                setProductQuantity(holder, realm);
                setFavorites(holder, realm);

                if (payloads.get(0) instanceof Boolean) {
                    setProductAvailability(holder, (Boolean) payloads.get(0));
                } else {
                    int productId = realm.getId();
                    int oldValue = cartInteractor.getCartProductQuantity(productId);

                    // Old and new quantity are the same value, so the stock check cannot show the
                    // not-available dialog here. It only produces the label colour.
                    setProductAvailability(holder, checkIfProductAvailable(oldValue, oldValue, realm));
                }
            }
        } else {
            // The base implementation handles an empty payload list by running the full bind in
            // the two-argument overload.
            super.onBindViewHolder(viewHolder, position, payloads);
        }
    }

    private RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
        return new ItemViewHolder(v);
    }


    private RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_footer, parent, false);
        return new FooterViewHolder(v);
    }


    /**
     * Fields that apply to both app flavours are bound first. Stars, discounts, gifts and loyalty
     * exist only in the isEaptekaApp layout, so they are bound only in that mode.
     */
    private void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder vh = (ItemViewHolder) holder;
        ProductRealm realm = productRealms.get(position);

        setIcon(vh, realm);
        setProductAndVendor(vh, realm);
        setPrice(vh, realm);
        setOldPrice(vh, realm);
        setMinAmount(vh, realm);
        setProductQuantity(vh, realm);
        setFavorites(vh, realm);
        setStatus(vh, realm);

        if (isEaptekaApp) {
            setStars(vh, realm);
            setDiscountAndGift(vh, realm);
            setLoyalty(vh, realm);
        }
    }

    /**
     * A quantity of zero means the product is not in the cart. One flavour switches between an add
     * button and an in-cart icon; the other switches between add buttons and a counter block that
     * shows the quantity.
     */
    private void setProductQuantity(ItemViewHolder vh, ProductRealm realm) {
        int productId = realm.getId();
        int productQuantity = cartInteractor.getCartProductQuantity(productId);

        if (!isEaptekaApp) {
            if (productQuantity == 0) {
                vh.addToCartButton.setVisibility(View.VISIBLE);
                vh.alreadyInCartIcon.setVisibility(View.GONE);
            } else {
                vh.addToCartButton.setVisibility(View.INVISIBLE);
                vh.alreadyInCartIcon.setVisibility(View.VISIBLE);
            }
        } else {
            if (productQuantity == 0) {
                vh.addToCartButton.setVisibility(View.VISIBLE);
                vh.addToCartButtonBottom.setVisibility(View.VISIBLE);
                vh.counterBlock.setVisibility(View.INVISIBLE);
                vh.plusButtonBottom.setVisibility(View.INVISIBLE);
                vh.minusButtonBottom.setVisibility(View.INVISIBLE);
            } else {
                vh.addToCartButton.setVisibility(View.INVISIBLE);
                vh.addToCartButtonBottom.setVisibility(View.INVISIBLE);
                vh.counterBlock.setVisibility(View.VISIBLE);
                vh.plusButtonBottom.setVisibility(View.VISIBLE);
                vh.minusButtonBottom.setVisibility(View.VISIBLE);
                vh.quantity.setText("" + productQuantity);
            }
        }
    }

    /**
     * Nothing is loaded when the icon URL is empty. Every request shares one tag, so Picasso can
     * pause or cancel all of this adapter's loads together.
     */
    private void setIcon(ItemViewHolder vh, ProductRealm realm) {
        if (!TextUtils.isEmpty(realm.getIcon())) {
            // On API levels below 23 the fade-in animation is turned off with noFade. Otherwise
            // both chains do the same work.
            if (Build.VERSION.SDK_INT < 23) {
                Picasso.get().load(realm.getIcon())
                        .error(R.drawable.ic_thumbnail_placeholder)
                        .noFade()
                        .fit()
                        .centerInside()
                        .tag("PaginationRecyclerAdapter")
                        .into(vh.thumbnail);
            } else {
                Picasso.get().load(realm.getIcon())
                        .error(R.drawable.ic_thumbnail_placeholder)
                        .tag("PaginationRecyclerAdapter")
                        .fit()
                        .centerInside()
                        .into(vh.thumbnail);
            }
        }
    }

    private void setProductAndVendor(ItemViewHolder vh, ProductRealm realm) {
        vh.productName.setText(realm.getName());
        vh.vendorName.setText(realm.getVendor());
    }

    /**
     * The rouble formatter builds the text. Outside isEaptekaApp mode the long currency
     * abbreviation is replaced by the short one.
     */
    private void setPrice(ItemViewHolder vh, ProductRealm realm) {
        String productPrice = LangUtils.numberToRoubles(context, realm.getPrice());

        if (!isEaptekaApp) {
            productPrice = productPrice.replace("руб.", "р.");
        }

        vh.price.setText(productPrice);
    }

    private void setOldPrice(ItemViewHolder vh, ProductRealm realm) {
        // A crossed-out old price appears only when it is strictly higher than the current price.
        // Equal or lower old prices are hidden.
        if (realm.getPrice() < realm.getOldPrice()) {
            String productOldPrice = LangUtils.numberToRoubles(context, realm.getOldPrice());

            if (!isEaptekaApp) {
                productOldPrice = productOldPrice.replace("руб.", "р.");
            }

            vh.oldPrice.setText(productOldPrice);
            vh.oldPrice.setVisibility(View.VISIBLE);
        } else {
            vh.oldPrice.setVisibility(View.GONE);
        }
    }

    private void setStars(ItemViewHolder vh, ProductRealm realm) {
        // Ratings of 0.1 or less are treated as unrated and hide the bar, so a zero rating never
        // shows as empty stars.
        if (realm.getRate() > 0.1) {
            vh.rating.setRating(realm.getRate());
            vh.rating.setVisibility(View.VISIBLE);
        } else {
            vh.rating.setVisibility(View.GONE);
        }
    }

    /**
     * Used only by the partial bind. It sets the label text and colour but leaves the button and
     * overlay visibility that setStatus controls unchanged.
     */
    private void setProductAvailability(ItemViewHolder vh, boolean availableToAdd) {
        String productAvailability;
        int colorId;

        if (!availableToAdd) {
            productAvailability = "Под заказ";
            colorId = isEaptekaApp ? R.color.colorAccent : R.color.piluliRed;
        } else {
            productAvailability = "В наличии";
            colorId = isEaptekaApp ? R.color.colorPrimary : R.color.piluliGreen;
        }

        vh.productStatus.setText(productAvailability);
        vh.productStatus.setTextColor(ContextCompat.getColor(context, colorId));
    }

    /**
     * There are three states, checked in order. An inactive product shows the out-of-stock label,
     * and in isEaptekaApp mode it is covered by a semi-transparent overlay with its buttons
     * hidden. A product that fails the stock check for its current cart quantity shows the
     * on-order label. Anything else shows the in-stock label.
     */
    private void setStatus(ItemViewHolder vh, ProductRealm realm) {
        int id = realm.getId();
        int quantity = cartInteractor.getCartProductQuantity(id);
        String status;
        int color;

        if (!realm.isActive()) {
            status = "Нет в наличии";
            color = ContextCompat.getColor(context, isEaptekaApp ? R.color.badge : R.color.piluliRed);

            if (isEaptekaApp) {
                vh.topLayout.setVisibility(View.VISIBLE);
                vh.fakeButton.setVisibility(View.GONE);
                vh.buttonsContainer.setVisibility(View.GONE);

                vh.topLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorCartSemiTransparent));
            }
        } else if (!checkIfProductAvailable(quantity, quantity, realm)) {
            status = "Под заказ";
            color = ContextCompat.getColor(context, isEaptekaApp ? R.color.colorAccent : R.color.piluliRed);

            if (isEaptekaApp) {
                vh.fakeButton.setVisibility(View.VISIBLE);
                vh.buttonsContainer.setVisibility(View.VISIBLE);
                vh.topLayout.setVisibility(View.GONE);
            }
        } else {
            status = "В наличии";
            color = ContextCompat.getColor(context, isEaptekaApp ? R.color.colorPrimary : R.color.piluliGreen);

            if (isEaptekaApp) {
                vh.fakeButton.setVisibility(View.VISIBLE);
                vh.buttonsContainer.setVisibility(View.VISIBLE);
                vh.topLayout.setVisibility(View.GONE);
            }
        }

        vh.productStatus.setText(status);
        vh.productStatus.setTextColor(color);
    }

    /**
     * The old listener is removed before the check state is set. Otherwise a recycled row's
     * listener would fire and add or remove the previous product from favorites.
     */
    private void setFavorites(ItemViewHolder vh, ProductRealm realm) {
        if (!isEaptekaApp) {
            return;
        }

        vh.favoriteCompoundButton.setOnCheckedChangeListener(null);
        vh.favoriteCompoundButton.setChecked(realm.isFavorite());
        registerCheckedChangeListener(vh);
    }

    private void setMinAmount(ItemViewHolder vh, ProductRealm realm) {
        int minAmount = realm.getMin_amount();
        // A minimum of 1 or less needs no notice. The non-breaking space keeps the number and the
        // unit on the same line.
        if (minAmount > 1) {
            String text = "Возможен заказ минимум " + String.valueOf(minAmount) + "\u00a0шт.";
            vh.productMinAmount.setText(text);
            vh.productMinAmount.setVisibility(View.VISIBLE);
        } else {
            vh.productMinAmount.setVisibility(View.GONE);
        }
    }

    /**
     * The gift is used with trim, so it is expected to be non-null. When a gift exists the
     * discount block is hidden, so only the gift is shown. The discount also needs both its
     * percentage and its minimum count above zero.
     */
    private void setDiscountAndGift(ItemViewHolder vh, ProductRealm realm) {
        int discountAmount = realm.getDiscount_amount();
        int discountFrom = realm.getDiscount_from();
        String gift = realm.getGift();

        if (discountAmount > 0 && discountFrom > 0 && gift.trim().isEmpty()) {
            String discountText = "Скидка " + String.valueOf(discountAmount) + "% от " + String.valueOf(discountFrom) + " шт.";
            vh.discount.setText(discountText);
            vh.discountContainer.setVisibility(View.VISIBLE);
        } else {
            vh.discountContainer.setVisibility(View.GONE);
        }

        if (!gift.trim().isEmpty()) {
            vh.giftText.setText(gift);
            vh.giftContainer.setVisibility(View.VISIBLE);
        } else {
            vh.giftContainer.setVisibility(View.GONE);
        }

        boolean forOnlyRecepies = realm.isRecipe_only();
        vh.recipeContainer.setVisibility(forOnlyRecepies ? View.VISIBLE : View.GONE);
    }

    private void setLoyalty(ItemViewHolder vh, ProductRealm productRealm) {
        // Products without a card, or a missing loyalty interactor, hide the block.
        if (productRealm.getCard() == null || loyaltyInteractor == null) {
            vh.loyaltyContainer.setVisibility(View.GONE);
            return;
        }

        LoyaltyLocal loyaltyLocal = loyaltyInteractor.getLoyaltyLocalById(productRealm.getCard().getId());
        // An empty first colour is treated as no usable loyalty entry, and the block is hidden.
        if (!loyaltyLocal.getFirst_color().isEmpty()) {
            // The drawable is looked up by the icon's file name with ".png" removed. getIdentifier
            // returns 0 when no drawable has that name.
            int drawableId = context.getResources().getIdentifier(loyaltyLocal.getIcon().replace(".png", ""), "drawable",
                    context.getPackageName());
            vh.loyaltyIcon.setImageResource(drawableId);
            vh.loyaltyText.setTextColor(Color.parseColor(loyaltyLocal.getFirst_color()));
            String price = LangUtils.numberToRoubles(context, productRealm.getCard().getPrice());
            String text = loyaltyLocal.getProduct_text();
            // A line break is put after the price placeholder before the price is filled in.
            // Example: "%1$s per card" becomes the formatted price, a newline, then "per card".
            text = text.replace("%1$s ", "%1$s\n");
            text = text.replace("%1$s", price);
            vh.loyaltyText.setText(text);
            vh.loyaltyContainer.setVisibility(View.VISIBLE);
        } else {
            vh.loyaltyContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Events are sent only from the catalog or favorites screens. Any other activity sends
     * nothing, and if the context cannot be cast to an activity the exception is swallowed and
     * nothing is sent.
     */
    private void sendStatisticsAddToCart(ProductRealm realm) {
        try {
            Activity currentActivity = (Activity) context;

            if (currentActivity instanceof CatalogActivity) {
                eventSender.send(EventCategory.CATALOG, "add_to_cart", String.valueOf(realm.getId()), 0L);
            } else if (currentActivity instanceof FavoriteListActivity) {
                eventSender.send(EventCategory.FAVORITES, "add_to_cart", String.valueOf(realm.getId()), 0L);
            }
        } catch (Exception ignore) {
        }
    }

    private void registerCheckedChangeListener(ItemViewHolder vh) {
        // The position is read when the click happens, not when the row was bound, so a recycled
        // row acts on the product it currently shows.
        vh.favoriteCompoundButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            int adapterPosition = vh.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                if (isChecked) {
                    client.addProductToFavorites(productRealms.get(adapterPosition).getId());
                } else {
                    ProductRealm productRealmForRemove = productRealms.get(adapterPosition);
                    client.removeProductFromFavorites(productRealmForRemove.getId());

                    // In the favorites list an unticked product leaves the screen, so its removal
                    // is announced to animate the row out.
                    if (isFavoritesContentType) {
                        notifyItemRemoved(adapterPosition);
                    }
                }
            }
        });
    }

    /**
     * Returns whether newQty fits within the store count, and opens a not-available dialog only
     * when this change crosses that limit. Example: store count 5, old 5, new 6 gives a dialog and
     * false; old 6, new 7 gives false with no dialog. An available count of zero returns false at
     * once and never opens the dialog.
     */
    private boolean checkIfProductAvailable(int oldQty, int newQty, ProductRealm realm) {
        int qty = realm.getStoreCount();
        int minQty = realm.getMin_amount();

        // Nothing is available at all.
        if (realm.getAvailableCount() == 0) {
            return false;
        }

        // The new quantity has just gone beyond the store stock.
        if (oldQty <= qty && newQty > qty) {
            // Only these two screen types know how to show the dialog. For other contexts the
            // dialog step is skipped and the result stays the same.
            if (context instanceof BaseNavigationDrawerActivity) {
                ((BaseNavigationDrawerActivity) context).showNotAvailableDialog(qty, minQty);
            } else if (context instanceof TextSearchActivity) {
                ((TextSearchActivity) context).showNotAvailableDialog(qty, minQty);
            }
        }

        return newQty <= qty;
    }

    /**
     * The footer layout has no data to bind.
     */
    private void bindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }

    /**
     * Receives the product id, not the row position.
     */
    public interface OnItemClickListener {
        void onItemClick(int productId);
    }

    /**
     * Fired after every cart change made from a row, before that row is redrawn.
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
     * In the other app flavour, the views that exist only in the isEaptekaApp layout stay null.
     * The binding methods check the same flag before they touch these views.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView productName;
        private TextView vendorName;
        private TextView price;
        private TextView oldPrice;

        private TextView quantity;
        private View minusButton;
        private View plusButton;
        private View minusButtonBottom;
        private View plusButtonBottom;
        private View counterBlock;

        private TextView addToCartButton;
        private TextView addToCartButtonBottom;

        private TextView productStatus;
        private ImageView alreadyInCartIcon;

        private TextView productMinAmount;
        private View recipeContainer;
        private View topLayout;

        private RatingBar rating;
        private CompoundButton favoriteCompoundButton;
        private View discountContainer;
        private TextView discount;
        private View loyaltyContainer;
        private ImageView loyaltyIcon;
        private TextView loyaltyText;
        private View giftContainer;
        private TextView giftText;
        private View fakeButton;
        private View buttonsContainer;

        /**
         * Click handlers are connected here, once per view holder. A listener that is null at this
         * point is never connected, even if it is set later.
         */
        ItemViewHolder(View itemView) {
            super(itemView);

            itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));

            thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
            productName = (TextView) itemView.findViewById(R.id.product);
            price = (TextView) itemView.findViewById(R.id.price);
            oldPrice = (TextView) itemView.findViewById(R.id.old_price);
            quantity = (TextView) itemView.findViewById(R.id.amount);
            plusButton = itemView.findViewById(R.id.plus_one);
            minusButton = itemView.findViewById(R.id.minus_one);
            addToCartButton = (TextView) itemView.findViewById(R.id.add_to_cart_button);
            productMinAmount = (TextView) itemView.findViewById(R.id.product_min_amount);
            topLayout = itemView.findViewById(R.id.top_layout);
            alreadyInCartIcon = (ImageView) itemView.findViewById(R.id.already_in_cart_icon);
            vendorName = (TextView) itemView.findViewById(R.id.vendor);
            productStatus = (TextView) itemView.findViewById(R.id.product_status);

            if (isEaptekaApp) {
                plusButtonBottom = itemView.findViewById(R.id.plus_one_bottom);
                minusButtonBottom = itemView.findViewById(R.id.minus_one_bottom);
                counterBlock = itemView.findViewById(R.id.counter);
                addToCartButtonBottom = (TextView) itemView.findViewById(R.id.add_to_cart_button_bottom);
                fakeButton = itemView.findViewById(R.id.fake_button);
                buttonsContainer = itemView.findViewById(R.id.buttons_container);

                rating = (RatingBar) itemView.findViewById(R.id.rating_bar);
                favoriteCompoundButton = (CompoundButton) itemView.findViewById(R.id.favorite);
                discountContainer = itemView.findViewById(R.id.discount_container);
                discount = (TextView) itemView.findViewById(R.id.discount_text);
                loyaltyContainer = itemView.findViewById(R.id.loyalty_container);
                loyaltyIcon = (ImageView) itemView.findViewById(R.id.loyalty_icon);
                loyaltyText = (TextView) itemView.findViewById(R.id.loyalty);
                giftContainer = itemView.findViewById(R.id.gift_container);
                recipeContainer = itemView.findViewById(R.id.recipe_container);
                giftText = (TextView) itemView.findViewById(R.id.gift_text);
            }

            // Keeps the existing paint flags and adds strikethrough, so the old price always
            // appears crossed out.
            oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            if (onItemAmountChangeListener != null) {
                // Adds one unit, then checks stock for a change from 0 to 1. That check opens the
                // dialog when the store count is 0 but some units are available. The Boolean
                // result is sent as the payload, so only this row is partly redrawn.
                addToCartButton.setOnClickListener(v -> {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ProductRealm realm = productRealms.get(getAdapterPosition());
                        cartInteractor.addToCart(null, realm, 1, null);
                        onItemAmountChangeListener.onItemAmountChanged();

                        Boolean availableToAdd = checkIfProductAvailable(0, 1, realm);
                        notifyItemChanged(getAdapterPosition(), availableToAdd);

                        sendStatisticsAddToCart(realm);
                    }
                });

                if (isEaptekaApp) {
                    plusButton.setOnClickListener(v -> {
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            ProductRealm realm = productRealms.get(getAdapterPosition());
                            int quantity = cartInteractor.getCartProductQuantity(realm.getId());
                            // The interactor returns the quantity actually stored, which the stock
                            // check uses. Example: cart 3 and store count 3, so 4 is requested; if
                            // 4 comes back, the check(3, 4) opens the dialog and marks the row as
                            // on order.
                            int newValue = cartInteractor.changeCartItemAmount(null, realm, quantity + 1, null);
                            onItemAmountChangeListener.onItemAmountChanged();

                            Boolean availableToAdd = checkIfProductAvailable(quantity, newValue, realm);
                            notifyItemChanged(getAdapterPosition(), availableToAdd);
                        }
                    });

                    minusButton.setOnClickListener(v -> {
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            ProductRealm realm = productRealms.get(getAdapterPosition());
                            int quantity = cartInteractor.getCartProductQuantity(realm.getId());
                            // The stock check for a decrease never opens the dialog, because the
                            // new value does not rise above the old one.
                            int newValue = cartInteractor.changeCartItemAmount(null, realm, quantity - 1, null);
                            onItemAmountChangeListener.onItemAmountChanged();

                            Boolean availableToAdd = checkIfProductAvailable(quantity, newValue, realm);
                            notifyItemChanged(getAdapterPosition(), availableToAdd);
                        }
                    });
                }
            }

            if (onItemClickListener != null) {
                // Sends the current row's product id to the listener. Clicks on rows that are
                // being removed or not yet placed are ignored.
                itemView.setOnClickListener(v -> {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        ProductRealm realm = productRealms.get(getAdapterPosition());
                        onItemClickListener.onItemClick(realm.getId());
                    }
                });
            }
        }
    }
}
