package com.pelririo.nelkanoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import nelkano.stubs.NelkanoGameServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A8: account, friends and playing together, through MainActivity against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySocialTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private final String tag = UUID.randomUUID().toString().substring(0, 8);

    @Test
    public void logsInWithTheServersRefusalFirstEditsTheProfileLogsOutAndEntersAsGuest() throws Exception {
        NelkanoGameServer.ensureStarted().addUser("Ana", "ana-" + tag + "@mail.example", "secret-ana");
        MainActivity activity = launch().get();
        logIn(activity, "ana-" + tag + "@mail.example", "wrong-password");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("incorrect"));
        assertFalse(activity.hasNelkanoAccount());

        logIn(activity, "ana-" + tag + "@mail.example", "secret-ana");
        waitFor(() -> activity.bottomNav.isShown());
        assertEquals("Ana", activity.nelkanoAccountName);

        openFriends(activity);
        click(activity, "Edit profile");
        waitFor(() -> find(activity.content, "Save profile") != null);
        EditText name = input(activity, "Visible username");
        assertEquals("Ana", name.getText().toString());
        name.setText("Ana Maria");
        input(activity, "Status").setText("On route 101");
        click(activity, "Save profile");
        waitFor(() -> "Profile saved.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNotNull(find(activity.content, "On route 101"));
        assertEquals("Ana Maria", activity.nelkanoAccountName);

        activity.bottomNav.getChildAt(3).performClick();
        idle();
        click(activity, "Close session");
        assertFalse(activity.hasNelkanoAccount());
        assertEquals("", activity.getPreferences(Context.MODE_PRIVATE).getString("nelkano-token", "?"));
        assertNotNull(find(activity.content, "Not connected"));
        activity.bottomNav.getChildAt(0).performClick();
        activity.bottomNav.getChildAt(3).performClick();
        idle();
        click(activity, "Login");
        click(activity, "Continue as guest");
        assertTrue(activity.nelkanoGuestMode);
        assertFalse(activity.hasNelkanoAccount());
    }

    @Test
    public void aFriendFoundBySearchIsRequestedAcceptedByTheOtherAccountAndRemoved() throws Exception {
        NelkanoGameServer server = NelkanoGameServer.ensureStarted();
        server.addUser("Ana", "ana-" + tag + "@mail.example", "secret-ana");
        server.addUser("Bea", "bea-" + tag + "@mail.example", "secret-bea");
        MainActivity ana = launch().get();
        MainActivity bea = launch().get();
        logIn(ana, "ana-" + tag + "@mail.example", "secret-ana");
        logIn(bea, "bea-" + tag + "@mail.example", "secret-bea");
        waitFor(() -> ana.bottomNav.isShown() && bea.bottomNav.isShown());

        openFriends(ana);
        input(ana, "Search user").setText("bea-" + tag);
        waitFor(() -> find(ana.content, "Add") != null);
        click(ana, "Add");
        waitFor(() -> find(ana.content, "Cancel") != null);

        openFriends(bea);
        waitFor(() -> find(bea.content, "Accept") != null);
        click(bea, "Accept");
        waitFor(() -> find(bea.content, "Remove") != null);
        assertNotNull(find(bea.content, "Ana"));

        openFriends(ana);
        waitFor(() -> find(ana.content, "Remove") != null);
        click(ana, "Remove");
        waitFor(() -> find(ana.content, "Remove") == null && !ana.nelkanoFriendsLoading);
        openFriends(bea);
        waitFor(() -> !bea.nelkanoFriendsLoading && find(bea.content, "Remove") == null);
    }

    // ---- the user's steps ----

    private static ActivityController<MainActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static void logIn(MainActivity activity, String email, String password) {
        input(activity, "tu@email.com").setText(email);
        input(activity, "********").setText(password);
        click(activity, "Log in");
    }

    private static void openFriends(MainActivity activity) {
        activity.bottomNav.getChildAt(1).performClick();
        idle();
        click(activity, "Friends");
    }

    private static EditText input(Activity activity, String hint) {
        EditText found = (EditText) find(root(activity), hint);
        assertNotNull(hint, found);
        return found;
    }

    /** The activity's showing dialog, else its own window. */
    private static View root(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && owner != activity) owner = ((ContextWrapper) owner).getBaseContext();
        return owner == activity && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private static void click(Activity activity, String label) {
        View view = find(root(activity), label);
        while (view != null && !view.isClickable()) view = (View) view.getParent();
        if (view == null) dump(root(activity), "");
        assertNotNull(label, view);
        view.performClick();
        idle();
    }

    /** The last view on screen showing the label (text, hint or description). */
    private static View find(View view, String label) {
        if (!view.isShown()) return null;
        View found = label.contentEquals(String.valueOf(view.getContentDescription())) ? view : null;
        if (view instanceof TextView && (label.contentEquals(((TextView) view).getText())
                || (view instanceof EditText && label.contentEquals(String.valueOf(((TextView) view).getHint()))))) {
            found = view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = find(((ViewGroup) view).getChildAt(i), label);
                if (inner != null) found = inner;
            }
        }
        return found;
    }

    private static void dump(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " shown=" + view.isShown() + " "
                + (view instanceof TextView ? ((TextView) view).getText() : "") + " cd=" + view.getContentDescription());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), indent + " ");
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
}
