/*
 * Callback invoked once a migration has finished, without result data.
 */
package ru.sylalio.library.utils;

public interface OnMigrationFinishListener{
    void onFinish();
}
