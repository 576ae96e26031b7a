/*
 * Robolectric tests of the second-screen module through its public API. A fake host records which
 * screen the module routes to the local display and which touches it sends back. The first test
 * checks that the settings row launches the settings activity. The second pairs the module's
 * sender with a receiver in the same process over loopback, streams a frame, swaps screens and
 * takes a touch. The third checks that a wrong pairing secret is refused and that the receiver
 * then holds no secret for that sender.
 */
package com.pelririo.nelkano.secondscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelririo.nelkano.module.api.DisplayRoutingPort;
import com.pelririo.nelkano.module.api.EmulationPresentationPort;
import com.pelririo.nelkano.module.api.EmulationScreen;
import com.pelririo.nelkano.module.api.EmulationSession;
import com.pelririo.nelkano.module.api.EmulationSystem;
import com.pelririo.nelkano.module.api.ModuleHost;
import com.pelririo.nelkano.module.api.NelkanoModuleOwner;
import com.pelririo.nelkano.module.api.NelkanoModuleRegistry;
import com.pelririo.nelkano.module.api.RemoteTouchPort;
import com.pelririo.nelkano.module.api.SettingsContribution;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.webrtc.SurfaceViewRenderer;

@RunWith(RobolectricTestRunner.class)
public class SecondScreenModuleTest {
    /** The player's side of the module API: records routing and touches. */
    private static final class Host implements ModuleHost, DisplayRoutingPort, RemoteTouchPort, EmulationPresentationPort {
        /**
         * Written by routing calls and read by the test thread, hence volatile; null after the
         * route is cleared.
         */
        volatile EmulationScreen localScreen;
        /**
         * Each touch is stored as {x, y, 1 if pressed else 0}. The copy-on-write list lets the
         * test read it while other threads add to it.
         */
        final List<int[]> touches = new CopyOnWriteArrayList<>();

        /**
         * Reports an NDS session, matching the one the test passes to the registry.
         */
        @Override public EmulationSession currentSession() { return new EmulationSession(EmulationSystem.NDS, true, false); }
        @Override public RemoteTouchPort remoteTouch() { return this; }
        @Override public EmulationPresentationPort presentation() { return this; }
        @Override public DisplayRoutingPort displayRouting() { return this; }
        @Override public void invalidateModuleUi() { }
        @Override public void routeLocalScreen(String owner, EmulationSystem system, EmulationScreen screen) { localScreen = screen; }
        @Override public void clearRoute(String owner) { localScreen = null; }
        @Override public void sendTouch(EmulationSystem system, int x, int y, boolean pressed) { touches.add(new int[] {x, y, pressed ? 1 : 0}); }
        @Override public void releaseTouch(EmulationSystem system) { }
        @Override public void requestFullscreen(String id) { }
        @Override public void clearFullscreen(String id) { }
    }

    private static NelkanoModuleRegistry registry() {
        // The application implements NelkanoModuleOwner. The module is registered only if the
        // registry lacks it, so calling this from several tests registers it once.
        NelkanoModuleRegistry registry = ((NelkanoModuleOwner) RuntimeEnvironment.getApplication()).nelkanoModules();
        if (registry.module(SecondScreenModule.ID) == null) registry.register(new SecondScreenModuleFactory().create());
        return registry;
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 15 seconds. Each pass idles the main looper so that work posted to the
        // main thread runs while the test waits, then sleeps 20 ms.
        long deadline = System.currentTimeMillis() + 15_000L;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20L);
        }
    }

    /**
     * Depth-first search of a view tree for the first SurfaceViewRenderer; null if there is none.
     */
    private static SurfaceViewRenderer renderer(View view) {
        if (view instanceof SurfaceViewRenderer) return (SurfaceViewRenderer) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceViewRenderer found = renderer(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void settingsRowOpensTheSettingsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        for (SettingsContribution row : registry().settingsContributions()) {
            // Only the row with this id is performed; the application must then have started the
            // settings activity.
            if ("second-screen.settings".equals(row.id)) row.perform(app);
        }
        assertEquals(SecondScreenSettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void senderPairsWithTheLoopbackReceiverStreamsAFrameSwapsAndTakesATouch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NelkanoModuleRegistry registry = registry();
        Host host = new Host();
        registry.attachHost(host);
        // The host is attached and given an NDS session before the controller is fetched and
        // connected.
        registry.updateSession(new EmulationSession(EmulationSystem.NDS, true, false));
        SecondScreenController controller = ((SecondScreenModule) registry.module(SecondScreenModule.ID)).controller();

        PairingStore store = new PairingStore(app);
        // Enabled before the activity is built and set up; the test then connects to the port the
        // activity reports for its receiver.
        store.setReceiverEnabled(true);
        SecondScreenSettingsActivity receiver = Robolectric.buildActivity(SecondScreenSettingsActivity.class).setup().get();
        SurfaceViewRenderer screen = renderer(receiver.getWindow().getDecorView());
        // The device uses the same store's installation id and the loopback address, so the sender
        // reaches the receiver in this same process.
        controller.connect(new SecondScreenDevice(store.installationId(), "loopback",
                InetAddress.getLoopbackAddress(), receiver.receiverPort()));

        // Pairing shows a dialog; pressing its positive button accepts, after which the controller
        // must report connected.
        await("pairing prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("connected", controller::isConnected);
        // While connected, the local display shows BOTTOM, leaving TOP for the remote screen.
        assertEquals(EmulationScreen.BOTTOM, host.localScreen);

        int[] pixels = new int[256 * 192];
        // A fresh 256x192 TOP frame is published on every poll until the receiver's renderer
        // counts at least one rendered frame.
        await("a top-screen frame on the receiver", () -> {
            registry.frameHub().publishArgb(EmulationSystem.NDS, EmulationScreen.TOP, pixels, 256, 192, System.nanoTime());
            return screen.renderedFrames() > 0;
        });

        // Swapping moves TOP to the local display, so from now on BOTTOM frames go to the
        // receiver.
        controller.swapScreens();
        assertEquals(EmulationScreen.TOP, host.localScreen);
        // Frames counted so far. The next wait needs one more, and only BOTTOM frames are
        // published there.
        long before = screen.renderedFrames();
        // Each poll publishes a BOTTOM frame and presses the centre of the receiver view, until a
        // new frame is rendered and the host has recorded a touch.
        await("a bottom-screen frame and a touch back", () -> {
            registry.frameHub().publishArgb(EmulationSystem.NDS, EmulationScreen.BOTTOM, pixels, 256, 192, System.nanoTime());
            long now = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, screen.getHeight() / 2f, 0);
            screen.dispatchTouchEvent(down);
            down.recycle();
            return screen.renderedFrames() > before && !host.touches.isEmpty();
        });
        int[] touch = host.touches.get(0);
        // The touch must fall inside the 256x192 screen and arrive as a press.
        assertTrue(touch[0] >= 0 && touch[0] < 256 && touch[1] >= 0 && touch[1] < 192);
        assertEquals(1, touch[2]);

        // Teardown disconnects, closes the receiver activity, turns the receiver setting off and
        // detaches the host, so later tests start with none of these in place.
        controller.disconnect();
        receiver.finish();
        store.setReceiverEnabled(false);
        registry.detachHost(host);
    }

    @Test
    public void aWrongPairingSecretIsRefusedAndThePairingForgotten() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PairingStore senderStore = new PairingStore(app);
        // Suffixing every preferences name with "-receiver" gives the receiver its own stored data
        // inside the same application. The two stores therefore have different installation ids
        // and secrets.
        PairingStore receiverStore = new PairingStore(new ContextWrapper(app) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences(name + "-receiver", mode);
            }
        });
        String senderId = senderStore.installationId();
        String receiverId = receiverStore.installationId();
        // The receiver trusts the sender with "shared-secret"; the sender's copy is set anew on
        // each pass of the loop.
        receiverStore.remember(senderId, "Sender", "shared-secret");
        List<String> receiverEvents = new CopyOnWriteArrayList<>();
        LocalReceiverServer server = new LocalReceiverServer(receiverStore, new LocalReceiverServer.Listener() {
            @Override public void onPairingRequested(String id, String name) { receiverEvents.add("pairing"); }
            @Override public void onAuthenticated(String id, String name, LocalSignalChannel channel) { receiverEvents.add("authenticated"); }
            @Override public void onSignal(LocalSignal signal) { }
            @Override public void onDisconnected() { }
        });
        try {
            // The correct secret runs first and the wrong one second, while the receiver still
            // holds the shared secret.
            for (String secret : new String[] {"shared-secret", "wrong-secret"}) {
                senderStore.remember(receiverId, "Receiver", secret);
                List<SecondScreenState> states = new CopyOnWriteArrayList<>();
                LocalSenderConnection connection = new LocalSenderConnection(senderStore,
                        new SecondScreenDevice(receiverId, "Receiver", InetAddress.getLoopbackAddress(), server.port()),
                        new LocalSenderConnection.Listener() {
                            @Override public void onState(SecondScreenState state, String message) { states.add(state); }
                            @Override public void onAuthenticated(LocalSignalChannel channel) { }
                            @Override public void onSignal(LocalSignal signal) { }
                            @Override public void onClosed() { }
                        });
                receiverEvents.clear();
                connection.connect();
                if (secret.equals("shared-secret")) {
                    // Correct secret: the sender reaches CONNECTED, and the receiver's first event
                    // is authentication, not a pairing request.
                    await("authenticated", () -> states.contains(SecondScreenState.CONNECTED));
                    assertEquals("authenticated", receiverEvents.get(0));
                    connection.close();
                    // A short pause after closing, before the next connection attempt starts.
                    Thread.sleep(200L);
                } else {
                    // Wrong secret: the receiver falls back to a pairing request, never
                    // authenticates, and no longer holds a secret for the sender.
                    await("pairing asked again", () -> receiverEvents.contains("pairing"));
                    assertFalse(receiverEvents.contains("authenticated"));
                    assertNull(receiverStore.secretForPeer(senderId));
                    // Rejecting the request leaves the sender in ERROR without ever having been
                    // CONNECTED.
                    server.rejectPairing();
                    await("rejected", () -> states.contains(SecondScreenState.ERROR));
                    assertFalse(states.contains(SecondScreenState.CONNECTED));
                    connection.close();
                }
            }
        } finally {
            // The server is closed even when an assertion fails.
            server.close();
        }
    }
}
