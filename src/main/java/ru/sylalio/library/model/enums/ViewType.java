/*
 * Six constants naming chat message views by sender and kind.
 */
package ru.sylalio.library.model.enums;

public enum ViewType
{
    OPERATOR, VISITOR, INFO, INFO_OPERATOR_BUSY, FILE_FROM_VISITOR, FILE_FROM_OPERATOR
}
