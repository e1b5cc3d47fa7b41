/*
 * Resets process-wide state between Robolectric tests. After each test, afterTest first waits up
 * to five seconds for the message-polling threads to be woken and gone. It then walks the class
 * files under the listed folders and clears or zeroes the static fields of every class the test's
 * loader has already initialised. The list of class names is built once per JVM from the folder
 * holding the compiled R class and is shared by every test. The superclass's afterTest always runs
 * last, even if the reset throws.
 */
package ru.sylalio.library;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric runner for the app's tests. Robolectric makes a new Application for every test but
 * keeps the classes, so the app's singletons (PharmaApp.instance, RealmClient, the preferences
 * holders, Picasso's singleton, the stand-ins' stores) would carry the last test's state and
 * context into the next. After each test this puts them back as a fresh process has them, and
 * ends the message pollers a test left behind.
 */
public class AppTestRunner extends RobolectricTestRunner {

    /** Class-file folders whose statics are process state: the app, its stand-ins, Picasso. */
    private static final String[] PACKAGES = {"ru/sylalio", "io/realm", "com/google/firebase",
            "com/google/android/gms/analytics", "com/google/android/gms/maps", "com/crashlytics",
            "io/fabric", "com/webimapp", "com/squareup/picasso/Picasso.class"};

    /**
     * Filled on first use by classNames and reused for every later test; that method's
     * synchronisation guards it.
     */
    private static List<String> classNames;
    /**
     * Read reflectively from the JDK's theUnsafe field, because its constructor cannot be reached;
     * here it is used only to ask whether a class still awaits initialisation.
     */
    private static final sun.misc.Unsafe UNSAFE;

    static {
        try {
            Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (sun.misc.Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            // Without this handle no reset could tell which classes to skip, so the runner fails
            // to load instead of running tests without resets.
            throw new ExceptionInInitializerError(e);
        }
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            // Pollers may be mid-request when the test ends. The loop yields until
            // wakeMessagePollers finds none, but gives up after five seconds so a stuck thread
            // never hangs the suite. The statics are reset either way.
            long deadline = System.currentTimeMillis() + 5000;
            while (!wakeMessagePollers() && System.currentTimeMillis() < deadline) Thread.yield();
            // The bootstrapped method's class comes from Robolectric's instrumenting loader, so
            // resolving names through it reaches the statics the test actually used, not copies in
            // the runner's own loader.
            resetStatics(bootstrappedMethod.getDeclaringClass().getClassLoader());
        } finally {
            // Kept in finally so Robolectric's own teardown always happens, even when the reset
            // throws.
            super.afterTest(method, bootstrappedMethod);
        }
    }

    /**
     * LoadMessagesService polls the server from its own thread for twelve minutes after an order;
     * a woken wait skips its poll. Wakes the waiting pollers; true when none is left.
     */
    public static boolean wakeMessagePollers() {
        // Stays true only if no live thread has the service anywhere on its stack.
        boolean none = true;
        // Every live thread's whole stack is searched, so a poller is found whether the service's
        // frame is on top or beneath library calls.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (!frame.getClassName().equals("ru.sylalio.library.service.LoadMessagesService")) continue;
                none = false;
                // Only a thread in a timed wait is interrupted. A thread that is running or
                // blocked is counted but left alone, so the caller keeps polling until it reaches
                // a wait or finishes.
                if (thread.getKey().getState() == Thread.State.TIMED_WAITING) thread.getKey().interrupt();
                // One matching frame is enough; the break keeps a thread from being counted or
                // interrupted twice.
                break;
            }
        }
        return none;
    }

    /**
     * For each static field of each listed class, a Collection or Map is emptied in place when the
     * field is non-final or the class is in io.realm. Any other non-final field gets its type's
     * default value. Final fields that hold no container are left as they are.
     */
    private static void resetStatics(ClassLoader loader) {
        for (String name : classNames(loader)) {
            try {
                Class<?> type = Class.forName(name, false, loader);
                if (UNSAFE.shouldBeInitialized(type)) continue; // never used: nothing to reset
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Instance fields carry no state between tests, and synthetic statics are
                    // skipped; only declared static fields are reset.
                    if (!Modifier.isStatic(modifiers) || field.isSynthetic()) continue;
                    field.setAccessible(true);
                    Object value = field.get(null);
                    // Final containers outside io.realm are kept full, while those in io.realm are
                    // emptied even when final, since a static final field can only be cleared in
                    // place.
                    if (value instanceof Collection && (name.startsWith("io.realm") || !Modifier.isFinal(modifiers))) {
                        ((Collection<?>) value).clear();
                    } else if (value instanceof Map && (name.startsWith("io.realm") || !Modifier.isFinal(modifiers))) {
                        ((Map<?, ?>) value).clear();
                    } else if (!Modifier.isFinal(modifiers)) {
                        Class<?> t = field.getType();
                        // Reference fields become null. A primitive field cannot take null, so it
                        // gets a boxed zero: boolean false, long 0L, double 0d, float 0f, and
                        // every other primitive the Integer 0.
                        field.set(null, !t.isPrimitive() ? null : t == boolean.class ? (Object) false
                                : t == long.class ? (Object) 0L : t == double.class ? (Object) 0d
                                : t == float.class ? (Object) 0f : (Object) 0);
                    }
                }
            } catch (Throwable ignored) {
                // a class that cannot load here holds no state
            }
        }
    }

    /**
     * Built once per JVM: the first caller's loader locates the class folder, and later callers
     * get the same list whatever loader they pass.
     */
    private static synchronized List<String> classNames(ClassLoader loader) {
        if (classNames == null) {
            classNames = new ArrayList<>();
            try {
                // The compiled R class sits four folders below the class-path root
                // (ru/sylalio/library/R.class), so four getParentFile calls give the root that the
                // PACKAGES paths are relative to. This needs the classes as plain files, since a
                // jar URI cannot become a File.
                File root = new File(loader.getResource("ru/sylalio/library/R.class").toURI()).getParentFile()
                        .getParentFile().getParentFile().getParentFile();
                // An entry naming a single class file, as the Picasso one does, has no children,
                // and collect adds it directly.
                for (String path : PACKAGES) collect(root, new File(root, path));
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }
        return classNames;
    }

    private static void collect(File root, File file) {
        // listFiles gives null for a plain file or a missing path, which is how a file is told
        // from a folder; a missing folder adds nothing, since its name does not end in .class.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) collect(root, child);
        } else if (file.getName().endsWith(".class") && !file.getName().startsWith("R$") && !file.getName().equals("R.class")) {
            String path = root.toPath().relativize(file.toPath()).toString();
            // A path such as ru/sylalio/library/App.class becomes ru.sylalio.library.App by
            // dropping the six-character .class suffix and turning separators into dots; an inner
            // class keeps its $ name.
            classNames.add(path.substring(0, path.length() - 6).replace(File.separatorChar, '.'));
        }
    }
}
