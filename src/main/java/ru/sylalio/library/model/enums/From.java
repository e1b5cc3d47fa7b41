/*
 * Two constants choosing between local storage only and all sources.
 */
package ru.sylalio.library.model.enums;

public enum From
{
    LOCAL_STORAGE, ALL_SOURCES
}
