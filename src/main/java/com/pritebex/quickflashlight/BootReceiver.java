/*
 * Restarts the proximity service after a reboot, based on one boolean kept in the app's private
 * preferences.
 */
package com.pritebex.quickflashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives BOOT_COMPLETED and starts ProxService again when the power button last left it
 * started, as recorded in the "ServiceStarted" preference.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing key counts as false, so the service is never started at boot until something
        // has stored true under ServiceStarted.
        if(context.getSharedPreferences("QuickFlashlight", Context.MODE_PRIVATE).getBoolean("ServiceStarted", false)) {
            context.startService(new Intent(context, ProxService.class));
        }
    }
}
