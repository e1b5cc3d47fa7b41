/*
 * Shows a paged list of products from a category, a text, image or ingredient search, or the
 * favorites, with the source chosen from the fragment arguments in onResume.
 * loadItemsByContentType first reads the Realm cache through client or favoritesInteractor; a
 * fresh cached page is shown at once, otherwise the server is asked and
 * handleResponseByContentType stores the JSON in Realm and reads the page back. The scroll
 * listener moves the offset forward by one page near the end of the list, while a sort or filter
 * change resets the offset to 0, clears the cached category and reloads. paginationParams and
 * isLoading are shared by all these paths, and the sort bar and filters only appear when the app's
 * package name matches a fixed value.
 */
package ru.sylalio.library.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;

import io.realm.RealmResults;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.favorites.FavoritesInteractor;
import ru.sylalio.library.interactor.favorites.FavoritesInteractorImpl;
import ru.sylalio.library.model.constants.Constants;
import ru.sylalio.library.model.enums.ContentType;
import ru.sylalio.library.model.enums.SortType;
import ru.sylalio.library.model.native_classes.PaginationParams;
import ru.sylalio.library.model.native_classes.filter.FilterGroup;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.utils.FilterUtils;
import ru.sylalio.library.utils.ParsingUtils;
import ru.sylalio.library.utils.UpdateUtils;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.CatalogActivity;
import ru.sylalio.library.view.activity.FavoritesActivity;
import ru.sylalio.library.view.activity.ProductActivity;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.activity.search.ImageSearchActivity;
import ru.sylalio.library.view.adapter.FiltersAdapter;
import ru.sylalio.library.view.adapter.PaginationProductsRecyclerAdapter;

public class ProductsListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * How many items before the end of the list the next page is requested; used in onScrolled.
     */
    private static final int PAGINATION_MARGIN = 5;

    private PaginationProductsRecyclerAdapter paginationAdapter;
    private LinearLayoutManager layoutManager;
    private View progress;
    private ContentType contentType;
    /**
     * Created in onResume when arguments arrive; holds offset, page size, sort, category id and
     * total count, and is changed by the sort handler, the filter callback and the scroll listener
     * before each reload.
     */
    private PaginationParams paginationParams;
    private ServerAPI serverAPI;
    private Client client;
    private FiltersAdapter filterAdapter;
    private String searchQuery;

    /**
     * Filters parsed from the first response or from stored JSON; null when there are none or the
     * array is empty, which hides the filter button. It is sent with every server request.
     */
    private FilterGroup[] filterGroupArr;
    /**
     * Copy taken when the filter panel opens; restored on back press to drop edits, and compared
     * in the filter callback to skip a reload when nothing changed.
     */
    private FilterGroup[] oldFilterGroupArr;
    /**
     * True from the start of loadItemsByContentType until setDataToAdapter or showError; while
     * set, the scroll listener requests no further page.
     */
    private boolean isLoading;
    /**
     * Set after the missing-favorites fetch callback has run, so later favorite loads skip that
     * fetch.
     */
    private boolean isFavoriteLoadedOnce;

    private FavoritesInteractor favoritesInteractor;

    // Поля view
    private TextView sort_text, filter_btn, chose_popularity, chose_rating,
            chose_price_up, chose_price_down, chose_name_up, chose_name_down;
    /**
     * Assigned only in initSortViewsAndBackButton and stay null when the top bar is hidden.
     */
    private View sort_block, top_bar, filters_container;
    /**
     * Assigned only when filters are allowed; parseFiltersAndShowFiltersButton guards on
     * filter_btn before touching it.
     */
    private ImageView filter_icon;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Dependencies come from factories and singletons before the layout is inflated, since the
        // adapter and load paths below use them.
        client = RealmClientFactory.getRealmClient();
        favoritesInteractor = FavoritesInteractorImpl.getInstance();
        serverAPI = ServerAPIFactory.getDefaultServerAPIClient();
        EventsAbstract eventsAbstract = EventsImpl.getInstance();
        // Compares the app's package name with a fixed value; the result sets the adapter mode and
        // decides whether the sort and filter bar is shown.
        boolean isEapteka = "ru.sylalio.eapteka".equals(getActivity().getApplicationInfo().packageName);

        // Инициализация View и его элементов
        View view = inflater.inflate(R.layout.fragment_product, container, false);
        RecyclerView itemsList = (RecyclerView) view.findViewById(R.id.items_list);
        layoutManager = new LinearLayoutManager(getActivity());
        itemsList.setLayoutManager(layoutManager);
        itemsList.addItemDecoration(new DividerItemDecoration(itemsList.getContext(), layoutManager.getOrientation()));

        // Item clicks open ProductActivity with the model id; amount changes refresh the menu
        // badge of whichever of the two host activity types holds the fragment.
        paginationAdapter = new PaginationProductsRecyclerAdapter(getActivity(), isEapteka)
                .setOnItemClickListener((modelId) -> startProductActivity(modelId))
                .setOnItemAmountChangeListener(() -> {
                    if (getActivity() instanceof CatalogActivity) {
                        ((CatalogActivity) getActivity()).updateMenuBadge();
                    } else if (getActivity() instanceof FavoritesActivity) {
                        ((FavoritesActivity) getActivity()).updateMenuBadge();
                    }
                });
        // Drives pagination and resumes image loading once scrolling stops.
        itemsList.addOnScrollListener(recyclerViewOnScrollListener);
        itemsList.setAdapter(paginationAdapter);
        // A fling pauses Picasso requests tagged with the adapter's simple class name; returning
        // false lets the RecyclerView still do its normal fling, and the scroll listener resumes
        // the tag when idle.
        itemsList.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                Picasso.get().pauseTag(PaginationProductsRecyclerAdapter.class.getSimpleName());
                return false;
            }
        });
        eventsAbstract.trackScreen("ProductListFragment");

        progress = view.findViewById(R.id.progress);
        top_bar = view.findViewById(R.id.top_bar);

        if (isEapteka) {
            // The filter panel is only built when remote config allows it; otherwise filter_btn
            // stays null.
            if (isFiltersShouldBeShown()) {
                initFiltersView(view);
            }
            initSortViewsAndBackButton(view);
        } else {
            top_bar.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels every Picasso request under the adapter tag so no image load outlives the
        // fragment.
        Picasso.get().cancelTag(PaginationProductsRecyclerAdapter.class.getSimpleName());
    }

    /**
     * Фильтры показываются всем либо только сотрудникам, в зависимости от remote config
     */
    private boolean isFiltersShouldBeShown() {
        // "all" shows filters to everyone; "employee" shows them only to a stored user whose
        // isEmployee is true; any other value hides them.
        String accessFilters = FirebaseRemoteConfig.getInstance().getString("access_filters");
        return "all".equals(accessFilters) ||
                ("employee".equals(accessFilters)
                && AuthPreferencesClient.getInstance().getUser() != null
                && AuthPreferencesClient.getInstance().getUser().isEmployee());
    }

    /**
     * Фильтры
     */
    private void initFiltersView(View view) {

        ViewGroup fragment = (ViewGroup) view.findViewById(R.id.filters_container);
        // The adapter renders the filter panel inside the container found in the layout.
        filterAdapter = new FiltersAdapter(fragment);

        filter_icon = (ImageView) view.findViewById(R.id.filter_icon);
        filter_btn = (TextView) view.findViewById(R.id.filter_btn);
        // Opening filters hides the sort block, clears the bar background and snapshots the
        // current filters so back press or an unchanged result can use the copy.
        filter_btn.setOnClickListener(v -> {
            // Показываем фильтры
            sort_block.setVisibility(View.GONE);
            top_bar.setBackgroundColor(0x00000000);
            oldFilterGroupArr = FilterUtils.cloneFilterGroup(filterGroupArr);

            filterAdapter.showFilters(filterGroupArr, (filterGroup, successClick) -> {
                // The comparison uses the filterGroupArr field against the snapshot, so an apply
                // that leaves every check as before does not reload.
                if (FilterUtils.isFilterGroupEquals(filterGroupArr, oldFilterGroupArr)) {
                    return; // В случае, если отмечено то же, что ранее - игнорируем
                }
                // Counts checked filters across all groups, e.g. two in one group and one in
                // another gives "Фильтры: 3".
                int selectedItems = 0;
                for (FilterGroup var : filterGroup){
                    selectedItems += var.getCheckedFiltersCount();
                }
                filter_btn.setText(selectedItems == 0 ? "Фильтры" : "Фильтры: " + selectedItems);
                // Restarts from the first page: the adapter is emptied, offset set to 0, the
                // category's cached products dropped so old unfiltered rows can't pass
                // isResultValid, and the applied-filters flag stored for the category.
                paginationAdapter.clear();
                paginationParams.setOffset(0);
                client.clearCategory(paginationParams.getParentCategoryId());
                client.setCategoryFiltersApplyed(paginationParams.getParentCategoryId(), selectedItems != 0);
                loadItemsByContentType();
            });
        });
    }

    private void parseFiltersAndShowFiltersButton(String filtersJson) {
        // Если ранее не запрашивали фильтры - парсим и сохраняем, иначе - сохранённые
        if (filterGroupArr == null) {
            // Parsing happens only on the first call; later calls keep the first parsed array even
            // if the JSON passed differs.
            filterGroupArr = ParsingUtils.parseFilters(filtersJson);
            if (filterGroupArr != null && filterGroupArr.length == 0) {
                filterGroupArr = null;
            }
        }
        if (filter_btn != null) {
            filter_btn.setVisibility(filterGroupArr != null ? View.VISIBLE : View.GONE);
            filter_icon.setVisibility(filterGroupArr != null ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the list already shows items, such as on returning from a product, only visible
        // rows are refreshed, e.g. first 3 and last 8 gives 6 rows, and nothing is reloaded.
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        if (firstPosition != RecyclerView.NO_POSITION) {
            int visibleItemsCount = layoutManager.findLastVisibleItemPosition() - firstPosition + 1;
            paginationAdapter.updateVisibleItems(firstPosition, visibleItemsCount);
            return;
        }

        // Arguments are consumed once: setArguments(null) after loading makes a later onResume
        // with an empty list stop here.
        Bundle args = getArguments();
        if (args == null || !args.containsKey("contentType")) {
            return;
        }
        paginationParams = new PaginationParams();

        String type = args.getString("contentType");
        switch (type) {
            case "TEXT_SEARCH":
                contentType = ContentType.TEXT_SEARCH;
                searchQuery = args.getString("query");
                break;
            case "IMAGE_SEARCH":
                contentType = ContentType.IMAGE_SEARCH;
                searchQuery = args.getString("query");
                break;
            case "INGREDIENT_SEARCH":
                contentType = ContentType.INGREDIENT_SEARCH;
                searchQuery = args.getString("query");
                break;
            case "FAVORITES":
                contentType = ContentType.FAVORITES;
                // The favorites count serves as both total and offset, so the whole favorites set
                // is requested as one range.
                int favoritesProductCount = favoritesInteractor.getFavoritesProductCount();
                // With zero favorites nothing is loaded and the arguments are kept, so the next
                // onResume checks again.
                if (favoritesProductCount > 0) {
                    progress.setVisibility(View.VISIBLE);
                    paginationParams.setProductsCount(favoritesProductCount);
                    paginationParams.setOffset(favoritesProductCount);
                    loadItemsByContentType();
                    setArguments(null);
                }
                return;
            case "CATEGORY":
                contentType = ContentType.CATEGORY;
                // The category id and count come from the arguments; the count lets isResultValid
                // accept a cached page without a request.
                paginationParams.setParentCategoryId(args.getInt("categoryId"));
                paginationParams.setProductsCount(args.getInt("productsCount"));
                break;
        }
        loadItemsByContentType();
        setArguments(null);
    }

    /**
     * Helper для активности с поиском
     */
    private void setTextSearchEnabled(boolean isEnabled) {
        // Only hosts of this activity type get the search toggle; it is turned off during loads
        // and back on when they end.
        if (getActivity() instanceof BaseNavigationDrawerActivity) {
            ((BaseNavigationDrawerActivity) getActivity()).setTextSearchEnabled(isEnabled);
        }
    }

    /**
     * Сортировка списка продуктов
     */
    private void initSortViewsAndBackButton(View view) {

        sort_text = (TextView) view.findViewById(R.id.sort_text);
        sort_block = view.findViewById(R.id.sort_block);
        filters_container = view.findViewById(R.id.filters_container);

        chose_popularity = (TextView) view.findViewById(R.id.chose_popularity);
        chose_rating = (TextView) view.findViewById(R.id.chose_rating);
        chose_price_up = (TextView) view.findViewById(R.id.chose_price_up);
        chose_price_down = (TextView) view.findViewById(R.id.chose_price_down);
        chose_name_up = (TextView) view.findViewById(R.id.chose_name_up);
        chose_name_down = (TextView) view.findViewById(R.id.chose_name_down);

        // The top bar toggles the sort block, bottom_space closes it, and the six option rows pick
        // a sort type, all handled in onClick.
        top_bar.setOnClickListener(this);
        view.findViewById(R.id.bottom_space).setOnClickListener(this);
        view.findViewById(R.id.sort).setOnClickListener(this);
        view.findViewById(R.id.rating).setOnClickListener(this);
        view.findViewById(R.id.price_up).setOnClickListener(this);
        view.findViewById(R.id.price_down).setOnClickListener(this);
        view.findViewById(R.id.name_up).setOnClickListener(this);
        view.findViewById(R.id.name_down).setOnClickListener(this);

        // Focusable in touch mode so the root view receives key events, which the back handler
        // below needs.
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // On back release with both panels hidden, false lets the activity handle
                    // back; otherwise filters revert to the snapshot, the panel slides out, the
                    // sort block closes and the key is consumed.
                    if (sort_block.getVisibility() == View.GONE && filters_container.getVisibility() == View.GONE) {
                        return false;
                    } else {
                        if (filters_container.getVisibility() == View.VISIBLE) {
                            filterGroupArr = oldFilterGroupArr;
                            filterAdapter.animateFilterContainerSlideOut();
                        }
                        sort_block.setVisibility(View.GONE);
                        top_bar.setBackgroundColor(0x00000000);
                        return true;
                    }

                }
            }
            return false;
        });
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.top_bar) {
            if (getActivity() != null) {
                // The bar is first tinted gray, then reset to transparent below if the block is
                // being closed.
                top_bar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_bar_background));
            }
            sort_text.setText("Сортировать");
            if (sort_block.getVisibility() == View.VISIBLE) {
                top_bar.setBackgroundColor(0x00000000);
                sort_block.setVisibility(View.GONE);

            } else {
                // All six check marks are hidden first so that only the one for the current sort
                // is shown after the switch.
                chose_popularity.setVisibility(View.INVISIBLE);
                chose_rating.setVisibility(View.INVISIBLE);
                chose_price_up.setVisibility(View.INVISIBLE);
                chose_price_down.setVisibility(View.INVISIBLE);
                chose_name_up.setVisibility(View.INVISIBLE);
                chose_name_down.setVisibility(View.INVISIBLE);

                switch (paginationParams.getSort()) {
                    case SORT:
                        chose_popularity.setVisibility(View.VISIBLE);
                        break;
                    case RATING:
                        chose_rating.setVisibility(View.VISIBLE);
                        break;
                    case PRICE_ASC:
                        chose_price_up.setVisibility(View.VISIBLE);
                        break;
                    case PRICE_DESC:
                        chose_price_down.setVisibility(View.VISIBLE);
                        break;
                    case NAME_ASC:
                        chose_name_up.setVisibility(View.VISIBLE);
                        break;
                    case NAME_DESC:
                        chose_name_down.setVisibility(View.VISIBLE);
                        break;
                }

                sort_block.setVisibility(View.VISIBLE);
            }
            return;

        } else if (id == R.id.bottom_space) {
            // Closes the sort block without changing the sort or reloading.
            sort_block.setVisibility(View.GONE);
            top_bar.setBackgroundColor(0x00000000);
            return;

        } else if (id == R.id.sort) {
            sort_text.setText("По популярности");
            // Each option sets its label and sort type, then falls through to the shared reload
            // below.
            paginationParams.setSortAndResetOffset(SortType.SORT);
        } else if (id == R.id.rating) {
            sort_text.setText("По рейтингу");
            paginationParams.setSortAndResetOffset(SortType.RATING);
        } else if (id == R.id.price_up) {
            sort_text.setText("По возрастанию цены");
            paginationParams.setSortAndResetOffset(SortType.PRICE_ASC);
        } else if (id == R.id.price_down) {
            sort_text.setText("По убыванию цены");
            paginationParams.setSortAndResetOffset(SortType.PRICE_DESC);
        } else if (id == R.id.name_up) {
            sort_text.setText("По названию (А - Я)");
            paginationParams.setSortAndResetOffset(SortType.NAME_ASC);
        } else if (id == R.id.name_down) {
            sort_text.setText("По названию (Я - А)");
            paginationParams.setSortAndResetOffset(SortType.NAME_DESC);
        }
        sort_block.setVisibility(View.GONE);
        top_bar.setBackgroundColor(0x00000000);

        // Same restart as for filters: empty adapter, offset 0, cached category cleared, and the
        // chosen sort name stored for the category before reloading.
        paginationAdapter.clear();
        paginationParams.setOffset(0);
        client.clearCategory(paginationParams.getParentCategoryId());
        client.setCategorySortType(paginationParams.getParentCategoryId(), paginationParams.getSort().name());
        loadItemsByContentType();
    }


    private void loadItemsByContentType() {

        // Loading blocks further paging and disables text search until setDataToAdapter or
        // showError resets both.
        isLoading = true;
        setTextSearchEnabled(false);

        // Обработка отсутствующих в БД избранных товаров
        if (contentType == ContentType.FAVORITES
                && !favoritesInteractor.isAllFavoriteProductsLoaded()
                && !isFavoriteLoadedOnce) {
            // Favorites missing from the database are fetched first; the callback re-enters this
            // method to continue the normal load.
            favoritesInteractor.loadMissingFavoriteProduct(() -> {
                loadItemsByContentType();
                isFavoriteLoadedOnce = true;
            });
            return;
        }

        // Получение данных из БД
        RealmResults<ProductRealm> savedData;
        // Favorites are read through the interactor, every other type through the Realm client,
        // both filtered by the same pagination params.
        if (contentType == ContentType.FAVORITES) {
            savedData = favoritesInteractor.getFavoritesByPaginationParams(paginationParams);
        } else {
            savedData = client.getProductsByPaginationParams(paginationParams);
        }

        // Если данные в БД есть и актуальны - не выполняем запрос, просто устанавливаем данные в список
        if (isResultValid(paginationParams, savedData)) {
            // A fresh cached page skips the request, and the filter button is rebuilt from the
            // filters JSON stored for the category.
            setDataToAdapter(savedData);
            if (isFiltersShouldBeShown()) {
                parseFiltersAndShowFiltersButton(client.getCategoryFiltersJSON(paginationParams.getParentCategoryId()));
            }
            return;
        }

        // Если данные устарели, либо их нет - выполняем запрос
        if (paginationParams.getOffset() == 0 || contentType == ContentType.FAVORITES) {
            progress.setVisibility(View.VISIBLE);
        }
        switch (contentType) {
            case FAVORITES:
                // Stale favorite products are refreshed by UpdateUtils and then read again from
                // the client.
                UpdateUtils.updateProducts(savedData, () -> {
                    RealmResults<ProductRealm> newData = client.getFavoritesByPaginationParams(paginationParams);
                    setDataToAdapter(newData);
                });
                break;
            case TEXT_SEARCH:
            case IMAGE_SEARCH:
                // Text and image search share one request with the query; all three server
                // branches report through handleResponseByContentType or showError.
                serverAPI.searchProducts(searchQuery, paginationParams, filterGroupArr, new OnServerResponseListener() {
                    @Override
                    public void onResponse(String jsonResultString) {
                        handleResponseByContentType(jsonResultString);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        showError(errorMessage);
                    }
                });
                break;
            case INGREDIENT_SEARCH:
                serverAPI.searchByIngredient(searchQuery, paginationParams, filterGroupArr, new OnServerResponseListener() {
                    @Override
                    public void onResponse(String jsonResultString) {
                        handleResponseByContentType(jsonResultString);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        showError(errorMessage);
                    }
                });
                break;
            case CATEGORY:
                serverAPI.getOffers(paginationParams, filterGroupArr, new OnServerResponseListener() {
                    @Override
                    public void onResponse(String jsonResultString) {
                        handleResponseByContentType(jsonResultString);
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        showError(errorMessage);
                    }
                });
                break;
        }
    }

    private void handleResponseByContentType(String serverResponse) {
        // Offset 0 tells the client this response is the first page of the category.
        boolean isFirstPage = paginationParams.getOffset() == 0;
        // A null result from storing counts as an error only while the fragment has a context;
        // otherwise processing goes on.
        if (client.putProductsFromJson(serverResponse, paginationParams.getParentCategoryId(), isFirstPage) == null
                && getContext() != null) {
            showError(getString(R.string.dataReceiveError));
            return;
        }

        int productsCount;
        try {
            JSONObject jObject = new JSONObject(serverResponse);
            // A missing "count" or unparsable JSON gives 0, which makes isResultValid reject any
            // cached page for these params.
            productsCount = jObject.getInt("count");
        } catch (JSONException e) {
            productsCount = 0;
        }

        paginationParams.setProductsCount(productsCount);
        if (contentType == ContentType.CATEGORY) {
            // The category total is stored so later category loads get the count without a
            // request.
            client.putCategoryCount(paginationParams.getParentCategoryId(), productsCount);
        }
        // The page is read back from Realm rather than from the response, so cached and fresh
        // loads show data the same way.
        setDataToAdapter(client.getProductsByPaginationParams(paginationParams));

        if (isFiltersShouldBeShown()) {
            parseFiltersAndShowFiltersButton(serverResponse);
            // Parse and put in DB
            try {
                // The filters array is saved per category so the cached path can restore the
                // filter button; a response without it leaves the stored value unchanged.
                JSONObject jObject = new JSONObject(serverResponse);
                JSONArray filtersJSON  = jObject.getJSONArray("filters");
                client.setCategoryFiltersJSON(paginationParams.getParentCategoryId(), filtersJSON.toString());
            } catch (JSONException e) {}
        }
    }

    private void showError(String errorMessage) {
        // Clears progress, footer and the loading flag so scrolling can trigger the request again.
        progress.setVisibility(View.GONE);
        paginationAdapter.removeFooter();

        isLoading = false;
        setTextSearchEnabled(true);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Image search hosts handle the error themselves; other hosts get a toast, and a
            // detached fragment shows nothing.
            if (activity instanceof ImageSearchActivity) {
                // В случае поиска по изображению ошибку обрабатывает активити
                ((ImageSearchActivity)activity).handleError();
            } else {
                // В случае стандартного контента - достаточно тоста
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void setDataToAdapter(RealmResults<ProductRealm> data) {
        progress.setVisibility(View.GONE);
        isLoading = false;
        setTextSearchEnabled(true);

        // The adapter receives the full results with params, type and query, and shows the part
        // they select.
        paginationAdapter.setData(data, paginationParams, contentType, searchQuery);

        // The footer is added only for the first page when another page exists; later pages keep
        // the footer already present.
        if(paginationParams.getOffset() == 0 && isNextPageExists(paginationParams)) {
            paginationAdapter.addFooter();
        }
    }

    /**
     * В связи с тем, что количество продуктов может как увеличиваться,
     * так и уменьшаться, сравниваем количество загруженных продуктов с количеством у сервера
     */
    private boolean isNextPageExists(PaginationParams paginationParams) {
        // Stops paging once the adapter holds at least the total, e.g. 45 items for a total of 45.
        if (paginationAdapter.getItemCount() >= paginationParams.getProductsCount()) {
            return false;
        }
        // Otherwise a next page exists while offset plus page size is below the total, e.g. offset
        // 20, page size 20, total 45 gives 40 < 45.
        return paginationParams.getOffset() + paginationParams.getPageSize() < paginationParams.getProductsCount()
                || paginationParams.getProductsCount() <= 0;
    }

    private boolean isResultValid(PaginationParams paginationParams, RealmResults<ProductRealm> results) {
        // No rows or an unknown total of 0 always forces a request.
        if (results.size() == 0 || paginationParams.getProductsCount() == 0) {
            return false;
        }

        // Для избранного проверяем выборку с начала, для остального - с текущего offset
        int corectStartPosition = contentType == ContentType.FAVORITES ? 0 : paginationParams.getOffset();
        int endPosition = corectStartPosition + paginationParams.getPageSize();
        // A start beyond the cached rows means the page isn't stored yet, e.g. offset 20 with 15
        // rows.
        if (corectStartPosition >= results.size()) {
            return false;
        }

        // Проверяем, не устарели ли элементы страницы (более 10 минут)
        endPosition = Math.min(endPosition, Math.min(paginationParams.getProductsCount(), results.size()));
        long currentTimestamp = new Date().getTime();
        for (int i = corectStartPosition; i < endPosition; i++) {
            // A row is stale when its timestamp plus UPDATE_PRODUCTS_INTERVAL_IN_MILLS is before
            // now, and one stale row rejects the page.
            if (results.get(i).getTimestamp().getTime() + Constants.UPDATE_PRODUCTS_INTERVAL_IN_MILLS < currentTimestamp) {
                return false;
            }
        }
        // Проверка для страниц с фильтрами
        return filterGroupArr != null || !client.getCategoryFiltersApplyed(paginationParams.getParentCategoryId());
    }

    /**
     * Открытие активити с продуктом
     */
    private void startProductActivity(int modelId) {
        Intent intent = new Intent(getActivity(), ProductActivity.class);
        // The product is passed as its model id under "extra_product", and the transition uses
        // slide animations.
        intent.putExtra("extra_product", modelId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
    }

    /**
     * Слушатель для скроллинга списка, нужен для пагинации
     */
    private RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
            super.onScrollStateChanged(recyclerView, scrollState);

            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                // Resumes the Picasso tag paused by the fling listener once the list stops.
                Picasso.get().resumeTag(PaginationProductsRecyclerAdapter.class.getSimpleName());
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Расчет пагинации
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItems = layoutManager.findFirstVisibleItemPosition();

            boolean pageHasNext = isNextPageExists(paginationParams);
            // While loading or with no next page, the footer is removed once the last fully
            // visible position reaches the last product, e.g. position 44 of 45.
            if (isLoading || !pageHasNext) {
                if (layoutManager.findLastCompletelyVisibleItemPosition() >= paginationParams.getProductsCount() - 1) {
                    paginationAdapter.removeFooter();
                }
                return;
            }

            // Если достигнута загрузка элемента, находящегося за границей видимости +MARGIN товаров до конца списка,
            // увеличиваем offset на размер страницы и загружаем следующую страницу.
            if (visibleItemCount + firstVisibleItems >= totalItemCount - PAGINATION_MARGIN
                    && firstVisibleItems >= 0 && totalItemCount >= paginationParams.getPageSize()) {
                paginationParams.setOffset(paginationParams.getOffset() + paginationParams.getPageSize());
                loadItemsByContentType();
            }
        }
    };
}
