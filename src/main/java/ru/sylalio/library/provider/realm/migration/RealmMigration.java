/*
 * Upgrades an existing Realm file to the current schema through Realm's migration callback,
 * editing classes and fields through the DynamicRealm's RealmSchema. The steps form a chain of if
 * blocks keyed on oldVersion. Each block applies one version's changes and then increments
 * oldVersion, so the next block runs in the same call. For example, a file at version 13 skips the
 * blocks for 0 to 12, then runs 13, 14 and so on through 21. Several steps wrap schema calls in
 * try/catch blocks that discard the exception, so a failing call leaves that change unapplied but
 * lets the rest of the migration go on.
 */
package ru.sylalio.library.provider.realm.migration;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmSchema;

import java.util.Date;

/**
 * Realm calls migrate when it opens a file whose stored schema version is older than the one in
 * its configuration.
 */
public class RealmMigration implements io.realm.RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();

        // PictureRealm is created first because the pictureRealms list added to ProductRealm below
        // looks it up with schema.get, which returns null for a class that does not exist yet.
        if (oldVersion == 0){
            schema.create("PictureRealm")
                    .addField("pictureURL", String.class)
            ;
            // renameField keeps the stored values under the new name, whereas a remove followed by
            // an add would drop them.
            schema.get("CategoryRealm")
                    .renameField("orderIndex", "sort")
                    .renameField("hasProducts", "subcategories")
            ;
            // Renamed columns keep their data, removed columns lose theirs, and added fields start
            // at defaults (0, false or null) on existing products. For example, rating is removed
            // and rate added, so old ratings are not carried into rate.
            schema.get("ProductRealm")
                    .renameField("thumbnailUrl", "icon")
                    .renameField("originCountry", "country")
                    .renameField("vendorName", "vendor")
                    .renameField("oldPrice", "old_price")
                    .renameField("availableCount", "available_count")
                    .removeField("rating")
                    .addField("rate", int.class)
                    .renameField("popularityIndex", "popularity")
                    .renameField("categoryId", "parentId")
                    .renameField("isActive", "active")
                    .renameField("isMinimumPrice", "min_price")
                    .addField("pickup_only", boolean.class)
                    .addField("sort", int.class)
                    .addField("card_id", String.class)
                    .addField("card_name", String.class)
                    .addField("card_title", String.class)
                    .addField("count", int.class)
                    .addField("temperature", String.class)
                    .removeField("discountFrom")
                    .removeField("discountAmount")
                    .removeField("deliveryDate")
                    .addField("delivery_date", Date.class)
                    .addField("pickup_date", Date.class)
                    .renameField("freeFrom", "delivery_freeFrom")
                    .addField("weight", double.class)
                    .addField("min_amount", int.class)
                    // берём из schema формы и добавленную только что PictureRealm
                    .addRealmListField("pictureRealms", schema.get("PictureRealm"))
                    // shelflife
                    .addField("shelflife_id", int.class)
                    .addField("shelflife_date", Date.class)
                    .addField("shelflife_price", double.class)
                    // discount
                    .addField("discount_from", int.class)
                    .addField("discount_amount", int.class)
                    .addField("discount_price", double.class)
                    .removeField("imageUrl")
                    .removeField("pickupDate")
                    .removeField("shelfLife")
            ;
            // New pickup-point class keyed by an int id, so two points cannot share an id.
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
            ;
            // Making id the primary key of StreetRealm needs the existing id values to be
            // distinct.
            schema.get("StreetRealm").addPrimaryKey("id");
            schema.get("CityRealm").addField("timestamp", Date.class);

            oldVersion++;
        }
        // Removing DayRealm and IntervalRealm deletes those classes together with all their stored
        // objects.
        if (oldVersion == 1){
            schema.remove("DayRealm");
            schema.remove("IntervalRealm");

            // quantity is renamed to amount, so existing cart counts survive; the new timestamp,
            // name and price fields start null or 0.
            schema.get("CartItemRealm")
                    .addField("timestamp", Date.class)
                    .addField("name", String.class)
                    .addField("price", double.class)
                    .renameField("quantity", "amount")
            ;
            // CartHistoryItemRealm links to ProductRealm and must exist before OrderHistoryRealm,
            // whose items list fetches it through schema.get.
            schema.create("CartHistoryItemRealm")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addRealmObjectField("product", schema.get("ProductRealm"))
                    .addField("name", String.class)
                    .addField("price", double.class)
                    .addField("amount", int.class)
                    .addField("timestamp", Date.class)
            ;
            // The order's date and delivery_date are stored as Strings here, unlike the Date
            // fields used in other classes.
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
            ;
            // MessageRealm starts with four fields; the version 2 step later adds isRead and the
            // order link.
            schema.create("MessageRealm")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("type", String.class)
                    .addField("date", Date.class)
                    .addField("text", String.class)
            ;
            oldVersion++;
        }
        // OrderRealm is dropped and rebuilt, so any objects it held are lost. The fallback first
        // removes MessageRealm.order, then retries the removal, and an exception there is
        // discarded.
        if (oldVersion == 2){
            try {
                schema.remove("OrderRealm");
            } catch (Exception e){
                // OrderRealm может быть связан с MessageRealm.order, сначала убираем ссылку
                try{
                    schema.get("MessageRealm").removeField("order");
                    schema.remove("OrderRealm");
                }catch (Exception e1){}
            }
            // The rebuilt OrderRealm keeps only id, status and price.
            schema.create("OrderRealm")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("status", String.class)
                    .addField("price", double.class)
            ;
            // может быть уже существует, тогда ошибка
            try {
                // Existing messages get false for the new isRead field.
                schema.get("MessageRealm").addField("isRead", boolean.class);
            }catch (Exception e){}
            try {
                schema.get("MessageRealm").addRealmObjectField("order", schema.get("OrderRealm"));
            }catch (Exception e){}
            oldVersion++;
        }
        // FormRealm and IngredientRealm are created before ProductRealm gains lists of them, since
        // addRealmListField needs the target class.
        if (oldVersion == 3){
            schema.create("IngredientRealm")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("name", String.class)
            ;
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
                    .addField("popularity", int.class)
                    .addField("form", String.class)
            ;
            schema
                    .get("ProductRealm")
                    .addRealmListField("forms", schema.get("FormRealm"))
                    .addRealmListField("ingredients", schema.get("IngredientRealm"))
            ;
            oldVersion++;
        }
        if (oldVersion == 4){
            // Address class keyed by int id; the city and street are stored both as ids and as
            // names, and every field starts empty on creation.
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
                    .addField("timestamp", Date.class)
            ;
            oldVersion++;
        }
        if (oldVersion == 5){
            schema.get("FormRealm").addField("reviews_count", int.class);
            schema.create("ReviewRealm")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("user", String.class)
                    .addField("rate", int.class)
                    .addField("text", String.class)
            ;
            schema.get("ProductRealm").addRealmListField("reviews", schema.get("ReviewRealm"));
            oldVersion++;
        }
        if (oldVersion == 6){
            // CardRealm is keyed by a String id at this step; the next step removes that key.
            schema.create("CardRealm")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("name", String.class)
                    .addField("title", String.class)
                    .addField("price", double.class)
            ;
            // Existing products start with a null card link.
            schema.get("ProductRealm").addRealmObjectField("card", schema.get("CardRealm"));
            oldVersion++;
        }
        if (oldVersion == 7){
            // Without the primary key, several CardRealm rows may share an id; limit starts at 0.
            schema.get("CardRealm").removePrimaryKey().addField("limit", int.class);
            // The card_id, card_name and card_title columns added in the version 0 step are
            // dropped with their data; gift starts null.
            schema.get("ProductRealm")
                    .removeField("card_id")
                    .removeField("card_name")
                    .removeField("card_title")
                    .addField("gift", String.class)
            ;
            oldVersion++;
        }
        if (oldVersion == 8){
            // Removing the primary key allows several cart history items with the same id.
            schema.get("CartHistoryItemRealm").removePrimaryKey();
            oldVersion++;
        }
        if (oldVersion == 9){
            // The new adults_only and no_promo flags start false for existing rows.
            schema.get("ProductRealm")
                    .addField("adults_only", boolean.class)
                    .addField("no_promo", boolean.class);
            schema.get("CategoryRealm").addField("adults_only", boolean.class);
            oldVersion++;
        }
        if (oldVersion == 10){
            // The lower-case columns start null on existing points; nothing here fills them from
            // info, address, name or the other source fields.
            schema.get("PointRealm")
                    .addField("infoLowerCase", String.class)
                    .addField("addressLowerCase", String.class)
                    .addField("nameLowerCase", String.class)
                    .addField("metro_nameLowerCase", String.class)
                    .addField("time_scheduleLowerCase", String.class)
                    .addField("isOur", boolean.class);
            // поле gift уже есть, если миграция прошла через шаг 7
            try{
                // Because the exception is discarded, this step completes either way, and an
                // existing gift column keeps its values.
                schema
                        .get("ProductRealm")
                        .addField("gift", String.class);
            }catch (Exception e){}
            oldVersion++;
        }
        if (oldVersion == 11){
            schema
                    .get("ProductRealm")
                    .addField("name_l", String.class);
            oldVersion++;
        }
        if (oldVersion == 12){
            // isOur, added in the version 10 step, is removed here with its data; the new partner,
            // cart and weight fields start at false or 0.
            schema
                    .get("PointRealm")
                    .addField("is_partner", boolean.class)
                    .addField("min_cart", double.class)
                    .addField("max_weight", double.class)
                    .addField("sort_index", int.class)
                    .removeField("isOur")
            ;
            oldVersion++;
        }
        if (oldVersion == 13){
            // Existing order history entries get a null source.
            schema
                    .get("OrderHistoryRealm")
                    .addField("source", String.class)
            ;
            oldVersion++;
        }
        if (oldVersion == 14){
            // Existing products get recipe_only false.
            schema
                    .get("ProductRealm")
                    .addField("recipe_only", boolean.class)
            ;
            oldVersion++;
        }
        if (oldVersion == 15){
            // Existing points get cash_only false.
            schema
                    .get("PointRealm")
                    .addField("cash_only", boolean.class)
            ;
            oldVersion++;
        }
        if (oldVersion == 16){
            // New category count starts at 0 and sortType at null for existing categories.
            schema
                    .get("CategoryRealm")
                    .addField("count", int.class)
                    .addField("sortType", String.class)
            ;
            oldVersion++;
        }
        if (oldVersion == 17){
            // Filters JSON starts null for existing categories.
            schema
                    .get("CategoryRealm")
                    .addField("filtersJSON", String.class)
            ;
            oldVersion++;
        }
        if(oldVersion == 18){
            // Existing categories start with isFiltersApplied false.
            schema
                    .get("CategoryRealm")
                    .addField("isFiltersApplied", boolean.class)
            ;
            oldVersion ++;
        }
        if(oldVersion == 19){
            // pictures is a list of plain Strings replacing the pictureRealms links; dropping
            // pictureRealms loses those links and no URLs are copied over, though the PictureRealm
            // class itself stays.
            schema
                    .get("ProductRealm")
                    .addRealmListField("pictures", String.class)
                    .addField("store_count", int.class)
                    .removeField("pictureRealms")
            ;
            oldVersion ++;
        }
        // Banner classes are created in dependency order, text before content and content and
        // target before BannerRealm, since each addRealmObjectField looks its target up with
        // schema.get.
        if(oldVersion == 20){

            schema
                .create("TextBannerRealm")
                    .addField("title", String.class)
                    .addField("subtitle", String.class)
            ;

            schema
                .create("ContentBannerRealm")
                    .addField("url", String.class)
                    .addField("image", String.class)
                    .addRealmObjectField("text", schema.get("TextBannerRealm"))
            ;

            schema
                    .create("TargetBannerRealm")
                    .addField("type", String.class)
                    .addField("value", String.class)
                    .addField("id", int.class)
                    .addField("promo_code", String.class)
            ;

            schema
                    .create("BannerRealm")
                    .addRealmObjectField("content", schema.get("ContentBannerRealm"))
                    .addRealmObjectField("target", schema.get("TargetBannerRealm"))
                    .addField("timestamp", Date.class)
            ;

            // MetroPointRealm must exist before PointRealm gains its metro link below.
            schema
                    .create("MetroPointRealm")
                    .addField("name", String.class)
                    .addField("metro_nameLowerCase", String.class)
                    .addField("color", String.class)
            ;

            // The three flat metro columns are dropped with their data, so existing points end up
            // with a null metro link.
            schema
                    .get("PointRealm")
                    .removeField("metro_name")
                    .removeField("metro_nameLowerCase")
                    .removeField("metro_color")
                    .addRealmObjectField("metro", schema.get("MetroPointRealm"))
            ;

            oldVersion ++;
        }
        if(oldVersion == 21){

            // FavoriteRealm is keyed by an int id, so the store holds at most one record per id.
            schema
                    .create("FavoriteRealm")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("status", boolean.class)
                    .addField("timestamp", Date.class)
            ;
        }
    }
}
