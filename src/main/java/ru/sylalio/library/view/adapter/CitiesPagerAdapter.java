/*
 * Supplies a ViewPager with one full-screen city photo per page. The page count is the length of
 * Constants.getRegions(), and each page's drawable is chosen from its position and loaded by
 * Picasso without the memory cache.
 */
package ru.sylalio.library.view.adapter;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import ru.sylalio.library.R;
import ru.sylalio.library.model.constants.Constants;

public class CitiesPagerAdapter extends PagerAdapter {
    /**
     * Evaluated once, when the class loads.
     */
    private static final int CITIES_NUMBER = Constants.getRegions().length;

    private static final int POSITION_MOSCOW = 0;
    private static final int POSITION_SPB = 1;
    private static final int POSITION_TVER = 2;
    private static final int POSITION_TULA = 3;
    private static final int POSITION_VLADIMIR = 4;
    private static final int POSITION_NIJNIY = 5;

    @Override
    public int getCount() {
        return CITIES_NUMBER;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = (ImageView) LayoutInflater.from(container.getContext()).inflate(R.layout.item_fullscreen_image, container, false);
        int drawable;
        // Positions 1 to 5 map to fixed photos. Position 0 and any position not listed, such as
        // one beyond 5 if there are more regions, show photo_moscow.
        switch (position) {
            case POSITION_SPB:
                drawable = R.drawable.photo_spb;
                break;
            case POSITION_TVER:
                drawable = R.drawable.photo_tver;
                break;
            case POSITION_TULA:
                drawable = R.drawable.photo_tula;
                break;
            case POSITION_VLADIMIR:
                drawable = R.drawable.photo_vladimir;
                break;
            case POSITION_NIJNIY:
                drawable = R.drawable.photo_nijniy;
                break;
            default:
                drawable = R.drawable.photo_moscow;
                break;
        }
        // NO_CACHE and NO_STORE skip both reading and writing Picasso's memory cache, so each page
        // decodes its image anew. fit().centerCrop() fills the view and crops any overflow.
        Picasso.get().load(drawable).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).noFade().fit().centerCrop().into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Detaches the page that instantiateItem added; it is the same view returned as the page
        // key.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
