/*
 * Plugs the second-screen feature into the module host. It creates the controller in onCreate and
 * forwards host attach, host detach and session changes to it. It contributes one settings entry,
 * which shows the controller's status text and opens the settings screen, and one player action
 * that swaps screens. onDestroy closes the controller.
 */
package com.pelririo.nelkano.secondscreen;

import android.app.Activity;
import android.content.Intent;

import com.pelririo.nelkano.module.api.EmulationSession;
import com.pelririo.nelkano.module.api.ModuleEnvironment;
import com.pelririo.nelkano.module.api.ModuleHost;
import com.pelririo.nelkano.module.api.NelkanoAndroidModule;
import com.pelririo.nelkano.module.api.PlayerActionContribution;
import com.pelririo.nelkano.module.api.SettingsContribution;

import java.util.Collections;
import java.util.List;

public final class SecondScreenModule implements NelkanoAndroidModule {
    public static final String ID = "second-screen";

    private SecondScreenController controller;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public void onCreate(ModuleEnvironment environment) {
        // environment::invalidateUi becomes the controller's UI refresh callback.
        controller = new SecondScreenController(
                environment.application(),
                environment.frameHub(),
                environment::invalidateUi);
    }

    @Override
    public void onHostAttached(ModuleHost host) {
        // Host callbacks use the controller without a null check, so they expect onCreate to have
        // run.
        controller.attachHost(host);
    }

    @Override
    public void onSessionChanged(EmulationSession session) {
        controller.updateSession(session);
    }

    @Override
    public void onHostDetached() {
        controller.detachHost();
    }

    @Override
    public List<SettingsContribution> settingsContributions() {
        // The summary is read from the controller each time it is requested, so it follows
        // connection state changes.
        return Collections.singletonList(new SettingsContribution(
                "second-screen.settings",
                "MODULOS",
                "2P",
                "Segunda pantalla",
                "Envia una pantalla de NDS o 3DS a otro Android",
                context -> controller.statusMessage(),
                context -> {
                    Intent intent = new Intent(context, SecondScreenSettingsActivity.class);
                    // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                }));
    }

    @Override
    public List<PlayerActionContribution> playerActionContributions() {
        // Offered only while a receiver is connected and an active session runs a dual-screen
        // system, close to the checks swapScreens makes itself.
        return Collections.singletonList(new PlayerActionContribution(
                "second-screen.swap",
                R.drawable.ic_swap_screens,
                "Intercambiar pantallas",
                session -> controller.isConnected()
                        && session.active
                        && session.system.hasDualScreens(),
                (context, session) -> controller.swapScreens()));
    }

    /**
     * Package-private access to the controller for other classes in this package.
     */
    SecondScreenController controller() {
        return controller;
    }

    @Override
    public void onDestroy() {
        // Null when onCreate never ran.
        if (controller != null) {
            controller.close();
        }
    }
}
