/*
 * Feeds a list view with category names from a Realm result, optionally preceded by one
 * auto-scrolling banner carousel row. When a banner list has been set, every position is shifted
 * by one: position 0 is the carousel and position n maps to category n-1. The setters return the
 * adapter for chaining. setContext must be called before any row is built, because the inflater is
 * created lazily from that context. The carousel row is built once and cached, and its five-second
 * page timer runs on a Handler created on first use.
 */
package ru.sylalio.library.view.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.PageIndicator;

import io.realm.RealmResults;

import java.util.List;

import ru.sylalio.library.R;
import ru.sylalio.library.model.realm_classes.CategoryRealm;
import ru.sylalio.library.model.realm_classes.banner.BannerRealm;
import ru.sylalio.library.view.fragment.CategoryListFragment;

public class CategoriesAdapter extends BaseAdapter {
    /**
     * Once non-null, this list turns on the extra row at position 0. setBanners ignores null, so
     * the offset of one stays for the life of the adapter.
     */
    private List<BannerRealm> bannersList;
    private CategoryListFragment.OnBannerClickListener onBannerClickListener;
    private RealmResults<CategoryRealm> categories;
    /**
     * Cached carousel row. It is built on the first request for position 0 and returned as-is
     * afterwards, so later banner changes do not rebuild it.
     */
    private View bannerView;
    /**
     * Holds only the most recently inflated category row; each getView call overwrites it.
     */
    private TextView categoryView;
    private Context context;
    /**
     * Created by getHandler, and only after a banner list has been set; until then it stays null.
     */
    private Handler handler;
    private LayoutInflater inflater;

    public CategoriesAdapter setCategories(@Nullable RealmResults<CategoryRealm> categories) {
        // Both branches store the argument as given. A null result makes getCount report zero rows
        // even when banners are set.
        if (categories != null) {
            this.categories = categories;
        } else {
            this.categories = null;
        }
        return this;
    }

    public CategoriesAdapter setBanners(@Nullable List<BannerRealm> banners) {
        // A null argument leaves any earlier banner list in place rather than clearing it.
        if (banners != null) {
            this.bannersList = banners;
        }
        return this;
    }

    public CategoriesAdapter setOnBannerClickListener(@Nullable CategoryListFragment.OnBannerClickListener l) {
        onBannerClickListener = l;
        return this;
    }

    public CategoriesAdapter setContext(@Nullable Context context) {
        this.context = context;
        return this;
    }

    private LayoutInflater getInflater() {
        // Throws when setContext was never called. The inflater is created once, so a later
        // setContext does not change it.
        if (context == null) {
            throw new RuntimeException("Context is null. Call setContext() before binding adapter to a list view");
        }
        if (inflater == null) {
            inflater = LayoutInflater.from(context);
        }
        return inflater;
    }

    @Override
    public int getCount() {
        // With no categories nothing is shown, not even the carousel. Example: 5 categories plus
        // banners gives 6 rows, and positions 1 to 5 map to categories 0 to 4.
        if (categories == null) {
            return 0;
        }
        if (bannersList != null) {
            return categories.size() + 1;
        }
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        // Uses the same one-row shift as getItemId and getView.
        if (bannersList != null) {
            return categories.get(position - 1);
        }
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The carousel row reports id 0; category rows report their own Realm id.
        if (position == 0 && bannersList != null) {
            return 0;
        }
        if (bannersList != null) {
            return categories.get(position - 1).getId();
        }
        return categories.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is never reused. Category rows are inflated fresh on every call, while the
        // carousel row is always the same cached view.
        if (position == 0 && bannersList != null) {
            return setBanners(parent);
        }

        CategoryRealm category;
        if (bannersList != null) {
            category = categories.get(position - 1);
        } else {
            category = categories.get(position);
        }
        categoryView = (TextView) getInflater().inflate(R.layout.item_category, parent, false);
        categoryView.setText(category.getName());

        return categoryView;
    }

    /**
     * Builds the carousel row. This private overload takes the parent group and is separate from
     * the public setter of the same name.
     */
    private View setBanners(ViewGroup parent) {
        if (bannerView != null) {
            return bannerView;
        }

        // Snapshot of the banner count. The page count and the wrap-around in the timer both use
        // it, so banners added to the list later do not extend the pager.
        final int bannersNumber = bannersList.size();
        bannerView = getInflater().inflate(R.layout.item_banners, parent, false);
        final ViewPager bannersPager = (ViewPager) bannerView.findViewById(R.id.banners_pager);
        // ViewPager keeps up to three pages on each side of the current one alive instead of
        // destroying them.
        bannersPager.setOffscreenPageLimit(3);
        // One page per banner, loaded as the main screen's banners are; a tap hands the banner to
        // the banner listener.
        bannersPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return bannersNumber;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                BannerRealm banner = bannersList.get(position);
                ImageView image = (ImageView) getInflater().inflate(R.layout.item_main_banner, container, false);
                // An image loads only when the banner has content with a non-empty URL; otherwise
                // the layout's own drawable stays. A failed load shows the placeholder.
                if (banner.getContent() != null && !TextUtils.isEmpty(banner.getContent().getImage())) {
                    Picasso.get()
                            .load(banner.getContent().getImage())
                            .error(R.drawable.ic_thumbnail_placeholder)
                            .fit()
                            .centerInside()
                            .into(image);
                }
                image.setOnClickListener(v -> {
                    if (onBannerClickListener != null) {
                        onBannerClickListener.onClick(banner);
                    }
                });
                // The pager adapter must attach the page itself and return it as the page key,
                // which isViewFromObject matches by identity.
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Binds the indicator to the pager so its marks follow page changes.
        PageIndicator indicator = (PageIndicator) bannerView.findViewById(R.id.indicator);
        indicator.setViewPager(bannersPager);

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Advances one page and wraps around. With 3 banners the pages go 0, 1, 2, 0.
                bannersPager.setCurrentItem((bannersPager.getCurrentItem() + 1) % bannersNumber);
                // Reposts itself every 5 s while a handler exists and the banner row is attached.
                if (getHandler() != null) {
                    getHandler().postDelayed(this, 5000);
                }
            }
        };

        // Schedules the first tick 5 s after the row is built.
        getHandler().postDelayed(runnable, 5000);

        bannerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Removing the runnable before posting it keeps a single pending copy, so
                // re-attaching the row does not speed up the cycle.
                if (getHandler() != null) {
                    getHandler().removeCallbacks(runnable);
                    getHandler().postDelayed(runnable, 5000);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (getHandler() != null) {
                    // A null token clears every pending post on this handler, which stops the
                    // carousel while the row is off screen.
                    getHandler().removeCallbacksAndMessages(null);
                }
            }
        });

        // Any touch other than ACTION_UP stops the timer, and lifting the finger restarts it with
        // a full 5 s delay. Returning false leaves the touch to the pager, so swiping still works.
        bannersPager.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (getHandler() != null) {
                    getHandler().postDelayed(runnable, 5000);
                }
            } else {
                if (getHandler() != null) {
                    getHandler().removeCallbacksAndMessages(null);
                }
            }
            return false;
        });

        // Runs once on the first draw, after measuring, then unregisters itself. It sets the row
        // height to 80% of the pager width (1080 px wide gives 864 px). Returning true lets that
        // draw proceed.
        bannersPager.getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    bannersPager.getViewTreeObserver().removeOnPreDrawListener(this);
                    int finalWidth = bannersPager.getMeasuredWidth();
                    ViewGroup.LayoutParams ip = bannerView.getLayoutParams();
                    ip.height = (int) (finalWidth * .8f);
                    bannerView.setLayoutParams(ip);

                    return true;
                }
            });

        return bannerView;
    }

    /**
     * The Handler binds to the Looper of the thread that first calls this, which is the thread
     * building the list rows. It returns null while no banners were ever set, which is why every
     * caller checks for null.
     */
    private Handler getHandler() {
        if (handler == null && bannersList != null) {
            handler = new Handler();
        }
        return handler;
    }
}
