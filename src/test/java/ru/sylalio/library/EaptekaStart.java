/*
 * Launches the ru.sylalio.eapteka app under EaptekaTestRunner with native graphics on a
 * Russian-locale 360×640dp xhdpi screen, then hands control to AppHost.startProgram.
 */
package ru.sylalio.library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the library's own app from its launcher: {@code mvn -q test -Dtest=EaptekaStart} (see README). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru-w360dp-h640dp-xhdpi")
@RunWith(EaptekaTestRunner.class)
public class EaptekaStart {
    @Test
    public void start() throws Exception {
        AppHost.startProgram("eapteka");
    }
}
