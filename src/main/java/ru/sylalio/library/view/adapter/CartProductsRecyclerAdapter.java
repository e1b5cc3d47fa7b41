/*
 * Binds a list of cart items to a RecyclerView and places any number of header views before them
 * and footer views after them. Adapter positions run headers first, then data items, then footers,
 * so binding, view typing and the row click handlers all subtract headers.size() to get an index
 * into data. The isEaptekaApp flag picks the item layout and decides whether the old price,
 * rating, discount, gift, loyalty and stock status views are looked up and filled. Header and
 * footer views are moved into a recycled FrameLayout holder at bind time, and an item decoration
 * adds top space above those FrameLayouts so the footer sits at the bottom when the items do not
 * fill the list. Click listeners must be set before view holders are created, because each
 * GenericViewHolder wires its clicks only if a listener exists when it is constructed.
 */
package ru.sylalio.library.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.loyalty.LoyaltyInteractorImpl;
import ru.sylalio.library.model.native_classes.loyalty.LoyaltyLocal;
import ru.sylalio.library.model.realm_classes.CartItemRealm;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.utils.ProductUtils;

/**
 * Adapter for products in cart recyclerView
 */

public class CartProductsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Height in dp of one visible footer child, multiplied by scale in
     * getFooterVisibleItemsHeight; for example 3 visible children at scale 2.0 give 36 * 3 * 2 =
     * 216 px.
     */
    private static final int BOTTOM_BAR_ELEMENT_HEIGHT = 36;

    /**
     * View types from getItemViewType; onCreateViewHolder checks only TYPE_ITEM, so headers and
     * footers share the same holder kind.
     */
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_FOOTER = 2;
    private static final int TYPE_ITEM = 3;

    private final Context context;
    private float scale;
    private boolean isEaptekaApp;
    /**
     * Null means no data, and then getItemCount reports 0 even when headers or footers are
     * registered.
     */
    private ArrayList<CartItemRealm> data;
    private LayoutInflater inflater;

    private RecyclerView recyclerView;

    /**
     * Each view appears at most once in its list, because addHeader and addFooter ignore
     * duplicates.
     */
    private List<View> headers = new ArrayList<>();
    private List<View> footers = new ArrayList<>();

    /**
     * Both listeners are read in the GenericViewHolder constructor; a holder built while one is
     * still null never gets that handler.
     */
    private OnItemClickListener onItemClickListener = null;
    private OnItemAmountChanged onItemAmountChanged = null;

    private LoyaltyInteractorImpl loyaltyInteractor;
    /**
     * Last footer height seen by the global layout listener; 0 means nothing measured yet, so the
     * first layout only records the height and triggers no rebind.
     */
    private int savedFooterHeight;

    /**
     * Receives the cart item's id, not its adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(int id);
    }

    /**
     * Receives the requested amount (current amount plus or minus one); the adapter does not
     * change its own data, so the listener must apply the change.
     */
    public interface OnItemAmountChanged {
        void onItemAmountChanged(ProductRealm product, int newAmount);
    }

    /**
     * scale converts dp to pixels in the footer height estimate; a null loyaltyInteractor hides
     * the loyalty block on every row.
     */
    public CartProductsRecyclerAdapter(Context context, boolean isEaptekaApp, float scale, LoyaltyInteractorImpl loyaltyInteractor) {
        this.isEaptekaApp = isEaptekaApp;
        this.context = context;
        this.scale = scale;
        this.loyaltyInteractor = loyaltyInteractor;
    }

    public CartProductsRecyclerAdapter setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public CartProductsRecyclerAdapter setOnItemAmountChangedListener(OnItemAmountChanged onItemAmountChanged) {
        this.onItemAmountChanged = onItemAmountChanged;
        return this;
    }

    /**
     * Copies the element references into a new list, so later changes to the caller's collection
     * do not shift positions; no notify call is made here, so the caller must refresh the list
     * afterwards.
     */
    @UiThread
    public CartProductsRecyclerAdapter setData(Collection<? extends CartItemRealm> list) {
        if (list != null) {
            data = new ArrayList<>();
            data.addAll(list);
        }
        else {
            data = null;
        }
        return this;
    }

    /**
     * position is an index into data, not an adapter position, so the removal is reported shifted
     * by the header count; with 2 headers, remove(0) notifies position 2. Negative positions are
     * ignored.
     */
    public CartProductsRecyclerAdapter remove(int position) {
        if (position >= 0) {
            data.remove(position);
            notifyItemRemoved(position + headers.size());
        }
        return this;
    }

    /**
     * Removes at most one invalid item per call and returns at once, since the removal shifts the
     * remaining indices; several invalid items need repeated calls.
     */
    public void removeInvalidPositions() {
        if (data != null) {
            for (int i = 0; i < data.size(); ++i)
                if (!data.get(i).isValid()) {
                    remove(i);
                    return;
                }
        }
    }

    /**
     * position is an index into data, not an adapter position.
     */
    public CartItemRealm getItem(int position) {
        return data.get(position);
    }

    private LayoutInflater getInflater() {
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }

        return inflater;
    }

    /**
     * Header and footer types get an empty FrameLayout; the actual header or footer view is put
     * into it when the holder is bound.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            int itemLayout;
            if (isEaptekaApp) {
                itemLayout = R.layout.item_product;
            } else {
                // This layout is resolved by name at runtime instead of through the generated R
                // class.
                itemLayout = context.getResources().getIdentifier( "item_product_cart_piluli", "layout", context.getPackageName() );
            }
            View view = getInflater().inflate(itemLayout, parent, false);
            return new GenericViewHolder(view);
        }
        FrameLayout base = new FrameLayout(parent.getContext());
        // This MATCH_PARENT height is only a start value; prepareHeaderFooter replaces it with the
        // header or footer view's own layout height.
        base.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new HeaderFooterViewHolder(base);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Example with 1 header, 3 items and 1 footer: position 0 is the header, positions 1 to 3
        // map to data indices 0 to 2, and position 4 maps to footer index 4 - 3 - 1 = 0.
        if (position < headers.size()){
            View header = headers.get(position);
            prepareHeaderFooter((HeaderFooterViewHolder) holder, header);
        } else if (position >= headers.size() + data.size()) {
            View footer = footers.get(position - data.size() - headers.size());
            prepareHeaderFooter((HeaderFooterViewHolder) holder, footer);
        } else {
            prepareGeneric((GenericViewHolder) holder, position - headers.size());
        }
    }

    /**
     * Holders are recycled between different headers and footers, so earlier content is cleared
     * and the holder takes the new view's height. A view can have only one parent, so it is
     * detached from its previous FrameLayout before being added.
     */
    private void prepareHeaderFooter(HeaderFooterViewHolder holder, View header) {
        ViewGroup.LayoutParams layoutParams = holder.base.getLayoutParams();
        layoutParams.height = header.getLayoutParams().height;
        holder.base.setLayoutParams(layoutParams);
        holder.base.removeAllViews();

        if (header.getParent() != null) {
            ((ViewGroup) header.getParent()).removeView(header);
        }
        holder.base.addView(header);
    }

    /**
     * Name, icon, price, amount and minimum amount are always bound; the remaining fields are
     * bound only under isEaptekaApp, because only then are their views looked up in the holder.
     */
    private void prepareGeneric(GenericViewHolder holder, int position) {
        CartItemRealm item = data.get(position);
        ProductRealm product = item.getProduct();

        setIcon(holder, product);

        setProductAndVendor(holder, product);

        setPriceAndAmount(holder, item);

        setMinAmount(holder, product);

        if (isEaptekaApp) {
            setOldPrice(holder, product);

            setStars(holder, item, product);

            setDiscountAndGift(holder, product);

            setLoyalty(holder, product);

            setStatus(holder, item);
        }
    }

    private void setIcon(GenericViewHolder holder, ProductRealm product) {
        // With no icon URL, any pending Picasso request on the recycled ImageView is cancelled so
        // an earlier load cannot later replace the placeholder.
        if (!TextUtils.isEmpty(product.getIcon())) {
            Picasso.get()
                    .load(product.getIcon())
                    .error(R.drawable.ic_thumbnail_placeholder)
                    .fit()
                    .centerInside()
                    .into(holder.thumbnail);
        } else {
            Picasso.get().cancelRequest(holder.thumbnail);
            holder.thumbnail.setImageResource(R.drawable.ic_thumbnail_placeholder);
        }
    }

    private void setProductAndVendor(GenericViewHolder holder, ProductRealm product) {
        holder.productName.setText(product.getName());
        // vendorName is looked up only when isEaptekaApp is set.
        if(isEaptekaApp) {
            holder.vendorName.setText(product.getVendor());
        }
    }

    private void setPriceAndAmount(GenericViewHolder holder, CartItemRealm item) {
        // Shows the cart item's price rather than the product's price, formatted through
        // LangUtils.
        String price = LangUtils.numberToRoubles(context, item.getCartItemPrice());
        holder.price.setText(price);
        holder.quantity.setText(String.valueOf(item.getAmount()));
    }

    private void setOldPrice(GenericViewHolder holder, ProductRealm product) {
        // The old price shows only when it is higher than the current price, and it is cast to
        // int, so 199.9 is shown as "199"; the strike-through is set once in the holder
        // constructor.
        if (product.getPrice() < product.getOldPrice()) {
            holder.oldPrice.setText(String.valueOf((int) product.getOldPrice()));
            holder.oldPrice.setVisibility(View.VISIBLE);

        } else {
            holder.oldPrice.setVisibility(View.GONE);
        }
    }

    private void setStars(GenericViewHolder holder, CartItemRealm item, ProductRealm product) {
        // A rating of 0.1 or less counts as no rating and hides both the bar and its container.
        if (item.getProduct().getRate() > 0.1) {
            holder.rating.setRating(product.getRate());
            holder.rating.setVisibility(View.VISIBLE);
            holder.starsContainer.setVisibility(View.VISIBLE);
        } else {
            holder.rating.setVisibility(View.GONE);
            holder.starsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Picks one of three states: inactive product gives "Нет в наличии" (out of stock) in the
     * badge color with the semi-transparent top overlay shown and the buttons hidden; a false
     * availability check gives "Под заказ" (on order) in the accent color; otherwise "В наличии"
     * (in stock) in the primary color. Each branch sets all three visibilities so a recycled
     * holder keeps no earlier state.
     */
    private void setStatus(GenericViewHolder holder, CartItemRealm item) {
        String labelText;
        int color;
        ProductRealm product = item.getProduct();
        int amount = item.getAmount();
        if (!product.isActive()) {
            labelText = "Нет в наличии";
            color = ContextCompat.getColor(context, R.color.badge);
            holder.topLayout.setVisibility(View.VISIBLE);
            holder.fakeButton.setVisibility(View.GONE);
            holder.buttonsContainer.setVisibility(View.GONE);
            holder.topLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.colorCartSemiTransparent));
        } else if (!ProductUtils.isProductAvailableAndShowDialog(context, amount, amount, product)) {
            labelText = "Под заказ";
            color = ContextCompat.getColor(context, R.color.colorAccent);
            holder.fakeButton.setVisibility(View.VISIBLE);
            holder.buttonsContainer.setVisibility(View.VISIBLE);
            holder.topLayout.setVisibility(View.GONE);
        } else {
            labelText = "В наличии";
            color = ContextCompat.getColor(context, R.color.colorPrimary);
            holder.fakeButton.setVisibility(View.VISIBLE);
            holder.buttonsContainer.setVisibility(View.VISIBLE);
            holder.topLayout.setVisibility(View.GONE);
        }
        holder.productStatus.setText(labelText);
        holder.productStatus.setTextColor(color);
    }

    private void setMinAmount(GenericViewHolder holder, ProductRealm product) {
        // Shown only for a minimum above 1; for 3 the text reads "Возможен заказ минимум 3 шт."
        // (minimum order of 3 pieces), and the non-breaking space keeps the number and unit on one
        // line.
        int min_amount = product.getMin_amount();
        if (min_amount > 1) {
            String minAmountText = "Возможен заказ минимум " + String.valueOf(min_amount) + "\u00A0шт.";
            holder.productMinAmount.setText(minAmountText);
            holder.productMinAmount.setVisibility(View.VISIBLE);
        } else {
            holder.productMinAmount.setVisibility(View.GONE);
        }
    }

    private void setDiscountAndGift(GenericViewHolder holder, ProductRealm product) {
        int discount_amount = product.getDiscount_amount();
        int discount_from = product.getDiscount_from();
        String gift = product.getGift();
        // The discount line needs both a positive percent and a positive threshold and shows only
        // when there is no gift text, so a gift replaces the discount; 10 and 3 give "Скидка 10%
        // от 3 шт." (10% off from 3 pieces).
        if (discount_amount > 0 && discount_from > 0 && gift.trim().isEmpty()) {
            String discountMessage = "Скидка " + String.valueOf(discount_amount) + "% от " + String.valueOf(discount_from) + " шт.";
            holder.discount.setText(discountMessage);
            holder.discountContainer.setVisibility(View.VISIBLE);
        } else {
            holder.discountContainer.setVisibility(View.GONE);
        }

        if (!gift.trim().isEmpty()) {
            holder.giftText.setText(gift);
            holder.giftContainer.setVisibility(View.VISIBLE);
        } else {
            holder.giftContainer.setVisibility(View.GONE);
        }

        if (product.isRecipe_only()) {
            holder.recipeContainer.setVisibility(View.VISIBLE);
        } else {
            holder.recipeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The loyalty block is shown only when the product has a card, an interactor was given and the
     * loyalty entry's first color is not empty; every other case hides it.
     */
    private void setLoyalty(GenericViewHolder holder, ProductRealm product) {
        if(product.getCard() != null && loyaltyInteractor != null) {
            LoyaltyLocal loyalty = loyaltyInteractor.getLoyaltyLocalById(product.getCard().getId());
            if(!loyalty.getFirst_color().isEmpty()) {
                // The icon is stored as a file name, so ".png" is stripped to get the drawable
                // resource name looked up at runtime.
                int icon = context.getResources()
                        .getIdentifier(
                                loyalty.getIcon().replace(".png", ""),
                                "drawable",
                                context.getPackageName()
                        );
                holder.loyaltyIcon.setImageResource(icon);
                holder.loyaltyText.setTextColor(Color.parseColor(loyalty.getFirst_color()));
                String price = LangUtils.numberToRoubles(context,product.getCard().getPrice());
                // A "%1$s" placeholder followed by a space gets a line break instead, then every
                // placeholder is replaced by the formatted card price; "%1$s by card" becomes the
                // price, a newline and "by card".
                String text = loyalty.getProduct_text()
                        .replace("%1$s ", "%1$s\n")
                        .replace("%1$s", price);

                holder.loyaltyText.setText(text);

                holder.loyaltyContainer.setVisibility(View.VISIBLE);
            } else {
                holder.loyaltyContainer.setVisibility(View.GONE);
            }
        } else {
            holder.loyaltyContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Returns 0 whenever data is null, which also hides all headers and footers.
     */
    @Override
    public int getItemCount() {
        if (data == null) {
            return 0;
        }
        return headers.size() + data.size() + footers.size();
    }

    /**
     * A new header goes to the end of the header block, so its adapter position is the new header
     * count minus 1.
     */
    public void addHeader(View header) {
        if (!headers.contains(header)) {
            headers.add(header);
            notifyItemInserted(headers.size() - 1);
        }
    }

    /**
     * The removal is reported before the list changes because indexOf is needed for the position;
     * the view is also detached from its holder's FrameLayout.
     */
    public void removeHeader(View header) {
        if (headers.contains(header)) {
            notifyItemRemoved(headers.indexOf(header));
            headers.remove(header);
            if (header.getParent() != null) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
        }
    }

    /**
     * The footer is inserted after all headers and items. Its global layout listener rebinds the
     * last adapter position whenever the measured height changes after the first layout, so
     * prepareHeaderFooter copies the new height and the decoration offsets are worked out again.
     */
    public CartProductsRecyclerAdapter addFooter(final View footer) {
        if (!footers.contains(footer)) {
            footers.add(footer);
            notifyItemInserted(headers.size() + data.size() + footers.size() - 1);

            final ViewTreeObserver footerObserver = footer.getViewTreeObserver();
            footerObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int h = footer.getHeight();

                    if((savedFooterHeight != 0) && (savedFooterHeight != h)) {
                        // The last adapter position is the last footer, since footers always come
                        // after headers and items.
                        int footerPos = CartProductsRecyclerAdapter.this.getItemCount() - 1;
                        CartProductsRecyclerAdapter.this.notifyItemChanged(footerPos);
                    }

                    savedFooterHeight = h;
                }
            });
        }
        return this;
    }

    /**
     * The position is computed as headers plus items plus the footer's index, and is reported
     * before removal for the same reason as in removeHeader.
     */
    public void removeFooter(View footer) {
        if (footers.contains(footer)) {
            notifyItemRemoved(headers.size() + data.size() + footers.indexOf(footer));
            footers.remove(footer);
            if (footer.getParent() != null) {
                ((ViewGroup) footer.getParent()).removeView(footer);
            }
        }
    }

    /**
     * Uses the same position ranges as onBindViewHolder, so each bound holder gets the cast it
     * expects.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < headers.size())
            return TYPE_HEADER;
        else if (position >= headers.size() + data.size())
            return TYPE_FOOTER;
        return TYPE_ITEM;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;

        // The decoration is added once the RecyclerView is known, since it needs the list's height
        // and children to compute offsets.
        this.recyclerView.addItemDecoration(new VerticalSpaceItemDecoration());
    }

    // Отступ над хедером/футером прижимает его к низу, если элементы не заполняют весь список
    private class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * Any FrameLayout child is treated as a header or footer; it gets the empty space left
         * under the items minus 4, or 2 when there is none, while item rows always get 4. For a
         * 1000 px list with 700 px of children the footer's top offset is 296.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (view instanceof FrameLayout) {
                int height = getFooterDecorationHeight(parent);
                outRect.top = height > 0 ? height - 4 : 2;
            } else {
                outRect.top = 4;
            }

        }
    }

    /**
     * Sums the heights of the children currently laid out; returns 0 when there is at most one
     * child, when no FrameLayout child is present or when the children already fill the list.
     */
    private int getFooterDecorationHeight(RecyclerView rv) {
        int rvHeight = rv.getHeight(); // Высота всего списка
        int childCount = rv.getChildCount(); // Количество элементов в списке
        int itemsHeightSum = 0; // Сумма высот всех элементов

        boolean hasFooter = false; // Присутствует ли в списке хоть один HeaderFooter
        if (childCount <= 1) {
            return 0;
        }
        for (int i = 0; i < childCount; i++) {
            View child = rv.getChildAt(i);
            int childHeight = child.getHeight();

            if (child instanceof FrameLayout) {
                hasFooter = true;
                // A zero-height FrameLayout has not been measured yet, so its height is estimated
                // from the visible children of the first footer.
                if (childHeight == 0) {
                    childHeight = getFooterVisibleItemsHeight();
                }
                itemsHeightSum += childHeight;
            } else {
                // Элементы в переходном состоянии не учитываются в общей высоте
                if (child.hasTransientState()) {
                    continue;
                }
                itemsHeightSum += childHeight;
            }
        }

        if (!hasFooter) {
            return 0;
        }

        // For example a 1000 px list whose children sum to 700 px leaves 300 px; a sum of 1000 or
        // more gives 0.
        return itemsHeightSum < rvHeight
                ? rvHeight - itemsHeightSum
                : 0;
    }

    /**
     * Estimates the footer height by counting the visible children of the first footer, cast to
     * RelativeLayout; any exception, such as an empty footer list or a different view type, leaves
     * the result at 0.
     */
    private int getFooterVisibleItemsHeight() {
        int footerHeight = 0;

        try {
            RelativeLayout footerRelativeLayout = (RelativeLayout) footers.get(0);
            int footerCount = footerRelativeLayout.getChildCount();
            int countVisibleItems = 0;

            for (int i = 0; i < footerCount; i++) {
                View currentView = footerRelativeLayout.getChildAt(i);
                if (currentView.getVisibility() == View.VISIBLE) {
                    countVisibleItems++;
                }
            }

            footerHeight = (int) (BOTTOM_BAR_ELEMENT_HEIGHT * countVisibleItems * scale);
            if(!isEaptekaApp){
                // Without isEaptekaApp, 54 dp more is added; with 2 visible children at scale 3
                // this gives 36 * 2 * 3 + 54 * 3 = 216 + 162 = 378 px, and the compound assignment
                // casts the float sum back to int.
                footerHeight+= 54 * scale;
            }
        } catch (Exception e) {
        }

        return footerHeight;
    }

    /**
     * base is the holder's root and holds one header or footer view at a time, swapped on each
     * bind.
     */
    public static class HeaderFooterViewHolder extends RecyclerView.ViewHolder {
        FrameLayout base;

        public HeaderFooterViewHolder(View itemView) {
            super(itemView);
            base = (FrameLayout) itemView;
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {

        FooterViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Fields whose views are looked up only under isEaptekaApp stay null when the flag is off,
     * which is why binding for them is guarded by the same flag.
     */
    private class GenericViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView productName;
        private TextView vendorName;
        private TextView price;
        private TextView oldPrice;
        private TextView discount;
        private TextView loyaltyText;
        private TextView productStatus;
        private TextView quantity;
        private TextView productMinAmount;
        private TextView giftText;
        private ImageView loyaltyIcon;
        private RatingBar rating;
        private CompoundButton favoriteCompoundButton;
        private View starsContainer;
        private View discountContainer;
        private View loyaltyContainer;
        private View giftContainer;
        private View recipeContainer;
        private View buttonsContainer;
        private View plusButton;
        private View minusButton;
        private View topLayout;
        private View fakeButton;

        GenericViewHolder(View view) {
            super(view);
            view.setBackgroundColor(Color.parseColor("#FFFFFF"));
            thumbnail = view.findViewById(R.id.thumbnail);
            productName = view.findViewById(R.id.product);
            price = view.findViewById(R.id.price);
            quantity = view.findViewById(R.id.amount);
            plusButton = view.findViewById(R.id.plus_one);
            minusButton = view.findViewById(R.id.minus_one);
            productMinAmount = view.findViewById(R.id.product_min_amount);
            topLayout = view.findViewById(R.id.top_layout);
            if(isEaptekaApp) {
                fakeButton = view.findViewById(R.id.fake_button);
                buttonsContainer = view.findViewById(R.id.buttons_container);
                vendorName = view.findViewById(R.id.vendor);
                productStatus = view.findViewById(R.id.product_status);
                oldPrice = view.findViewById(R.id.old_price);
                rating = view.findViewById(R.id.rating_bar);
                favoriteCompoundButton = view.findViewById(R.id.favorite);
                starsContainer = view.findViewById(R.id.rating_container);
                discountContainer = view.findViewById(R.id.discount_container);
                discount = view.findViewById(R.id.discount_text);
                loyaltyContainer = view.findViewById(R.id.loyalty_container);
                loyaltyIcon = view.findViewById(R.id.loyalty_icon);
                loyaltyText = view.findViewById(R.id.loyalty);
                giftContainer = view.findViewById(R.id.gift_container);
                recipeContainer = view.findViewById(R.id.recipe_container);
                giftText = view.findViewById(R.id.gift_text);

                // The favorite button is always hidden in the cart, and the strike-through is set
                // once here, so binding only needs to set the old price text.
                favoriteCompoundButton.setVisibility(View.GONE);
                oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // Handlers look up the item at click time through the adapter position minus the
            // header count, so they stay correct after rows move; NO_POSITION, which the position
            // reports while a row is being removed, is skipped.
            if (onItemAmountChanged != null) {
                plusButton.setOnClickListener(v -> {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        final CartItemRealm cartItemRealm = getAdapter().data.get(getAdapterPosition() - getAdapter().headers.size());
                        final ProductRealm productRealm = cartItemRealm.getProduct();
                        getAdapter().onItemAmountChanged.onItemAmountChanged(productRealm, cartItemRealm.getAmount() + 1);
                    }
                });
                minusButton.setOnClickListener(v -> {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        final CartItemRealm cartItemRealm = getAdapter().data.get(getAdapterPosition() - getAdapter().headers.size());
                        // Both the cart item and its product must still be valid Realm objects
                        // before their fields are read; otherwise the click does nothing.
                        if (cartItemRealm.isValid() && cartItemRealm.getProduct() != null && cartItemRealm.getProduct().isValid()) {
                            final ProductRealm productRealm = cartItemRealm.getProduct();
                            if (productRealm != null) {
                                getAdapter().onItemAmountChanged.onItemAmountChanged(productRealm, cartItemRealm.getAmount() - 1);
                            }
                        }
                    }
                });
            }
            // A row click reports the cart item's id, taken from the current data list at click
            // time.
            if (onItemClickListener != null)
                itemView.setOnClickListener(v -> {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        final CartItemRealm cartItemRealm = getAdapter().data.get(getAdapterPosition() - getAdapter().headers.size());
                        getAdapter().onItemClickListener.onItemClick(cartItemRealm.getId());
                    }
                });
        }

        /**
         * Explicit reference to the enclosing adapter, used by the click lambdas to reach its
         * data, headers and listeners.
         */
        private CartProductsRecyclerAdapter getAdapter() {
            return CartProductsRecyclerAdapter.this;
        }
    }
}
