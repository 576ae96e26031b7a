/*
 * Forwards every broadcast this receiver gets to the MainActivityShell instance it was built with,
 * which handles the Intent in handleCommercialProbeIntent.
 */
package com.pelririo.nelkanoandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MainActivityShell$1 extends BroadcastReceiver {
    final /* synthetic */ MainActivityShell shell;

    MainActivityShell$1(MainActivityShell shell) {
        this.shell = shell;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        shell.handleCommercialProbeIntent(intent);
    }
}
