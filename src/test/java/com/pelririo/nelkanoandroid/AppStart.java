package com.pelririo.nelkanoandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nelkano.stubs.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, not a test: Robolectric is the Android host. It starts the stand-in servers,
 * launches the activity the project's manifest names for the launcher intent, does what a user
 * would (guest mode, "Add file" with the file of -Dnelkano.start.file picked in the document
 * launcher, tap its card, Play), runs the main looper for -Dnelkano.start.seconds and writes
 * target/app-start.png and target/app-start.txt (the visible texts).
 * {@link #compatibility()} launches CompatibilityActivity as adb would, with the intent extras
 * and the Settings.Global token, and writes target/compat-start.{png,txt,json}.
 * Run with -Dtest=AppStart#app or -Dtest=AppStart#compatibility (see README "Start").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-hdpi")
public class AppStart {
    private static final File OUT = new File("target");

    @Test
    public void app() throws Exception {
        try (Host host = new Host()) {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            ActivityController<? extends Activity> main = host.start(launch);
            Activity activity = main.get();
            if (!"false".equals(System.getProperty("nelkano.start.guest"))) {
                click(activity, "Continue as guest", "Continuar como invitado");
                String file = System.getProperty("nelkano.start.file", "");
                if (!file.isEmpty()) {
                    click(activity, pick(activity, new File(file)));
                    click(activity, "Play", "Jugar");
                }
            }
            run(activity, Long.parseLong(System.getProperty("nelkano.start.seconds", "5")));
            capture(activity, "app-start");
            main.pause().stop().destroy();
            idle(200);
        }
    }

    @Test
    public void compatibility() throws Exception {
        try (Host host = new Host()) {
            Context context = RuntimeEnvironment.getApplication();
            String file = System.getProperty("nelkano.start.file", "");
            if (!file.isEmpty()) {
                // The device's library: the file is imported in the app first, as its user would.
                ActivityController<? extends Activity> main = host.start(
                        context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
                click(main.get(), "Continue as guest", "Continuar como invitado");
                pick(main.get(), new File(file));
                main.pause().stop().destroy();
                idle(200);
            }
            // adb shell settings put global nelkano_android_compat_token TOKEN
            String token = System.getProperty("nelkano.compat.token", hex32());
            Settings.Global.putString(context.getContentResolver(), "nelkano_android_compat_token", token);
            // adb shell am start -n PACKAGE/.CompatibilityActivity --es nelkano.compatToken TOKEN ...
            Intent intent = new Intent().setClassName(context.getPackageName(), CompatibilityActivity.class.getName());
            intent.putExtra("nelkano.compatToken", token);
            intent.putExtra("nelkano.compatRequest", System.getProperty("nelkano.compat.request", hex32()));
            intent.putExtra("nelkano.compatCommand", System.getProperty("nelkano.compat.command", "catalog"));
            String system = System.getProperty("nelkano.compat.system");
            if (system != null) intent.putExtra("nelkano.compatSystem", system);
            String rom = System.getProperty("nelkano.compat.rom");
            if (rom != null) intent.putExtra("nelkano.compatRom", rom);
            if (System.getProperty("nelkano.compat.seconds") != null) {
                intent.putExtra("nelkano.compatSeconds", Integer.parseInt(System.getProperty("nelkano.compat.seconds")));
            }
            if (System.getProperty("nelkano.compat.loadSeconds") != null) {
                intent.putExtra("nelkano.compatLoadSeconds", Integer.parseInt(System.getProperty("nelkano.compat.loadSeconds")));
            }
            ActivityController<? extends Activity> probe = host.start(intent);
            run(probe.get(), Long.parseLong(System.getProperty("nelkano.start.seconds", "5")));
            capture(probe.get(), "compat-start");
            File response = new File(context.getExternalFilesDir("android-compat"), "response.json");
            String json = response.isFile()
                    ? new String(Files.readAllBytes(response.toPath()), StandardCharsets.UTF_8) : "(no response)";
            Files.write(new File(OUT, "compat-start.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
            System.out.println("response.json: " + json);
        }
    }

    /**
     * The stand-in servers the app calls, and the platform's key store. The servers run in the host
     * JVM's own class loader, outside Robolectric's Android sandbox: there org.json is Android's
     * copy, whose checked JSONException the servers' compiled code does not expect.
     */
    private static final class Host implements AutoCloseable {
        private final Object drive;
        private final Object openAi;

        Host() throws Exception {
            AndroidKeyStoreProvider.install();
            Object server = host("nelkano.stubs.NelkanoGameServer").getMethod("ensureStarted").invoke(null);
            // -Dnelkano.start.accounts=name:email:password,... : accounts the login screen accepts.
            for (String account : System.getProperty("nelkano.start.accounts", "").split(",")) {
                String[] parts = account.split(":", 3);
                if (parts.length == 3) {
                    server.getClass().getMethod("addUser", String.class, String.class, String.class)
                            .invoke(server, parts[0], parts[1], parts[2]);
                }
            }
            drive = host("nelkano.stubs.DriveStandIn").getMethod("start", File.class)
                    .invoke(null, new File(OUT, "drive-stand-in"));
            openAi = host("nelkano.stubs.OpenAiResponsesServer").getConstructor().newInstance();
            // -Dnelkano.start.openAiKey=KEY : an API key with credit for the AI translation.
            String key = System.getProperty("nelkano.start.openAiKey", "");
            if (!key.isEmpty()) openAi.getClass().getMethod("account", String.class, int.class).invoke(openAi, key, 1000);
        }

        private static Class<?> host(String name) throws ClassNotFoundException {
            return Class.forName(name, true, ClassLoader.getSystemClassLoader());
        }

        /** Starts the activity the intent resolves to, as Android would. */
        ActivityController<? extends Activity> start(Intent intent) throws Exception {
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0);
            if (!info.exported) throw new IllegalStateException(info.name + " is not exported");
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(info.name).asSubclass(Activity.class), intent).setup();
            controller.windowFocusChanged(true);
            idle(200);
            return controller;
        }

        @Override public void close() throws Exception {
            drive.getClass().getMethod("stop").invoke(drive);
            openAi.getClass().getMethod("close").invoke(openAi);
        }
    }

    /**
     * Presses "Add file", picks the file in the document launcher and opens the Library, where its
     * card shows once imported; returns the card's title.
     */
    private static String pick(Activity activity, File file) throws Exception {
        if (!file.isFile()) throw new IllegalArgumentException("No such file: " + file);
        click(activity, "Add file", "Añadir archivo");
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Intent result = new Intent().setData(Uri.fromFile(file.getAbsoluteFile()));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        click(activity, "Library", "Biblioteca");
        String name = file.getName();
        String title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        long end = System.nanoTime() + 60_000_000_000L;
        while (ScreenViews.find(activity.getWindow().getDecorView(), title) == null) {
            if (System.nanoTime() > end) throw new AssertionError("The import of " + file
                    + " shows no card; on screen: " + texts(activity) + " " + ShadowToast.getTextOfLatestToast());
            idle(50);
        }
        return title;
    }

    /**
     * Clicks the clickable view (or its nearest clickable parent) showing one of the labels; the
     * last one on screen, so a tab of the bottom bar wins over a page's text.
     */
    private static void click(Activity activity, String... labels) {
        for (String label : labels) {
            View view = ScreenViews.clickable(activity.getWindow().getDecorView(), label);
            if (view != null) {
                view.performClick();
                idle(200);
                return;
            }
        }
        throw new AssertionError("Nothing to press for " + String.join(" / ", labels) + "; on screen: " + texts(activity));
    }

    /** Runs the main looper in real time and draws the window every frame, as Android's renderer does. */
    private static void run(Activity activity, long seconds) throws InterruptedException {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        View root = activity.getWindow().getDecorView();
        Bitmap frame = null;
        while (System.nanoTime() < end) {
            long at = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                    frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(frame));
            }
            long left = 16 - (System.nanoTime() - at) / 1_000_000L;
            if (left > 0) Thread.sleep(left);
        }
    }

    private static void idle(long millis) {
        try {
            for (long waited = 0; waited < millis; waited += 10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
        } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
        }
    }

    /** Writes the window (and any dialog over it) as a PNG and the visible texts. */
    private static void capture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        List<String> lines = new ArrayList<>();
        collect(root, lines);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            View dialogRoot = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
            canvas.restore();
            lines.add("-- dialog --");
            collect(dialogRoot, lines);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) lines.add("-- toast: " + toast);
        OUT.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(OUT, name + ".png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(OUT, name + ".txt").toPath(), lines, StandardCharsets.UTF_8);
        System.out.println(String.join("\n", lines));
        System.out.println("Wrote " + new File(OUT, name + ".png") + " and " + new File(OUT, name + ".txt"));
    }

    private static List<String> texts(Activity activity) {
        List<String> lines = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), lines);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) lines.add(text.getText().toString());
            else if (text.getHint() != null && text.getHint().length() > 0) lines.add("[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), lines);
        }
    }

    private static String hex32() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }
}
