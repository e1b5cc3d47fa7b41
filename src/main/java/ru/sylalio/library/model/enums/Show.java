/*
 * Two constants choosing whether one item or all are shown.
 */
package ru.sylalio.library.model.enums;

public enum Show
{
    ONE, ALL
}
