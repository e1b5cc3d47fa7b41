/*
 * Five constants naming content kinds, from text search to favorites.
 */
package ru.sylalio.library.model.enums;

public enum ContentType
{
    TEXT_SEARCH, IMAGE_SEARCH, INGREDIENT_SEARCH, CATEGORY, FAVORITES
}
