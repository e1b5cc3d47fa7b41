/*
 * Callback signalling that an update has finished, carrying no result data.
 */
package ru.sylalio.library.utils;

public interface OnUpdateListener{
    void onUpdateFinishes();
}
