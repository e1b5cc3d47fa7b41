/*
 * Shows gift products as rows with a name, vendor, image and an add button whose color and click
 * handling follow a single enabled flag shared by all rows. Clicks are split between a row tap and
 * a button tap and reported to the listener by adapter position. The product list is held by
 * reference and read at bind time.
 */
package ru.sylalio.library.view.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.sylalio.library.R;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;

public class GiftsRecyclerAdapter extends RecyclerView.Adapter<GiftsRecyclerAdapter.GiftViewHolder> {

    private ArrayList<ProductRealm> giftProducts;
    final private OnItemClickListener mOnClickListener;
    private int colorDisabled;
    private int colorEnabled;
    private boolean isAddButtonEnabled;

    /**
     * Rebinds every row only when the flag actually changes, so the buttons are recolored without
     * redundant refreshes.
     */
    public void setAddButtonEnabled(boolean addButtonEnabled) {
        if (addButtonEnabled != isAddButtonEnabled) {
            isAddButtonEnabled = addButtonEnabled;
            notifyDataSetChanged();
        }
    }

    public interface OnItemClickListener {
        void onListItemClick(int positionClicked);
        void onChoseButtonClick(int positionClicked);
    }

    public GiftsRecyclerAdapter(ArrayList<ProductRealm> giftProducts, OnItemClickListener listener) {
        this.giftProducts = giftProducts;
        mOnClickListener = listener;
    }

    @Override
    public GiftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Both colors are read on every holder creation into shared fields. This always precedes
        // the first bind of that holder, so bind never sees them unset.
        colorEnabled = ContextCompat.getColor(context, R.color.colorAccent);
        colorDisabled = ContextCompat.getColor(context, R.color.colorInactiveButton);

        View view = inflater.inflate(R.layout.item_gift, parent, false);
        return new GiftViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GiftViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return (giftProducts == null) ? 0 : giftProducts.size();
    }

    class GiftViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        ImageView image;
        TextView  titleText;
        TextView  subtitleText;
        Button addButton;

        public GiftViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.item_gift_image);
            titleText = view.findViewById(R.id.item_gift_title);
            subtitleText = view.findViewById(R.id.item_gift_subtitle);
            addButton = view.findViewById(R.id.item_gift_button);
            view.setOnClickListener(this);
            addButton.setOnClickListener(this);
        }

        void bind(int position) {
            ProductRealm product = giftProducts.get(position);
            titleText.setText(product.getName());
            subtitleText.setText(product.getVendor());
            // Only the background color reflects the enabled flag; the button still receives
            // clicks, and onClick drops them while disabled.
            addButton.setBackgroundColor(isAddButtonEnabled ? colorEnabled : colorDisabled);

            String iconUrl = product.getIcon();
            if (!TextUtils.isEmpty(iconUrl)) {
                Picasso.get()
                        .load(iconUrl)
                        .error(R.drawable.ic_thumbnail_placeholder)
                        .fit()
                        .centerInside()
                        .into(image);
            } else {
                // Cancels any pending load on this recycled image view so an older product's icon
                // cannot arrive late and replace the placeholder.
                Picasso.get().cancelRequest(image);
                image.setImageResource(R.drawable.ic_thumbnail_placeholder);
            }
        }

        @Override
        public void onClick(View v) {
            int clickedPosition = getAdapterPosition();
            // A tap on the RelativeLayout (the row's root) is a row click; anything else is the
            // add button, forwarded only while enabled.
            if (v instanceof RelativeLayout) mOnClickListener.onListItemClick(clickedPosition);
            else if (isAddButtonEnabled) mOnClickListener.onChoseButtonClick(clickedPosition);
        }
    }

}
