/*
 * Shows the child categories of a parent category as a list sorted by their "sort" field, and
 * reports taps and analytics. The parent category must be set through the chained setters before
 * onCreateView runs, because the Realm query reads it there. onCreateView loads the categories,
 * then closes the host activity if any loaded object is invalid. Otherwise it binds a
 * CategoriesAdapter, forwards item clicks to the click listener and sends screen and catalog
 * events through the EventsImpl singleton.
 */
package ru.sylalio.library.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import io.realm.RealmResults;

import java.util.List;

import ru.sylalio.library.R;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.realm_classes.CategoryRealm;
import ru.sylalio.library.model.realm_classes.banner.BannerRealm;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.adapter.CategoriesAdapter;

@SuppressWarnings("FieldCanBeLocal")
public class CategoryListFragment extends BaseFragment {

    private List <BannerRealm> bannersList;
    private ListView categoriesListView;
    private CategoryRealm parentCategoryRealm;
    private OnCategoryClickListener onCategoryClickListener = null;
    private CategoriesAdapter adapter;
    private RealmResults<CategoryRealm> categoryRealms;
    private View rootView;
    private EventsAbstract eventSender;


    /**
     * Returns this, so the setters can be chained after construction.
     */
    public CategoryListFragment setParentCategory(CategoryRealm categoryRealm) {
        this.parentCategoryRealm = categoryRealm;
        return this;
    }

    public CategoryListFragment setOnCategoryClickListener (OnCategoryClickListener onCategoryClickListener) {
        this.onCategoryClickListener = onCategoryClickListener;
        return this;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        eventSender = EventsImpl.getInstance();

        rootView = inflater.inflate (
                R.layout.fragment_list,
                container,
                false
        );

        //noinspection ConstantConditions
        categoriesListView = (ListView) rootView.findViewById (
                R.id.list_container
        );

        categoryRealms = RealmClientFactory
                .getRealmClient()
                .getCategoriesByParentId(parentCategoryRealm);

        // Stale Realm objects: close the screen instead of showing them
        for (CategoryRealm cat : categoryRealms) {
            if (!cat.isValid()) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
                // This early return skips the adapter, the click handling and the analytics,
                // leaving an empty list.
                return rootView;
            }
        }

        // Realm's sort returns new results ordered ascending by the "sort" field, so the adapter
        // and the analytics checks below both see that order.
        categoryRealms = categoryRealms.sort("sort");

        adapter = new CategoriesAdapter()
                .setContext(getActivity())
                .setCategories(categoryRealms);

        categoriesListView.setAdapter(adapter);

        // The listener is read when a click happens, so a listener set after the view was created
        // is still used.
        CategoryListFragment classInFragment = this;
        categoriesListView.setOnItemClickListener (
                (adapterView, view, position, l) -> {
                    // Without a listener, taps are ignored; position indexes the adapter's sorted
                    // results.
                    if(classInFragment.onCategoryClickListener != null) {
                        CategoryRealm categoryRealm =
                                (CategoryRealm) classInFragment.adapter.getItem(position);
                        classInFragment.onCategoryClickListener.onClick(categoryRealm);
                    }
                }
        );

        eventSender.trackScreen("CategoryListFragment");
        // Only the first sorted category is checked, and an empty result sends no catalog event.
        // If its parentId is 0, this is the top level ("main").
        if (categoryRealms != null && categoryRealms.size() > 0 && categoryRealms.get(0) != null
                && categoryRealms.get(0).getParentId() == 0) {
            eventSender.send(EventCategory.CATALOG, "main", "", 0L);
        } else if (categoryRealms != null && categoryRealms.size() > 0 && categoryRealms.get(0) != null) {
            // Otherwise the parent id becomes the label, e.g. parentId 7 sends "sub" with label
            // "7".
            eventSender.send(EventCategory.CATALOG, "sub", String.valueOf(categoryRealms.get(0).getParentId()), 0L);
        }

        return rootView;
    }


    public interface OnCategoryClickListener {
        void onClick(CategoryRealm category);
    }
    public interface OnBannerClickListener {
        void onClick(BannerRealm bannerRealm);
    }
}
