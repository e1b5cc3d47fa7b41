/*
 * Application entry class whose onCreate adds nothing beyond the inherited PharmaApp startup.
 */
package ru.sylalio.pilulj;

import ru.sylalio.library.application.PharmaApp;

public class PiluliApplication extends PharmaApp {
    public void onCreate() {
        super.onCreate();
    }
}
