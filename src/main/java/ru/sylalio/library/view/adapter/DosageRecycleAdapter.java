/*
 * Lists product forms from a RealmList in the shared product-card layout, hiding the favourite,
 * button, status and fake-button parts. Each bind fills in the thumbnail, rating, reviews, name,
 * vendor with country, price and struck-out old price, showing or hiding each block by its value.
 * A tap on a card passes its FormRealm to the listener that was set before binding.
 */
package ru.sylalio.library.view.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.realm.RealmList;

import ru.sylalio.library.R;
import ru.sylalio.library.model.realm_classes.product.FormRealm;
import ru.sylalio.library.utils.LangUtils;

public class DosageRecycleAdapter extends RecyclerView.Adapter<DosageRecycleAdapter.ViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder and used for the price formatting in
     * onBindViewHolder.
     */
    private Context context;
    private RealmList<FormRealm> forms;

    private OnItemClickListener l;
    public interface OnItemClickListener {
        void onItemClick(FormRealm form);
    }

    public DosageRecycleAdapter setOnItemClickListener(@Nullable OnItemClickListener l) {
        this.l = l;
        return this;
    }

    public DosageRecycleAdapter setData(@Nullable RealmList<FormRealm> forms) {
        this.forms = forms;
        return this;
    }

    @Override
    public DosageRecycleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        context = parent.getContext();

        // With a null root, the layout's root layout_ attributes are not applied, and RecyclerView
        // supplies default layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_product, null);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DosageRecycleAdapter.ViewHolder holder, int position) {

        // These parts are hidden again on every bind, so recycled cards never show them.
        holder.favorite.setVisibility(View.GONE);
        holder.buttonsContainer.setVisibility(View.GONE);
        holder.productStatus.setVisibility(View.GONE);
        holder.fakeButton.setVisibility(View.GONE);

        FormRealm form = forms.get(position);

        // thumbnail
        if (form.getIcon().trim().length() > 0) {
            Picasso.get()
                    .load(form.getIcon())
                    .error(R.drawable.ic_thumbnail_placeholder)
                    .fit()
                    .centerInside()
                    .into(holder.image);
        } else {
            Picasso.get()
                    .load(R.drawable.ic_thumbnail_placeholder)
                    .error(R.drawable.ic_thumbnail_placeholder)
                    .fit()
                    .centerInside()
                    .into(holder.image);
        }

        // rating
        if (form.getRate() > 0.1) {
            holder.ratingContainer.setVisibility(View.VISIBLE);
            holder.rating.setRating(form.getRate());
        } else {
            holder.ratingContainer.setVisibility(View.INVISIBLE);
        }

        // reviews count
        int reviewsCount = form.getReviewsCount();
        if (reviewsCount > 0) {
            holder.reviewsCount.setVisibility(View.VISIBLE);
            String rewiewsAmount = String.valueOf(reviewsCount) + " "
                    + LangUtils.getRewievsWordform(reviewsCount);
            holder.reviewsCount.setText(rewiewsAmount);
        } else {
            holder.reviewsCount.setVisibility(View.GONE);
        }

        holder.product.setText(form.getName());
        String vendor = form.getVendor();
        // The country is appended after a comma only when it is non-empty.
        if (form.getCountry().length() > 0) {
            vendor = vendor + ", " + form.getCountry();
        }
        holder.vendor.setText(vendor);

        // price
        if (form.getPrice() > 1) {
            String price = LangUtils.numberToRoubles(context, form.getPrice());

            holder.price.setVisibility(View.VISIBLE);
            holder.price.setText(price);
        } else {
            holder.price.setVisibility(View.GONE);
        }

        // old price
        if (form.getOldPrice() > form.getPrice()) {
            String oldPrice = String.valueOf((int)form.getOldPrice());

            holder.oldPrice.setVisibility(View.VISIBLE);
            holder.oldPrice.setText(oldPrice);
        } else {
            holder.oldPrice.setVisibility(View.GONE);
        }

        // The listener is read at bind time, so it must be set before rows bind. The lambda
        // captures this row's form.
        if (l != null) {
            holder.itemView.setOnClickListener((v)->{
                l.onItemClick(form);
            });
        }
    }

    @Override
    public int getItemCount() {
        return forms == null ? 0 : forms.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        View ratingContainer;
        RatingBar rating;
        CheckBox favorite;
        TextView reviewsCount;
        TextView product;
        TextView vendor;
        TextView price;
        TextView oldPrice;
        TextView fakeButton;
        View buttonsContainer;
        View productStatus;

        ViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.thumbnail);
            ratingContainer = view.findViewById(R.id.rating_container);
            rating = (RatingBar) view.findViewById(R.id.rating_bar);
            favorite =  (CheckBox) view.findViewById(R.id.favorite);
            reviewsCount = (TextView)  view.findViewById(R.id.reviews_count);
            product = (TextView)  view.findViewById(R.id.product);
            vendor = (TextView)  view.findViewById(R.id.vendor);
            price = (TextView)  view.findViewById(R.id.price);
            oldPrice = (TextView)  view.findViewById(R.id.old_price);
            fakeButton = (TextView) view.findViewById(R.id.fake_button);
            buttonsContainer = view.findViewById(R.id.buttons_container);
            productStatus = view.findViewById(R.id.product_status);

            // strike out old price
            oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            // top and bottom margins around the price
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels: 8 px above and 24 px below. These params replace the price
            // view's own layout params with wrap_content in both directions.
            layoutParams.setMargins(0, 8, 0, 24);
            price.setLayoutParams(layoutParams);

        }
    }
}
