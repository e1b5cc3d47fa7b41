/*
 * Swaps only the manifest source. Robolectric's DefaultManifestFactory is fed the eapteka
 * test-config properties from the class path, so the manifest, resources and package come from the
 * library's app. The per-test reset of AppTestRunner is kept.
 */
package ru.sylalio.library;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.annotation.Config;
import org.robolectric.internal.DefaultManifestFactory;
import org.robolectric.internal.ManifestFactory;

/** Runs a test, as AppTestRunner does, under the library's own app (package ru.sylalio.eapteka) instead of the pilulj app. */
public class EaptekaTestRunner extends AppTestRunner {

    public EaptekaTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected ManifestFactory getManifestFactory(Config config) {
        Properties properties = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config_eapteka.properties")) {
            // A missing properties file gives a null stream, and load then fails instead of
            // falling back to the pilulj config.
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new DefaultManifestFactory(properties);
    }
}
