/*
 * Callback for server calls: success brings a tag, failure an error message.
 */
package ru.sylalio.library.provider.api;

public interface OnServerResponseListener {

    void onResponse(String tag);

    void onFailure(String errorMessage);
}
