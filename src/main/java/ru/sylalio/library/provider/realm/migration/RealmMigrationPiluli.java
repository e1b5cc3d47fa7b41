/*
 * Upgrades a Realm database schema, and acts only when the stored schema is at version 2. In that
 * case it creates a set of new object types, adds four fields to CategoryRealm, and drops old
 * fields from Product, CityRealm and StreetRealm. The creation order carries the dependencies:
 * link and list fields look up their target type with schema.get, so each target is created before
 * any type that points at it. A schema at any other old version passes through untouched.
 */
package ru.sylalio.library.provider.realm.migration;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import java.util.Date;

/**
 * Holds no fields, so the same instance can run any number of migrations.
 */
public class RealmMigrationPiluli implements RealmMigration {

    /**
     * Realm calls this inside its own write transaction with a DynamicRealm, so types are built
     * from string names and field classes rather than from model classes.
     */
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // Every create, get and field change below goes through this one schema object, so later
        // schema.get calls see the types created earlier in the same run.
        RealmSchema schema = realm.getSchema();

        // Only the step from version 2 is handled. An old version of 1 or 3, for example, skips
        // the whole block and leaves the schema as it was.
        if (oldVersion == 2) {
            //Create new realm fields
            schema.create("BlockRealm")
                    .addField("name", String.class)
                    .addField("contentEncoded", String.class);
            // Block and picture types have no primary key, so equal rows may repeat. They are the
            // element types of ProductRealm's blocks and pictureRealms lists.
            schema.create("PictureRealm")
                    .addField("pictureURL", String.class);
            // FormRealm repeats many of ProductRealm's price and stock columns under an int
            // primary key. It becomes the element type of the forms list on ProductRealm.
            schema.create("FormRealm")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("name", String.class)
                    .addField("vendor", String.class)
                    .addField("country", String.class)
                    .addField("icon", String.class)
                    .addField("price", double.class)
                    .addField("available_count", int.class)
                    .addField("ean", String.class)
                    .addField("min_price", boolean.class)
                    .addField("sort", int.class)
                    .addField("old_price", double.class)
                    .addField("rate", int.class)
                    .addField("reviews_count", int.class)
                    .addField("popularity", int.class)
                    .addField("form", String.class);
            // Ingredient and review types are keyed by int id and are linked only from
            // ProductRealm's ingredients and reviews lists.
            schema.create("IngredientRealm")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("name", String.class);
            schema.create("ReviewRealm")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("user", String.class)
                    .addField("rate", int.class)
                    .addField("text", String.class);
            // CardRealm keeps its id as a plain String with no primary key, so two cards may share
            // an id. ProductRealm links to a single card through its card field.
            schema.create("CardRealm")
                    .addField("id", String.class)
                    .addField("name", String.class)
                    .addField("title", String.class)
                    .addField("price", double.class)
                    .addField("limit", int.class);
            // Must come after all six of its link targets. addRealmListField and
            // addRealmObjectField take the RealmObjectSchema that schema.get returns for
            // BlockRealm, PictureRealm, FormRealm, IngredientRealm, ReviewRealm and CardRealm.
            schema.create("ProductRealm")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("name", String.class)
                    .addField("name_l", String.class)
                    .addField("icon", String.class)
                    .addField("orderIndex", int.class)
                    .addField("country", String.class)
                    .addField("vendor", String.class)
                    .addField("price", double.class)
                    .addField("old_price", double.class)
                    .addField("available_count", int.class)
                    .addField("ean", String.class)
                    .addField("rate", int.class)
                    .addField("popularity", int.class)
                    .addField("form", String.class)
                    .addField("parentId", int.class)
                    .addField("active", boolean.class)
                    .addField("min_price", boolean.class)
                    .addField("status", String.class)
                    .addField("descriptionEncoded", String.class)
                    .addRealmListField("blocks", schema.get("BlockRealm"))
                    .addField("isFavorite", boolean.class)
                    .addField("timestamp", Date.class)
                    .addField("delivery_date", Date.class)
                    .addField("pickup_date", Date.class)
                    .addField("delivery_freeFrom", double.class)
                    .addField("pickup_only", boolean.class)
                    .addField("sort", int.class)
                    .addField("weight", double.class)
                    .addField("min_amount", int.class)
                    .addField("temperature", String.class)
                    .addField("gift", String.class)
                    .addRealmListField("pictureRealms", schema.get("PictureRealm"))
                    .addField("shelflife_id", int.class)
                    .addField("shelflife_date", Date.class)
                    .addField("shelflife_price", double.class)
                    .addField("discount_from", int.class)
                    .addField("discount_amount", int.class)
                    .addField("discount_price", double.class)
                    .addRealmListField("forms", schema.get("FormRealm"))
                    .addRealmListField("ingredients", schema.get("IngredientRealm"))
                    .addRealmListField("reviews", schema.get("ReviewRealm"))
                    .addRealmObjectField("card", schema.get("CardRealm"))
                    .addField("adults_only", boolean.class)
                    .addField("no_promo", boolean.class)
                    .addField("recipe_only", boolean.class)
                    .addField("count", int.class);
            // AddressRealm links to no other type, so its place in the creation order does not
            // matter.
            schema.create("AddressRealm")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("cityId", int.class)
                    .addField("cityName", String.class)
                    .addField("streetId", int.class)
                    .addField("streetName", String.class)
                    .addField("building", String.class)
                    .addField("construction", String.class)
                    .addField("block", String.class)
                    .addField("entrance", int.class)
                    .addField("floor", int.class)
                    .addField("apartment", int.class)
                    .addField("latitude", double.class)
                    .addField("longitude", double.class)
                    .addField("comment", String.class)
                    .addField("regionArea", String.class)
                    .addField("outputFromGoogleMaps", String.class)
                    .addField("intercom", String.class)
                    .addField("timestamp", Date.class);
            // Must follow ProductRealm, which its product field links to. Its id has no primary
            // key attribute, so several history rows may hold the same id, unlike CartItemRealm
            // below.
            schema.create("CartHistoryItemRealm")
                    .addField("id", int.class)
                    .addRealmObjectField("product", schema.get("ProductRealm"))
                    .addField("name", String.class)
                    .addField("price", double.class)
                    .addField("amount", int.class)
                    .addField("timestamp", Date.class);
            // Same columns as CartHistoryItemRealm, but id is a primary key, so each cart item id
            // can occur only once.
            schema.create("CartItemRealm")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addRealmObjectField("product", schema.get("ProductRealm"))
                    .addField("name", String.class)
                    .addField("price", double.class)
                    .addField("amount", int.class)
                    .addField("timestamp", Date.class);
            // CategoryRealm is created here with seven fields. It is widened further down with
            // adults_only, timestamp, filtersJSON and isFiltersApplied, giving eleven fields after
            // migration.
            schema.create("CategoryRealm")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("sort", int.class)
                    .addField("name", String.class)
                    .addField("subcategories", boolean.class)
                    .addField("parentId", int.class)
                    .addField("count", int.class)
                    .addField("sortType", String.class);
            // OrderRealm comes before MessageRealm, whose order field links to it.
            schema.create("OrderRealm")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("status", String.class)
                    .addField("price", double.class);
            // Each message may point at one OrderRealm through order.
            schema.create("MessageRealm")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("type", String.class)
                    .addField("text", String.class)
                    .addField("date", Date.class)
                    .addField("isRead", boolean.class)
                    .addRealmObjectField("order", schema.get("OrderRealm"));
            // Unlike ProductRealm, its date columns are Strings rather than Date. The items list
            // needs CartHistoryItemRealm, which is created earlier.
            schema.create("OrderHistoryRealm")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addRealmListField("items", schema.get("CartHistoryItemRealm"))
                    .addField("status", String.class)
                    .addField("price", double.class)
                    .addField("date", String.class)
                    .addField("delivery_date", String.class)
                    .addField("delivery_name", String.class)
                    .addField("delivery_price", double.class)
                    .addField("delivery_address", String.class)
                    .addField("delivery_time_from", int.class)
                    .addField("delivery_time_to", int.class)
                    .addField("delivery_point_id", String.class)
                    .addField("content_token", String.class)
                    .addField("source", String.class);
            // The LowerCase columns are stored as separate strings next to info, address, name,
            // metro_name and time_schedule.
            schema.create("PointRealm")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("delivery_id", String.class)
                    .addField("info", String.class)
                    .addField("address", String.class)
                    .addField("lattitude", double.class)
                    .addField("longitude", double.class)
                    .addField("name", String.class)
                    .addField("phone", String.class)
                    .addField("time_schedule", String.class)
                    .addField("metro_name", String.class)
                    .addField("metro_color", String.class)
                    .addField("infoLowerCase", String.class)
                    .addField("addressLowerCase", String.class)
                    .addField("nameLowerCase", String.class)
                    .addField("metro_nameLowerCase", String.class)
                    .addField("time_scheduleLowerCase", String.class)
                    .addField("is_partner", boolean.class)
                    .addField("min_cart", double.class)
                    .addField("max_weight", double.class)
                    .addField("sort_index", int.class)
                    .addField("cash_only", boolean.class);

            //Add new fields to existing realm
            schema.get("CategoryRealm")
                    .addField("adults_only", boolean.class)
                    .addField("timestamp", Date.class)
                    .addField("filtersJSON", String.class)
                    .addField("isFiltersApplied", boolean.class);

            //Remove old fields
            schema.get("Product").removeField("discountPrice");
            // Like Product just above, these types are fetched rather than created, so they must
            // already exist in the version 2 schema. removeField returns the same
            // RealmObjectSchema, which lets both CityRealm removals chain.
            schema.get("CityRealm")
                    .removeField("eapId")
                    .removeField("regionId");
            // StreetRealm loses only eapId; regionId is removed from CityRealm alone.
            schema.get("StreetRealm").removeField("eapId");
        }

    }

}
