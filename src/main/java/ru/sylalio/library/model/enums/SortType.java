/*
 * Seven sort orders, including no sort, name, price and rating.
 */
package ru.sylalio.library.model.enums;

public enum SortType
{
    NO_SORT,
    SORT,
    NAME_ASC,
    NAME_DESC,
    PRICE_ASC,
    PRICE_DESC,
    RATING
}
