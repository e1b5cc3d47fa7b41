/*
 * Builds an app toolbar with a drawer button, a cart button with a count badge, and a search field
 * that expands and collapses. The constructor inflates the layout, converts paddings to pixels and
 * wires the listeners. A transparent view starts expanding, and the back button, a height increase
 * or focus on the root layout collapse it again. Typed text is kept in queryBuffer and handed to
 * OnToolbarListener.onQuery when the keyboard's search action fires. The cart count is stored
 * separately, so collapsing can bring back the cart visibility that expanding hid.
 */
package ru.sylalio.library.view.custom;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.sylalio.library.R;

public class CustomToolbar extends RelativeLayout {
    private Context                 context;
    private OnToolbarListener       listener;
    private RelativeLayout          rootLayout;
    private EditText                searchField;
    private ImageButton             btnClear;
    private ImageButton             btnOpenDrawer;
    private ImageButton             btnCart;
    private View                    btnTransparent;
    private TextView                cartBadge;
    private InputMethodManager      imm;
    private boolean                 isSearchViewExpanded;
    private SearchFieldTextWatcher  searchFieldTextWatcher;
    private String                  queryBuffer;
    private int                     cartCount;

    // Автоматическое сворачивание окна поиска при скрытии клавиатуры
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // This fires on any growth in height, not only when the keyboard closes.
        if (oldh < h) collapseSearchView();
    }

    // SETTERS
    public CustomToolbar setOnToolbarListener(OnToolbarListener listener) {
        this.listener = listener;
        return this;
    }

    public CustomToolbar setSearchHint(@NonNull String str) {
        // An empty hint is ignored, and the layout's hint stays.
        if (searchField != null && !str.isEmpty()) searchField.setHint(str);
        return this;
    }

    public CustomToolbar setCartCount(int cartCount) {
        // The count is stored before the view check, so collapseSearchView can reapply it later
        // through this method.
        this.cartCount = cartCount;
        if (btnCart != null && cartBadge != null) {
            // A count of zero or less hides both the button and the badge.
            if (cartCount > 0) {
                cartBadge.setText(String.valueOf(cartCount));
                btnCart.setVisibility(VISIBLE);
                cartBadge.setVisibility(VISIBLE);
            } else {
                btnCart.setVisibility(GONE);
                cartBadge.setVisibility(GONE);
            }
        }
        return this;
    }

    // Constructor
    public CustomToolbar(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        float scale = getResources().getDisplayMetrics().density;
        // These are dp values turned into pixels with half-up rounding. At density 2, 42 dp
        // becomes (int) 84.5 = 84 px.
        final int rightPadding = (int) (42 * scale + 0.5f);
        final int leftPadding = (int) (4 * scale + 0.5f);
        final int leftPaddingNoSearchIcon = (int) (8 * scale + 0.5f);

        // Views
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_custom_toolbar, this, true);
        rootLayout              = (RelativeLayout) view.findViewById(R.id.toolbar_root_layout);
        searchField             = (EditText) view.findViewById(R.id.toolbar_search_field);
        btnClear                = (ImageButton) view.findViewById(R.id.toolbar_btn_clear);
        btnOpenDrawer           = (ImageButton) view.findViewById(R.id.toolbar_btn_open_drawer);
        btnCart                 = (ImageButton) view.findViewById(R.id.toolbar_btn_cart);
        btnTransparent          = view.findViewById(R.id.toolbar_btn_transparent);
        cartBadge               = (TextView)    view.findViewById(R.id.toolbar_cart_badge);
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The search icon is set as a left compound drawable only on API 21 and above. Older
        // versions show no icon.
        if (Build.VERSION.SDK_INT >= 21) {
            searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_vector_small, 0, 0, 0);
        }

        // TextWatcher for search field
        searchFieldTextWatcher = new SearchFieldTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s) {
                // Non-empty text swaps the icon for the clear button and reserves right padding
                // for it. Empty text reverses this.
                if (s.length() > 0) {
                    searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    searchField.setPadding(leftPaddingNoSearchIcon, 0, rightPadding, 0);
                    btnClear.setVisibility(VISIBLE);
                } else {
                    if (Build.VERSION.SDK_INT >= 21) {
                        searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_vector_small, 0, 0, 0);
                    }
                    searchField.setPadding(leftPadding, 0, 0, 0);
                    btnClear.setVisibility(GONE);
                }
            }

            @Override
            public void textWasChanged(String str) {
                queryBuffer = str;
            }
        };

        // Set Listeners
        btnClear.setOnClickListener(v -> {
            // Both the field and the buffer are cleared, so a later search action has nothing to
            // send.
            searchField.setText("");
            queryBuffer = "";
        });
        searchField.addTextChangedListener(searchFieldTextWatcher);
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            // Only the search action is consumed. Returning false leaves other actions to default
            // handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideSoftKeyboard();
                // The keyboard is hidden even when nothing is sent. The buffer is reset only after
                // a query is delivered.
                if (listener != null && !TextUtils.isEmpty(queryBuffer)) {
                    listener.onQuery(queryBuffer);
                    queryBuffer = "";
                }
                return true;
            } else return false;
        });
        rootLayout.setOnFocusChangeListener((view1, b) -> { if (b) collapseSearchView(); });
        btnTransparent.setOnClickListener(v -> expandSearchView());
        btnOpenDrawer.setOnClickListener(v -> {
            // While the search is expanded, this button acts as back and closes it instead of
            // opening the drawer.
            if (isSearchViewExpanded) collapseSearchView();
            else if (listener != null) listener.onOpenDrawerPressed();
        });
        btnCart.setOnClickListener(v -> { if (listener != null) listener.onCartPressed(); });
    }

    private void expandSearchView() {
        // A non-empty buffer is put back into the field when the search reopens.
        if (!TextUtils.isEmpty(queryBuffer)) searchField.setText(queryBuffer);
        btnOpenDrawer.setImageResource(R.drawable.ic_arrow_back);
        // The cart is hidden here regardless of the count. collapseSearchView restores it from
        // cartCount.
        cartBadge.setVisibility(GONE);
        btnCart.setVisibility(GONE);
        btnTransparent.setVisibility(GONE);
        // The root becomes clickable and gets a translucent background while expanded. Both are
        // undone on collapse.
        rootLayout.setClickable(true);
        searchField.requestFocus();
        imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
        isSearchViewExpanded = true;
        rootLayout.setBackgroundColor(Color.parseColor("#88000000"));
    }

    private void collapseSearchView() {
        // This reapplies the stored count, so the cart reappears only when the count is positive.
        setCartCount(cartCount);
        btnOpenDrawer.setImageResource(R.drawable.ic_menu);
        btnTransparent.setVisibility(VISIBLE);
        searchField.setText("");
        rootLayout.setClickable(false);
        rootLayout.setBackgroundColor(Color.parseColor("#00000000"));
        hideSoftKeyboard();
        isSearchViewExpanded = false;
    }

    private void hideSoftKeyboard() {
        // Null checks let this run before the views or the input method manager are set.
        if (searchField != null && imm != null) {
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            searchField.clearFocus();
        }
    }

    // Listener
    public interface OnToolbarListener {
        void onQuery(String str);
        void onOpenDrawerPressed();
        void onCartPressed();
    }
}
