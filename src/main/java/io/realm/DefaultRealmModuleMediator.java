/*
 * Routes schema, construction, copy, insert and JSON operations for the 24 model classes in
 * MODEL_CLASSES to per-class proxy types. Each proxy is named after its model's full class name,
 * with dots turned into underscores and RealmProxy appended. Each call arrives with either a Class
 * or an object. That class is matched against the 24 classes by exact Class.equals in one fixed
 * order and forwarded to a static method or constructor of the matching proxy. An unmatched class
 * ends in the exception built by getMissingProxyClassException. The only shared state is the
 * immutable class set, plus the BaseRealm object context that newInstance fills and clears.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks this mediator as a Realm module. The class holds no instance fields, so one instance can
 * serve any number of calls. The dispatch methods differ in which proxy member they call. They
 * also differ in where the class comes from: a Class argument, or the runtime type of an object
 * argument. Adding a model class means adding it to MODEL_CLASSES and adding a branch to every
 * if-chain below. A method whose chain lacks the new class will throw for it.
 */
@RealmModule
class DefaultRealmModuleMediator extends RealmProxyMediator {

    /**
     * Immutable set of the 24 model classes this mediator reports. It is built once during class
     * initialisation and returned by getModelClasses without copying.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // The initial capacity of 24 equals the number of adds that follow. With standard HashMap
        // sizing this gives a 32-slot table with a resize threshold of 32 × 0.75 = 24. A resize
        // only happens once the size goes above 24, so all 24 classes fit without rehashing. A
        // 25th class would cause one resize, which costs time but changes no behaviour.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(24);
        // Set order carries no meaning. None of the if-chains in this class read this set; each
        // one tests the class against its own literal list.
        modelClasses.add(ru.sylalio.library.model.realm_classes.CartItemRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.messages.MessageRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.messages.OrderRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.AddressRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.CityRealm.class);
        // This class lives in an old subpackage, and its simple name, Product, lacks the Realm
        // suffix the others carry. Its proxy is therefore
        // ru_sylalio_library_model_realm_classes_old_ProductRealmProxy, with RealmProxy appended
        // directly to Product.
        modelClasses.add(ru.sylalio.library.model.realm_classes.old.Product.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.StreetRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.pickup.PointRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.product.BlockRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.product.IngredientRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.product.FormRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.product.ReviewRealm.class);
        // Distinct from old.Product added above. It has a different package, a different simple
        // name and a separate proxy type, so the exact equals tests below never route one to the
        // other.
        modelClasses.add(ru.sylalio.library.model.realm_classes.product.ProductRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.product.PictureRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.product.CardRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.CategoryRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.FavoriteRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.banner.TextBannerRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm.class);
        modelClasses.add(ru.sylalio.library.model.realm_classes.banner.BannerRealm.class);
        // Collections.unmodifiableSet makes every mutating call on the returned set throw
        // UnsupportedOperationException. Callers of getModelClasses therefore cannot change which
        // classes the mediator reports. The local modelClasses reference goes out of scope at the
        // end of this block, leaving no writable reference to the backing HashSet.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Collects the expected schema description of each model class by asking that class's proxy
     * for its OsObjectSchemaInfo. A new HashMap is built on every call, and each proxy's
     * getExpectedObjectSchemaInfo is called again each time. A caller that edits the returned map
     * therefore does not affect later calls. Keys are the model classes, not the proxy classes.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // Capacity 24 matches the 24 puts below. As with the class set, 24 entries stay within the
        // 24-entry resize threshold of a 32-slot table and cause no rehash.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(24);
        // Each key is paired with the proxy whose name encodes the same package path. For example,
        // CartItemRealm in realm_classes pairs with
        // ru_sylalio_library_model_realm_classes_CartItemRealmRealmProxy. Pairing a class with
        // another class's proxy would give it the other class's schema.
        infoMap.put(ru.sylalio.library.model.realm_classes.CartItemRealm.class, ru_sylalio_library_model_realm_classes_CartItemRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.messages.MessageRealm.class, ru_sylalio_library_model_realm_classes_messages_MessageRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.messages.OrderRealm.class, ru_sylalio_library_model_realm_classes_messages_OrderRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.AddressRealm.class, ru_sylalio_library_model_realm_classes_AddressRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.CityRealm.class, ru_sylalio_library_model_realm_classes_CityRealmRealmProxy.getExpectedObjectSchemaInfo());
        // old.Product takes its schema from the old_Product proxy, not from the ProductRealm proxy
        // put further down.
        infoMap.put(ru.sylalio.library.model.realm_classes.old.Product.class, ru_sylalio_library_model_realm_classes_old_ProductRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.StreetRealm.class, ru_sylalio_library_model_realm_classes_StreetRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm.class, ru_sylalio_library_model_realm_classes_pickup_MetroPointRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.pickup.PointRealm.class, ru_sylalio_library_model_realm_classes_pickup_PointRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.product.BlockRealm.class, ru_sylalio_library_model_realm_classes_product_BlockRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.product.IngredientRealm.class, ru_sylalio_library_model_realm_classes_product_IngredientRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.product.FormRealm.class, ru_sylalio_library_model_realm_classes_product_FormRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.product.ReviewRealm.class, ru_sylalio_library_model_realm_classes_product_ReviewRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.product.ProductRealm.class, ru_sylalio_library_model_realm_classes_product_ProductRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.product.PictureRealm.class, ru_sylalio_library_model_realm_classes_product_PictureRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.product.CardRealm.class, ru_sylalio_library_model_realm_classes_product_CardRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm.class, ru_sylalio_library_model_realm_classes_history_OrderHistoryRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm.class, ru_sylalio_library_model_realm_classes_history_CartHistoryItemRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.CategoryRealm.class, ru_sylalio_library_model_realm_classes_CategoryRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.FavoriteRealm.class, ru_sylalio_library_model_realm_classes_FavoriteRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm.class, ru_sylalio_library_model_realm_classes_banner_ContentBannerRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.banner.TextBannerRealm.class, ru_sylalio_library_model_realm_classes_banner_TextBannerRealmRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm.class, ru_sylalio_library_model_realm_classes_banner_TargetBannerRealmRealmProxy.getExpectedObjectSchemaInfo());
        // BannerRealm is put last, but map order has no meaning. HashMap iteration does not follow
        // insertion order, so a caller must look entries up by class.
        infoMap.put(ru.sylalio.library.model.realm_classes.banner.BannerRealm.class, ru_sylalio_library_model_realm_classes_banner_BannerRealmRealmProxy.getExpectedObjectSchemaInfo());
        // The map holds exactly 24 entries because all keys are distinct classes. A repeated key
        // would silently overwrite the earlier entry instead of failing.
        return infoMap;
    }

    /**
     * Returns the ColumnInfo for one model class by passing the shared OsSchemaInfo to the
     * matching proxy's static createColumnInfo. schemaInfo is forwarded unchanged, so the proxy
     * decides what to read from it. The result is returned directly, with no cast, because the
     * proxies' createColumnInfo results are assignable to ColumnInfo.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // The inherited class check runs before the if-chain. Anything it rejects never reaches
        // the comparisons or the missing-proxy exception at the bottom.
        checkClass(clazz);

        // Matching uses Class.equals, an exact test, so a subclass of a listed model class does
        // not match its parent's branch. The chain runs top to bottom. CartItemRealm needs one
        // comparison; BannerRealm, the 24th branch, needs 24. Since all 24 classes are distinct,
        // reordering branches changes only the number of comparisons, not which proxy is chosen.
        if (clazz.equals(ru.sylalio.library.model.realm_classes.CartItemRealm.class)) {
            return ru_sylalio_library_model_realm_classes_CartItemRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.MessageRealm.class)) {
            return ru_sylalio_library_model_realm_classes_messages_MessageRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.OrderRealm.class)) {
            return ru_sylalio_library_model_realm_classes_messages_OrderRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.AddressRealm.class)) {
            return ru_sylalio_library_model_realm_classes_AddressRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CityRealm.class)) {
            return ru_sylalio_library_model_realm_classes_CityRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.old.Product.class)) {
            // old.Product resolves to its own old_Product proxy. The product.ProductRealm branch
            // further down never sees it.
            return ru_sylalio_library_model_realm_classes_old_ProductRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.StreetRealm.class)) {
            return ru_sylalio_library_model_realm_classes_StreetRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm.class)) {
            return ru_sylalio_library_model_realm_classes_pickup_MetroPointRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.PointRealm.class)) {
            return ru_sylalio_library_model_realm_classes_pickup_PointRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.BlockRealm.class)) {
            return ru_sylalio_library_model_realm_classes_product_BlockRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.IngredientRealm.class)) {
            return ru_sylalio_library_model_realm_classes_product_IngredientRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.FormRealm.class)) {
            return ru_sylalio_library_model_realm_classes_product_FormRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ReviewRealm.class)) {
            return ru_sylalio_library_model_realm_classes_product_ReviewRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ProductRealm.class)) {
            return ru_sylalio_library_model_realm_classes_product_ProductRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.PictureRealm.class)) {
            return ru_sylalio_library_model_realm_classes_product_PictureRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.CardRealm.class)) {
            return ru_sylalio_library_model_realm_classes_product_CardRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm.class)) {
            return ru_sylalio_library_model_realm_classes_history_OrderHistoryRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm.class)) {
            return ru_sylalio_library_model_realm_classes_history_CartHistoryItemRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CategoryRealm.class)) {
            return ru_sylalio_library_model_realm_classes_CategoryRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.FavoriteRealm.class)) {
            return ru_sylalio_library_model_realm_classes_FavoriteRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm.class)) {
            return ru_sylalio_library_model_realm_classes_banner_ContentBannerRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TextBannerRealm.class)) {
            return ru_sylalio_library_model_realm_classes_banner_TextBannerRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm.class)) {
            return ru_sylalio_library_model_realm_classes_banner_TargetBannerRealmRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.BannerRealm.class)) {
            // The last branch. A class reaching this test has failed all 23 comparisons above.
            return ru_sylalio_library_model_realm_classes_banner_BannerRealmRealmProxy.createColumnInfo(schemaInfo);
        } else {
            // Reached only when clazz equals none of the 24 listed classes. The exception object
            // comes from getMissingProxyClassException and is thrown here, so this method never
            // returns null.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Maps each model class to a fixed simple-name string. The names are string literals, not
     * computed with clazz.getSimpleName(), so renaming a class in code leaves its returned name
     * unchanged. All 24 literals are distinct, so no two classes share a name.
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(ru.sylalio.library.model.realm_classes.CartItemRealm.class)) {
            // The package is dropped from the name. messages.MessageRealm below yields only
            // MessageRealm, so two model classes with the same simple name in different packages
            // would get the same string here.
            return "CartItemRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.MessageRealm.class)) {
            return "MessageRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.OrderRealm.class)) {
            return "OrderRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.AddressRealm.class)) {
            return "AddressRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CityRealm.class)) {
            return "CityRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.old.Product.class)) {
            // old.Product returns Product, with no Realm suffix. That keeps it apart from
            // ProductRealm, which is returned for product.ProductRealm.
            return "Product";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.StreetRealm.class)) {
            return "StreetRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm.class)) {
            return "MetroPointRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.PointRealm.class)) {
            return "PointRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.BlockRealm.class)) {
            return "BlockRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.IngredientRealm.class)) {
            return "IngredientRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.FormRealm.class)) {
            return "FormRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ReviewRealm.class)) {
            return "ReviewRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ProductRealm.class)) {
            return "ProductRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.PictureRealm.class)) {
            return "PictureRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.CardRealm.class)) {
            return "CardRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm.class)) {
            // OrderHistoryRealm and OrderRealm, from the messages package, are separate names, so
            // the two order-related classes do not overlap.
            return "OrderHistoryRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm.class)) {
            return "CartHistoryItemRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CategoryRealm.class)) {
            return "CategoryRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.FavoriteRealm.class)) {
            return "FavoriteRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm.class)) {
            return "ContentBannerRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TextBannerRealm.class)) {
            return "TextBannerRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm.class)) {
            return "TargetBannerRealm";
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.BannerRealm.class)) {
            // BannerRealm and its three banner-package siblings each return their own literal.
            // None of them shares a name with another class.
            return "BannerRealm";
        } else {
            // An unknown class throws instead of falling back to a computed name such as
            // clazz.getSimpleName().
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Builds a managed proxy instance for one model class. The proxy constructors take no
     * arguments. The realm, row, column info, acceptDefaultValue flag and excludeFields are
     * therefore handed over through the BaseRealm object context, filled just before construction.
     * That context is cleared in finally, so the values are present only while this method runs.
     */
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // One context reference is fetched and kept. The finally block therefore clears exactly
        // the object that the try block filled.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // Everything after the context fetch runs inside this try: the set, the cast of baseRealm,
        // checkClass and the construction. Every exit path, whether a normal return or an
        // exception, reaches the clear in finally.
        try {
            // baseRealm arrives typed as Object and is cast to BaseRealm here. A value of another
            // type throws ClassCastException, which still passes through the finally block. All
            // five values are stored in one call, so the row and column info in the context belong
            // to the same request.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // Here checkClass runs after the context is filled, while the Class-based methods run
            // it first. Because it sits inside the try, a rejected class still leaves the context
            // cleared.
            checkClass(clazz);

            if (clazz.equals(ru.sylalio.library.model.realm_classes.CartItemRealm.class)) {
                // clazz.cast succeeds because the proxy is a subtype of its model class. The cast
                // also gives the result the caller's type E without an unchecked cast. Example:
                // for CartItemRealm.class, a new
                // ru_sylalio_library_model_realm_classes_CartItemRealmRealmProxy is built and
                // returned as a CartItemRealm.
                return clazz.cast(new ru_sylalio_library_model_realm_classes_CartItemRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.MessageRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_messages_MessageRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.OrderRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_messages_OrderRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.AddressRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_AddressRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CityRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_CityRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.old.Product.class)) {
                // old.Product gets the proxy named with RealmProxy appended directly to Product.
                return clazz.cast(new ru_sylalio_library_model_realm_classes_old_ProductRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.StreetRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_StreetRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_pickup_MetroPointRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.PointRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_pickup_PointRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.BlockRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_product_BlockRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.IngredientRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_product_IngredientRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.FormRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_product_FormRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ReviewRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_product_ReviewRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ProductRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_product_ProductRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.PictureRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_product_PictureRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.CardRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_product_CardRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_history_OrderHistoryRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_history_CartHistoryItemRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CategoryRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_CategoryRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.FavoriteRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_FavoriteRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_banner_ContentBannerRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TextBannerRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_banner_TextBannerRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm.class)) {
                return clazz.cast(new ru_sylalio_library_model_realm_classes_banner_TargetBannerRealmRealmProxy());
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.BannerRealm.class)) {
                // The final construction branch. A class reaching here has failed the 23 earlier
                // tests.
                return clazz.cast(new ru_sylalio_library_model_realm_classes_banner_BannerRealmRealmProxy());
            } else {
                // An unknown class throws from inside the try. The context filled a few lines
                // earlier is still cleared before the exception leaves this method.
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Clearing in finally means this call's row and column info never remain in the
            // context after it returns or throws. A later newInstance or any other reader of the
            // context starts from a cleared state.
            objectContext.clear();
        }
    }

    /**
     * Returns the same immutable set object on every call. No copy is made, and callers cannot
     * change it.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Copies an object into the realm, or updates an existing one, through the matching proxy's
     * static copyOrUpdate. The class comes from the object itself, not from a Class argument, and
     * checkClass is not called. The update flag and the caller's cache map are forwarded
     * unchanged. The proxy receives the object already cast to its model type.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // Resolves the model class from the object. A managed object is a RealmObjectProxy whose
        // runtime class is the proxy, so its superclass is taken. For example, a managed CityRealm
        // gives getClass() = ru_sylalio_library_model_realm_classes_CityRealmRealmProxy and
        // getSuperclass() = CityRealm. An unmanaged CityRealm is not a proxy and gives CityRealm
        // directly. A null obj fails the instanceof test and then throws NullPointerException on
        // obj.getClass().
        Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // Managed and unmanaged forms of one model land in the same branch because the class was
        // normalised above. A plain subclass of a model class keeps its own runtime class. It
        // matches no branch, unless it is itself listed, and ends in the exception at the bottom.
        if (clazz.equals(ru.sylalio.library.model.realm_classes.CartItemRealm.class)) {
            // The cast to CartItemRealm cannot fail here, because clazz equals CartItemRealm.class
            // and is either obj's own class or its direct superclass. clazz.cast then gives the
            // proxy's result the caller's type E.
            return clazz.cast(ru_sylalio_library_model_realm_classes_CartItemRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.CartItemRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.MessageRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_messages_MessageRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.messages.MessageRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.OrderRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_messages_OrderRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.messages.OrderRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.AddressRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_AddressRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.AddressRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CityRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_CityRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.CityRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.old.Product.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_old_ProductRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.old.Product) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.StreetRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_StreetRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.StreetRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_pickup_MetroPointRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.PointRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_pickup_PointRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.pickup.PointRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.BlockRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_BlockRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.BlockRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.IngredientRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_IngredientRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.IngredientRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.FormRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_FormRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.FormRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ReviewRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_ReviewRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.ReviewRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ProductRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_ProductRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.ProductRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.PictureRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_PictureRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.PictureRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.CardRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_CardRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.CardRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_history_OrderHistoryRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_history_CartHistoryItemRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CategoryRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_CategoryRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.CategoryRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.FavoriteRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_FavoriteRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.FavoriteRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_banner_ContentBannerRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TextBannerRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_banner_TextBannerRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.banner.TextBannerRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_banner_TargetBannerRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm) obj, update, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.BannerRealm.class)) {
            // The last copy branch. Like every branch, it passes update and cache through
            // untouched.
            return clazz.cast(ru_sylalio_library_model_realm_classes_banner_BannerRealmRealmProxy.copyOrUpdate(realm, (ru.sylalio.library.model.realm_classes.banner.BannerRealm) obj, update, cache));
        } else {
            // The exception is built from the resolved class. For a managed object that is the
            // model class, not the proxy class. No proxy has been called at this point.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Writes one object through the matching proxy's static insert and returns nothing. The cache
     * map belongs to the caller and is passed as is, so several insert calls given the same map
     * share whatever the proxies record in it. The class is resolved from the object as in
     * copyOrUpdate, and checkClass is not called.
     */
    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel,Long> cache) {
        // Same normalisation as copyOrUpdate: proxy instances resolve to their superclass, plain
        // instances to their own class. The cast to Class<RealmModel> is unchecked and only feeds
        // the equals tests below.
        Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        if (clazz.equals(ru.sylalio.library.model.realm_classes.CartItemRealm.class)) {
            // The object reference itself is passed to the proxy along with the realm and the
            // caller's cache. The remaining 23 branches repeat this pattern, changing only the
            // proxy and the cast.
            ru_sylalio_library_model_realm_classes_CartItemRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.CartItemRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.MessageRealm.class)) {
            ru_sylalio_library_model_realm_classes_messages_MessageRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.messages.MessageRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.OrderRealm.class)) {
            ru_sylalio_library_model_realm_classes_messages_OrderRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.messages.OrderRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.AddressRealm.class)) {
            ru_sylalio_library_model_realm_classes_AddressRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.AddressRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CityRealm.class)) {
            ru_sylalio_library_model_realm_classes_CityRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.CityRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.old.Product.class)) {
            ru_sylalio_library_model_realm_classes_old_ProductRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.old.Product) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.StreetRealm.class)) {
            ru_sylalio_library_model_realm_classes_StreetRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.StreetRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm.class)) {
            ru_sylalio_library_model_realm_classes_pickup_MetroPointRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.PointRealm.class)) {
            ru_sylalio_library_model_realm_classes_pickup_PointRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.pickup.PointRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.BlockRealm.class)) {
            ru_sylalio_library_model_realm_classes_product_BlockRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.product.BlockRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.IngredientRealm.class)) {
            ru_sylalio_library_model_realm_classes_product_IngredientRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.product.IngredientRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.FormRealm.class)) {
            ru_sylalio_library_model_realm_classes_product_FormRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.product.FormRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ReviewRealm.class)) {
            ru_sylalio_library_model_realm_classes_product_ReviewRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.product.ReviewRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ProductRealm.class)) {
            ru_sylalio_library_model_realm_classes_product_ProductRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.product.ProductRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.PictureRealm.class)) {
            ru_sylalio_library_model_realm_classes_product_PictureRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.product.PictureRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.CardRealm.class)) {
            ru_sylalio_library_model_realm_classes_product_CardRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.product.CardRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm.class)) {
            ru_sylalio_library_model_realm_classes_history_OrderHistoryRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm.class)) {
            ru_sylalio_library_model_realm_classes_history_CartHistoryItemRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CategoryRealm.class)) {
            ru_sylalio_library_model_realm_classes_CategoryRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.CategoryRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.FavoriteRealm.class)) {
            ru_sylalio_library_model_realm_classes_FavoriteRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.FavoriteRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm.class)) {
            ru_sylalio_library_model_realm_classes_banner_ContentBannerRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TextBannerRealm.class)) {
            ru_sylalio_library_model_realm_classes_banner_TextBannerRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.banner.TextBannerRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm.class)) {
            ru_sylalio_library_model_realm_classes_banner_TargetBannerRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm) object, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.BannerRealm.class)) {
            // The last insert branch. A class reaching here failed 23 comparisons first.
            ru_sylalio_library_model_realm_classes_banner_BannerRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.banner.BannerRealm) object, cache);
        } else {
            // Reached for an object whose resolved class is none of the 24 listed ones. Nothing
            // has been written by this method when it throws.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts a whole collection by dispatching on the first element only. That element is written
     * through the proxy's single-object insert. The rest of the same iterator is then handed to
     * the proxy's iterator-based insert, so the proxy is chosen once rather than per element. One
     * cache map, created here and sized to the collection, serves both calls and is dropped on
     * return. An empty collection writes nothing and throws nothing.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        // The iterator is created once and shared. The element consumed by next() below is not
        // seen again by the iterator-based insert that follows.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // The cache is local to this call, with initial capacity objects.size(); a collection of 3
        // objects starts with capacity 3. Both the first-element insert and the bulk insert
        // receive it, so they work on the same entries.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // An empty collection skips the whole body: no class is resolved, no proxy is called and
        // no exception is thrown.
        if (iterator.hasNext()) {
            //  pick the first item to check the class type
            object = iterator.next();
            // Only this first element's runtime type picks the proxy. Later elements are not
            // inspected here, so the proxy chosen for the first receives all of them.
            Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            if (clazz.equals(ru.sylalio.library.model.realm_classes.CartItemRealm.class)) {
                // The first element goes through the same single-object proxy insert used by the
                // single-object insert overload. The only difference is that it uses the cache
                // created above instead of a caller's map.
                ru_sylalio_library_model_realm_classes_CartItemRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.CartItemRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.MessageRealm.class)) {
                ru_sylalio_library_model_realm_classes_messages_MessageRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.messages.MessageRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.OrderRealm.class)) {
                ru_sylalio_library_model_realm_classes_messages_OrderRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.messages.OrderRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.AddressRealm.class)) {
                ru_sylalio_library_model_realm_classes_AddressRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.AddressRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CityRealm.class)) {
                ru_sylalio_library_model_realm_classes_CityRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.CityRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.old.Product.class)) {
                ru_sylalio_library_model_realm_classes_old_ProductRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.old.Product) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.StreetRealm.class)) {
                ru_sylalio_library_model_realm_classes_StreetRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.StreetRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm.class)) {
                ru_sylalio_library_model_realm_classes_pickup_MetroPointRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.PointRealm.class)) {
                ru_sylalio_library_model_realm_classes_pickup_PointRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.pickup.PointRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.BlockRealm.class)) {
                ru_sylalio_library_model_realm_classes_product_BlockRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.product.BlockRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.IngredientRealm.class)) {
                ru_sylalio_library_model_realm_classes_product_IngredientRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.product.IngredientRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.FormRealm.class)) {
                ru_sylalio_library_model_realm_classes_product_FormRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.product.FormRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ReviewRealm.class)) {
                ru_sylalio_library_model_realm_classes_product_ReviewRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.product.ReviewRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ProductRealm.class)) {
                ru_sylalio_library_model_realm_classes_product_ProductRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.product.ProductRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.PictureRealm.class)) {
                ru_sylalio_library_model_realm_classes_product_PictureRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.product.PictureRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.CardRealm.class)) {
                ru_sylalio_library_model_realm_classes_product_CardRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.product.CardRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm.class)) {
                ru_sylalio_library_model_realm_classes_history_OrderHistoryRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm.class)) {
                ru_sylalio_library_model_realm_classes_history_CartHistoryItemRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CategoryRealm.class)) {
                ru_sylalio_library_model_realm_classes_CategoryRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.CategoryRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.FavoriteRealm.class)) {
                ru_sylalio_library_model_realm_classes_FavoriteRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.FavoriteRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm.class)) {
                ru_sylalio_library_model_realm_classes_banner_ContentBannerRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TextBannerRealm.class)) {
                ru_sylalio_library_model_realm_classes_banner_TextBannerRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.banner.TextBannerRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm.class)) {
                ru_sylalio_library_model_realm_classes_banner_TargetBannerRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.BannerRealm.class)) {
                // The last first-element branch. A BannerRealm collection has its head written
                // here.
                ru_sylalio_library_model_realm_classes_banner_BannerRealmRealmProxy.insert(realm, (ru.sylalio.library.model.realm_classes.banner.BannerRealm) object, cache);
            } else {
                // An unknown first class throws before any element has been written.
                throw getMissingProxyClassException(clazz);
            }
            // Runs only when a second element exists. Example with [a, b, c], all CityRealm: a was
            // written above and the iterator now points at b. The CityRealm proxy's iterator
            // insert then receives the iterator and writes b and c. A one-element collection stops
            // after the first insert.
            if (iterator.hasNext()) {
                // The class tests are repeated because the iterator overload is a different proxy
                // method from the single-object one. clazz still holds the first element's class.
                if (clazz.equals(ru.sylalio.library.model.realm_classes.CartItemRealm.class)) {
                    // Passes the partly consumed iterator, not the collection. The proxy therefore
                    // continues from the second element, with the cache holding whatever the first
                    // insert recorded.
                    ru_sylalio_library_model_realm_classes_CartItemRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.MessageRealm.class)) {
                    ru_sylalio_library_model_realm_classes_messages_MessageRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.OrderRealm.class)) {
                    ru_sylalio_library_model_realm_classes_messages_OrderRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.AddressRealm.class)) {
                    ru_sylalio_library_model_realm_classes_AddressRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CityRealm.class)) {
                    ru_sylalio_library_model_realm_classes_CityRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.old.Product.class)) {
                    ru_sylalio_library_model_realm_classes_old_ProductRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.StreetRealm.class)) {
                    ru_sylalio_library_model_realm_classes_StreetRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm.class)) {
                    ru_sylalio_library_model_realm_classes_pickup_MetroPointRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.PointRealm.class)) {
                    ru_sylalio_library_model_realm_classes_pickup_PointRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.BlockRealm.class)) {
                    ru_sylalio_library_model_realm_classes_product_BlockRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.IngredientRealm.class)) {
                    ru_sylalio_library_model_realm_classes_product_IngredientRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.FormRealm.class)) {
                    ru_sylalio_library_model_realm_classes_product_FormRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ReviewRealm.class)) {
                    ru_sylalio_library_model_realm_classes_product_ReviewRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ProductRealm.class)) {
                    ru_sylalio_library_model_realm_classes_product_ProductRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.PictureRealm.class)) {
                    ru_sylalio_library_model_realm_classes_product_PictureRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.CardRealm.class)) {
                    ru_sylalio_library_model_realm_classes_product_CardRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm.class)) {
                    ru_sylalio_library_model_realm_classes_history_OrderHistoryRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm.class)) {
                    ru_sylalio_library_model_realm_classes_history_CartHistoryItemRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CategoryRealm.class)) {
                    ru_sylalio_library_model_realm_classes_CategoryRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.FavoriteRealm.class)) {
                    ru_sylalio_library_model_realm_classes_FavoriteRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm.class)) {
                    ru_sylalio_library_model_realm_classes_banner_ContentBannerRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TextBannerRealm.class)) {
                    ru_sylalio_library_model_realm_classes_banner_TextBannerRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm.class)) {
                    ru_sylalio_library_model_realm_classes_banner_TargetBannerRealmRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.BannerRealm.class)) {
                    // The last bulk branch. It receives the same iterator position and cache as
                    // every other branch would.
                    ru_sylalio_library_model_realm_classes_banner_BannerRealmRealmProxy.insert(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Inserts one object, or updates its existing counterpart, through the matching proxy's static
     * insertOrUpdate. The class is resolved from the object with the same proxy-to-superclass step
     * as insert. checkClass is not called, and the caller's cache map is forwarded unchanged. The
     * method returns nothing.
     */
    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel,Long> cache) {
        // A managed ProductRealm and an unmanaged ProductRealm both resolve to ProductRealm.class
        // here and take the same branch.
        Class<RealmModel> clazz = (Class<RealmModel>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        if (clazz.equals(ru.sylalio.library.model.realm_classes.CartItemRealm.class)) {
            // Each branch differs from the single-object insert only in calling insertOrUpdate on
            // the proxy. The casts and argument order are the same.
            ru_sylalio_library_model_realm_classes_CartItemRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.CartItemRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.MessageRealm.class)) {
            ru_sylalio_library_model_realm_classes_messages_MessageRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.messages.MessageRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.OrderRealm.class)) {
            ru_sylalio_library_model_realm_classes_messages_OrderRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.messages.OrderRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.AddressRealm.class)) {
            ru_sylalio_library_model_realm_classes_AddressRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.AddressRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CityRealm.class)) {
            ru_sylalio_library_model_realm_classes_CityRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.CityRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.old.Product.class)) {
            ru_sylalio_library_model_realm_classes_old_ProductRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.old.Product) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.StreetRealm.class)) {
            ru_sylalio_library_model_realm_classes_StreetRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.StreetRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm.class)) {
            ru_sylalio_library_model_realm_classes_pickup_MetroPointRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.PointRealm.class)) {
            ru_sylalio_library_model_realm_classes_pickup_PointRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.pickup.PointRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.BlockRealm.class)) {
            ru_sylalio_library_model_realm_classes_product_BlockRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.BlockRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.IngredientRealm.class)) {
            ru_sylalio_library_model_realm_classes_product_IngredientRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.IngredientRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.FormRealm.class)) {
            ru_sylalio_library_model_realm_classes_product_FormRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.FormRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ReviewRealm.class)) {
            ru_sylalio_library_model_realm_classes_product_ReviewRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.ReviewRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ProductRealm.class)) {
            ru_sylalio_library_model_realm_classes_product_ProductRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.ProductRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.PictureRealm.class)) {
            ru_sylalio_library_model_realm_classes_product_PictureRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.PictureRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.CardRealm.class)) {
            ru_sylalio_library_model_realm_classes_product_CardRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.CardRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm.class)) {
            ru_sylalio_library_model_realm_classes_history_OrderHistoryRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm.class)) {
            ru_sylalio_library_model_realm_classes_history_CartHistoryItemRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CategoryRealm.class)) {
            ru_sylalio_library_model_realm_classes_CategoryRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.CategoryRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.FavoriteRealm.class)) {
            ru_sylalio_library_model_realm_classes_FavoriteRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.FavoriteRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm.class)) {
            ru_sylalio_library_model_realm_classes_banner_ContentBannerRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TextBannerRealm.class)) {
            ru_sylalio_library_model_realm_classes_banner_TextBannerRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.banner.TextBannerRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm.class)) {
            ru_sylalio_library_model_realm_classes_banner_TargetBannerRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm) obj, cache);
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.BannerRealm.class)) {
            // The last branch. The BannerRealm proxy gets the object already cast to BannerRealm.
            ru_sylalio_library_model_realm_classes_banner_BannerRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.banner.BannerRealm) obj, cache);
        } else {
            // No write happens before this throw, since the if-chain makes no proxy call for an
            // unmatched class.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Collection form of insertOrUpdate, built like the collection insert. The first element picks
     * the proxy and goes through the single-object insertOrUpdate. The rest of the shared iterator
     * goes through the proxy's iterator overload, and one local cache spans both calls. An empty
     * collection does nothing.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // A fresh cache is created for this call, sized to the collection, and dropped on return.
        // Entries from earlier calls never carry over.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // With no elements the method returns without touching the realm.
        if (iterator.hasNext()) {
            //  pick the first item to check the class type
            object = iterator.next();
            // The first element's resolved class is used for every later element as well.
            Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            if (clazz.equals(ru.sylalio.library.model.realm_classes.CartItemRealm.class)) {
                // The first element is written here on its own. The bulk call below only receives
                // the elements after it.
                ru_sylalio_library_model_realm_classes_CartItemRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.CartItemRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.MessageRealm.class)) {
                ru_sylalio_library_model_realm_classes_messages_MessageRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.messages.MessageRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.OrderRealm.class)) {
                ru_sylalio_library_model_realm_classes_messages_OrderRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.messages.OrderRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.AddressRealm.class)) {
                ru_sylalio_library_model_realm_classes_AddressRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.AddressRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CityRealm.class)) {
                ru_sylalio_library_model_realm_classes_CityRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.CityRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.old.Product.class)) {
                ru_sylalio_library_model_realm_classes_old_ProductRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.old.Product) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.StreetRealm.class)) {
                ru_sylalio_library_model_realm_classes_StreetRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.StreetRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm.class)) {
                ru_sylalio_library_model_realm_classes_pickup_MetroPointRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.PointRealm.class)) {
                ru_sylalio_library_model_realm_classes_pickup_PointRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.pickup.PointRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.BlockRealm.class)) {
                ru_sylalio_library_model_realm_classes_product_BlockRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.BlockRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.IngredientRealm.class)) {
                ru_sylalio_library_model_realm_classes_product_IngredientRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.IngredientRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.FormRealm.class)) {
                ru_sylalio_library_model_realm_classes_product_FormRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.FormRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ReviewRealm.class)) {
                ru_sylalio_library_model_realm_classes_product_ReviewRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.ReviewRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ProductRealm.class)) {
                ru_sylalio_library_model_realm_classes_product_ProductRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.ProductRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.PictureRealm.class)) {
                ru_sylalio_library_model_realm_classes_product_PictureRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.PictureRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.CardRealm.class)) {
                ru_sylalio_library_model_realm_classes_product_CardRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.product.CardRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm.class)) {
                ru_sylalio_library_model_realm_classes_history_OrderHistoryRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm.class)) {
                ru_sylalio_library_model_realm_classes_history_CartHistoryItemRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CategoryRealm.class)) {
                ru_sylalio_library_model_realm_classes_CategoryRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.CategoryRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.FavoriteRealm.class)) {
                ru_sylalio_library_model_realm_classes_FavoriteRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.FavoriteRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm.class)) {
                ru_sylalio_library_model_realm_classes_banner_ContentBannerRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TextBannerRealm.class)) {
                ru_sylalio_library_model_realm_classes_banner_TextBannerRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.banner.TextBannerRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm.class)) {
                ru_sylalio_library_model_realm_classes_banner_TargetBannerRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm) object, cache);
            } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.BannerRealm.class)) {
                // The last single-element branch of the collection form.
                ru_sylalio_library_model_realm_classes_banner_BannerRealmRealmProxy.insertOrUpdate(realm, (ru.sylalio.library.model.realm_classes.banner.BannerRealm) object, cache);
            } else {
                // Thrown before anything is written when the first element's class is unknown.
                throw getMissingProxyClassException(clazz);
            }
            // Skipped for a one-element collection. For [a, b], the iterator now points at b, and
            // only b reaches the proxy's iterator overload.
            if (iterator.hasNext()) {
                if (clazz.equals(ru.sylalio.library.model.realm_classes.CartItemRealm.class)) {
                    // The same iterator and cache flow into the proxy. It continues from the
                    // position after the first element, with whatever the first insertOrUpdate put
                    // in the cache.
                    ru_sylalio_library_model_realm_classes_CartItemRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.MessageRealm.class)) {
                    ru_sylalio_library_model_realm_classes_messages_MessageRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.OrderRealm.class)) {
                    ru_sylalio_library_model_realm_classes_messages_OrderRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.AddressRealm.class)) {
                    ru_sylalio_library_model_realm_classes_AddressRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CityRealm.class)) {
                    ru_sylalio_library_model_realm_classes_CityRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.old.Product.class)) {
                    ru_sylalio_library_model_realm_classes_old_ProductRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.StreetRealm.class)) {
                    ru_sylalio_library_model_realm_classes_StreetRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm.class)) {
                    ru_sylalio_library_model_realm_classes_pickup_MetroPointRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.PointRealm.class)) {
                    ru_sylalio_library_model_realm_classes_pickup_PointRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.BlockRealm.class)) {
                    ru_sylalio_library_model_realm_classes_product_BlockRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.IngredientRealm.class)) {
                    ru_sylalio_library_model_realm_classes_product_IngredientRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.FormRealm.class)) {
                    ru_sylalio_library_model_realm_classes_product_FormRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ReviewRealm.class)) {
                    ru_sylalio_library_model_realm_classes_product_ReviewRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ProductRealm.class)) {
                    ru_sylalio_library_model_realm_classes_product_ProductRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.PictureRealm.class)) {
                    ru_sylalio_library_model_realm_classes_product_PictureRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.CardRealm.class)) {
                    ru_sylalio_library_model_realm_classes_product_CardRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm.class)) {
                    ru_sylalio_library_model_realm_classes_history_OrderHistoryRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm.class)) {
                    ru_sylalio_library_model_realm_classes_history_CartHistoryItemRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CategoryRealm.class)) {
                    ru_sylalio_library_model_realm_classes_CategoryRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.FavoriteRealm.class)) {
                    ru_sylalio_library_model_realm_classes_FavoriteRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm.class)) {
                    ru_sylalio_library_model_realm_classes_banner_ContentBannerRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TextBannerRealm.class)) {
                    ru_sylalio_library_model_realm_classes_banner_TextBannerRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm.class)) {
                    ru_sylalio_library_model_realm_classes_banner_TargetBannerRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.BannerRealm.class)) {
                    // The last bulk branch. Like the others, it forwards realm, iterator and cache
                    // unchanged.
                    ru_sylalio_library_model_realm_classes_banner_BannerRealmRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Creates or updates one object of clazz from an org.json JSONObject by forwarding realm, json
     * and update to the matching proxy. Parsing happens in the proxy, and any JSONException it
     * raises propagates unchanged through the throws clause. The result goes through clazz.cast,
     * so the caller gets type E whatever subtype the proxy returns.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // Here the class comes from the caller, not from an object, and it is checked before
        // dispatch.
        checkClass(clazz);

        // The update flag is forwarded as given; this mediator does not read or change it.
        if (clazz.equals(ru.sylalio.library.model.realm_classes.CartItemRealm.class)) {
            // Example: CartItemRealm.class with a JSON object routes to the CartItemRealm proxy,
            // and the object it returns is cast back to E.
            return clazz.cast(ru_sylalio_library_model_realm_classes_CartItemRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.MessageRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_messages_MessageRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.OrderRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_messages_OrderRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.AddressRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_AddressRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CityRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_CityRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.old.Product.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_old_ProductRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.StreetRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_StreetRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_pickup_MetroPointRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.PointRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_pickup_PointRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.BlockRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_BlockRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.IngredientRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_IngredientRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.FormRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_FormRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ReviewRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_ReviewRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ProductRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_ProductRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.PictureRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_PictureRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.CardRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_CardRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_history_OrderHistoryRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_history_CartHistoryItemRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CategoryRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_CategoryRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.FavoriteRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_FavoriteRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_banner_ContentBannerRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TextBannerRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_banner_TextBannerRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_banner_TargetBannerRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.BannerRealm.class)) {
            // The last JSON branch. A JSONException from the BannerRealm proxy leaves this method
            // as is.
            return clazz.cast(ru_sylalio_library_model_realm_classes_banner_BannerRealmRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            // An unknown class throws without any proxy reading the JSON object.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Builds one object of clazz from an android.util.JsonReader stream through the matching
     * proxy. This form has no update flag. The reader is shared with the proxy, so whatever the
     * proxy reads is consumed from the caller's reader. An IOException from reading propagates
     * through the throws clause.
     */
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        // Checked before any branch. A rejected class leaves the reader untouched by this method,
        // since the check takes only clazz.
        checkClass(clazz);

        if (clazz.equals(ru.sylalio.library.model.realm_classes.CartItemRealm.class)) {
            // Only realm and reader are passed; the proxy decides how much of the stream to
            // consume.
            return clazz.cast(ru_sylalio_library_model_realm_classes_CartItemRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.MessageRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_messages_MessageRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.OrderRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_messages_OrderRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.AddressRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_AddressRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CityRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_CityRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.old.Product.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_old_ProductRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.StreetRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_StreetRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_pickup_MetroPointRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.PointRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_pickup_PointRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.BlockRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_BlockRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.IngredientRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_IngredientRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.FormRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_FormRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ReviewRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_ReviewRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ProductRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_ProductRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.PictureRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_PictureRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.CardRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_CardRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_history_OrderHistoryRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_history_CartHistoryItemRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CategoryRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_CategoryRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.FavoriteRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_FavoriteRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_banner_ContentBannerRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TextBannerRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_banner_TextBannerRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_banner_TargetBannerRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.BannerRealm.class)) {
            // The last stream branch. Its result goes through clazz.cast like all others.
            return clazz.cast(ru_sylalio_library_model_realm_classes_banner_BannerRealmRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            // Reached without reading from the reader, since no proxy method has been called.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Makes an unmanaged copy of an object through the matching proxy's createDetachedCopy,
     * starting at depth 0 and limited by maxDepth. The caller's cache map is passed through
     * unchanged. The class is always taken from the object's superclass, so this path expects a
     * proxy instance rather than a plain model object.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth,
                                                       Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // Takes the superclass with no instanceof test, unlike the object-based methods above. For
        // a managed CardRealm this yields CardRealm.class and the CardRealm branch. A plain model
        // object yields its own superclass instead. That matches no branch, unless the superclass
        // is itself one of the 24 listed classes, and ends in the exception below. A null
        // realmObject throws NullPointerException on getClass().
        Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        // Uses the same exact equals chain as the other methods, in the same order.
        if (clazz.equals(ru.sylalio.library.model.realm_classes.CartItemRealm.class)) {
            // 0 is passed just before maxDepth as the starting depth for the root object; with
            // maxDepth 2, the proxy receives 0 and 2. The cast to CartItemRealm holds because
            // clazz is the object's direct superclass.
            return clazz.cast(ru_sylalio_library_model_realm_classes_CartItemRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.CartItemRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.MessageRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_messages_MessageRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.messages.MessageRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.messages.OrderRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_messages_OrderRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.messages.OrderRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.AddressRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_AddressRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.AddressRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CityRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_CityRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.CityRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.old.Product.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_old_ProductRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.old.Product) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.StreetRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_StreetRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.StreetRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_pickup_MetroPointRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.pickup.MetroPointRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.pickup.PointRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_pickup_PointRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.pickup.PointRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.BlockRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_BlockRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.product.BlockRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.IngredientRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_IngredientRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.product.IngredientRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.FormRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_FormRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.product.FormRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ReviewRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_ReviewRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.product.ReviewRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.ProductRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_ProductRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.product.ProductRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.PictureRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_PictureRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.product.PictureRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.product.CardRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_product_CardRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.product.CardRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_history_OrderHistoryRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_history_CartHistoryItemRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.CategoryRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_CategoryRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.CategoryRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.FavoriteRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_FavoriteRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.FavoriteRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_banner_ContentBannerRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.banner.ContentBannerRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TextBannerRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_banner_TextBannerRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.banner.TextBannerRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm.class)) {
            return clazz.cast(ru_sylalio_library_model_realm_classes_banner_TargetBannerRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.banner.TargetBannerRealm) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ru.sylalio.library.model.realm_classes.banner.BannerRealm.class)) {
            // The last copy branch. BannerRealm copies start at depth 0 like the rest.
            return clazz.cast(ru_sylalio_library_model_realm_classes_banner_BannerRealmRealmProxy.createDetachedCopy((ru.sylalio.library.model.realm_classes.banner.BannerRealm) realmObject, 0, maxDepth, cache));
        } else {
            // Thrown when the resolved superclass is not one of the 24 model classes.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns a constant true. No field or argument affects the answer, so every call on any
     * instance gives the same result.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
