/*
 * Shows the product catalogue as a chain of category screens inside a navigation drawer activity.
 * On creation it picks a starting category from the intent extras, or from a root category it
 * registers locally. loadCategoryContent then chooses between the local cache and the server.
 * Server responses are stored through client and the same choice is run again. Cached categories
 * are shown either as a subcategory list, whose clicks re-enter loadCategoryContent, or as a
 * product list. Each fragment replaces the previous one in a single container, and each one after
 * the first goes on the back stack.
 */
package ru.sylalio.library.view.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Date;

import ru.sylalio.library.R;
import ru.sylalio.library.model.enums.ContentType;
import ru.sylalio.library.model.realm_classes.CategoryRealm;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.utils.AnimationUtils;
import ru.sylalio.library.utils.DialogUtils;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.fragment.CategoryListFragment;
import ru.sylalio.library.view.fragment.ProductsListFragment;

public class CatalogActivity extends BaseNavigationDrawerActivity {

    /**
     * Id given to the root category that onCreate registers when no category is passed in.
     */
    private static final int ROOT_CATEGORY_ID = 0;

    private SessionPreferences sp;
    private View progress;
    private View fragmentContainer;

    /**
     * Null until the first fragment is shown; it only decides whether later replacements go on the
     * back stack.
     */
    private Fragment lastAddedFragment = null;

    @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sp = SessionPreferences.getInstance();

        RelativeLayout container = (RelativeLayout) findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_catalog, container, true);
        progress = findViewById(R.id.progress);
        fragmentContainer = findViewById(R.id.fragment_container);

        Bundle extras = getIntent().getExtras();
        // The id extra is read as a string, and only a positive value selects this branch. A
        // non-numeric string makes parseInt throw.
        if (extras != null && extras.containsKey("id") && Integer.parseInt(extras.getString("id")) > 0) { // при открытии нужной категории переданным его id

            int categoryId = Integer.parseInt(extras.getString("id"));
            CategoryRealm categoryRealm = client.getCategoryById(categoryId);
            loadCategoryContent(categoryRealm);

        } else if (extras != null && extras.containsKey("target_category_id")) { // a home banner's category, stored by initCategory
            // Here the category id is read as an int extra, not a string.
            loadCategoryContent(client.getCategoryById(extras.getInt("target_category_id")));

        } else { // показ корневой категории, которая добавляется в локальное хранилище

            int categoryId = ROOT_CATEGORY_ID;
            String categoryName = "Каталог товаров";

            // The root category is created through client and then looked up again, and its
            // content goes through the same cache check as any other category.
            CategoryRealm categoryRealm = client.initCategory(-1, categoryId, categoryName, true);
            loadCategoryContent(client.getCategoryById(categoryRealm));

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the catalogue entry in the drawer each time the screen comes back to the
        // foreground.
        navigationView.getMenu().findItem(R.id.nav_catalog).setChecked(true);
        eventSender.trackScreen("CatalogActivity");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Загрузка и отправка в фрагмент категории с ее подкатегориями и товарами при первом (пустом) открытии
     * каталога и при переходе в подкатегорию
     */
    private void loadCategoryContent(final CategoryRealm parentCategory) {

        // Cached content counts as fresh for 600000 ms, which is ten minutes. A category stamped
        // at 1,000,000 ms is served from the cache while the current time is at most 1,600,000 ms,
        // and is reloaded after that.
        Date currentDate = new Date();

        // The container stays hidden and the spinner stays visible until a fragment is set or
        // loading fails.
        progress.setVisibility(View.VISIBLE);
        fragmentContainer.setVisibility(View.INVISIBLE);

        // Кэш категории действителен 10 минут
        if (parentCategory.getTimestamp() != null && parentCategory.getTimestamp().getTime() + 600000L >= currentDate.getTime()) {

            // Проверяем наличие в этой категории подкатегорий или продуктов

            if (client.getCategoriesByParentId(parentCategory).size() == 0
                    && client.getProductsByParentId(parentCategory).size() == 0) {

                // Категории пустые
                loadCategoryContentFromServer(parentCategory);
            } else {
                // Категории не пустые, все ок
                loadAndShowCategoryContentFromCache(parentCategory);
            }

        } else {

            // Reached when the timestamp is missing or stale. A fresh category with no stored
            // subcategories or products is also sent to the server above.
            loadCategoryContentFromServer(parentCategory);

        }

    }

    private void loadCategoryContentFromServer(final CategoryRealm parentCategory) {
        ServerAPI serverAPI = ServerAPIFactory.getDefaultServerAPIClient();

        // Only categories with subcategories are fetched. A leaf category goes straight to a
        // product list, whose fragment receives the category id and product count as arguments.
        if (parentCategory.hasSubcategories()) {

            serverAPI.getCategory(parentCategory.getId(), new OnServerResponseListener() {
                @Override
                public void onResponse(String responseBody) {

                    // The subcategories are stored under this category's id. loadCategoryContent
                    // then runs again, so the cache check decides what is shown.
                    boolean insertResult = client.putCategoriesFromJson(responseBody, parentCategory.getId());

                    if (!insertResult) {
                        progress.setVisibility(View.INVISIBLE);
                        Toast.makeText(CatalogActivity.this, "Ошибка при получении данных, пожалуйста, попробуйте еще раз позже", Toast.LENGTH_LONG).show();
                        progress.setVisibility(View.GONE);
                        return;
                    }

                    loadCategoryContent(parentCategory);

                }

                @Override
                public void onFailure(String errorDescription) {
                    progress.setVisibility(View.INVISIBLE);
                    // The error text from the API is shown as it was given.
                    Toast.makeText(CatalogActivity.this, errorDescription, Toast.LENGTH_LONG).show();
                }
            });

        } else {
            progress.setVisibility(View.GONE);

            // Передаем параметры в ProductListFragment
            toolbar.setTitle(parentCategory.getName());
            Bundle bundle = new Bundle();
            bundle.putString("contentType", ContentType.CATEGORY.name());
            bundle.putInt("categoryId", parentCategory.getId());
            bundle.putInt("productsCount", parentCategory.getCount());

            ProductsListFragment productsListFragment = new ProductsListFragment();
            productsListFragment.setArguments(bundle);
            setCurrentFragment(productsListFragment);
        }
    }

    private void loadAndShowCategoryContentFromCache(final CategoryRealm parentCategory) {
        progress.setVisibility(View.INVISIBLE);
        // The fragment below is set without waiting for the answer, and a negative answer finishes
        // the activity.
        if (parentCategory.isAdultsOnly()) {
            DialogUtils.checkIsUserAdultAndRequestIfNot(this, result -> {
                if (!result) {
                    CatalogActivity.this.finish();
                }
            });
        }
        if (parentCategory.hasSubcategories()) {

            CategoryListFragment categoryFragment = new CategoryListFragment();
            categoryFragment
                    .setParentCategory(parentCategory)
                    .setOnCategoryClickListener(selectedCategoryRealm -> loadCategoryContent(selectedCategoryRealm))
                    .setOnFragmentShownListener(() -> {
                        // The title is set when the fragment reports that it is shown, so
                        // returning to the list shows the parent's name again. isValid skips a
                        // category object that is no longer valid.
                        if (parentCategory.isValid()) {
                            toolbar.setTitle(parentCategory.getName());
                        }
                    });

            setCurrentFragment(categoryFragment);

        } else {
            progress.setVisibility(View.GONE);

            // Передаем параметры в ProductListFragment
            toolbar.setTitle(parentCategory.getName());
            Bundle bundle = new Bundle();
            bundle.putString("contentType", ContentType.CATEGORY.name());
            bundle.putInt("categoryId", parentCategory.getId());
            bundle.putInt("productsCount", parentCategory.getCount());

            ProductsListFragment productsListFragment = new ProductsListFragment();
            productsListFragment.setArguments(bundle);
            setCurrentFragment(productsListFragment);
        }
    }

    private void setCurrentFragment(Fragment fragment) {
        setCurrentFragment(fragment, null);
    }

    private void setCurrentFragment(Fragment fragment, String tag) {
        // An activity that is finishing, for example after a refused age check, gets no new
        // fragment.
        if (isFinishing()) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (tag != null) {
            transaction.replace(R.id.fragment_container, fragment, tag);
        } else {
            transaction.replace(R.id.fragment_container, fragment);
        }

        // The first fragment is not put on the back stack, so Back from it leaves the activity
        // instead of showing an empty container.
        if (lastAddedFragment != null) {
            transaction.addToBackStack(null);
        }

        // commitAllowingStateLoss lets the transaction run even after the state was saved, as can
        // happen when a server response arrives late; that state may then be lost.
        transaction.commitAllowingStateLoss();
        lastAddedFragment = fragment;

        // Fades the container in, reversing the INVISIBLE set in loadCategoryContent.
        AnimationUtils.fadeInView(fragmentContainer);
    }

}
