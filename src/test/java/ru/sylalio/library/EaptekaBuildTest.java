/*
 * Checks under EaptekaTestRunner that the application is the ru.sylalio.eapteka package, and that
 * ids taken from the pilulj and library R classes resolve to that package's resources.
 */
package ru.sylalio.library;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The library's own app is built from the same resource set: the same names give the same ids. */
@RunWith(EaptekaTestRunner.class)
public class EaptekaBuildTest {
    @Test
    public void resolvesTheSameNamesToTheSameIds() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("ru.sylalio.eapteka", context.getPackageName());
        // The id comes from the pilulj R class yet yields this app's string, which holds only if
        // both R classes number the name alike.
        assertEquals("Аптека", context.getString(ru.sylalio.pilulj.R.string.app_name));
        assertEquals("ru.sylalio.eapteka:xml/file_paths",
                context.getResources().getResourceName(ru.sylalio.library.R.xml.file_paths));
    }
}
