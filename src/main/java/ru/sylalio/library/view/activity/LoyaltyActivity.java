/*
 * Shows one loyalty program's terms for a single product. The launching intent carries a program
 * id and a product id. getData resolves them into loyaltyLocal and offerId, and every later method
 * reads those two fields, so onCreate stops before building views if getData finished the
 * activity. initAndFillView builds a horizontal carousel of condition cards that two tabs switch
 * between, using isHasCart as the current tab. A price table is filled from the rows handed to an
 * OnLoyaltyReceived callback. The toolbar and top plate are styled from the same local program
 * description.
 */
package ru.sylalio.library.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.loyalty.LoyaltyInteractor;
import ru.sylalio.library.interactor.loyalty.LoyaltyInteractorImpl;
import ru.sylalio.library.interactor.loyalty.OnLoyaltyReceived;
import ru.sylalio.library.model.native_classes.loyalty.CardType;
import ru.sylalio.library.model.native_classes.loyalty.Loyalty;
import ru.sylalio.library.model.native_classes.loyalty.LoyaltyLocal;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.adapter.LoyaltyRecyclerAdapter;

public class LoyaltyActivity extends BaseNavigationDrawerActivity {

    /**
     * Obtained in onCreate before getData, because getData looks up the local program description
     * through it.
     */
    private LoyaltyInteractor loyaltyInteractor;

    /**
     * Set by getData and read by every view-building and click method afterwards.
     */
    private LoyaltyLocal loyaltyLocal;
    /**
     * Product id from the "extra_order" extra, used both to request the table rows and to read the
     * product name from Realm.
     */
    private int offerId;

    private RecyclerView recyclerView;

    private TextView topPlate, hasCart, noCart, name;
    /**
     * Starts true because initAndFillView loads the adapter with the has_cart list; the click
     * handlers use it to ignore a tap on the tab that is already selected.
     */
    private boolean isHasCart = true;

    private LoyaltyRecyclerAdapter adapter;

    /**
     * Both widths are in dp and are converted to pixels with the display density wherever they
     * size a view.
     */
    public static final int FIRST_COLUMN_WIDTH = 150;
    public static final int SMALL_COLUMN_WIDTH = 100;

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loyaltyInteractor = LoyaltyInteractorImpl.getInstance();

        // getData calls finish() when an extra is missing, leaving loyaltyLocal unset; the
        // isFinishing check keeps initAndFillView from dereferencing it.
        getData();
        if (isFinishing())
            return;
        initAndFillView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventsImpl.getInstance().trackScreen("LoyaltyActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dropping the cached callback makes getOnLoyaltyReceived build a fresh one the next time
        // it is asked.
        onLoyaltyReceived = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    /**
     * Both "param_loyalty" and "extra_order" must be present; if either is missing the activity
     * finishes and no field is filled.
     */
    private void getData() {
        if (getIntent().hasExtra("param_loyalty")) {
            String loyaltyId = getIntent().getExtras().getString("param_loyalty");
            if (getIntent().hasExtra("extra_order")) {
                offerId = getIntent().getExtras().getInt("extra_order");
                loyaltyLocal = loyaltyInteractor.getLoyaltyLocalById(String.valueOf(loyaltyId));
            } else {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }
    }

    private void initAndFillView() {
        RelativeLayout parent = (RelativeLayout) findViewById(R.id.activity_container);
        LayoutInflater inflater = getInflater();
        // Attaching the layout to the container is what lets the findViewById calls below find its
        // views.
        inflater.inflate(R.layout.activity_loyalty, parent, true);

        // The full-conditions button stays visible only when the inherited app flag is set.
        if (!isEaptekaApp)
            findViewById(R.id.full_conditions_button).setVisibility(View.GONE);

        topPlate = (TextView) findViewById(R.id.top_plate);
        hasCart = (TextView) findViewById(R.id.has_cart);
        noCart = (TextView) findViewById(R.id.no_cart);
        name = (TextView) findViewById(R.id.name);
        hasCart.setText(loyaltyLocal.getHas_cart_text());
        noCart.setText(loyaltyLocal.getNo_cart_text());

        // The carousel starts on the has_cart list, matching the initial value of isHasCart.
        adapter = new LoyaltyRecyclerAdapter().setData(loyaltyLocal.getHas_cart(), loyaltyLocal.getTutorial_circle_color());
        recyclerView = (RecyclerView) findViewById(R.id.conditions_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is posted to this thread's looper and attached 20 ms later, so the carousel
        // stays empty until then.
        new Handler().postDelayed(() -> recyclerView.setAdapter(adapter), 20);

        createLoyaltyDetailsTable();
        setToolbar();
        setTopPlate();
    }

    /**
     * Requests the table rows for offerId and this program's id. On success it sets the product
     * name from the local Realm product and builds the table; when no rows arrive nothing is
     * drawn.
     */
    private void createLoyaltyDetailsTable() {
        LoyaltyInteractorImpl loyaltyInteractorImpl = LoyaltyInteractorImpl.getInstance();
        loyaltyInteractorImpl.getLoyaltyById(offerId,loyaltyLocal.getId(),new OnLoyaltyReceived() {
            @Override
            public void onLoyaltyReceived(ArrayList<Loyalty> loyaltyArrayList) {
                ProductRealm offerLocal = RealmClientFactory.getRealmClient().getProductById(offerId);
                name.setText(offerLocal.getName());
                addTablayout(loyaltyArrayList);
            }

            @Override
            public void onNoLoyaltyReceived() {
            }
        });
    }

    private OnLoyaltyReceived onLoyaltyReceived;

    /**
     * Lazily builds and caches a callback that behaves like the one in createLoyaltyDetailsTable;
     * onPause clears the cache.
     */
    private OnLoyaltyReceived getOnLoyaltyReceived() {
        if (onLoyaltyReceived == null) {
            onLoyaltyReceived = new OnLoyaltyReceived() {
                @Override
                public void onLoyaltyReceived(ArrayList<Loyalty> loyaltyArrayList) {
                    ProductRealm offerLocal = RealmClientFactory.getRealmClient().getProductById(offerId);
                    name.setText(offerLocal.getName());
                    addTablayout(loyaltyArrayList);
                }

                @Override
                public void onNoLoyaltyReceived() {
                }
            };
        }
        return onLoyaltyReceived;
    }

    /**
     * Builds a header row, then one row per Loyalty. Columns are the name, the regular price, and
     * one column per card type of the first element. The list must not be empty, since the first
     * element sizes the header.
     */
    private void addTablayout(ArrayList<Loyalty> loyaltyArrayList1) {
        ArrayList<Loyalty> loyaltyArrayList = loyaltyArrayList1;
        // For this program only the card type "008" is shown
        if ("EliLilly".equals(loyaltyLocal.getId())) {
            // Each Loyalty is changed in place: if it has a card type "008", its types are cut
            // down to that one; a Loyalty without one keeps all its types.
            ArrayList<Loyalty> modifiedLoyaltyArrayList = new ArrayList<>();
            for (Loyalty loyalty : loyaltyArrayList1) {
                for (CardType cardType : loyalty.getCard_types()) {
                    if ("008".equals(cardType.getType())) {
                        loyalty.setCard_types(new CardType[]{cardType});
                        break;
                    }
                }
                modifiedLoyaltyArrayList.add(loyalty);
            }
            loyaltyArrayList = modifiedLoyaltyArrayList;
        }

        TableLayout tablayout = (TableLayout)findViewById(R.id.tablayout);
        tablayout.setStretchAllColumns(true);

        TableRow tableRow0 = new TableRow(this);

        // Pixel sizes use value * density + 0.5 truncated, which rounds to nearest; for example,
        // 64 dp at density 2.0 gives 128.5, stored as 128.
        final float scale = getResources().getDisplayMetrics().density;

// Создание шапки таблицы
        int rowHeight = (int) (64 * scale + 0.5f);
        int balanceWidth = (int) (SMALL_COLUMN_WIDTH * scale + 0.5f);
        // The count adds one for the regular-price column. The result is in dp and is multiplied
        // by scale again where it sets view widths.
        int firstColumnWidth = getFirstColumnWidth(loyaltyArrayList.get(0).getCard_types().length + 1);
        int padding = (int) (8 * scale + 0.5f);

        // One params object, full width and rowHeight tall with vertical centering, is shared by
        // every cell added with it.
        TableRow.LayoutParams paramsRowList = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, rowHeight);
        paramsRowList.gravity = Gravity.CENTER_VERTICAL;

        TextView firstCellRowZero = new TextView(this);
        firstCellRowZero.setText("ДОЗИРОВКА");
        firstCellRowZero.setTypeface(null, Typeface.BOLD);
        firstCellRowZero.setTextColor(Color.BLACK);
        firstCellRowZero.setBackgroundColor(Color.parseColor("#cbcbcb"));
        firstCellRowZero.setMinWidth((int) (firstColumnWidth * scale + 0.5f));
        firstCellRowZero.setPadding(padding, padding, padding, padding);
        firstCellRowZero.setGravity(Gravity.CENTER);

        String  balanceColor;

        // With a single card-type column the regular-price header takes the program's first color;
        // with two or more it is a fixed dark grey.
        if (loyaltyArrayList.get(0).getCard_types().length < 2)
            balanceColor = loyaltyLocal.getFirst_color();
        else
            balanceColor = "#4a4a4a";

        TextView balance = new TextView(this);
        balance.setText("ОБЫЧНАЯ\nЦЕНА");
        balance.setTextColor(Color.WHITE);
        balance.setTypeface(null, Typeface.BOLD);
        balance.setBackgroundColor(Color.parseColor(balanceColor));
        balance.setHeight(rowHeight);
        balance.setMinWidth(balanceWidth);
        balance.setGravity(Gravity.CENTER);

// Добавляем первые ячейки таблицы
        tableRow0.addView(firstCellRowZero, paramsRowList);
        tableRow0.addView(balance);

        for (int i = 0; i < loyaltyArrayList.get(0).getCard_types().length; i++) {
            CardType cardType = loyaltyArrayList.get(0).getCard_types()[i];

            String  headerColor;
            // With one card type, i = 0 gives (0 + 1) % 2 = 1, so that column gets the second
            // color and differs from the regular-price header. With two or more, even indexes get
            // the first color and odd ones the second; three types give first, second, first.
            if (loyaltyArrayList.get(0).getCard_types().length < 2) {
                headerColor = (i + 1) % 2 == 0 ? loyaltyLocal.getFirst_color() :
                        loyaltyLocal.getSecond_color();

            } else {
                headerColor = (i % 2 == 0 ? loyaltyLocal.getFirst_color() :
                        loyaltyLocal.getSecond_color());
            }

            TextView rowHeader = new TextView(this);
            // Names are uppercased before the replacements, so the search strings are matched in
            // uppercase.
            String cardName = cardType.getName().toUpperCase()
                    .replace("ПРИВЕЛИГИРОВАННАЯ","ПРИВИЛЕГ.")
                    .replace("КАРТА \"ВАШЕ ПРОСТОЕ РЕШЕНИЕ\"", "ЦЕНА ПО КАРТЕ");
            rowHeader.setText(cardName);
            rowHeader.setTextColor(Color.WHITE);
            rowHeader.setTypeface(null, Typeface.BOLD);
            rowHeader.setBackgroundColor(Color.parseColor(headerColor));
            rowHeader.setHeight(rowHeight);
            rowHeader.setWidth(balanceWidth);
            rowHeader.setGravity(Gravity.CENTER);
// Добавляем шапку к заголовочной строке
            tableRow0.addView(rowHeader, paramsRowList);
        }

        tablayout.addView(tableRow0);

        for (int i = 0; i < loyaltyArrayList.size(); i++) {
            Loyalty loyalty = loyaltyArrayList.get(i);

            String rowColor;
            TableRow rowProduct = new TableRow(this);
            // Alternate rows are striped: even indexes white, odd ones light blue.
            if (i % 2 == 0) {
                rowColor = "#FFFFFF";
            } else {
                rowColor = "#ECFAFF";
            }

            // This local TextView hides the field of the same name, so the product name shown
            // above the table is not touched.
            TextView name = new TextView(this);
            name.setText(loyalty.getName());
            name.setWidth((int) (firstColumnWidth * scale + 0.5f));
            name.setMaxLines(3);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setTextColor(Color.parseColor("#4a4a4a"));
            name.setBackgroundColor(Color.parseColor(rowColor));
            name.setMinWidth((int) (firstColumnWidth * scale + 0.5f));
            name.setPadding(padding, (int) (4 * scale + 0.5f), padding, padding);
            name.setGravity(Gravity.CENTER_VERTICAL);

            TextView dosage = new TextView(this);
            // Despite its name, this cell holds the row's regular price formatted as roubles.
            dosage.setText(LangUtils.numberToRoubles(LoyaltyActivity.this,loyalty.getPrice()));
            dosage.setTextColor(Color.BLACK);
            dosage.setTypeface(null, Typeface.BOLD);

            dosage.setBackgroundColor(Color.parseColor(rowColor));
            dosage.setHeight(rowHeight);
            dosage.setMinWidth(balanceWidth);
            dosage.setGravity(Gravity.CENTER);

// Добавляем ячейки названия данных к строке таблицы
            rowProduct.addView(name, paramsRowList);
            rowProduct.addView(dosage);

            // The bound comes from this row's own card types, so a row with fewer types than the
            // first row gets fewer cells than the header has.
            for (int c = 0; c < loyaltyArrayList.get(i).getCard_types().length; c++) {
                CardType cardType = loyalty.getCard_types()[c];

// Создание ячеек таблицы данных
                TextView drug_item = new TextView(this);
                String formatedPrice = LangUtils.numberToRoubles(LoyaltyActivity.this,cardType.getValue());
                // A buy count of 0 shows just the bold price. Otherwise the cell shows three
                // lines, price, "после" and the count, and only the price is bold: a formatted
                // price of length 5 makes the span cover characters 0 to 5.
                if (cardType.getBuy_count() == 0) {
                    drug_item.setText(formatedPrice);
                    drug_item.setTypeface(null, Typeface.BOLD);
                } else {
                    String countString = String.valueOf(cardType.getBuy_count() + " покупок");
                    String total = formatedPrice + "\nпосле\n" + countString;
                    Spannable spannable = new SpannableString(total);
                    int len = formatedPrice.length();
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    drug_item.setText(spannable);

                }


                drug_item.setTextColor(Color.BLACK);
                drug_item.setBackgroundColor(Color.parseColor(rowColor));
                drug_item.setHeight(rowHeight);
                drug_item.setWidth(balanceWidth);
                drug_item.setGravity(Gravity.CENTER);
// Добавляем ячейки к строке таблицы
                rowProduct.addView(drug_item, paramsRowList);
            }

            //Добавляем созданную строку
            tablayout.addView(rowProduct);
        }
    }

    /**
     * Compares the table's total width in pixels with the screen width. If the table fits, the
     * first column takes all the spare width, converted to dp; otherwise it keeps
     * FIRST_COLUMN_WIDTH. Example: density 2.0 and columnCount 2 give (150 + 200) * 2 = 700; on a
     * 1080 px screen diff is 380 and the result is 150 + 190 = 340.
     */
    private int getFirstColumnWidth(int columnCount) {
        // The total width is first-column dp plus one SMALL_COLUMN_WIDTH per column, converted to
        // pixels and truncated.
        int width = (int) ((FIRST_COLUMN_WIDTH + SMALL_COLUMN_WIDTH * columnCount) * getResources().getDisplayMetrics().density);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        if (width < screenWidth) {
            int diff = screenWidth - width;
            // Integer division back to dp truncates, so at most one dp of the spare width can be
            // lost.
            width = FIRST_COLUMN_WIDTH + (int) (diff / getResources().getDisplayMetrics().density);
        } else {
            width = FIRST_COLUMN_WIDTH;
        }

        return width;
    }

    /**
     * Does nothing without an action bar. The background uses the toolbar color, or the first
     * color when that is empty, and a color string that fails to parse leaves the current
     * background in place. The title changes only when a non-empty one is given.
     */
    private void setToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;

        String fColor = "";

        if (loyaltyLocal.getToolbar_color().length() > 0) {
            fColor = loyaltyLocal.getToolbar_color();
        } else {
            fColor = loyaltyLocal.getFirst_color();
        }

        try {
            actionBar.setBackgroundDrawable(new ColorDrawable(
                    Color.parseColor(fColor)));
        } catch (Exception ex) {

        }

        String title = loyaltyLocal.getToolbar_title();
        if (title.length() > 0)
            actionBar.setTitle(title);
    }

    private void setTopPlate() {

        // A blank plate text, including whitespace only, falls back to the default Russian
        // caption.
        String plateText = !loyaltyLocal.getPlate_text().trim().isEmpty() ? loyaltyLocal.getPlate_text() : "Экономия по программе";
        topPlate.setText(plateText);

        if (!loyaltyLocal.getPlate_background().trim().isEmpty()) {
            // The background name is looked up as a drawable resource after removing ".png".
            // getIdentifier returns 0 when there is no such resource, which falls back to the
            // first color.
            String imgName = loyaltyLocal.getPlate_background().replace(".png", "");
            int id = getResources().getIdentifier(imgName, "drawable", getPackageName());
            if (id > 0) {
                topPlate.setBackground(ContextCompat.getDrawable(getApplicationContext(), id));
            } else {
                topPlate.setBackgroundColor(Color.parseColor(loyaltyLocal.getFirst_color()));
            }
        } else {
            topPlate.setBackgroundColor(Color.parseColor(loyaltyLocal.getFirst_color()));
        }

    }

    /**
     * Switches to the has-card tab. It swaps the dark and light pill backgrounds and text colors,
     * reloads the carousel with the has_cart list, scrolls it back to the first card, then records
     * the new tab.
     */
    public void hasCartClick(View view) {
        if (isHasCart)
            return;

        hasCart.setBackgroundResource(R.drawable.rounded_card_dark);
        noCart.setBackgroundResource(R.drawable.rounded_no_card_light);
        hasCart.setTextColor(Color.parseColor("#EFEFF4"));
        noCart.setTextColor(Color.parseColor("#4A4A4A"));

        adapter.setData(loyaltyLocal.getHas_cart(), loyaltyLocal.getTutorial_circle_color()).notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(0);
        isHasCart = true;
    }

    /**
     * Mirror of hasCartClick: shows the no_cart list with the opposite styling and records the
     * no-card tab.
     */
    public void noCartClick(View view) {
        if (!isHasCart)
            return;

        hasCart.setBackgroundResource(R.drawable.rounded_card_light);
        noCart.setBackgroundResource(R.drawable.rounded_no_card_dark);

        hasCart.setTextColor(Color.parseColor("#4A4A4A"));
        noCart.setTextColor(Color.parseColor("#EFEFF4"));

        adapter.setData(loyaltyLocal.getNo_cart(), loyaltyLocal.getTutorial_circle_color()).notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(0);
        isHasCart = false;
    }

    public void fullConditionsClick(View view) {
        // A non-empty URL is opened with an ACTION_VIEW intent; an empty one only shows a long
        // toast.
        String fullConditionsUrl = loyaltyLocal.getFull_conditions_url();
        if (fullConditionsUrl.length() > 0) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(fullConditionsUrl));
            startActivity(browserIntent);
        } else {
            Toast.makeText(this, "Информация недоступна", Toast.LENGTH_LONG).show();
        }
    }


}
