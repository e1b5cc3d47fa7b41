/*
 * A search box that inflates a layout with an input field and a clear button, then wires a
 * SearchFieldTextWatcher to them. Each change switches between an empty state and a typing state.
 * The empty state shows the search icon, hides the clear button and sends "" to the listener. The
 * typing state shows the clear button with no icon. Non-empty queries reach the QueryListener
 * after the delay set with setInputDelay. The setters return this so calls can be chained.
 */
package ru.sylalio.library.view.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ru.sylalio.library.R;

public class SearchFieldWithInputDelay extends RelativeLayout {

    private EditText inputField;
    private ImageButton btnClear;
    private RelativeLayout rootLayout;
    /**
     * Only one listener is kept; addQueryListener replaces any earlier one.
     */
    private QueryListener queryListener;
    private SearchFieldTextWatcher searchFieldTextWatcher;

    public interface QueryListener {
        void onQuery(String query);
    }

    public SearchFieldWithInputDelay addQueryListener(QueryListener queryListener){
        this.queryListener = queryListener;
        return this;
    }

    public SearchFieldWithInputDelay setInputDelay(int delay){
        // Until this is called the delay is 0, so each non-empty change is reported at once.
        if(searchFieldTextWatcher != null)
            searchFieldTextWatcher.setInputDelay(delay);
        return this;
    }

    public SearchFieldWithInputDelay setHint(@NonNull String hint){
        // An empty hint leaves the layout's hint unchanged.
        if(inputField != null && !hint.isEmpty())
            inputField.setHint(hint);
        return this;
    }

    public SearchFieldWithInputDelay setText(@NonNull String text){
        // This goes through the watcher, so it causes the same icon switching and query callbacks
        // as typing.
        if(inputField != null)
            inputField.setText(text);
        return this;
    }

    public SearchFieldWithInputDelay removeBackground(){
        if (rootLayout != null && inputField != null){
            rootLayout.setBackgroundColor(Color.parseColor("#00000000"));
            inputField.setBackgroundResource(R.drawable.two_sided_border_with_line);
        }
        return this;
    }

    public SearchFieldWithInputDelay(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Converts dp to pixels with rounding. At density 2.0, 32 dp is 64 px, 4 dp is 8 px and 8
        // dp is 16 px.
        float scale = getResources().getDisplayMetrics().density;
        final int rightPadding = (int) (32 * scale + 0.5f);
        final int leftPadding = (int) (4 * scale + 0.5f);
        final int leftPaddingNoSearchIcon = (int) (8 * scale + 0.5f);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedLayout = inflater.inflate(R.layout.item_search_field, this, true);
        rootLayout = (RelativeLayout) inflatedLayout.findViewById(R.id.root_layout);
        inputField = (EditText) inflatedLayout.findViewById(R.id.search_field);
        btnClear = (ImageButton) inflatedLayout.findViewById(R.id.search_field_btn_clear);

        // The vector search icon is set only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            inputField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_vector_small, 0, 0, 0);
        }

        searchFieldTextWatcher = new SearchFieldTextWatcher(){

            @Override
            public void onTextChanged(CharSequence query) {
                // Without the icon the left padding grows from 4 dp to 8 dp. The 32 dp right
                // padding leaves room for the clear button.
                if (query.length() > 0 ){
                    inputField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    inputField.setPadding(leftPaddingNoSearchIcon, 0, rightPadding, 0);
                    btnClear.setVisibility(View.VISIBLE);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        inputField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_vector_small, 0, 0, 0);
                    }
                    inputField.setPadding(leftPadding, 0, rightPadding, 0);
                    btnClear.setVisibility(View.GONE);
                    // Clearing the field notifies the listener at once with "", because
                    // afterTextChanged ignores empty text and never reports it.
                    if(queryListener != null){
                        queryListener.onQuery("");
                    }
                }
            }

            @Override
            public void textWasChanged(String query) {
                if(queryListener != null){
                    queryListener.onQuery(query);
                }
            }
        };

        // Setting empty text runs the empty branch of onTextChanged above.
        btnClear.setOnClickListener(v -> inputField.setText(""));
        inputField.addTextChangedListener(searchFieldTextWatcher);
        // On the keyboard's search action the keyboard is hidden and the event is consumed; other
        // actions return false and fall through to default handling.
        inputField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                try {
                    // If the context is not an Activity, the cast throws and the catch skips
                    // hiding the keyboard.
                    Activity activity = (Activity) context;
                    View view = activity.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } catch (Exception ignored) {}

                return true;
            }
            return false;
        });
    }

}
