/*
 * Single point from which callers get the shared ServerAPIImpl instance, typed as ServerAPI.
 */
package ru.sylalio.library.provider.api;

public class ServerAPIFactory {

     public static ServerAPI getDefaultServerAPIClient() {
        return ServerAPIImpl.getInstance();
    }
}
