/*
 * Launches the pilulj app under AppTestRunner with native graphics on a Russian-locale 360×640dp
 * xhdpi screen, then hands control to AppHost.startProgram.
 */
package ru.sylalio.library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the pilulj app from its launcher: {@code mvn -q test -Dtest=PiluljStart} (see README). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru-w360dp-h640dp-xhdpi")
@RunWith(AppTestRunner.class)
public class PiluljStart {
    @Test
    public void start() throws Exception {
        AppHost.startProgram("pilulj");
    }
}
