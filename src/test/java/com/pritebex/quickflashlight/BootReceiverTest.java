/*
 * Checks that a boot broadcast starts ProxService only when ServiceStarted is true, delivering the
 * broadcast through Robolectric's application.
 */
package com.pritebex.quickflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    /**
     * Null leaves the preference unwritten, so the receiver's false default is exercised; the
     * result is null when no service start was queued.
     */
    private static Intent bootWith(Boolean serviceStarted) {
        Application app = RuntimeEnvironment.getApplication();
        if (serviceStarted != null)
            app.getSharedPreferences("QuickFlashlight", Context.MODE_PRIVATE).edit().putBoolean("ServiceStarted", serviceStarted).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so the receiver has run only after idling
        // it.
        shadowOf(app.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootRestartsTheServiceOnlyWhenItWasStarted() {
        // Order matters: this first call relies on the preference not having been written yet in
        // this test.
        assertNull(bootWith(null));
        assertNull(bootWith(false));
        assertEquals(ProxService.class.getName(), bootWith(true).getComponent().getClassName());
    }
}
