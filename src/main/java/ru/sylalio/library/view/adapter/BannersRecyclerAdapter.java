/*
 * RecyclerView adapter over a banner list. Each item view is itself an ImageView, filled by
 * Picasso from the banner content's image URL. A tap reports the banner at the holder's current
 * adapter position to a listener given in the constructor.
 */
package ru.sylalio.library.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

import ru.sylalio.library.R;
import ru.sylalio.library.model.realm_classes.banner.BannerRealm;

/**
 * Адаптер списка баннеров
 */

public class BannersRecyclerAdapter extends RecyclerView.Adapter<BannersRecyclerAdapter.BannerViewHolder> {

    /**
     * May be null, in which case getItemCount reports 0 items.
     */
    private List<BannerRealm> data;
    private final OnItemClickListener onItemClickListener;

    public BannersRecyclerAdapter(List<BannerRealm> data, OnItemClickListener onItemClickListener) {
        this.data = data;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_banner, parent, false);
        return new BannerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BannerViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    class BannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView image;

        BannerViewHolder(View itemView) {
            super(itemView);
            // The cast requires the root of item_main_banner to be an ImageView.
            image = (ImageView) itemView;
            itemView.setOnClickListener(this);
        }

        void bind(int position) {
            // A null entry, missing content or an empty URL skips the load entirely.
            if (data.get(position) != null && data.get(position).getContent() != null) {
                String url = data.get(position).getContent().getImage();
                if (!TextUtils.isEmpty(url)) {
                    // Low priority; errors show a placeholder; fit sizes the request to the view,
                    // and centerInside keeps the whole image visible.
                    Picasso.get()
                            .load(url)
                            .error(R.drawable.ic_thumbnail_placeholder)
                            .priority(Picasso.Priority.LOW)
                            .fit()
                            .centerInside()
                            .into(image);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time so it reflects any moves; NO_POSITION, seen
            // during pending layout changes, is ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(data.get(position));
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(BannerRealm bannerRealm);
    }
}
