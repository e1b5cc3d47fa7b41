package ru.sylalio.library;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.sylalio.library.view.activity.StartActivity;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the system for a test or the start command: starts activities as the launcher
 * and other screens ask, and the services they start, runs the main looper (and its clock) while the app waits for the stub
 * backend, hands activity results back, and shows what is on screen.
 */
public class AppHost {

    /** One activity on the back stack, with what started it for a result, if anything. */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        boolean resumed;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final List<Screen> stack = new ArrayList<>();
    /** Every activity that came to the front, in order. */
    public final List<Activity> shown = new ArrayList<>();
    /** Every service the app started, in order. */
    public final List<Intent> services = new ArrayList<>();
    /** Called with each activity as it comes to the front (not one that finishes in onCreate), e.g. to save a picture of it. */
    public java.util.function.Consumer<Activity> onShown;

    /** Starts the app as the launcher does and lets the start settle. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
        return start(intent);
    }

    /** Starts an activity from outside the app (a notification, a link, another app) and settles. */
    public Activity start(Intent intent) {
        open(intent, -1);
        settle();
        return front();
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T front(Class<T> type) {
        Activity activity = front();
        assertTrue("expected " + type.getSimpleName() + " in front, found " + activity,
                type.isInstance(activity));
        return (T) activity;
    }

    /** Runs the app until nothing new has happened for a second of real time (at most 30 s). */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 30_000;
        while (System.currentTimeMillis() - quietSince < 1000 && System.currentTimeMillis() < deadline) {
            if (step()) quietSince = System.currentTimeMillis();
        }
    }

    /** Runs the app until the condition holds; fails after 15 s. */
    public void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("condition not reached; front: " + front());
            step();
        }
    }

    /** Clicks a view of the front activity and settles. */
    public Activity click(int id) {
        View view = front().findViewById(id);
        assertTrue("no clickable view " + id + " in " + front(), view != null && view.performClick());
        settle();
        return front();
    }

    /** Types into a field of the front activity. */
    public void type(int id, String text) {
        ((EditText) front().findViewById(id)).setText(text);
    }

    /** The text of a TextView of the front activity. */
    public String text(int id) {
        return ((TextView) front().findViewById(id)).getText().toString();
    }

    /** Presses Back on the front activity and settles. */
    public Activity back() {
        front().onBackPressed();
        settle();
        return front();
    }

    /** Presses Back and closes the front activity before anything the app has posted runs, then settles. */
    public Activity backAtOnce() {
        front().onBackPressed();
        finish(stack.size() - 1);
        settle();
        return front();
    }

    /** One round: runs due tasks and 100 ms of clock, follows started and finished activities. */
    private boolean step() {
        boolean changed = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) started.add(0, next);
        List<ShadowActivity.IntentForResult> forResults = new ArrayList<>();
        ShadowActivity.IntentForResult forResult;
        while (front() != null && (forResult = shadowOf(front()).getNextStartedActivityForResult()) != null) {
            forResults.add(forResult);
        }
        // services asked for before the new screens start first, as the system delivers them
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
            changed = true;
        }
        for (Intent intent : started) {
            int requestCode = -1;
            for (ShadowActivity.IntentForResult r : forResults) {
                if (r.intent.filterEquals(intent)) requestCode = r.requestCode;
            }
            open(intent, requestCode);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).controller.get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                changed = true;
                finish(i);
            }
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return changed;
    }

    /** Creates a started service and hands it the intent, as the system does. */
    private void startService(Intent intent) {
        services.add(intent);
        try {
            Class<? extends android.app.Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(android.app.Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, ++serviceStarts);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private int serviceStarts;

    private void open(Intent intent, int requestCode) {
        if (intent.getComponent() == null) return; // an intent for another app: the test reads it
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity below = front();
        int newTask = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        if ((intent.getFlags() & newTask) == newTask) { // the system ignores CLEAR_TASK without NEW_TASK
            for (Screen screen : stack) screen.controller.get().finish();
        }
        if (below != null && stack.get(stack.size() - 1).resumed) {
            Screen screen = stack.get(stack.size() - 1);
            screen.controller.pause().stop();
            screen.resumed = false;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        Screen screen = new Screen(controller, requestCode);
        // as the system does, an activity that finishes in onCreate is neither started nor resumed
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
            screen.resumed = true;
        }
        stack.add(screen);
        shown.add(controller.get());
        if (onShown != null && screen.resumed) onShown.accept(controller.get());
    }

    private void finish(int index) {
        Screen screen = stack.remove(index);
        Activity activity = screen.controller.get();
        boolean wasFront = index == stack.size();
        if (!activity.isDestroyed()) {
            if (screen.resumed) screen.controller.pause().stop();
            screen.controller.destroy();
        }
        if (wasFront && !stack.isEmpty()) {
            Screen caller = stack.get(stack.size() - 1);
            if (screen.requestCode >= 0) {
                shadowOf(caller.controller.get()).receiveResult(new Intent(activity.getIntent()),
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (!caller.controller.get().isFinishing() && !caller.resumed) {
                caller.controller.restart().resume();
                caller.resumed = true;
            }
        }
    }

    /**
     * The start command of a program: the stub backend up, StartActivity started as the launcher
     * starts it, the main looper run until the start settles; each screen that came to the front
     * is saved as target/screens/<program>-<n>-<Activity>.png and printed with its visible texts.
     */
    public static void startProgram(String program) throws IOException {
        stubbackend.StubBackend backend = stubbackend.StubBackend.start(BackendRule.PORT);
        try {
            AppHost host = new AppHost();
            int[] screens = {0};
            host.onShown = activity -> {
                String name = activity.getClass().getSimpleName();
                File png = new File("target/screens/" + program + "-" + (++screens[0]) + "-" + name + ".png");
                try {
                    screenshot(activity, png);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                System.out.println("[" + program + "] " + activity.getClass().getName() + " -> " + png);
                System.out.println("    " + String.join(" | ", texts(activity)));
            };
            host.launch();
        } finally {
            backend.stop();
        }
    }

    /** The texts of the visible TextViews (buttons included) of an activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    /** Draws the activity's window into a PNG. */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
