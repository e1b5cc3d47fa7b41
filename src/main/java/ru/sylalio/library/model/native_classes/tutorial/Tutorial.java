/*
 * Read-only group of tutorial pages for one version. The version string defaults to "", while the
 * page list is returned as parsed.
 */
package ru.sylalio.library.model.native_classes.tutorial;

import java.util.ArrayList;

/**
 * The tutorial pages added in one app version (raw/tutorials).
 */
public class Tutorial {
    private String version;
    private ArrayList<TutorialContent> tutorials;

    public String getVersion() {
        if (version == null) {
            version = "";
        }
        return version;
    }

    /**
     * May be null if the JSON entry has no pages, and it is returned without a copy.
     */
    public ArrayList<TutorialContent> getTutorials() {
        return tutorials;
    }
}
