/*
 * Checks under AppTestRunner that the application is the ru.sylalio.pilulj package, that both R
 * classes give app_name the same id, and that the library's file_paths id names the pilulj
 * package's resource.
 */
package ru.sylalio.library;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The pilulj app resolves the library's and its own resources, its own winning. */
@RunWith(AppTestRunner.class)
public class PiluljBuildTest {
    @Test
    public void resolvesLibraryAndAppResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("ru.sylalio.pilulj", context.getPackageName());
        assertEquals(ru.sylalio.library.R.string.app_name, ru.sylalio.pilulj.R.string.app_name);
        // The library R's id yields the pilulj app's string, so the app's value wins over the
        // library's for the same name.
        assertEquals("Пилюли", context.getString(ru.sylalio.library.R.string.app_name));
        assertEquals("ru.sylalio.pilulj:xml/file_paths",
                context.getResources().getResourceName(ru.sylalio.library.R.xml.file_paths));
    }
}

