/*
 * Shows products from a Realm result set as cards, each with a picture, an optional label, a
 * rating, a name and a price. onCreateViewHolder stores the parent's context in a field, and bind
 * later uses it to format prices, so binding relies on a holder having been created first. Each
 * holder handles its own clicks and turns its adapter position into a product id for the listener.
 */
package ru.sylalio.library.view.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.realm.RealmResults;

import ru.sylalio.library.R;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.view.custom.CustomRatingBar;

public class ProductsHorizontalRecyclerAdapter
        extends RecyclerView.Adapter<ProductsHorizontalRecyclerAdapter.BannerViewHolder>
{
    /**
     * Optional; when it is null, clicks on a card do nothing.
     */
    private final OnItemClickListener onItemClickListener;
    /**
     * Reassigned on every onCreateViewHolder call and read in bind for price formatting; it stays
     * null until the first holder is created.
     */
    private Context context;
    private RealmResults<ProductRealm> data;
    private boolean isBlueLabelNeeded;




    public ProductsHorizontalRecyclerAdapter(RealmResults<ProductRealm> data,
                                             boolean isBlueLabelNeeded,
                                             OnItemClickListener onItemClickListener)
    {
        this.data = data;
        this.onItemClickListener = onItemClickListener;
        this.isBlueLabelNeeded = isBlueLabelNeeded;
    }




    @Override
    public BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        context = parent.getContext();

        View view = LayoutInflater.from(context).inflate(R.layout.item_main_product, parent, false);

        return new BannerViewHolder(view);
    }




    @Override
    public void onBindViewHolder(BannerViewHolder holder, int position)
    {
        holder.bind(position);
    }




    @Override
    public int getItemCount()
    {
        // A null result set counts as an empty list instead of causing a NullPointerException.
        return data == null ? 0 : data.size();
    }




    class BannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private ImageView image;
        private ImageView productOfTheDay;
        private CustomRatingBar rating;
        private TextView name;
        private TextView price;




        BannerViewHolder(View itemView)
        {
            super(itemView);

            image = itemView.findViewById(R.id.image);
            productOfTheDay = itemView.findViewById(R.id.product_of_the_day);
            rating = itemView.findViewById(R.id.rating_bar);
            name = itemView.findViewById(R.id.name);
            price = itemView.findViewById(R.id.price);

            itemView.setOnClickListener(this);
        }




        void bind(int position)
        {
            ProductRealm product = data.get(position);

            // Realm may return null for a position; the holder then keeps whatever it showed from
            // its previous binding.
            if (product == null) return;

            String url = product.getIcon();

            // Holders are recycled, so both branches must set the image: the error drawable covers
            // failed loads, and the else branch covers a missing URL.
            if (!TextUtils.isEmpty(url))
            {
                Picasso.get()
                        .load(url)
                        .error(R.drawable.ic_thumbnail_placeholder)
                        .fit()
                        .centerInside()
                        .into(image);
            }
            else
            {
                // Cancelling first stops an earlier load for a recycled holder from finishing
                // later and overwriting the placeholder.
                Picasso.get().cancelRequest(image);
                image.setImageResource(R.drawable.ic_thumbnail_placeholder);
            }

            // The label is only ever hidden here, never made visible again, so when the flag is
            // true it keeps whatever visibility the layout gives it.
            if (!isBlueLabelNeeded)
            {
                productOfTheDay.setVisibility(View.GONE);
            }

            // The threshold hides very small ratings: a rate of 0.05 hides the bar, while 4.5
            // shows it. INVISIBLE keeps the bar's space in the layout, unlike GONE.
            if (product.getRate() > 0.1)
            {
                rating.setRating(product.getRate());
                rating.setVisibility(View.VISIBLE);
            }
            else
            {
                rating.setVisibility(View.INVISIBLE);
            }

            name.setText(product.getName());
            String numberToRoubles = LangUtils.numberToRoubles(context, product.getPrice());
            price.setText(numberToRoubles);
        }




        @Override
        public void onClick(View v)
        {
            int adapterPosition = getAdapterPosition();

            // NO_POSITION arrives when the item was removed, or the data changed before the next
            // layout pass; the click is then dropped.
            if (adapterPosition == RecyclerView.NO_POSITION) return;

            if (onItemClickListener != null)
            {
                // The product is read at click time rather than bind time, so the reported id
                // matches the current data at that position.
                onItemClickListener.onItemClick(data.get(adapterPosition).getId());
            }
        }
    }




    public interface OnItemClickListener
    {
        void onItemClick(int productId);
    }
}
