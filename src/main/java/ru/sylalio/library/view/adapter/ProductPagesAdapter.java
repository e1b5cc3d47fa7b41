/*
 * Binds a product record to up to three swipeable pages: general information, manual blocks and
 * dosage forms. setProduct fixes the page count, and instantiateItem inflates each page on demand.
 * The general page stores its price, status, economy and loyalty views in fields, which
 * updatePrice, setProductStatus and the asynchronous loyalty callback later update. The
 * isEaptekaApp flag chooses which widgets are looked up, and therefore which branch may touch
 * them. Clicks on forms and ingredients go to optional listeners, while share, loyalty and form or
 * ingredient selection also send analytics events.
 */
package ru.sylalio.library.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.interactor.favorites.FavoritesInteractor;
import ru.sylalio.library.interactor.favorites.FavoritesInteractorImpl;
import ru.sylalio.library.interactor.loyalty.LoyaltyInteractorImpl;
import ru.sylalio.library.interactor.loyalty.OnLoyaltyReceived;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.native_classes.Link;
import ru.sylalio.library.model.native_classes.loyalty.Loyalty;
import ru.sylalio.library.model.native_classes.loyalty.LoyaltyLocal;
import ru.sylalio.library.model.realm_classes.product.BlockRealm;
import ru.sylalio.library.model.realm_classes.product.FormRealm;
import ru.sylalio.library.model.realm_classes.product.IngredientRealm;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.firebase.FirebaseClient;
import ru.sylalio.library.provider.firebase.FirebaseClientImpl;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.utils.DecoratorUtils;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.utils.ProductUtils;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.LoyaltyActivity;
import ru.sylalio.library.view.custom.CustomRatingBar;

/**
 * Views for the general page are kept in fields when that page is instantiated, so most methods
 * that read them only work after page 0 has been built.
 */
public class ProductPagesAdapter extends PagerAdapter {

    /**
     * Page indexes shared by getPageTitle and instantiateItem; because getCount only shortens the
     * list from the end, manual and dosage pages exist only when the count reaches them.
     */
    private static final int GENERAL_INFORMATION_PAGE_INDEX = 0;
    private static final int MANUAL_PAGE_INDEX = 1;
    private static final int DOSAGE_PAGE_INDEX = 2;

    /**
     * Starts at 3 and is recalculated by setProduct, so a fresh adapter with no product still
     * reports three pages.
     */
    private int numberOfPages = 3;
    private LayoutInflater inflater;
    private FavoritesInteractor favoritesInteractor;
    ProductRealm product;
    /**
     * These fields are set only in the isEaptekaApp branch of instantiateItem and stay null
     * otherwise, which is why code using them checks the flag or null first.
     */
    private View getOrderBlock;
    private View discountContainer;
    private View loyaltyContainer;
    private TextView productPrice;
    private TextView productStatus;
    private TextView productMinAmount;
    private TextView economyTextView;
    private ImageView economyImageView;
    private TextView employee;
    private TextView loyalty;
    private ImageView loyaltyIcon;
    Context context;

    private final CartInteractorImpl cartInteractor;
    private final boolean isEaptekaApp;
    private EventsAbstract eventSender;
    private OnItemClickListener onItemClickListener;
    private OnIngredientClickListener onIngredientClickListener;
    private final Preferences preferences;

    public interface OnItemClickListener {
        void onItemClick(FormRealm item);
    }
    public interface OnIngredientClickListener {
        void onIngredientClick(IngredientRealm ingredient);
    }

    /**
     * Takes the cart, favorites and analytics singletons and the default preferences once; the
     * delivery rules read the region code from these preferences.
     */
    public ProductPagesAdapter(Context context,  boolean isEaptekaApp) {
        this.context = context;
        this.isEaptekaApp = isEaptekaApp;
        this.cartInteractor = CartInteractorImpl.getInstance();
        this.favoritesInteractor = FavoritesInteractorImpl.getInstance();
        this.eventSender = EventsImpl.getInstance();
        preferences = PreferencesFactory.getDefaultPreferences();
    }

    /**
     * Returns the adapter so the setters can be chained; a null listener simply means form clicks
     * only send the analytics event.
     */
    public ProductPagesAdapter setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ProductPagesAdapter setOnIngredientClickListener(OnIngredientClickListener listener) {
        onIngredientClickListener = listener;
        return this;
    }

    /**
     * Page count: if the flag is false it is 1; with the flag set, no blocks gives 1, null or
     * empty forms give 2, otherwise 3. For example, 4 blocks and 2 forms give 3 pages, while 4
     * blocks and no forms give 2.
     */
    public ProductPagesAdapter setProduct(ProductRealm product) {
        this.product = product;
        if (!isEaptekaApp) {
            numberOfPages = 1;
            return this;
        }

        RealmList<FormRealm> forms = product.getForms();

        // Blocks are checked before forms, so a product with forms but no blocks still shows only
        // the general page.
        if (product.getBlocks().size() == 0) {
            numberOfPages = 1;
        } else if (forms == null) {
            numberOfPages = 2;
        } else if (forms.size() == 0) {
            numberOfPages = 2;
        } else {
            numberOfPages = 3;
        }

        // Together with POSITION_NONE this forces every existing page to be rebuilt with the new
        // product.
        notifyDataSetChanged();

        return this;
    }

    /**
     * Does nothing until the general page has been instantiated, because productPrice is only
     * assigned there; after that it refreshes the price and economy text from the current product.
     */
    public void updatePrice() {
        if (productPrice == null) {
            return;
        }

        if (product != null) {
            setPrice();
            setEconomy();
        }
    }

    /**
     * Creates the inflater lazily from the constructor's context and reuses it for every page.
     */
    private LayoutInflater getInflater() {
        if (context == null) {
            throw new RuntimeException("Call setContext with a correct Context instance");
        }

        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }

        return inflater;
    }

    @Override
    public int getCount() {
        return numberOfPages;
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces pages to be recreated on notifyDataSetChanged
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Any position outside 0 to 2 throws instead of returning a title.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case GENERAL_INFORMATION_PAGE_INDEX:
                return context.getString(R.string.product_screen_tab_general);
            case MANUAL_PAGE_INDEX:
                return context.getString(R.string.product_screen_tab_manuals);
            case DOSAGE_PAGE_INDEX:
                return context.getString(R.string.product_screen_tab_dosage);
            default:
                throw new RuntimeException("Incorrect page number");
        }
    }

    /**
     * The page object is the root view itself, matching isViewFromObject's identity check.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Each case inflates a layout, fills it, adds it to the container and returns the same view as
     * the page key.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View pageWrapper;

        switch (position) {
            case GENERAL_INFORMATION_PAGE_INDEX:

                // Economy, minimum-amount and loyalty views are looked up first because
                // seMainInformationBlock and setLoyalty write to them.
                pageWrapper = getInflater().inflate(R.layout.page_1_product_general_information, container, false);
                economyTextView = (TextView) pageWrapper.findViewById(R.id.economy);
                productMinAmount = (TextView) pageWrapper.findViewById(R.id.product_min_amount);

                loyaltyContainer = pageWrapper.findViewById(R.id.loyalty_container);
                loyaltyIcon = (ImageView) pageWrapper.findViewById(R.id.loyalty_icon);
                loyalty = (TextView) pageWrapper.findViewById(R.id.loyalty);
                // Only the isEaptekaApp layout provides these views; in the other branch they stay
                // null.
                if (isEaptekaApp) {
                    economyImageView = (ImageView) pageWrapper.findViewById(R.id.phone_icon);
                    employee = (TextView) pageWrapper.findViewById(R.id.employee);
                    getOrderBlock = pageWrapper.findViewById(R.id.get_order_container);
                    discountContainer = pageWrapper.findViewById(R.id.discount_container);
                } else {
                    final ProductPagesAdapter adapter = this;
                    // The reminder screen is loaded by class name through reflection; if the class
                    // is not present, ClassNotFoundException is swallowed and the button does
                    // nothing.
                    pageWrapper.findViewById(R.id.set_reminder_btn).setOnClickListener(v -> {
                        String clazzName = "ru.sylalio.pilulj.view.activity.CreateReminderActivity";
                        try{
                            Class act = Class.forName(clazzName);
                            Intent startIntent = new Intent(context, act);
                            startIntent.putExtra("product_name", adapter.product.getName());
                            context.startActivity(startIntent);
                        } catch (ClassNotFoundException e) {
                        }
                    });
                }
                // Price and status views must be bound before seMainInformationBlock, which calls
                // setPrice and setProductStatus.
                productPrice = (TextView) pageWrapper.findViewById(R.id.product_price);
                productStatus = (TextView) pageWrapper.findViewById(R.id.product_status);

                setImage(pageWrapper);
                seMainInformationBlock(pageWrapper);

                setShelflife(pageWrapper);
                setLoyalty();

                // The two flag values fill different sections: delivery, ingredients, employee,
                // discount, share and restrictions versus rating and instruction text.
                if (isEaptekaApp) {
                    setDeliveryInfo(pageWrapper);
                    setIngredients(pageWrapper);
                    setEmployeeField();
                    setDiscountAndGift(pageWrapper);
                    setShareButton(pageWrapper);
                    setRestrictions(pageWrapper);
                } else {
                    setRating(pageWrapper);
                    setInstruction(pageWrapper);
                }
                // Runs last so that, for a price below 1, it can hide views that the earlier steps
                // made visible.
                checkIsProductAGift();
                container.addView(pageWrapper);
                break;
            case MANUAL_PAGE_INDEX:
                pageWrapper = getInflater().inflate(R.layout.page_2_product_manual, container, false);

                // Each product block becomes one expandable group; its adapter receives the whole
                // product.
                ExpandableListView blocks = (ExpandableListView) pageWrapper.findViewById(R.id.product_blocks);
                blocks.setAdapter(new BlocksAdapter().setContext(context).setData(product));
                List<BlockRealm> blocksData = product.getBlocks();

                // Groups with encoded content of 70 characters or less start expanded; for
                // example, a 50-character block opens and a 120-character one stays collapsed.
                for (int i = 0; i < blocksData.size(); i++) {
                    BlockRealm block = blocksData.get(i);
                    if (block.getContentEncoded().length() <= 70) blocks.expandGroup(i);
                }

                container.addView(pageWrapper);
                break;
            case DOSAGE_PAGE_INDEX:
                // Only reachable when setProduct found a non-empty forms list.
                pageWrapper = getInflater().inflate(R.layout.page_3_product_dosage, container, false);
                setDosages(pageWrapper);
                container.addView(pageWrapper);
                break;
            default:
                throw new RuntimeException("Incorrect page number");
        }

        return pageWrapper;
    }

    /**
     * In the branch without a separate manual page, all blocks are turned into one styled text on
     * the general page.
     */
    private void setInstruction(View parentView) {
        TextView instruction = (TextView) parentView.findViewById(R.id.instruction);
        instruction.setText(DecoratorUtils.buildSpanInstruction(product.getBlocks()));
    }

    /**
     * The rating bar is shown only when the rate is above 0.1, so a rate of 0 or 0.1 hides it.
     */
    private void setRating(View parentView) {
        CustomRatingBar bar = (CustomRatingBar) parentView.findViewById(R.id.rating_bar);
        double rate = product.getRate();
        if (rate > 0.1) {
            bar.setVisibility(View.VISIBLE);
            bar.setRating(product.getRate());
        } else {
            bar.setVisibility(View.GONE);
        }
    }

    /**
     * A gift takes priority over a discount; the discount shows only when both amount and
     * threshold are positive, for example 10 and 3 give a 10% discount from 3 pieces.
     */
    private void setDiscountAndGift(View view) {
        int discount = product.getDiscount_amount();
        int discountFrom = product.getDiscount_from();
        String gift = product.getGift();
        // Only a gift that is non-blank after trimming counts, so whitespace alone falls through
        // to the discount check.
        if (!gift.trim().isEmpty()) {
            View giftView = view.findViewById(R.id.gift_container);
            TextView giftTv = (TextView) view.findViewById(R.id.gift_text);
            giftView.setVisibility(View.VISIBLE);
            giftTv.setText(gift);
        } else if (discount > 0 && discountFrom > 0) {
            discountContainer.setVisibility(View.VISIBLE);
            TextView discountTv = (TextView) view.findViewById(R.id.discount_text);
            String discountText = "Скидка " + String.valueOf(discount) + "% от " + String.valueOf(discountFrom) + " шт.";
            discountTv.setText(discountText);
        }
    }

    /**
     * Shows a progress bar while a dynamic link is created and puts the button back when the link
     * arrives or creation fails.
     */
    private void setShareButton(View view) {
        final ImageView shareButton = (ImageView) view.findViewById(R.id.share_btn);
        final ProgressBar shareProgress = (ProgressBar) view.findViewById(R.id.share_progress);
        final ProductPagesAdapter adapter = this;
        shareButton.setOnClickListener(v -> {
            // The button is hidden during the request so the user cannot start a second link
            // creation.
            shareButton.setVisibility(View.INVISIBLE);
            shareProgress.setVisibility(View.VISIBLE);
            FirebaseClient client = FirebaseClientImpl.getInstance();
            EventsAbstract events = EventsImpl.getInstance();
            // The link is created for the product and the region code from default preferences;
            // results arrive through the listener below.
            client.createDynamicLink(adapter.product, PreferencesFactory.getDefaultPreferences(adapter.context).getRegionCode(), new FirebaseClientImpl.OnLinkListener() {
                @Override
                public void onURL(String s) {
                    shareProgress.setVisibility(View.GONE);
                    shareButton.setVisibility(View.VISIBLE);
                    try {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, adapter.product.getName() + " в ЕАПТЕКА\n\n" + s);
                        adapter.context.startActivity(Intent.createChooser(sendIntent, "Поделиться товаром"));
                    } catch (Exception e) { /* silence */ }
                    // The accepted event is sent even if opening the chooser threw, because the
                    // exception is caught above.
                    events.send(EventCategory.SHARING_PRODUCT, "accepted", adapter.product.getName(), 0);
                }

                @Override
                public void onLink(Link link) { }

                @Override
                public void onFailure(String s) {
                    shareProgress.setVisibility(View.GONE);
                    shareButton.setVisibility(View.VISIBLE);
                    Toast.makeText(adapter.context, s, Toast.LENGTH_LONG).show();
                }
            });
            // The asked event is sent right after the request starts, before any callback result.
            events.send(EventCategory.SHARING_PRODUCT, "asked", adapter.product.getName(), 0);
        });
    }

    /**
     * Uses the image URL, falling back to the icon when the URL is blank, and loads the
     * placeholder drawable when both are blank.
     */
    private void setImage(View parentView) {
        String photo = product.getImageUrl().trim();
        ImageView image = (ImageView) parentView.findViewById(R.id.product_photo);
        if (TextUtils.isEmpty(photo)) {
            photo = product.getIcon().trim();
        }

        // The error drawable covers a URL that is present but cannot be loaded; fit and
        // centerInside scale the image to the view bounds.
        if (!TextUtils.isEmpty(photo)) {
            Picasso
            .get()
            .load(photo)
            .error(R.drawable.ic_thumbnail_placeholder)
            .fit()
            .centerInside()
            .into(image);
        } else {
            Picasso
            .get()
            .load(R.drawable.ic_thumbnail_placeholder)
            .into(image);
        }
    }

    /**
     * Fills name, vendor, price, economy, favorite toggle, status and minimum amount on the
     * general page.
     */
    private void seMainInformationBlock(View page) {
        TextView name  = (TextView) page.findViewById(R.id.product);
        TextView vendor = (TextView) page.findViewById(R.id.product_vendor);

        name.setText(product.getName());
        if (isEaptekaApp) {
            vendor.setText(product.getVendor());
        } else {
            vendor.setText("Производитель: " + product.getVendor());
        }

        setPrice();
        setEconomy();

        CompoundButton favorite = (CompoundButton) page.findViewById(R.id.favorite);
        // The toggle's starting state is set before the listener is attached, so loading the page
        // does not write to favorites.
        favorite.setChecked(favoritesInteractor.isProductContainsInFavorite(product.getId()));

        final ProductPagesAdapter adapter = this;
        // Each check change stores the new favorite state for the product id at once.
        favorite.setOnCheckedChangeListener((buttonView, isChecked) -> adapter.favoritesInteractor.setFavorite(adapter.product.getId(), isChecked));

        setProductStatus();
        int minAmount = product.getMin_amount();
        // The minimum-amount note appears only for values above 1; a non-breaking space keeps the
        // number and unit on one line.
        if (minAmount > 1) {
            productMinAmount.setVisibility(View.VISIBLE);
            productMinAmount.setText("Возможен заказ минимум " + String.valueOf(minAmount) + "\u00A0шт.");
        }
    }

    /**
     * Sets normal product status and its color.
     */
    public void setProductStatus() {
        // Chooses one of three states: out of stock for an inactive product, on order when the
        // availability check fails for the current cart quantity, otherwise in stock. Public so
        // callers can refresh it, but it needs productStatus, which exists only after page 0 is
        // built.
        String status;
        int color;
        int cartQuantity = cartInteractor.getCartProductQuantity(product.getId());

        // Inactivity is checked first, so an inactive product never reaches the availability
        // check.
        if (!product.isActive()) {
            status = "Нет в наличии";
            color = ContextCompat.getColor(context, isEaptekaApp ? R.color.badge : R.color.piluliRed);
        } else if (!ProductUtils.isProductAvailableAndShowDialog(context, cartQuantity, cartQuantity, product)) {
            status = "Под заказ";
            color = ContextCompat.getColor(context, isEaptekaApp ? R.color.colorAccent : R.color.piluliRed);
        } else {
            status = "В наличии";
            color = ContextCompat.getColor(context, isEaptekaApp ? R.color.colorPrimary : R.color.piluliGreen);
        }

        productStatus.setText(status);
        productStatus.setTextColor(color);
    }

    /**
     * Shows the saving between old and current price; otherwise hides the economy text and, when
     * it exists, its icon.
     */
    private void setEconomy() {

        // The cast drops any fraction toward zero: an old price of 250.9 against 200 gives 50, and
        // a difference of 0.6 gives 0, which hides the text.
        final int economyAmount = (int) (product.getOldPrice() - product.getPrice());

        if (economyAmount > 0) {
            economyTextView.setText("Экономия " + LangUtils.numberToRoubles(context, economyAmount) + "\nв приложении");
        } else {
            // One flag value collapses the view, the other keeps its space with INVISIBLE.
            economyTextView.setVisibility(isEaptekaApp ? View.GONE : View.INVISIBLE);
            if (economyImageView != null) {
                economyImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats the current price as a roubles string from the constructor's context.
     */
    private void setPrice() {
        String formattedPrice = LangUtils.numberToRoubles(context, product.getPrice());
        productPrice.setText(formattedPrice);
    }

    /**
     * Nothing is shown when no shelf life is set; otherwise the date is written as dd.MM.yyyy,
     * with the label either in a separate container or inside the text.
     */
    private void setShelflife(View pageWrapper) {
        if (product.getShelfLife() != null) {
            TextView shelfLifeView = (TextView) pageWrapper.findViewById(R.id.shelf_life);
            String shelfLife = LangUtils.formatDateTo_dd_MM_yyyy(product.getShelfLife());
            if (isEaptekaApp) {
                pageWrapper.findViewById(R.id.shelflife_container).setVisibility(View.VISIBLE);
                shelfLifeView.setText(shelfLife);
            } else {
                shelfLifeView.setText("Срок годности: " + shelfLife);
                shelfLifeView.setVisibility(View.VISIBLE);
            }
       }
    }

    /**
     * Pickup is always shown as free; the delivery row is hidden for recipe-only products or the
     * listed region codes, and otherwise shows the date and an optional free-from threshold.
     */
    private void setDeliveryInfo(View view) {
        // Both dates are required and the product must be active; otherwise the whole order block
        // keeps its layout default.
        if (product.getDeliveryDate() == null || product.getPickupDate() == null || !product.isActive()) {
            return;
        }
        getOrderBlock.setVisibility(View.VISIBLE);
        TextView selfDeliveryDateTv = (TextView) view.findViewById(R.id.self_delivery_date);
        TextView selfDeliveryPriceTv = (TextView) view.findViewById(R.id.self_delivery_price);
        selfDeliveryDateTv.setText("Самовывоз " + LangUtils.formatDateTo_d_MMMM(product.getPickupDate()));
        selfDeliveryPriceTv.setText("Бесплатно");

        // The region code is read from preferences on each check, so it reflects the current
        // region choice.
        if (product.isRecipe_only() ||
                preferences.getRegionCode() == 373 ||
                preferences.getRegionCode() == 26685 ||
                preferences.getRegionCode() == 782) {

            View disabledDeliveryContainer = view.findViewById(R.id.delivery_container);
            disabledDeliveryContainer.setVisibility(View.GONE);
            return;
        }
        TextView deliveryDateTv = (TextView) view.findViewById(R.id.delivery_date);
        TextView deliveryPriceTv = (TextView) view.findViewById(R.id.delivery_price);
        deliveryDateTv.setText("Доставка " + LangUtils.formatDateTo_d_MMMM(product.getDeliveryDate()));
        // A threshold of 0 or less hides the price line but keeps its space.
        if (product.getDeliveryFreeFrom() > 0) {
            String deliveryInfo = "Бесплатно\nот " + LangUtils.numberToRoubles(context, product.getDeliveryFreeFrom());
            deliveryPriceTv.setText(deliveryInfo);
            deliveryPriceTv.setVisibility(View.VISIBLE);
        } else {
            deliveryPriceTv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Temperature limits appear only when non-blank; the recipe notice is set explicitly in both
     * directions from the recipe-only flag.
     */
    private void setRestrictions(View view) {
        if (product.getTemperature() != null && !product.getTemperature().trim().isEmpty()) {
            View tempContainer = view.findViewById(R.id.restrictions_container);
            TextView tempeatureTv = (TextView) view.findViewById(R.id.temperature_restrictions);
            tempContainer.setVisibility(View.VISIBLE);
            tempeatureTv.setText(product.getTemperature());
        }
        View recipeView = view.findViewById(R.id.recipe_container);
        int displayState = product.isRecipe_only() ? View.VISIBLE : View.GONE;
        recipeView.setVisibility(displayState);
    }

    /**
     * Skipped when the product has no card; otherwise the loyalty data is requested and the
     * container is filled later in the callback.
     */
    private void setLoyalty() {
        if (product.getCard() == null) return;
        LoyaltyInteractorImpl interactor = LoyaltyInteractorImpl.getInstance();
        // The callback may arrive after the page was rebuilt, and it writes into whichever loyalty
        // views the fields hold at that time.
        interactor.getLoyaltyById(product.getId(), product.getCard().getId(), new OnLoyaltyReceived() {

            @Override
            public void onLoyaltyReceived(ArrayList<Loyalty> loyaltyCards) {
                Loyalty loyaltyCard = null;
                // Takes the first received card whose id equals the product id; with no match
                // nothing is shown.
                for (Loyalty card : loyaltyCards) {
                    if (card.getId() == product.getId()) {
                        loyaltyCard = card;
                        break;
                    }
                }
                if (loyaltyCard == null) return;
                LoyaltyLocal localData = interactor.getLoyaltyLocalById(product.getCard().getId());
                setLayoutElements(loyaltyCard, localData);
            }
            @Override
            public void onNoLoyaltyReceived() {
            }
        });
    }

    /**
     * Does nothing when the local color is empty or the card has no types; the first card type's
     * value is formatted in roubles and placed into the text template.
     */
    private void setLayoutElements(Loyalty card, LoyaltyLocal localData) {
        String color = localData.getFirst_color();
        if (color.isEmpty()) return;
        if (card.getCard_types().length == 0) return;
        // For example, a first type value of 150 becomes the roubles string that replaces the
        // first %1$s placeholder in the product text.
        String inCard = LangUtils.numberToRoubles(context, card.getCard_types()[0].getValue());
        final Loyalty loyaltyCard = card;

        Resources res = context.getResources();
        // The icon file name without ".png" is looked up as a drawable in this app's package;
        // getIdentifier returns 0 when no resource matches.
        String name = localData.getIcon().replace(".png", "");
        int imageId = res.getIdentifier(name, "drawable", context.getPackageName());
        loyaltyIcon.setImageResource(imageId);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        loyalty.setTextColor(Color.parseColor(color));;
        String loyaltyText = localData.getProduct_text().replace("%1$s", inCard);
        loyalty.setText(loyaltyText);
        loyaltyContainer.setVisibility(View.VISIBLE);

        final ProductPagesAdapter adapter = this;
        // Opens the loyalty screen with the local loyalty id and the product id as extras, then
        // logs the details event with the card name.
        loyaltyContainer.setOnClickListener(v -> {
            Intent intent = new Intent(adapter.context, LoyaltyActivity.class);
            intent.putExtra("param_loyalty", localData.getId());
            intent.putExtra("extra_order", adapter.product.getId());
            adapter.context.startActivity(intent);
            EventsImpl.getInstance().send(EventCategory.LOYALTY, "loyalty_program_details", loyaltyCard.getName(), 0);
        });
    }

    /**
     * Only the first ingredient is shown and used for clicks; a null or empty list, or an empty
     * first name, leaves the container hidden.
     */
    private void setIngredients(View view) {
        final RealmList<IngredientRealm> ingredients = product.getIngredients();
        if (ingredients == null) return;
        if (ingredients.size() == 0) return;
        final String ingredient = ingredients.get(0).getName();
        if (ingredient.length() == 0) return;

        final View ingredientsContainer = view.findViewById(R.id.ingredients_container);
        TextView ingredientsTv = (TextView) view.findViewById(R.id.ingredients);
        ingredientsContainer.setVisibility(View.VISIBLE);
        ingredientsTv.setText(ingredient);

        final ProductPagesAdapter adapter = this;
        // The listener is optional, but both analytics events are sent on every click.
        ingredientsContainer.setOnClickListener(v -> {
            if (adapter.onIngredientClickListener != null) {
                adapter.onIngredientClickListener.onIngredientClick(ingredients.get(0));
            }
            adapter.eventSender.send(EventCategory.CATALOG, "active_ingredient_search_for", ingredient, 0);
            adapter.eventSender.send(EventCategory.PRODUCT_CARD, "select_active_ingredient", ingredient, 0);
        });
    }

    /**
     * Builds the forms list with dividers and a vertical layout; clicks go through
     * handleFormClick.
     */
    private void setDosages(View page) {

        final ProductPagesAdapter adapter = this;
        DosageRecycleAdapter dosageAdapter = new DosageRecycleAdapter().setData(product.getForms())
                                                 .setOnItemClickListener(item -> adapter.handleFormClick(item));

        RecyclerView list = (RecyclerView) page.findViewById(R.id.forms_recycler_view);
        list.setHasFixedSize(true);
        DividerItemDecoration decoration = new DividerItemDecoration(list.getContext(), new LinearLayoutManager(list.getContext()).getOrientation());
        list.addItemDecoration(decoration);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // The adapter is attached 20 ms later through a Handler, so the list stays empty until
        // that message runs.
        new Handler().postDelayed(() -> list.setAdapter(dosageAdapter), 20);
    }

    /**
     * Forwards the form to the optional listener and always logs the selection with the form's
     * name and id.
     */
    private void handleFormClick(FormRealm item) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(item);
        }
        eventSender.send(EventCategory.PRODUCT_CARD, "select_product_form", item.getName(), item.getId());
    }

    /**
     * A price below 1, such as 0 or 0.5, hides the price, economy and status and, when the flag is
     * set, the order, discount, phone icon and minimum-amount views.
     */
    private void checkIsProductAGift() {
        if (product.getPrice() < 1) {
            if (isEaptekaApp) {
                // These fields are only bound when the flag is set, hence the guard.
                economyImageView.setVisibility(View.GONE);
                discountContainer.setVisibility(View.GONE);
                getOrderBlock.setVisibility(View.GONE);
                productMinAmount.setVisibility(View.GONE);
            }
            economyTextView.setVisibility(isEaptekaApp ? View.GONE : View.INVISIBLE);
            productPrice.setVisibility(View.GONE);
            productStatus.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the employee label only for an employee user; any exception, for example from getting
     * the user, is ignored and the label keeps its layout default.
     */
    private void setEmployeeField() {
        try {
            AuthPreferencesClient client = AuthPreferencesClient.getInstance();
            boolean isEmployee = client.getUser().isEmployee();
            if (isEmployee) {
                employee.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // silent
        }
    }
}
