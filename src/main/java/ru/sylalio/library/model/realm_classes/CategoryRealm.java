/*
 * Stored category row. The category tree is built from parentId links, and sort, count and filter
 * state live on the same row. As a Realm object, its setters on a managed instance must run inside
 * a write transaction. The getters read live values from the Realm.
 */
package ru.sylalio.library.model.realm_classes;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm-stored catalog category. The timestamp is the time of the last load of its contents.
 */
public class CategoryRealm extends RealmObject {

    /**
     * Unique per category. Inserting a second row with an existing id fails unless it is written
     * as an update.
     */
    @PrimaryKey
    private int id;
    private int sort;
    private String name;
    /**
     * Read and written through hasSubcategories and setHasSubcategories. The field name is what
     * Realm stores.
     */
    private boolean subcategories;
    /**
     * 0 when no parent is set. Anything that walks the tree stops on that value.
     */
    private int parentId;
    private int count;
    /**
     * Has only a setter here, so the value is stored for queries on this field or for other code.
     */
    private String sortType;
    /**
     * Has no setter, so it changes only when Realm fills the row from data, such as JSON.
     */
    private boolean adults_only;
    /**
     * Null until setTimestamp is first called, so an age check must treat null as never loaded.
     */
    private Date timestamp;
    /**
     * filtersJSON and isFiltersApplied are set separately. Clearing one does not reset the other,
     * so callers keep them in step.
     */
    private String filtersJSON;
    private boolean isFiltersApplied;

    public CategoryRealm() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public boolean hasSubcategories() {
        return subcategories;
    }

    public void setHasSubcategories(boolean hasSubcategories) {
        this.subcategories = hasSubcategories;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public boolean isAdultsOnly() {
        return adults_only;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getFiltersJSON() {
        return filtersJSON;
    }

    public void setFiltersJSON(String filtersJSON) {
        this.filtersJSON = filtersJSON;
    }

    public boolean isFiltersApplied() {
        return isFiltersApplied;
    }

    public void setFiltersApplied(boolean filtersApplied) {
        isFiltersApplied = filtersApplied;
    }
}
