/*
 * Runs the cart screen. It inflates its layout into the drawer base's container and hands cart
 * logic to a presenter, which is bound in onResume and unbound in onPause. The presenter drives
 * the screen back through the ICartActivity callbacks: cart contents, empty state, progress,
 * messages and dialogs. The bottom bar is taken out of the layout and given to the list adapter as
 * a footer; loyalty rows are built into it at runtime and found by a view tag equal to the loyalty
 * id, with their status text in a child tagged id plus "_text". A gift picked on another screen
 * comes back through onActivityResult and reaches the presenter on the next bindView.
 */
package ru.sylalio.library.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.loyalty.LoyaltyInteractorImpl;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.enums.MergeType;
import ru.sylalio.library.model.enums.WebViewURLs;
import ru.sylalio.library.model.native_classes.PromoCodeInfo;
import ru.sylalio.library.model.native_classes.Status;
import ru.sylalio.library.model.native_classes.loyalty.LoyaltyLocal;
import ru.sylalio.library.model.realm_classes.CartItemRealm;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.view.activity.auth.AuthorizationActivity;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.activity.order.UserInfoActivity;
import ru.sylalio.library.view.adapter.CartProductsRecyclerAdapter;
import ru.sylalio.library.view.presenter.CartPresenter;
import ru.sylalio.library.view.presenter.ICartPresenter;

public class CartActivity extends BaseNavigationDrawerActivity implements ICartActivity {
  /**
   * Request code checked in onActivityResult; the two keys below name the extras the gift screen
   * must return.
   */
  public static final int GIFT_REQUEST_CODE = 42;
  public static final String GIFT_PROMO_CODE = "gift_promo_code";
  public static final String GIFT_OFFER_ID = "gift_offer_id";
  /**
   * Display density, used to turn dp into pixels as (int)(dp * scale + 0.5f); for 36 dp at density
   * 2.0 that gives 72.5, truncated to 72.
   */
  private float scale;
  private View rootView;
  private TextView cartTopTextView;
  private View emptyState;
  private View progress;
  private TextView license;
  private TextView blockView;
  private View mainContainer;
  private RelativeLayout bottomBar;
  private RelativeLayout promoContainer;
  private RelativeLayout giftContainer;
  private View economyContainer;
  private TextView economyTextView;
  private TextView cartPriceTextView;
  private View totalContainer;
  private RecyclerView productListRecycler;
  /**
   * Holds only the most recently shown dialog, so the promo and loyalty dialogs and
   * showSnackbarMessage can dismiss whatever is open.
   */
  private AlertDialog dialog;
  private ICartPresenter iCartPresenter;
  private CartProductsRecyclerAdapter adapter;
  private LoyaltyInteractorImpl loyaltyInteractor;
  /**
   * Height in dp of each loyalty row built by createLoyaltyButtons.
   */
  public static final int BOTTOM_BAR_ELEMENT_HEIGHT = 36;
  /**
   * Set by onActivityResult and consumed then reset by onResume, so a gift is sent to the
   * presenter on only one bind.
   */
  private String giftPromoCode;
  private int giftOfferId;

  static {
    // Lets vector drawable resources be loaded through AppCompat; it runs once, when the class is
    // first loaded.
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
  }

  @Override
  public String getClassName() {
    return this.getClass().getSimpleName();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Read before initViews because the adapter is built with this density.
    scale = getResources().getDisplayMetrics().density;
    iCartPresenter = CartPresenter.getInstance(isEaptekaApp);
    loyaltyInteractor = LoyaltyInteractorImpl.getInstance();
    // Must follow the presenter and interactor setup, because the adapter is built with
    // loyaltyInteractor and its listeners call iCartPresenter.
    initViews();
    if (!isEaptekaApp) {
      toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
      economyContainer.setVisibility(View.GONE);
      totalContainer.setVisibility(View.GONE);
      license.setVisibility(View.VISIBLE);
      String key = getString(R.string.pharma_license_key);
      // The remote string holds escapes as literal text, a backslash then "n" or "u00A0"; the
      // regexes match that backslash and put in a real line separator or a non-breaking space, so
      // the four characters A\nB become two lines.
      String license = FirebaseRemoteConfig.getInstance().getString(key)
          .replaceAll("\\\\n", System.getProperty("line.separator"))
          .replaceAll("\\\\u00A0", "\u00A0");
      this.license.setText(license);
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Both containers stay hidden until the presenter answers with showCart or showEmptyState.
    if (emptyState != null) emptyState.setVisibility(View.GONE);
    mainContainer.setVisibility(View.GONE);
    // Returning from the gift screen, onActivityResult has already stored the gift before this
    // runs, so it reaches the presenter here; the reset stops a later resume from sending it
    // again.
    iCartPresenter.bindView(this, giftPromoCode, giftOfferId);
    giftPromoCode = "";
    giftOfferId = 0;
    navigationView.getMenu().findItem(R.id.nav_cart).setChecked(true);
    eventSender.trackScreen("CartActivity_deprecated");
  }

  @Override protected void onPause() {
    super.onPause();
    // Unbinding while paused keeps presenter callbacks from reaching a screen that is not in the
    // foreground.
    iCartPresenter.unbindView();
  }

  /**
   * Only the starting menu; showCart and showEmptyState later clear the toolbar menu and inflate
   * their own.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    if (!isEaptekaApp) {
      getMenuInflater().inflate(R.menu.menu_faq, menu);
    } else {
      getMenuInflater().inflate(R.menu.menu_empty, menu);
    }
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    //noinspection SimplifiableIfStatement
    if (isEaptekaApp) {
      if (id == R.id.clear_cart) {
        dialog = new AlertDialog.Builder(this)
            .setMessage(R.string.cart_screen_delete_all_from_cart)
            .setPositiveButton(R.string.cart_screen_delete,
                (dialog, which) -> iCartPresenter.clearCart())
            .setNegativeButton(R.string.cart_screen_cancel, (dialog, which) -> {
            })
            .show();
        return true;
      }
      if (id == R.id.share_cart) {
        // One less than the adapter's item count, with 0 when there is no adapter; the same number
        // is the label of all three sharing events.
        int length = adapter != null ? adapter.getItemCount() - 1 : 0;
        dialog = new AlertDialog.Builder(this)
            .setMessage(R.string.cart_screen_share_cart)
            .setPositiveButton("Да", (dialog, which) -> {
              iCartPresenter.shareCardPressed();
              eventSender.send(EventCategory.SHARING_CART, "accepted", String.valueOf(length), 0L);
            })
            .setNegativeButton("Нет", (dialog, which) -> {
              dialog.dismiss();
              eventSender.send(EventCategory.SHARING_CART, "canceled", String.valueOf(length), 0L);
            })
            .show();
        // Sent when the dialog opens; the "accepted" or "canceled" event follows from the button
        // the user picks.
        eventSender.send(EventCategory.SHARING_CART, "asked", String.valueOf(length), 0L);
        return true;
      }
    } else if (id == R.id.faq) {
      startActivityByClass(WebViewActivity.class, WebViewURLs.DELIVERY);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Called back by the presenter after shareCardPressed with the text list of items; any failure
   * while starting the chooser is swallowed, so nothing is shared.
   */
  @Override public void shareCart(String listToShare) {
    try {
      Intent sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, "Список товаров в моей корзине ЕАПТЕКА\n\n" + listToShare);
      startActivity(Intent.createChooser(sendIntent, "Поделиться корзиной"));
    } catch (Exception ignored) {
    }
  }

  /**
   * The block view and the spinner are always shown and hidden together.
   */
  @Override public void showProgress() {
    blockView.setVisibility(View.VISIBLE);
    progress.setVisibility(View.VISIBLE);
  }

  @Override public void hideProgress() {
    blockView.setVisibility(View.GONE);
    progress.setVisibility(View.GONE);
  }

  @Override public void showMessage(SpannableStringBuilder message, Status status) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Корзина")
        .setMessage(message)
        .setPositiveButton("Продолжить", (dialog, which) -> {
        });
    // The login button is added if either the message text contains the phrase meaning
    // "authorization required" or the status equals "need_auth".
    if (message.toString().contains("требуется авторизация")
        || (status != null && "need_auth".equals(status.getStatus()))) {
      builder.setNegativeButton("Авторизоваться", (dialog, which) -> {
        startActivity(new Intent(this, AuthorizationActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
      });
    }
    // Kept so showSnackbarMessage can dismiss it.
    dialog = builder.show();
  }

  @Override public void showSnackbarMessage(String message) {
    // Closes any open dialog first, so the snackbar is not left behind it.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
  }

  @Override public void showCart(RealmResults<CartItemRealm> results) {
    // The clear and share items used by onOptionsItemSelected come from this menu, which is only
    // shown while the cart has content.
    Menu menu = toolbar.getMenu();
    if (menu != null) {
      menu.clear();
      getMenuInflater().inflate(R.menu.menu_cart_clear_and_share, menu);
    }
    updateTopAndBottomBars(results);
    // The detached bottom bar is passed in as the footer on every refresh, so the totals and
    // loyalty rows set just above show at the end of the list.
    adapter.setData(results).addFooter(bottomBar);
    // The adapter is attached on the first call; later calls only notify it of the new data.
    if (productListRecycler.getAdapter() == null) {
      productListRecycler.setAdapter(adapter);
    } else {
      adapter.notifyDataSetChanged();
    }
    emptyState.setVisibility(View.GONE);
    mainContainer.setVisibility(View.VISIBLE);
  }

  @Override public void removeInvalidCartItems() {
    adapter.removeInvalidPositions();
  }

  /**
   * Empties the status text of every tagged row in the bottom bar, each row's text child being
   * found by the row tag plus "_text".
   */
  private void clearPromoCodes() {
    int childCount = bottomBar.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = bottomBar.getChildAt(i);
      String tag = (String) child.getTag();
      if (tag != null) {
        TextView tvActive = child.findViewWithTag(tag + "_text");
        if (tvActive != null) {
          tvActive.setText("");
        }
      }
    }
  }

  /**
   * Each key names a row; the "promo" row shows the code's own value, and every other row shows
   * the word meaning "Activated".
   */
  @Override public void showPromoCodesAndLoyaltyButtons(HashMap<String, PromoCodeInfo> activeLoyaltyAndPromoIds) {
    Set<String> keys = activeLoyaltyAndPromoIds.keySet();
    for (String key : keys) {
      String promoCodeText = "Активирована";
      if ("promo".equals(key)) {
        promoCodeText = activeLoyaltyAndPromoIds.get(key).getValue();
      }
      setLoyaltyButtonText(key, promoCodeText);
    }
  }

  @Override public void showEmptyState() {
    Menu menu = toolbar.getMenu();
    if (menu != null) {
      menu.clear();
      getMenuInflater().inflate(R.menu.menu_empty, menu);
    }
    // Drops stale rows from the adapter before the list is hidden.
    if (adapter != null) adapter.removeInvalidPositions();
    emptyState.setVisibility(View.VISIBLE);
    mainContainer.setVisibility(View.GONE);
    progress.setVisibility(View.GONE);
  }

  @Override public void makeOrder() {
    startActivity(new Intent(this, UserInfoActivity.class));
    overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
  }

  private void initViews() {
    RelativeLayout view = findViewById(R.id.activity_container);
    // With attachToRoot true, inflate returns the container itself, so rootView is the container
    // and every lookup below searches the inflated layout inside it.
    rootView = getInflater().inflate(R.layout.activity_cart, view, true);
    // A tap on an item opens its product screen, and amount changes go to the presenter together
    // with this activity.
    adapter = new CartProductsRecyclerAdapter(this, isEaptekaApp, scale, loyaltyInteractor)
        .setOnItemClickListener(this::startProductActivity)
        .setOnItemAmountChangedListener(
            (cartItemRealm, amount) -> iCartPresenter.changeItemAmount(this, cartItemRealm, amount));
    progress = rootView.findViewById(R.id.progress);
    blockView = rootView.findViewById(R.id.block_view);
    mainContainer = rootView.findViewById(R.id.main_container);
    TextView orderButton = rootView.findViewById(R.id.order_button);
    cartTopTextView = rootView.findViewById(R.id.cart_content_description);
    productListRecycler = rootView.findViewById(R.id.items_list);
    productListRecycler.setHasFixedSize(true);
    RecyclerView.ItemAnimator animator = productListRecycler.getItemAnimator();
    // Turning off change animations stops rows from cross-fading when only their amount or price
    // changes.
    if (animator instanceof SimpleItemAnimator) {
      ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
    }
    productListRecycler.setLayoutManager(new LinearLayoutManager(this));
    // Must run after the recycler is found, since the helper attaches to it.
    initRecyclerViewSwipeHandling();
    giftContainer = rootView.findViewById(R.id.gift_container);
    bottomBar = rootView.findViewById(R.id.bottom_bar);
    promoContainer = rootView.findViewById(R.id.promo_container);
    promoContainer.setOnClickListener(v -> showPromoCodeDialog());
    economyContainer = rootView.findViewById(R.id.economy_container);
    economyTextView = rootView.findViewById(R.id.economy_field);
    cartPriceTextView = rootView.findViewById(R.id.cart_price);
    totalContainer = rootView.findViewById(R.id.total_container);
    license = rootView.findViewById(R.id.license);
    // The bottom bar is taken out of its parent because a view can have only one parent, and
    // showCart hands it to the adapter as the footer.
    ViewGroup parentView = (ViewGroup) bottomBar.getParent();
    parentView.removeView(bottomBar);
    orderButton.setOnClickListener(view1 -> iCartPresenter.orderButtonPressed());
    emptyState = rootView.findViewById(R.id.empty_state_view);
  }

  /**
   * Swiping a product left or right removes it by setting its amount to 0 through the presenter.
   * Dragging is off, because there are no drag directions and onMove returns false.
   */
  private void initRecyclerViewSwipeHandling() {
    ItemTouchHelper.SimpleCallback swipeHandler =
        new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
          @Override public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Header and footer rows, including the bottom bar, get no swipe directions, so they
            // cannot be swiped.
            if (viewHolder instanceof CartProductsRecyclerAdapter.HeaderFooterViewHolder) {
              return 0;
            }
            return super.getSwipeDirs(recyclerView, viewHolder);
          }

          @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            int position = viewHolder.getAdapterPosition();
            CartItemRealm itemPosition = adapter.getItem(position);
            iCartPresenter.changeItemAmount(CartActivity.this, itemPosition.getProduct(), 0);
          }

          @Override public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
          }

          @Override public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Fades the row as it moves: alpha is 1 at rest, 0.5 when the row has moved half its
            // width, and 0 at full width.
            float alpha = 1 - (Math.abs(dX) / viewHolder.itemView.getWidth());
            viewHolder.itemView.setAlpha(alpha);
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
          }
        };
    ItemTouchHelper helper = new ItemTouchHelper(swipeHandler);
    helper.attachToRecyclerView(productListRecycler);
  }

  /**
   * Asks for a promo code. The filter upper-cases what is typed, the keyboard is forced open, a
   * blank or whitespace-only code is ignored, and a valid one is sent to the presenter under the
   * "promo" id with 0.
   */
  private void showPromoCodeDialog() {
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    View dialogView = getLayoutInflater().inflate(R.layout.dialog_promo_code, null);
    builder.setView(dialogView);
    Button btnYes = dialogView.findViewById(R.id.btn_yes);
    Button btnNo = dialogView.findViewById(R.id.btn_no);
    EditText promoYoEditText = dialogView.findViewById(R.id.promo_code);
    promoYoEditText.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
    dialog = builder.show();
    // A transparent window background lets the dialog layout's own shape show.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
    if (imm != null) {
      // Forces the keyboard open at once for typing the code.
      imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    btnYes.setOnClickListener(view -> {
      String promoCode = promoYoEditText.getText().toString();
      if (!promoCode.trim().isEmpty()) {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null && imm != null) {
          // The keyboard is hidden before the dialog closes, so it does not stay open over the
          // cart.
          imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
        }
        iCartPresenter.checkPromoCode("promo", promoCode, 0);
        dialog.dismiss();
      }
    });
    btnNo.setOnClickListener(v -> dialog.dismiss());
  }

  @Override public void showSyncDialog(int items) {
    String productsWordform = LangUtils.getProductsWordform(items);
    // A count of 0 or 1 uses the singular phrase and any larger count the plural; the number's
    // word form comes from LangUtils.
    String productString = items <= 1 ? "этот товар" : "эти товары";
    String message = getString(R.string.cart_dialog_message, items, productsWordform, productString);
    dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.cart_screen_title)
        .setMessage(message)
        .setPositiveButton("Объединить", (dialog, which) -> iCartPresenter.mergeCarts(MergeType.MERGE))
        .setNegativeButton("Отмена", (dialog, which) -> iCartPresenter.mergeCarts(MergeType.STAY_UNSYNC))
        .setOnCancelListener(dialog -> iCartPresenter.mergeCarts(MergeType.STAY_UNSYNC))
        .show();
  }

  @Override public void showNoActiveProductsDialog() {
    // Покажем предупреждение, что не все товары активны
    dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.cart_screen_title)
        .setMessage(R.string.cart_dialog_not_active_message)
        .setPositiveButton("Удалить", (dialog, which) -> {
          // The presenter removes the inactive products and continues to the order.
          iCartPresenter.deleteNotActiveProductsAndMakeOrder(this);
          eventSender.send(EventCategory.CART, "no_active_product_dialog_delete");
        })
        .setNegativeButton("Закрыть", (dialog, which) -> {
          eventSender.send(EventCategory.CART, "no_active_product_dialog_go_back");
          dialog.dismiss();
        })
        .show();
  }

  /**
   * Shows the activation dialog for one loyalty program, using its local data for text and colors.
   * For one specific loyalty id the background is a drawable named by the stored file name without
   * ".png", falling back to the first color, and the button takes the second color. The dialog is
   * not dismissed here; a later dialog or showSnackbarMessage closes it.
   */
  private void showLoyaltyDialog(final String loyaltyId) {
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    View dialogView = getLayoutInflater().inflate(R.layout.dialog_loyalty, null);
    builder.setView(dialogView);
    Button btnYes = dialogView.findViewById(R.id.btn);
    LoyaltyLocal loyaltyLocal = loyaltyInteractor.getLoyaltyLocalById(loyaltyId);
    if ("EliLilly".equals(loyaltyId)) {
      View background = dialogView.findViewById(R.id.background_view);
      if (!loyaltyLocal.getPlate_background().trim().isEmpty()) {
        int res = getResources().getIdentifier(
            loyaltyLocal.getPlate_background().replace(".png", ""),
            "drawable",
            getPackageName());
        // getIdentifier returns 0 when no such drawable exists, so the first color is used
        // instead.
        if (res > 0) {
          background.setBackground(ContextCompat.getDrawable(getApplicationContext(), res));
        } else background.setBackgroundColor(Color.parseColor(loyaltyLocal.getFirst_color()));
      } else background.setBackgroundColor(Color.parseColor(loyaltyLocal.getFirst_color()));
      btnYes.setBackgroundColor(Color.parseColor(loyaltyLocal.getSecond_color()));
    }
    if (!loyaltyLocal.getDialog_activate_text().trim().isEmpty()) {
      TextView tvActivatePromo = dialogView.findViewById(R.id.activate_text);
      tvActivatePromo.setText(loyaltyLocal.getDialog_activate_text());
    }
    View mainContainer = dialogView.findViewById(R.id.main_container);
    EditText promoCode = dialogView.findViewById(R.id.card_code);
    CheckBox checkBox = dialogView.findViewById(R.id.check_box);
    // When the box is checked, the keyboard is hidden and the container slides up 100 dp after a
    // 400 ms delay; when it is unchecked, the container slides back to y 0.
    checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
      if (isChecked) {
        InputMethodManager imm = (InputMethodManager) promoCode.getContext()
            .getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.hideSoftInputFromWindow(promoCode.getWindowToken(), 0);
        }
        mainContainer.animate()
            .y(-100 * scale)
            .setStartDelay(400);
      } else {
        mainContainer.animate().y(0);
      }
    });
    TextView tvCheckboxText = dialogView.findViewById(R.id.check_box_text);
    // Tapping the label toggles the box as well.
    tvCheckboxText.setOnClickListener(v -> checkBox.setChecked(!checkBox.isChecked()));
    dialog = builder.show();
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    btnYes.setOnClickListener(view -> {
      String promo = promoCode.getText().toString();
      // When the box is checked, a fixed word meaning "booklet" is sent instead of a code;
      // otherwise a non-blank typed code is sent, and a blank one is ignored.
      if (checkBox.isChecked()) {
        iCartPresenter.checkPromoCode(loyaltyId, "буклет", 0);
      } else if (!promo.trim().isEmpty()) {
        iCartPresenter.checkPromoCode(loyaltyId, promo, 0);
      }
    });
  }

  /**
   * Only the first row whose tag equals the id and which has a matching text child is updated; an
   * id with no row changes nothing.
   */
  private void setLoyaltyButtonText(String loyaltyId, String text) {
    int childCount = bottomBar.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = bottomBar.getChildAt(i);
      String tag = (String) child.getTag();
      if (tag != null && tag.equals(loyaltyId)) {
        TextView tvActive = child.findViewWithTag(loyaltyId + "_text");
        if (tvActive != null) {
          tvActive.setText(text);
          return;
        }
      }
    }
  }

  /**
   * Counts only active products. Two active items priced 100 with amount 2 and old price 120 give
   * 2 items, a total of 200 and savings of (120 - 100) * 2 = 40; inactive items add nothing.
   */
  private void updateTopAndBottomBars(RealmResults<CartItemRealm> results) {
    setLoyalty(results);
    double totalPrice = 0;
    double totalEconomy = 0;
    int items = 0;
    for (CartItemRealm item : results) {
      if (item.getProduct().isActive()) {
        items += item.getAmount();
        totalPrice += item.getCartItemPrice() * item.getAmount();
        totalEconomy += (item.getProduct().getOldPrice() - item.getCartItemPrice()) * item.getAmount();
      }
    }
    String itemsString = LangUtils.getProductsWordform(items);
    // The top line shows the item count with its word form when isEaptekaApp is set; otherwise it
    // shows "ORDER SUM:" with the total in roubles.
    String cartContentString = isEaptekaApp ?
        getString(R.string.cart_screen_content_description, items, itemsString) :
        "СУММА ЗАКАЗА: " + LangUtils.numberToRoubles(this, totalPrice);
    cartTopTextView.setText(cartContentString);
    cartPriceTextView.setText(LangUtils.numberToRoubles(this, totalPrice));
    economyTextView.setText(LangUtils.numberToRoubles(this, totalEconomy));
  }

  /**
   * Collects the distinct card ids of the cart's products in cart order. With no ids, every
   * loyalty row is hidden; otherwise missing rows are built.
   */
  private void setLoyalty(RealmResults<CartItemRealm> results) {
    ArrayList<String> idsArray = new ArrayList<>();
    for (CartItemRealm item : results) {
      ProductRealm product = item.getProduct();
      if (product.getCard() != null && !idsArray.contains(product.getCard().getId()))
        idsArray.add(product.getCard().getId());
    }
    if (idsArray.size() > 0) {
      createLoyaltyButtons(idsArray);
    } else {
      removeAllLoyaltyButtons();
    }
  }

  /**
   * Hides tagged rows, except the "promo" one, rather than removing them;
   * removeLoyaltyIdsWithExistingButtons shows them again when their id comes back.
   */
  private void removeAllLoyaltyButtons() {
    for (int index = 0; index < bottomBar.getChildCount(); index++) {
      View loyaltyBtn = bottomBar.getChildAt(index);
      String tag = (String) loyaltyBtn.getTag();
      if (tag != null && !"promo".equals(tag)) {
        loyaltyBtn.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void removeLoyaltyButtonById(@NonNull String loyaltyId) {
    // найдем лояльность в нижней панельке и уберем ее
    View child;
    // Only the first row tagged with this id is hidden.
    for (int index = 0; index < bottomBar.getChildCount(); index++) {
      child = bottomBar.getChildAt(index);
      // id лояльности хранится в поле тег вью
      if (loyaltyId.equals(child.getTag())) {
        // скроем лояльность
        child.setVisibility(View.GONE);
        break;
      }
    }
  }

  /**
   * Builds a row only for ids that have no row yet and do have local data. Each row records five
   * ids in order (row, title, icon, status text, divider), so ids.get(i * 5) is the row built for
   * index i.
   */
  private void createLoyaltyButtons(ArrayList<String> products) {
    ArrayList<Integer> ids = new ArrayList<>();
    ArrayList<String> loyaltyIds = removeLoyaltyIdsWithoutLocalData(removeLoyaltyIdsWithExistingButtons(products));
    // The anchor is the last tagged row that is not "promo", found by scanning from the end, or
    // the promo container when there is none.
    int lastRowId = R.id.promo_container;
    for (int index = bottomBar.getChildCount() - 1; index >= 0; index--) {
      String tag = (String) bottomBar.getChildAt(index).getTag();
      if (tag != null && !"promo".equals(tag)) {
        lastRowId = bottomBar.getChildAt(index).getId();
        break;
      }
    }
    // Seed for the fallback ids used below API 17: the first row gets 101, its children 102 to
    // 105, and the next row starts at 106.
    int previousId = 100;
    for (int i = 0; i < loyaltyIds.size(); i++) {
      LoyaltyLocal loyaltyLocal = loyaltyInteractor.getLoyaltyLocalById(loyaltyIds.get(i));
      if (loyaltyLocal != null && loyaltyLocal.getId().length() > 0) {
        // 36 dp, 8 dp and 16 dp turned into rounded pixels.
        int height = (int) (BOTTOM_BAR_ELEMENT_HEIGHT * scale + 0.5f);
        int padding8 = (int) (8 * scale + 0.5f);
        int padding16 = (int) (16 * scale + 0.5f);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams relativeLayoutParams =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        relativeLayoutParams.addRule(RelativeLayout.BELOW, lastRowId);
        relativeLayout.setBackgroundColor(Color.WHITE);
        int relativeLayoutId = getUniqueViewId(previousId);
        ids.add(relativeLayoutId);
        relativeLayout.setId(relativeLayoutId);
        // The tag is the loyalty id; the click listener, setLoyaltyButtonText and
        // removeLoyaltyButtonById all find the row by it.
        relativeLayout.setTag(loyaltyIds.get(i));
        relativeLayout.setOnClickListener(view -> showLoyaltyDialog(view.getTag().toString()));

        TextView toolbarTitle = new TextView(this);
        toolbarTitle.setText(loyaltyLocal.getToolbar_title());
        RelativeLayout.LayoutParams rl2Params =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl2Params.addRule(RelativeLayout.CENTER_VERTICAL);
        rl2Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl2Params.setMargins(padding16, 0, 0, 0);
        toolbarTitle.setTextColor(Color.BLACK);
        toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        toolbarTitle.setMaxLines(1);
        toolbarTitle.setEllipsize(TextUtils.TruncateAt.END);
        int toolbarTitleId = getUniqueViewId(relativeLayoutId);
        ids.add(toolbarTitleId);
        toolbarTitle.setId(toolbarTitleId);
        relativeLayout.addView(toolbarTitle, rl2Params);

        ImageView toolbarIcon = new ImageView(this);
        RelativeLayout.LayoutParams rl3Params =
            new RelativeLayout.LayoutParams(padding16, padding16);
        rl3Params.setMargins(padding8, 0, 0, 0);
        rl3Params.addRule(RelativeLayout.RIGHT_OF, toolbarTitleId);
        rl3Params.addRule(RelativeLayout.CENTER_VERTICAL);
        toolbarIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The icon is found by its stored file name without ".png"; a result of 0 means there is
        // no such drawable, and the icon is left empty.
        int logo = getResources().getIdentifier(
            loyaltyLocal.getIcon().replace(".png", ""),
            "drawable",
            getPackageName());
        if (logo > 0) toolbarIcon.setImageResource(logo);
        int toolbarIconId = getUniqueViewId(toolbarTitleId);
        ids.add(toolbarIconId);
        toolbarIcon.setId(toolbarIconId);
        relativeLayout.addView(toolbarIcon, rl3Params);

        TextView tvActivate = new TextView(this);
        // Tagged id plus "_text" so setLoyaltyButtonText and clearPromoCodes can find it; the hint
        // meaning "Activate" shows until text is set.
        tvActivate.setTag(loyaltyIds.get(i) + "_text");
        tvActivate.setHint("Активировать");
        tvActivate.setHintTextColor(Color.parseColor("#989898"));
        RelativeLayout.LayoutParams rl4Params =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl4Params.addRule(RelativeLayout.CENTER_VERTICAL);
        rl4Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl4Params.setMargins(0, 0, padding16, 0);
        tvActivate.setTextColor(Color.parseColor("#000000"));
        tvActivate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvActivate.setMaxLines(1);
        tvActivate.setEllipsize(TextUtils.TruncateAt.END);
        int tvActivateId = getUniqueViewId(toolbarIconId);
        ids.add(tvActivateId);
        tvActivate.setId(tvActivateId);
        relativeLayout.addView(tvActivate, rl4Params);

        // A divider about 1 dp high, drawn across the top of the row.
        int divider = (int) (scale + 0.5f);
        View view = new View(this);
        RelativeLayout.LayoutParams rl5Params =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, divider);
        rl5Params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        view.setBackgroundColor(Color.parseColor("#ECEFF1"));
        // The divider's id becomes previousId, so the next row's fallback ids continue after it.
        previousId = getUniqueViewId(tvActivateId);
        ids.add(previousId);
        view.setId(previousId);
        relativeLayout.addView(view, rl5Params);

        bottomBar.addView(relativeLayout, relativeLayoutParams);
        // The first new row goes below the last existing loyalty row, or below `promo_container`
        // when there is none, and the economy block moves below it. Each later row is re-anchored below the previous row,
        // and the economy block moves below the newest one.
        if (i == 0) {
          RelativeLayout.LayoutParams economyContainerLayoutParams =
              (RelativeLayout.LayoutParams) economyContainer.getLayoutParams();
          economyContainerLayoutParams.addRule(RelativeLayout.BELOW, relativeLayout.getId());
          economyContainer.setLayoutParams(economyContainerLayoutParams);
        } else {
          RelativeLayout.LayoutParams economyContainerLayoutParams =
              (RelativeLayout.LayoutParams) economyContainer.getLayoutParams();
          // For i = 2, ids.get(10) is this row and ids.get(5) is the row built before it.
          economyContainerLayoutParams.addRule(RelativeLayout.BELOW, bottomBar.findViewById(ids.get(i * 5)).getId());
          economyContainer.setLayoutParams(economyContainerLayoutParams);
          RelativeLayout.LayoutParams relativeLayoutParams2 =
              (RelativeLayout.LayoutParams) bottomBar.findViewById(ids.get(i * 5)).getLayoutParams();
          relativeLayoutParams2.addRule(RelativeLayout.BELOW, bottomBar.findViewById(ids.get((i - 1) * 5)).getId());
          bottomBar.findViewById(ids.get(i * 5)).setLayoutParams(relativeLayoutParams2);
        }
      }
    }
  }

  /**
   * Also shows again any existing row whose tag is still in the list, undoing
   * removeAllLoyaltyButtons. It returns the ids that have no tagged row; when the bar has no
   * tagged children, it returns the input list itself.
   */
  private ArrayList<String> removeLoyaltyIdsWithExistingButtons(ArrayList<String> loyaltyIds) {
    int childCount = bottomBar.getChildCount();
    ArrayList<String> tags = new ArrayList<>();
    for (int index = 0; index < childCount; index++) {
      View child = bottomBar.getChildAt(index);
      String tag = (String) child.getTag();
      if (tag != null) tags.add(tag);
      if (tag != null && loyaltyIds.contains(tag)) child.setVisibility(View.VISIBLE);
    }
    if (tags.size() > 0) {
      ArrayList<String> withoutExists = new ArrayList<>();
      for (String loyaltyId : loyaltyIds) {
        if (!tags.contains(loyaltyId)) withoutExists.add(loyaltyId);
      }
      return withoutExists;
    }
    return loyaltyIds;
  }

  /**
   * Keeps only ids whose local data exists and has a non-empty id, the same check
   * createLoyaltyButtons repeats per row.
   */
  private ArrayList<String> removeLoyaltyIdsWithoutLocalData(ArrayList<String> loyaltyIds) {
    ArrayList<String> existedLoyaltyIds = new ArrayList<>();
    for (String loyaltyId : loyaltyIds) {
      LoyaltyLocal loyaltyLocal = loyaltyInteractor.getLoyaltyLocalById(loyaltyId);
      if (loyaltyLocal != null && loyaltyLocal.getId().length() > 0) {
        existedLoyaltyIds.add(loyaltyId);
      }
    }
    return existedLoyaltyIds;
  }

  private int getUniqueViewId(int previous) {
    // From API 17 the platform generates a unique id; below that, the next id is previous + 1.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? View.generateViewId() : previous + 1;
  }

  /**
   * The gift container opens the gift chooser and waits for its result under GIFT_REQUEST_CODE.
   */
  @Override public void showGiftButton() {
    giftContainer.setVisibility(View.VISIBLE);
    giftContainer.setOnClickListener(v -> {
	    Intent intent = new Intent(this, ChoseGiftActivity.class);
	    startActivityForResult(intent, GIFT_REQUEST_CODE);
    });
  }

  @Override public void hideGiftButton() {
    giftContainer.setVisibility(View.GONE);
    // The listener is cleared too, so the hidden container holds no reference to this activity.
    giftContainer.setOnClickListener(null);
  }

  @Override
  public void showPromoCodeButton() {
    // Clears all status texts in the bottom bar before the promo row is shown again.
    clearPromoCodes();
    promoContainer.setVisibility(View.VISIBLE);
  }

  @Override
  public void hidePromoCodeButton() {
    promoContainer.setVisibility(View.GONE);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only an OK result for the gift request with both extras present is stored; onResume passes
    // it to the presenter.
    if (resultCode == RESULT_OK && requestCode == GIFT_REQUEST_CODE) {
      if (data.hasExtra(GIFT_PROMO_CODE) && data.hasExtra(GIFT_OFFER_ID)) {
        giftPromoCode = data.getStringExtra(GIFT_PROMO_CODE);
        giftOfferId = data.getIntExtra(GIFT_OFFER_ID, 0);
      }
    }
  }
}
