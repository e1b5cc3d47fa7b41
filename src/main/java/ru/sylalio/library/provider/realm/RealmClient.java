/*
 * Keeps the app's local Realm data and serves it to the rest of the program: categories, products,
 * favorites, cart, cities, streets, pickup points, banners, order history, messages and user
 * addresses. One lazily created instance holds a single Realm, opened in its constructor, and
 * every method works on it. Server JSON comes in through the put/cache methods, which parse it
 * with org.json, Realm's JSON import or Gson and write it inside one transaction. Read methods
 * return live RealmResults or detached copies. Every method that opens a write transaction first
 * rolls back any transaction still open on the shared Realm. Most cart, favorite and message
 * changes then call updateBadges, and cart changes also notify the cart listener and send
 * analytics.
 */
package ru.sylalio.library.provider.realm;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.sylalio.library.R;
import ru.sylalio.library.application.PharmaApp;
import ru.sylalio.library.model.native_classes.PaginationParams;
import ru.sylalio.library.model.realm_classes.AddressRealm;
import ru.sylalio.library.model.realm_classes.CartItemRealm;
import ru.sylalio.library.model.realm_classes.CategoryRealm;
import ru.sylalio.library.model.realm_classes.CityRealm;
import ru.sylalio.library.model.realm_classes.FavoriteRealm;
import ru.sylalio.library.model.realm_classes.StreetRealm;
import ru.sylalio.library.model.realm_classes.banner.BannerRealm;
import ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm;
import ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm;
import ru.sylalio.library.model.realm_classes.messages.MessageRealm;
import ru.sylalio.library.model.realm_classes.pickup.PointRealm;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.utils.analytics.EventsAbstract;
import ru.sylalio.library.utils.analytics.EventsImpl;

public class RealmClient extends Client {

    /**
     * Parent id under which search-result products are stored. For these products the sort field
     * holds their position in the result list instead of the server order, so putProductsFromJson
     * and cacheProductFromJson preserve or assign it.
     */
    private static final int PARENT_ID_FOR_SEARCH_RESULTS = -42;

    /**
     * Opened once in the constructor and shared by every method. A Realm from getDefaultInstance
     * is tied to the thread that opened it, so callers must stay on that thread.
     */
    private Realm realm;
    /**
     * Created by the first getInstance call, so the Realm belongs to whichever thread makes that
     * call.
     */
    private static RealmClient instance;
    /**
     * Called after cart additions and removals commit; when it is null, nobody is notified.
     */
    private OnCartChangeListener onCartChangeListener;
    /**
     * Used for the Gson-based parsing in putProductsFromJsonFast, cacheProductFromJson and the
     * handbook parsers.
     */
    private Gson gson = new Gson();
    /**
     * Receives an analytics event for each cart add and remove, carrying the amount the caller
     * asked for rather than the rounded amount.
     */
    private EventsAbstract eventSender = EventsImpl.getInstance();
    /**
     * Fired through updateBadges after favorites, cart contents or messages change.
     */
    private OnBadgesChangeListener onBadgesChangeListener = null;

    /**
     * No method in this class closes the Realm opened here.
     */
    private RealmClient() {
        this.realm = Realm.getDefaultInstance();
    }

    /**
     * Lazy singleton: the instance is built only when it is first requested.
     */
    @NonNull
    public static RealmClient getInstance() {
        if (instance == null) {
            instance = new RealmClient();
        }
        return instance;
    }

    /**
     * Looks up the stored category that has the same id as the given object; findFirst yields null
     * when no such category is stored.
     */
    @UiThread
    @NonNull
    @Override
    public CategoryRealm getCategoryById(CategoryRealm category) {
        return realm.where(CategoryRealm.class).equalTo("id", category.getId()).findFirst();
    }

    @UiThread
    @NonNull
    @Override
    public CategoryRealm getCategoryById(int categoryId) {
        return realm.where(CategoryRealm.class).equalTo("id", categoryId).findFirst();
    }

    /**
     * Writes the count in its own transaction; getCategoryById returns the managed object, so the
     * setter must run after beginTransaction.
     */
    @UiThread
    @Override
    public void putCategoryCount(int categoryId, int count) {
        CategoryRealm category = getCategoryById(categoryId);
        cancelOpenedTransaction();
        realm.beginTransaction();
        category.setCount(count);
        realm.copyToRealmOrUpdate(category);
        realm.commitTransaction();
    }

    /**
     * Returns the live list of direct children of the given category.
     */
    @NonNull
    @Override
    public RealmResults<CategoryRealm> getCategoriesByParentId(CategoryRealm category) {
        return realm.where(CategoryRealm.class).equalTo("parentId", category.getId()).findAll();
    }

    @WorkerThread
    @NonNull
    @Override
    public RealmResults<CategoryRealm> getCategoriesByParentId(int parentId) {
        return realm.where(CategoryRealm.class).equalTo("parentId", parentId).findAll();
    }

    /**
     * Replaces the stored children of parentCategoryId with those in the "categories" array of the
     * JSON. Returns false, leaving the old children in place, when the text cannot be parsed or no
     * child could be stored. Returns true after a commit.
     */
    @WorkerThread
    @NonNull
    @Override
    public boolean putCategoriesFromJson(String categoriesJson, int parentCategoryId) {
        // The empty array is replaced below. If parsing fails, the method returns before this
        // array is used.
        JSONArray categories = new JSONArray();
        cancelOpenedTransaction();
        realm.beginTransaction();
        // Old children are deleted inside the transaction, so each cancelTransaction below also
        // brings them back.
        RealmResults<CategoryRealm> oldCategories = realm.where(CategoryRealm.class).equalTo("parentId", parentCategoryId).findAll();
        oldCategories.deleteAllFromRealm();
        try {
            JSONObject categoriesJsonObject = new JSONObject(categoriesJson);
            categories = categoriesJsonObject.getJSONArray("categories");
        } catch (Exception e) {
            realm.cancelTransaction();
            return false;
        }

        // An empty array skips the loop, so the deletion is committed and the method returns true
        // with no children stored.
        if (categories.length() != 0) {
            for (int i = 0; i < categories.length(); i++) {
                CategoryRealm category;
                try {
                    category = realm.createOrUpdateObjectFromJson(CategoryRealm.class, categories.getJSONObject(i));
                } catch (Exception e) {
                    // An element that Realm cannot import is skipped, and the remaining elements
                    // are still processed.
                    continue;
                }
                category.setParentId(parentCategoryId);
                realm.copyToRealmOrUpdate(category);
            }
            // This query runs inside the open transaction, so it counts the children written just
            // above.
            RealmResults<CategoryRealm> allCategories = getCategoriesByParentId(parentCategoryId);
            if (allCategories.size() <= 0) {
                realm.cancelTransaction();
                return false;
            }

            // Stamping the parent with the current time marks when its children were last loaded.
            // A missing parent is simply not stamped.
            CategoryRealm parentCategory = realm.where(CategoryRealm.class).equalTo("id", parentCategoryId).findFirst();
            if (parentCategory != null) {
                parentCategory.setTimestamp(new Date());
                realm.copyToRealmOrUpdate(parentCategory);
            }
        }
        realm.commitTransaction();
        return true;
    }

    /**
     * Returns the stored category with this id, creating it from the arguments if it is absent.
     */
    @NonNull
    @WorkerThread
    @Override
    public CategoryRealm initCategory(int parent_id, int id, String name, boolean has_sub) {
        // The lookup runs before the transaction, and the managed results are read again inside
        // it.
        RealmResults<CategoryRealm> existingResult = realm.where(CategoryRealm.class).equalTo("id", id).findAll();

        cancelOpenedTransaction();
        realm.beginTransaction();
        CategoryRealm category;
        // A new category gets the epoch as its timestamp, the oldest possible Date. Fresh imports
        // write the current time instead.
        if (existingResult.size() == 0) {
            category = new CategoryRealm();
            category.setId(id);
            category.setParentId(parent_id);
            category.setName(name);
            category.setHasSubcategories(has_sub);
            category.setTimestamp(new Date(0));
            category = realm.copyToRealmOrUpdate(category);
        } else if (id != 0) {
            category = existingResult.first();
            category.setTimestamp(new Date(0));
            category = realm.copyToRealmOrUpdate(category);
        } else {
            category = existingResult.first();
        }
        realm.commitTransaction();
        return category;
    }

    /**
     * Builds one OR chain over all ids. For [3, 7] the query is id == 3 OR id == 7. An empty list
     * adds no condition, so findAll returns every stored product.
     */
    @NonNull
    @Override
    public RealmResults<ProductRealm> getProductsById(ArrayList<Integer> ids) {
        RealmQuery<ProductRealm> query = realm.where(ProductRealm.class);
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                query = query.or();
            }
            query = query.equalTo("id", ids.get(i));
        }
        return query.findAll();
    }

    @NonNull
    @Override
    public ProductRealm getProductById(int id) {
        return realm.where(ProductRealm.class).equalTo("id", id).findFirst();
    }

    @WorkerThread
    @NonNull
    @Override
    public RealmResults<ProductRealm> getProductsByParentId(CategoryRealm category) {
        return realm.where(ProductRealm.class).equalTo("parentId", category.getId()).findAll();
    }

    /**
     * Selects the products stored under the requested parent category and orders them by the sort
     * mode in the pagination params.
     */
    @WorkerThread
    @NonNull
    @Override
    public RealmResults<ProductRealm> getProductsByPaginationParams(PaginationParams paginationParams) {
        RealmResults<ProductRealm> allProducts = realm.where(ProductRealm.class)
                .equalTo("parentId", paginationParams.getParentCategoryId())
                .findAll();

        RealmResults<ProductRealm> sortedAllProducts;

        // Price and name sort in either direction. Any mode not listed falls back to the stored
        // sort field, which keeps server order or, for search results, result position.
        switch (paginationParams.getSort()) {
            case PRICE_ASC:
                sortedAllProducts = allProducts.sort("price");
                break;
            case PRICE_DESC:
                sortedAllProducts = allProducts.sort("price", Sort.DESCENDING);
                break;
            case NAME_ASC:
                sortedAllProducts = allProducts.sort("name");
                break;
            case NAME_DESC:
                sortedAllProducts = allProducts.sort("name", Sort.DESCENDING);
                break;
            // Highest rate first; products with equal rate keep their ascending sort order.
            case RATING:
                sortedAllProducts = allProducts.sort(
                        new String[]{"rate", "sort"},
                        new Sort[]{Sort.DESCENDING, Sort.ASCENDING});
                break;
            default:
                sortedAllProducts = allProducts.sort("sort");
        }

        return sortedAllProducts;
    }

    /**
     * Returns an empty string instead of null when the category is not stored.
     */
    @WorkerThread
    @NonNull
    @Override
    public String getCategoryFiltersJSON(int categoryId) {
        CategoryRealm cat = realm.where(CategoryRealm.class).equalTo("id", categoryId).findFirst();
        if (cat != null) {
            return cat.getFiltersJSON();
        } else {
            return "";
        }
    }

    /**
     * Does nothing when the category is not stored; otherwise it saves the raw filters text in its
     * own transaction.
     */
    @WorkerThread
    @Override
    public void setCategoryFiltersJSON(int categoryId, String filtersJSON) {
        CategoryRealm cat = realm.where(CategoryRealm.class).equalTo("id", categoryId).findFirst();
        if (cat != null) {
            cancelOpenedTransaction();
            realm.beginTransaction();
            cat.setFiltersJSON(filtersJSON);
            realm.copyToRealmOrUpdate(cat);
            realm.commitTransaction();
        }
    }

    /**
     * Same lookup-then-write pattern as setCategoryFiltersJSON, but for the applied flag.
     */
    @WorkerThread
    @Override
    public void setCategoryFiltersApplyed(int categoryId, boolean applyed) {
        CategoryRealm cat = realm.where(CategoryRealm.class).equalTo("id", categoryId).findFirst();
        if (cat != null) {
            cancelOpenedTransaction();
            realm.beginTransaction();
            cat.setFiltersApplied(applyed);
            realm.copyToRealmOrUpdate(cat);
            realm.commitTransaction();
        }
    }

    /**
     * An unknown category reads as having no filters applied.
     */
    @WorkerThread
    @Override
    public boolean getCategoryFiltersApplyed(int categoryId) {
        CategoryRealm cat = realm.where(CategoryRealm.class).equalTo("id", categoryId).findFirst();
        return (cat != null && cat.isFiltersApplied());
    }

    /**
     * Applies the same orderings as getProductsByPaginationParams to results that were already
     * selected, such as the favorite products.
     */
    private RealmResults<ProductRealm> sortByPaginationParams(PaginationParams paginationParams,
                                                      RealmResults<ProductRealm> unsortedProducts) {
        RealmResults<ProductRealm> sortedAllProducts;

        switch (paginationParams.getSort()) {
            case PRICE_ASC:
                sortedAllProducts = unsortedProducts.sort("price");
                break;
            case PRICE_DESC:
                sortedAllProducts = unsortedProducts.sort("price", Sort.DESCENDING);
                break;
            case NAME_ASC:
                sortedAllProducts = unsortedProducts.sort("name");
                break;
            case NAME_DESC:
                sortedAllProducts = unsortedProducts.sort("name", Sort.DESCENDING);
                break;
            case RATING:
                sortedAllProducts = unsortedProducts.sort(
                        new String[]{"rate", "sort"},
                        new Sort[]{Sort.DESCENDING, Sort.ASCENDING});
                break;
            default:
                sortedAllProducts = unsortedProducts.sort("sort");
        }

        return sortedAllProducts;
    }

    /**
     * Marks each listed product inactive in one transaction. getProductById is called inside it,
     * so the managed objects can be changed directly.
     */
    @WorkerThread
    @Override
    public void setProductsInactive(ArrayList<Integer> ids) {
        cancelOpenedTransaction();
        realm.beginTransaction();
        for (Integer id : ids) {
            ProductRealm product = getProductById(id);
            product.setActive(false);
            realm.copyToRealmOrUpdate(product);
        }
        realm.commitTransaction();
    }

    /**
     * Imports one product's detail JSON into Realm and fills the nested parts that the plain
     * import does not map. Each part is read in its own try block, so a missing or malformed part
     * leaves those fields as they were. Returns the managed product, or null when the JSON cannot
     * be imported.
     */
    @WorkerThread
    @Override
    public ProductRealm cacheProductFromJson(String productJson, ProductRealm initialProduct) {
        int initialProductParentId = initialProduct.getParentId();
        // The JSON import below can overwrite sort, so for search results the previous position is
        // saved here and put back before the final copy.
        int initialProductSort = PARENT_ID_FOR_SEARCH_RESULTS == initialProductParentId ? initialProduct.getSort() : 0;

        cancelOpenedTransaction();
        realm.beginTransaction();


        ProductRealm product;

        try {
            // Merges the JSON into the stored product with the same primary key; a failure rolls
            // back the whole transaction.
            product = realm.createOrUpdateObjectFromJson(ProductRealm.class, productJson);
        } catch (Exception e) {
            realm.cancelTransaction();
            return null;
        }

        if (product == null) {
            realm.cancelTransaction();
            return null;
        }

        // Puts the caller's parent id back, so that fetching details keeps the product in its
        // current list. The timestamp records when the details were loaded.
        product.setParentId(initialProductParentId);
        product.setTimestamp(new Date());

        // The text is parsed a second time for the nested parts. If it does not parse, the empty
        // object makes every block below throw and skip.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(productJson);
        } catch (Exception e) {
        }

        // The pictures array is turned into a list of strings with Gson before it is stored.
        try {
            ArrayList<String> pictures = gson.fromJson(
                    jsonObject.getJSONArray("pictures").toString(),
                    new TypeToken<ArrayList<String>>() {
                    }.getType());
            product.setPicturesFromString(pictures);
        } catch (Exception e) {
        }

        // Only the first shelflife entry is used.
        try {
            JSONObject j_shelfLife = (JSONObject) jsonObject.getJSONArray("shelflife").get(0);
            product.setShelflife_id(j_shelfLife.getInt("id"));
            product.setShelfLife(LangUtils.parseDate(j_shelfLife.getString("date")));
            product.setShelflife_price(j_shelfLife.getDouble("price"));
        } catch (Exception e) {
        }

        try {
            JSONObject j_discount = jsonObject.getJSONObject("discount");
            product.setDiscount_from(j_discount.getInt("from"));
            product.setDiscount_amount(j_discount.getInt("amount"));
            product.setDiscount_price(j_discount.getDouble("price"));
        } catch (Exception e) {
        }

        try {
            JSONObject j_delivery = jsonObject.getJSONObject("delivery");
            product.setDeliveryDate(LangUtils.parseDate(j_delivery.getString("date")));
            product.setDeliveryFreeFrom(j_delivery.getDouble("free_from"));
        } catch (Exception e) {
        }

        try {
            JSONObject j_pickup = jsonObject.getJSONObject("pickup");
            product.setPickupDate(LangUtils.parseDate(j_pickup.getString("date")));
        } catch (Exception e) {
        }

        // bKeys records the instruction keys in the order they appear in the raw text; bValues
        // holds their texts.
        List<String> bKeys = new ArrayList<>();
        Map<String, String> bValues = new HashMap<>();

        // The instruction object is cut out of the raw text by hand so its key order can be
        // recorded. Any exception here, including a substring out of range, switches to the
        // JSONObject-based fallback below.
        try {
            String blocksString = productJson.substring(
                    productJson.indexOf("\"instruction\"") + 16, productJson.length());
            blocksString = blocksString.substring(0, blocksString.indexOf("\"},\""));

            // For a remaining text of k1":"v1","k2":"v2, the first pass takes k1 and v1 and cuts
            // the text after the first "," separator. The second pass has no separator left, so it
            // takes v2 up to the end and then empties the text.
            while (blocksString.contains("\":\"")) {
                String tKey = blocksString.substring(0, blocksString.indexOf("\":\""));
                String tValue;
                if (blocksString.contains("\",\"")) {
                    tValue = blocksString.substring(blocksString.indexOf("\":\"") + 3, blocksString.indexOf("\",\""));
                } else {
                    tValue = blocksString.substring(blocksString.indexOf("\":\"") + 3, blocksString.length());
                }
                // Wrapping each piece in a one-field JSON object turns JSON escape sequences back
                // into characters. A piece that is not valid JSON text throws and leads to the
                // fallback.
                tKey = new JSONObject("{\"key\":\"" + tKey + "\"}").getString("key");
                tValue = new JSONObject("{\"value\":\"" + tValue + "\"}").getString("value");
                bKeys.add(tKey);
                bValues.put(tKey, tValue);

                if (blocksString.contains("\",\"")) {
                    blocksString = blocksString.substring(blocksString.indexOf("\",\"") + 3, blocksString.length());
                } else {
                    blocksString = "";
                }
            }

            // Old blocks are cleared only once the scan has succeeded, then refilled in the
            // recorded order.
            product.clearBlocks();
            for (String key : bKeys) {
                product.setBlocks(key, bValues.get(key));
            }
        } catch (Exception e) {
            // Fallback path: the blocks are read from the parsed instruction object, in whatever
            // order its keys iterator gives.
            try {
                JSONObject j_instruction = jsonObject.getJSONObject("instruction");
                Iterator<String> key = j_instruction.keys();
                product.clearBlocks();
                while (key.hasNext()) {
                    String k = key.next();
                    product.setBlocks(k, j_instruction.getString(k));
                }
            } catch (Exception e1) {
            }
        }

        if (PARENT_ID_FOR_SEARCH_RESULTS == initialProductParentId) {
            product.setSort(initialProductSort);
        }

        realm.copyToRealmOrUpdate(product);
        realm.commitTransaction();
        return product;
    }

    /**
     * Stores products received as a list. Products already stored keep their data and only get an
     * epoch timestamp; unknown products are stored with parent id -1. Returns live results for all
     * given ids.
     */
    @NonNull
    @WorkerThread
    @Override
    public RealmResults<ProductRealm> cacheProductsList(ArrayList<ProductRealm> products) {
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<Integer> amounts = new ArrayList<Integer>();
        Date timestamp = new Date(0);
        cancelOpenedTransaction();
        realm.beginTransaction();

        for (ProductRealm product : products) {
            ProductRealm oldProduct = getProductById(product.getId());
            if (oldProduct != null) {
                ids.add(product.getId());
                amounts.add(product.getCount());
                oldProduct.setTimestamp(timestamp);
                realm.copyToRealmOrUpdate(oldProduct);
            } else {
                ids.add(product.getId());
                amounts.add(product.getCount());
                // A parent id of -1 keeps these products out of every category list.
                product.setParentId(-1);
                realm.copyToRealmOrUpdate(product);
            }
        }
        // The query runs before commit, but the RealmResults are live, so they reflect the
        // committed data.
        RealmResults<ProductRealm> result = getProductsById(ids);
        realm.commitTransaction();
        return result;
    }

    /**
     * Imports a product list into parentCategoryId and returns live results for the imported ids,
     * or null when nothing was stored or the input was rejected. It accepts an object with
     * "offers", an object with "daily_offers", a bare array, or a single product object.
     */
    @WorkerThread
    @Override
    public RealmResults<ProductRealm> putProductsFromJson(String rawProductsData, int parentCategoryId, boolean clearFirst) {
        ArrayList<Integer> ids = new ArrayList<>();
        JSONObject offersJSON = new JSONObject();
        JSONArray products = new JSONArray();

        cancelOpenedTransaction();
        realm.beginTransaction();

        // With clearFirst, the category's current products are moved to parent -1 rather than
        // deleted, so other references to them stay valid.
        if (clearFirst) {
            RealmResults<ProductRealm> allOldProductsByCategory = realm.where(ProductRealm.class).equalTo("parentId", parentCategoryId).findAll();
            for (ProductRealm oldProduct : allOldProductsByCategory) {
                oldProduct.setParentId(-1);
                realm.copyToRealmOrUpdate(oldProduct);
            }
        }

        // New search results are numbered after those already stored. With 20 stored, this page
        // gets sort values 20, 21 and so on.
        int sort = 0;
        int initialProductSort = 0;
        if (parentCategoryId == PARENT_ID_FOR_SEARCH_RESULTS) {
            sort = realm.where(ProductRealm.class).equalTo("parentId", PARENT_ID_FOR_SEARCH_RESULTS).findAll().size();
            // When the input is a single product, the sort position it already has in search
            // results is read here so it can be restored after the import.
            try {
                JSONObject initialProductData = new JSONObject(rawProductsData);
                int initialProductId = initialProductData.getInt("id");
                ProductRealm initialProduct = realm.where(ProductRealm.class).equalTo("id", initialProductId).findFirst();
                initialProductSort = initialProduct.getSort();
            } catch (Exception e) {/*ignore*/}
        }

        ProductRealm search = null;

        try {
            offersJSON = new JSONObject(rawProductsData);
        } catch (Exception e) {
        }

        // Each fallback runs only when the previous format fails.
        try {
            products = offersJSON.getJSONArray("offers");
        } catch (Exception e) {
            try {
                products = offersJSON.getJSONArray("daily_offers");
            } catch (Exception e1) {
                try {
                    products = new JSONArray(rawProductsData);
                } catch (Exception e2) {
                    // The single-object path is taken only when the bare-array parse failed with a
                    // JSONException, the object has more than three keys, and its text contains
                    // "id" but not "points". Any other case rolls back and returns null.
                    if (e2.toString().startsWith("org.json.JSONException:")) {
                        if (offersJSON.length() > 3) {
                            if (!offersJSON.toString().contains("id")) {
                                realm.cancelTransaction();
                                return null;
                            }
                            if (offersJSON.toString().contains("points")) {
                                realm.cancelTransaction();
                                return null;
                            }
                            try {
                                search = realm.createOrUpdateObjectFromJson(ProductRealm.class, offersJSON);
                            } catch (Exception e4) {
                                search = null;
                            }
                            if (search != null) {
                                search.setParentId(parentCategoryId);
                                search.setTimestamp(new Date());
                                ids.add(search.getId());
                                realm.copyToRealmOrUpdate(search);
                            } else {
                                realm.cancelTransaction();
                                return null;
                            }
                        } else {
                            realm.cancelTransaction();
                            return null;
                        }
                    } else {
                        realm.cancelTransaction();
                        return null;
                    }
                }
            }
        }

        // For an array, each element is imported. One element that is not an object aborts the
        // whole import and rolls it back; one that Realm cannot import is only skipped.
        if (products.length() != 0) {
            for (int i = 0; i < products.length(); i++) {
                JSONObject productJO;
                try {
                    productJO = products.getJSONObject(i);
                } catch (Exception e) {
                    e.printStackTrace();
                    realm.cancelTransaction();
                    return null;
                }
                ProductRealm product = null;
                try {
                    product = realm.createOrUpdateObjectFromJson(ProductRealm.class, productJO);
                } catch (Exception e) {
                }
                if (product == null) {
                    continue;
                }

                try {
                    JSONObject j_discount = productJO.getJSONObject("discount");
                    product.setDiscount_from(j_discount.getInt("from"));
                    product.setDiscount_amount(j_discount.getInt("amount"));
                    product.setDiscount_price(j_discount.getDouble("price"));
                } catch (Exception e) {
                }

                // Keeps a lowercased copy of the name, alongside the parent id and load time.
                product.setName_l(product.getName().toLowerCase());
                product.setParentId(parentCategoryId);
                product.setTimestamp(new Date());
                ids.add(product.getId());
                if (parentCategoryId == PARENT_ID_FOR_SEARCH_RESULTS) {
                    product.setSort(sort++);
                }
                realm.copyToRealmOrUpdate(product);
            }

            // Only real categories (ids 0 and above) get a timestamp, so the -1 list and the
            // search parent are left out.
            if (parentCategoryId >= 0) {
                CategoryRealm categoryRealm = realm.where(CategoryRealm.class).equalTo("id", parentCategoryId).findFirst();
                categoryRealm.setTimestamp(new Date());
                realm.copyToRealmOrUpdate(categoryRealm);
            }
        } else {
            // In the single-object path, a search result keeps its earlier position instead of any
            // sort value that came with the JSON.
            if (parentCategoryId == PARENT_ID_FOR_SEARCH_RESULTS && search != null) {
                search.setSort(initialProductSort);
                realm.copyToRealmOrUpdate(search);
            }
        }

        realm.commitTransaction();
        return ids.size() > 0 ? getProductsById(ids) : null;
    }

    /**
     * Faster import that maps the JSON straight to ProductRealm objects with Gson, with no
     * per-field handling. The first non-blank character picks the format: an array, a single
     * object, or, for anything else, nothing at all.
     */
    @Override
    public void putProductsFromJsonFast(String rawProductsData, int parentCategoryId) {
        String testSyms = rawProductsData.trim();
        if (testSyms.length() == 0) {
            return;
        }

        List<ProductRealm> products = new ArrayList<>();

        if ("[".equals(testSyms.substring(0, 1))) {  // Array
            products = gson.fromJson(rawProductsData, new TypeToken<ArrayList<ProductRealm>>() {
            }.getType());
        } else if ("{".equals(testSyms.substring(0, 1))) {  // Object
            ProductRealm product = gson.fromJson(rawProductsData, new TypeToken<ProductRealm>() {
            }.getType());
            products.add(product);
        } else {
            return;
        }

        if (products != null) {
            for (ProductRealm prod : products) {
                prod.setParentId(parentCategoryId);
            }
        }

        // All parsed products are written in one copyToRealmOrUpdate call, which overwrites stored
        // products that have the same ids.
        cancelOpenedTransaction();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(products);
        realm.commitTransaction();
    }

    /**
     * Detaches the products from this category by setting their parent to -1; the products
     * themselves stay stored.
     */
    @WorkerThread
    @Override
    public void clearCategory(int parentId) {
        RealmResults<ProductRealm> products = realm.where(ProductRealm.class).equalTo("parentId", parentId).findAll();
        cancelOpenedTransaction();
        realm.beginTransaction();
        for (ProductRealm product : products) {
            product.setParentId(-1);
            realm.copyToRealmOrUpdate(product);
        }
        realm.commitTransaction();
    }

    /**
     * Ignored for categories that are not stored.
     */
    @WorkerThread
    @Override
    public void setCategorySortType(int categoryId, String sortType) {
        CategoryRealm category = realm.where(CategoryRealm.class).equalTo("id", categoryId).findFirst();
        if (category == null) {
            return;
        }
        cancelOpenedTransaction();
        realm.beginTransaction();
        category.setSortType(sortType);
        realm.copyToRealmOrUpdate(category);
        realm.commitTransaction();
    }

    /**
     * Sets every category and product timestamp to the epoch, the same value that initCategory and
     * cacheProductsList write.
     */
    @WorkerThread
    @Override
    public void resetProductsAndCategoriesTimestamp() {
        // The work is posted to the Handler of the calling thread's Looper, so it runs after this
        // method returns. That thread needs a Looper.
        new Handler().post(() -> {
            Date timestamp = new Date(0);
            RealmResults<CategoryRealm> categories = realm.where(CategoryRealm.class).findAll();
            RealmResults<ProductRealm> products = realm.where(ProductRealm.class).findAll();
            cancelOpenedTransaction();
            realm.beginTransaction();
            for (CategoryRealm category : categories) {
                category.setTimestamp(timestamp);
                realm.copyToRealmOrUpdate(category);
            }
            for (ProductRealm product : products) {
                product.setTimestamp(timestamp);
                realm.copyToRealmOrUpdate(product);
            }
            realm.commitTransaction();
        });
    }

    @NonNull
    @Override
    public RealmResults<FavoriteRealm> getFavorites() {
        return realm.where(FavoriteRealm.class).findAll();
    }

    @Override
    public int getFavoriteProductsCount() {
        return realm.where(FavoriteRealm.class).findAll().size();
    }

    /**
     * Resolves the stored favorite ids to their products.
     */
    @NonNull
    @Override
    public RealmResults<ProductRealm> getFavoriteProducts() {
        ArrayList<Integer> array = Stream.of(getFavorites())
                .map(FavoriteRealm::getId)
                .collect(Collectors.toCollection(ArrayList::new));
        // An id is added so the query always has a condition. With no favorites, getProductsById
        // would otherwise return every product.
        if (array.size() == 0) {
            array.add(-54);
        }

        return getProductsById(array);
    }

    /**
     * Returns detached copies that can be kept or passed to replaceFavorites after the Realm
     * changes.
     */
    @Override
    public List<FavoriteRealm> getFavoritesCopy() {
        return realm.copyFromRealm(getFavorites());
    }

    /**
     * Replaces the whole favorites table with the given list in one transaction, then returns the
     * live table.
     */
    @Override
    public RealmResults<FavoriteRealm> replaceFavorites(List<FavoriteRealm> ids) {
        cancelOpenedTransaction();
        realm.beginTransaction();
        realm.where(FavoriteRealm.class).findAll().deleteAllFromRealm();
        realm.copyToRealm(ids);
        realm.commitTransaction();
        updateBadges();
        return realm.where(FavoriteRealm.class).findAll();
    }

    @NonNull
    @Override
    public RealmResults<ProductRealm> getFavoritesByPaginationParams(PaginationParams paginationParams) {
        // The favorite products are sorted with the same modes as the category lists.
        return sortByPaginationParams(paginationParams, getFavoriteProducts());
    }

    @Override
    public void clearFavorites() {
        cancelOpenedTransaction();
        realm.beginTransaction();
        realm.where(FavoriteRealm.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        updateBadges();
    }

    @Override
    public boolean containsInFavorite(int productId) {
        return realm.where(FavoriteRealm.class).equalTo("id", productId).count() > 0;
    }

    /**
     * Reads the favorite flag stored on products, not the favorites table, and returns the ids of
     * the flagged products.
     */
    @Override
    public ArrayList<Integer> getOldFavorites() {
        ArrayList<Integer> result = new ArrayList<>();
        RealmResults<ProductRealm> favorites = realm.where(ProductRealm.class).equalTo("isFavorite", true).findAll();
        if (favorites.isEmpty()) {
            return result;
        }
        result = Stream.of(favorites).map(ProductRealm::getId).collect(Collectors.toCollection(ArrayList::new));
        return result;
    }

    @Override
    public void addProductToFavorites(int productId) {
		FavoriteRealm favoriteRealm = new FavoriteRealm(productId, new Date(), true);
        cancelOpenedTransaction();
        realm.beginTransaction();
        // insertOrUpdate overwrites an existing favorite with the same id instead of adding a
        // second one.
        realm.insertOrUpdate(favoriteRealm);
        realm.commitTransaction();
        updateBadges();
    }

    @Override
    public void removeProductFromFavorites(int productId) {
        cancelOpenedTransaction();
        realm.beginTransaction();
        // deleteFirstFromRealm does nothing when the product is not a favorite.
        realm.where(FavoriteRealm.class).equalTo("id", productId).findAll().deleteFirstFromRealm();
        realm.commitTransaction();
        updateBadges();
    }

    /**
     * Moves the cart amount toward the requested total by adding or removing the difference. For a
     * stored amount of 5, asking for 8 adds 3 and asking for 3 removes 2. Returns the amount after
     * min_amount rounding.
     */
    @UiThread
    @Override
    public int changeCartItemAmount(ProductRealm product, int amount) {
        CartItemRealm item = realm.where(CartItemRealm.class).equalTo("id", product.getId()).findFirst();
        if (item == null) {
            return addProductToCart(product, amount);
        } else if (amount >= item.getAmount()) {
            return addProductToCart(product, amount - item.getAmount());
        } else {
            return removeProductFromCart(product, item.getAmount() - amount);
        }
    }

    /**
     * Adds amount units to the product's cart item, creating the item if needed, and returns the
     * new amount rounded up to a multiple of min_amount.
     */
    @UiThread
    @Override
    public int addProductToCart(ProductRealm product, int amount) {
        CartItemRealm item = realm.where(CartItemRealm.class).equalTo("id", product.getId()).findFirst();

        cancelOpenedTransaction();
        realm.beginTransaction();
        // A product that is not yet stored is stored as active first, because the new cart item
        // links to it. The item's primary key is the product id.
        if (item == null) {
            ProductRealm testProduct = realm.where(ProductRealm.class).equalTo("id", product.getId()).findFirst();
            if (testProduct == null) {
                product.setActive(true);
                product = realm.copyToRealmOrUpdate(product);
            }
            item = realm.createObject(CartItemRealm.class, product.getId());
            item.setProduct(product);
        }

        int min_amount = product.getMin_amount();
        int pendingAmount = item.getAmount() + amount;
        // Amounts are rounded up to the next multiple of min_amount. With min 3, a stored 2 plus 2
        // gives 4, and 4 / 3 + 1 = 2, times 3 gives 6. A total already divisible by min, such as
        // 6, is left as it is.
        if (min_amount > 1 && pendingAmount != min_amount && pendingAmount % min_amount != 0) {
            pendingAmount = (pendingAmount / min_amount + 1) * min_amount;
        }

        item.setAmount(pendingAmount);
        item.setTimestamp(new Date());
        // Name and price are copied from the product only while the item's price field is zero,
        // for example on a new item.
        if (item.getFieldPrice() == 0) {
            item.setName(product.getName());
            item.setPrice(product.getPrice());
        }
        realm.copyToRealmOrUpdate(item);

        realm.commitTransaction();

        // Listeners and analytics are notified only after the commit, so they see the new state.
        updateBadges();

        if (onCartChangeListener != null) {
            onCartChangeListener.addedToCart();
        }

        eventSender.sendECommerceAnalytics("add", product, amount, 0, null, null);

        return pendingAmount;
    }

    /**
     * Deletes the product's cart item entirely, then notifies the badges and the cart listener.
     */
    private void removeProductFromCart(ProductRealm product) {
        cancelOpenedTransaction();
        realm.beginTransaction();
        realm.where(CartItemRealm.class).equalTo("id", product.getId()).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        updateBadges();

        if (onCartChangeListener != null) {
            onCartChangeListener.removedFromCart();
        }
    }

    /**
     * Takes amount units off the product's cart item and returns the new amount. It returns 0 when
     * there is no item or when the item is removed.
     */
    @UiThread
    @Override
    public int removeProductFromCart(ProductRealm product, int amount) {
        CartItemRealm item = realm.where(CartItemRealm.class).equalTo("id", product.getId()).findFirst();
        if (item == null) {
            return 0;
        }

        int min_amount = product.getMin_amount();
        int pendingAmount = item.getAmount();
        // a non-positive amount removes the item completely
        pendingAmount = amount > 0 ? pendingAmount - amount : 0;
        // The remainder is rounded down to a multiple of min_amount. With min 3, a stored 7 minus
        // 2 gives 5, and 5 / 3 * 3 = 3.
        if (min_amount > 1 && pendingAmount > 0) {
            pendingAmount = (pendingAmount / min_amount) * min_amount;
        }

        // A result below one unit, including one rounded down to 0, deletes the item entirely.
        if (pendingAmount < 1) {
            removeProductFromCart(product);
            return 0;
        } else {
            cancelOpenedTransaction();
            realm.beginTransaction();
            item.setAmount(pendingAmount);
            item.setTimestamp(new Date());
            realm.copyToRealmOrUpdate(item);
            realm.commitTransaction();
            updateBadges();

            if (onCartChangeListener != null) {
                onCartChangeListener.removedFromCart();
            }

            eventSender.sendECommerceAnalytics("remove", product, amount, 0, null, null);

            return pendingAmount;
        }
    }

    /**
     * Saves a cart item built elsewhere, stamped with the current time. A null item is ignored.
     */
    @WorkerThread
    @Override
    public void setCartItem(@Nullable CartItemRealm cartItem) {
        if (cartItem == null) {
            return;
        }
        cancelOpenedTransaction();
        realm.beginTransaction();
        cartItem.setTimestamp(new Date());
        realm.insertOrUpdate(cartItem);
        realm.commitTransaction();
        updateBadges();
    }


    /**
     * All items in one call get the same timestamp and are written in a single transaction.
     */
    @WorkerThread
    @Override
    public void setCartItems(@Nullable List<CartItemRealm> cartItems) {
        if (cartItems == null) {
            return;
        }
        Date timestamp = new Date();
        for (CartItemRealm item : cartItems) {
            item.setTimestamp(timestamp);
        }
        cancelOpenedTransaction();
        realm.beginTransaction();
        realm.insertOrUpdate(cartItems);
        realm.commitTransaction();
        updateBadges();
    }

    /**
     * Returns the live cart after repairing items whose product link is missing or whose name is
     * empty: they are relinked to the stored product with the same id. Because this runs a write
     * transaction each time, every caller of getCart also writes.
     */
    @UiThread
    @NonNull
    @Override
    public RealmResults<CartItemRealm> getCart() {
        RealmResults<CartItemRealm> cartItems = realm.where(CartItemRealm.class).findAll();
        cancelOpenedTransaction();
        realm.beginTransaction();
        for (CartItemRealm item : cartItems) {
            if (item.getProduct() == null || item.getName().isEmpty()) {
                item.setProduct(getProductById(item.getId()));
                item.setTimestamp(new Date());
                realm.copyToRealmOrUpdate(item);
            }
        }
        realm.commitTransaction();
        // A new query is returned so that callers get results created after the commit.
        return realm.where(CartItemRealm.class).findAll();
    }


    @UiThread
    @NonNull
    @Override
    public List<CartItemRealm> getCartCopy() {
        RealmResults<CartItemRealm> cartItemRealms = realm
                .where(CartItemRealm.class)
                .findAll();
        return realm.copyFromRealm(cartItemRealms);
    }

    /**
     * Sums price times amount over items whose product is stored and active. Two units at 150.0
     * add 300.0; items of inactive or missing products add nothing.
     */
    @UiThread
    @Override
    public double getCartPrice() {
        double res = 0;
        for (CartItemRealm item : getCart()) {
            if (item.getProduct() != null && item.getProduct().isActive()) {
                res += item.getCartItemPrice() * item.getAmount();
            }
        }
        return res;
    }

    /**
     * Sums weight times amount; an item without a product counts as weight 0.
     */
    @Override
    public double getCartWeight() {
        return Stream.of(getCart()).mapToDouble(cartItemRealm -> {
            double weight = cartItemRealm.getProduct() != null ? cartItemRealm.getProduct().getWeight() : 0;
            int amount = cartItemRealm.getAmount();
            return weight * amount;
        }).sum();
    }

    /**
     * Latest delivery date among the cart's products, or the current time when no item has a
     * product.
     */
    @Override
    public Date getLatestCartDeliveryDate() {
        return Stream.of(getCart()).filter(cartItemRealm -> cartItemRealm.getProduct() != null).map(cartItemRealm -> cartItemRealm.getProduct().getDeliveryDate()).max(Date::compareTo).orElse(new Date());
    }

    @Override
    public Date getLatestCartSelfdeliveryDate() {
        return Stream.of(getCart()).filter(cartItemRealm -> cartItemRealm.getProduct() != null).map(cartItemRealm -> cartItemRealm.getProduct().getPickupDate()).max(Date::compareTo).orElse(new Date());
    }

    @UiThread
    @Override
    public int getCartProductQuantityById(int productId) {
        CartItemRealm item = realm.where(CartItemRealm.class).equalTo("id", productId).findFirst();
        return item != null ? item.getAmount() : 0;
    }

    /**
     * Total units over items whose linked product is active.
     */
    @Override
    public int getCartProductsQuantity() {
        RealmResults<CartItemRealm> cartItemRealms = getCart();
        return cartItemRealms.where().equalTo("product.active", true).sum("amount").intValue();
    }

    @UiThread
    @Override
    public void clearCart() {
        RealmResults<CartItemRealm> allCartItems = realm.where(CartItemRealm.class).findAll();
        cancelOpenedTransaction();
        realm.beginTransaction();
        allCartItems.deleteAllFromRealm();
        realm.commitTransaction();
        updateBadges();
    }

    /**
     * Zeroes the stored price of every cart item without changing amounts or notifying anyone.
     */
    @Override
    @Deprecated
    public void resetCartPrices() {
        RealmResults<CartItemRealm> cart = realm.where(CartItemRealm.class).findAll();
        cancelOpenedTransaction();
        realm.beginTransaction();
        for (CartItemRealm cartItem : cart) {
            cartItem.setPrice(0);
        }
        realm.commitTransaction();
    }

    @Override
    public void setOnBadgesChangeListener(OnBadgesChangeListener listener) {
        onBadgesChangeListener = listener;
    }

    @Override
    public void setOnCartChangeListener(OnCartChangeListener listener) {
        onCartChangeListener = listener;
    }

    /**
     * Calls the badge listener, if one is set, so that counts shown elsewhere can be refreshed.
     */
    @Override
    public void updateBadges() {
        if (onBadgesChangeListener != null) {
            onBadgesChangeListener.onBadgeChanged();
        }
    }

    /**
     * Writes the cities, pickup points and banners from one handbook JSON in a single transaction.
     * Unparsable input changes nothing.
     */
    @WorkerThread
    @Override
    public void putHandbookFromJson(String rawHandbookData) {
        JSONObject handbook;
        try {
            handbook = new JSONObject(rawHandbookData);
        } catch (Exception e) {
            return;
        }
        cancelOpenedTransaction();
        realm.beginTransaction();
        // Each parser returns early when its own section is missing or malformed, so the other
        // sections are still written and the stored data for the missing one is kept.
        parseCityAndStreets(handbook);
        parseDelivery(handbook);
        parseBanners(handbook);
        realm.commitTransaction();
    }

    private void parseCityAndStreets(JSONObject rawHandbookData) {
        // These parsers write only inside the transaction that putHandbookFromJson opens; called
        // on their own, they do nothing.
        if (!realm.isInTransaction()) {
            return;
        }
        List<CityRealm> cities;
        try {
            cities = gson.fromJson(rawHandbookData.getJSONArray("cities").toString(), new TypeToken<ArrayList<CityRealm>>() {
            }.getType());
        } catch (Exception e) {
            return;
        }

        Date timeStamp = new Date();
        for (CityRealm city : cities) {
            city.setTimestamp(timeStamp);
            for (StreetRealm street : city.getStreets()) {
                // The letter ё is replaced with е in the name and in its lowercased copy, so the
                // stored copies use only е.
                street.setName(street.getName().replace("ё", "е"));
                street.setName_l(street.getName().toLowerCase().replace("ё", "е"));
            }
        }
        // An empty list keeps the stored cities. Otherwise cities and streets are replaced
        // together, and insert also writes the streets nested in each city.
        if (!cities.isEmpty()) {
            realm.where(CityRealm.class).findAll().deleteAllFromRealm();
            realm.where(StreetRealm.class).findAll().deleteAllFromRealm();
            realm.insert(cities);
        }
    }

    private void parseDelivery(JSONObject rawHandbookData) {
        if (!realm.isInTransaction()) {
            return;
        }
        List<PointRealm> pointRealms;
        //parse pointRealms
        try {
            pointRealms = gson.fromJson(rawHandbookData.getJSONArray("points").toString(), new TypeToken<ArrayList<PointRealm>>() {
            }.getType());
        } catch (Exception e) {
            return;
        }

        // sort_index stores each point's position in the server list; getSelfdeliveryPoints orders
        // by it.
        int index = 0;
        for (PointRealm point : pointRealms) {
            if (point.getId() == 102) {
                point.setCash_only(true);
            }
            point.setSort_index(index++);
            // Lowercased copies of the text fields are stored next to the originals. The metro
            // copy is set only when the point has a valid metro object.
            point.setInfoLowerCase(point.getInfo().toLowerCase());
            point.setAddressLowerCase(point.getAddress().toLowerCase());
            point.setNameLowerCase(point.getName().toLowerCase());
            point.setTime_scheduleLowerCase(point.getTimeSchedule().toLowerCase());
            if (point.getMetro() != null && point.getMetro().isValid()) {
                point.getMetro().setMetro_nameLowerCase(point.getMetro().getName().toLowerCase());
            }
        }
        // The points table is replaced only when the new list is not empty.
        if (!pointRealms.isEmpty()) {
            realm.where(PointRealm.class).findAll().deleteAllFromRealm();
            realm.insert(pointRealms);
        }
    }

    private void parseBanners(JSONObject rawHandbookData) {
        if (!realm.isInTransaction()) {
            return;
        }
        List<BannerRealm> banners;
        try {
            banners = gson.fromJson(rawHandbookData.getJSONArray("banners").toString(), new TypeToken<ArrayList<BannerRealm>>() {
            }.getType());
        } catch (Exception e) {
            return;
        }

        Date timeStamp = new Date();
        String backendUrl = "PRODUCTION".equals("PRODUCTION") ?
                PharmaApp.getInstance().getApplicationContext()
                        .getString(R.string.backend_production) :
                PharmaApp.getInstance().getApplicationContext()
                        .getString(R.string.backend_stage);

        // Banner URLs that are not empty get the backend address from the app's string resources
        // put in front of them; empty URLs stay empty.
        for (BannerRealm banner : banners) {
            String url = banner.getContent().getUrl();
            if (!url.isEmpty()) {
                banner.getContent().setUrl(backendUrl + url);
            }
            banner.setTimestamp(timeStamp);
        }
        // The banners table is replaced only when the new list is not empty.
        if (!banners.isEmpty()) {
            realm.where(BannerRealm.class).findAll().deleteAllFromRealm();
            realm.insert(banners);
        }
    }

    @WorkerThread
    @Override
    public RealmResults<PointRealm> getSelfdeliveryPoints() {
        return realm.where(PointRealm.class).sort("sort_index").findAll();
    }

    @WorkerThread
    @Override
    public RealmResults<CityRealm> getCities() {
        return realm.where(CityRealm.class).findAll();
    }

    @WorkerThread
    @Override
    public RealmResults<StreetRealm> getStreets() {
        return realm.where(StreetRealm.class).findAll();
    }

    @WorkerThread
    @Override
    public CityRealm getCityById(int id) {
        return realm.where(CityRealm.class).equalTo("id", id).findFirst();
    }

    @WorkerThread
    @Override
    public CityRealm getCityByName(String name) {
        // Matches the first city whose name starts with the given text. A null name returns null
        // without querying.
        return (name == null) ? null : realm.where(CityRealm.class).beginsWith("name", name).findFirst();
    }

    /**
     * Returns detached copies of the banners. When isSpecialOrderIncluded is false, banners whose
     * target type is the first-order promo code are left out.
     */
    @Override
    public List<BannerRealm> getCopyOfFilteredBanners(boolean isSpecialOrderIncluded) {

        RealmQuery<BannerRealm> query = realm.where(BannerRealm.class);

        if (!isSpecialOrderIncluded) {
            query = query.notEqualTo("target.type", "promo.code.first_order");
        }

        RealmResults<BannerRealm> bannerRealms = query.findAll();

        return realm.copyFromRealm(bannerRealms);
    }

    /**
     * A region counts as actual when a city with that id is stored.
     */
    @WorkerThread
    @Override
    public boolean isRegionActual(int regionId) {
        return realm.where(CityRealm.class).equalTo("id", regionId).findAll().size() > 0;
    }

    @WorkerThread
    @Override
    public void clearCitiesAndStreetsAndBanners() {
        cancelOpenedTransaction();
        realm.beginTransaction();
        realm.where(CityRealm.class).findAll().deleteAllFromRealm();
        realm.where(StreetRealm.class).findAll().deleteAllFromRealm();
        realm.where(BannerRealm.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    /**
     * Stores a new cart history entry stamped with the current time and returns its managed copy.
     * A null entry returns null.
     */
    @Override
    @Nullable
    @WorkerThread
    public CartHistoryItemRealm setCartHistoryItem(CartHistoryItemRealm cartHistoryItem) {
        if (cartHistoryItem == null) {
            return null;
        }
        CartHistoryItemRealm result;
        cancelOpenedTransaction();
        realm.beginTransaction();
        cartHistoryItem.setTimestamp(new Date());
        result = realm.copyToRealm(cartHistoryItem);
        realm.commitTransaction();
        return result;
    }

    @Nullable
    @WorkerThread
    @Override
    public RealmResults<OrderHistoryRealm> getSortedOrdersHistory() {
        // Highest order id first.
        return realm.where(OrderHistoryRealm.class)
                .findAll()
                .sort("id", Sort.DESCENDING);
    }

    /**
     * Merges the given orders by primary key and returns all stored history sorted. A null list
     * only returns what is already stored.
     */
    @Nullable
    @WorkerThread
    @Override
    public RealmResults<OrderHistoryRealm> cacheOrdersHistory(List<OrderHistoryRealm> ordersHistory) {
        if (ordersHistory == null) {
            return getSortedOrdersHistory();
        }

        cancelOpenedTransaction();
        realm.beginTransaction();

        for (OrderHistoryRealm historyItem : ordersHistory) {
            realm.copyToRealmOrUpdate(historyItem);
        }

        realm.commitTransaction();

        return getSortedOrdersHistory();
    }

    @WorkerThread
    @Override
    public void clearOrderHistory() {
        cancelOpenedTransaction();
        realm.beginTransaction();
        realm.where(OrderHistoryRealm.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    @Override
    public RealmResults<MessageRealm> getSortedMessages() {
        return realm.where(MessageRealm.class).sort("id", Sort.DESCENDING).findAll();
    }

    /**
     * Imports messages whose ids are not yet stored and returns all messages, newest id first. The
     * array is read from "messages" or from "messages" nested inside a "messages" object.
     */
    @Override
    public RealmResults<MessageRealm> cacheMessagesFromJson(String messagesJson) {

        JSONArray incomingMessages = new JSONArray();

        cancelOpenedTransaction();

        realm.beginTransaction();

        // When neither layout parses, the array stays empty and the transaction commits with
        // nothing written.
        try {
            JSONObject jsonObject = new JSONObject(messagesJson);
            incomingMessages = jsonObject.getJSONArray("messages");
        } catch (Exception e) {
            try {
                JSONObject jsonObject = new JSONObject(messagesJson);
                incomingMessages = jsonObject.getJSONObject("messages").getJSONArray("messages");
            } catch (Exception e0) {
                e0.printStackTrace();
            }
        }

        if (incomingMessages.length() != 0) {
            for (int i = 0; i < incomingMessages.length(); i++) {
                JSONObject jsonMessage;
                int messageId;
                try {
                    jsonMessage = incomingMessages.getJSONObject(i);
                    messageId = jsonMessage.getInt("id");
                } catch (Exception e) {
                    e.printStackTrace();
                    // An element without an object or id ends the loop. Messages imported before
                    // it are still committed.
                    break;
                }
                // Messages already stored are not re-imported, so local changes such as the read
                // flag are kept.
                if (realm.where(MessageRealm.class).equalTo("id", messageId).findAll().size() == 0) {
                    try {
                        // The date text has ".000" replaced before the import. A message with no
                        // date string ends the loop.
                        jsonMessage.put("date", jsonMessage.getString("date").replace(".000", "+0300"));
                    } catch (Exception ignored) {
                        break;
                    }

                    try {
                        realm.createOrUpdateObjectFromJson(MessageRealm.class, jsonMessage);
                    } catch (Exception ignored) {
                    }

                }
            }
        }

        // Committed even when nothing was imported; badges are refreshed in either case.
        realm.commitTransaction();

        updateBadges();

        return getSortedMessages();
    }

    @Override
    public void setAllMessagesAsRead() {
        cancelOpenedTransaction();
        realm.beginTransaction();
        // The query runs inside the transaction, so each message can be changed in place.
        RealmResults<MessageRealm> messages = getSortedMessages();
        for (MessageRealm message : messages) {
            message.setRead(true);
            realm.copyToRealmOrUpdate(message);
        }
        realm.commitTransaction();
        updateBadges();
    }

    @Override
    public void clearMessages() {
        cancelOpenedTransaction();
        realm.beginTransaction();
        realm.where(MessageRealm.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        updateBadges();
    }

    /**
     * Returns the user's addresses for the region code saved in preferences, most recently saved
     * first. The region is stored as text, so code 77 is matched as "77".
     */
    @Override
    public RealmResults<AddressRealm> getSortedUserAddresses() {
        int userRegion = PreferencesFactory.getDefaultPreferences().getRegionCode();
        RealmResults<AddressRealm> addresses = realm
                .where(AddressRealm.class)
                .equalTo("regionArea", String.valueOf(userRegion))
                .findAll()
                .sort("timestamp", Sort.DESCENDING);
        return addresses;
    }

    @Override
    public AddressRealm getAdressById(int userAddressId) {
        return realm
                .where(AddressRealm.class)
                .equalTo("id", userAddressId)
                .findFirst();
    }

    /**
     * Saves the address with the current time as its timestamp. A new address, one with id 0 and
     * no timestamp, first gets the next free id.
     */
    @Override
    public void setUserAddress(AddressRealm address) {
        cancelOpenedTransaction();
        realm.beginTransaction();
        if (address.getId() == 0 && address.getTimestamp() == null) {
            address.setId(getNextKey());
        }
        address.setTimestamp(new Date());
        realm.copyToRealmOrUpdate(address);
        realm.commitTransaction();
    }

    @Override
    public void deleteAddress(AddressRealm address) {
        cancelOpenedTransaction();
        realm.beginTransaction();
        // Deletes the stored address that has the same id as the given object.
        getAdressById(address.getId()).deleteFromRealm();
        realm.commitTransaction();
    }

    /**
     * Next id is the highest stored id plus one, so ids 1 and 4 give 5. An empty table makes max
     * return null; the resulting exception is caught and 0 is returned.
     */
    private int getNextKey() {
        try {
            return realm.where(AddressRealm.class).max("id").intValue() + 1;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void clearAddresses() {
        cancelOpenedTransaction();
        realm.beginTransaction();
        realm.where(AddressRealm.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
    }

    /**
     * Realm transactions cannot nest, so any open transaction is cancelled before a new one
     * begins. Its uncommitted changes are lost.
     */
    private void cancelOpenedTransaction() {
        if (realm.isInTransaction()) {
            realm.cancelTransaction();
        }
    }

    /**
     * Implemented by code that must react to cart changes: addedToCart after additions,
     * removedFromCart after reductions and full removals.
     */
    public interface OnCartChangeListener {

        void addedToCart();

        void removedFromCart();
    }
}
