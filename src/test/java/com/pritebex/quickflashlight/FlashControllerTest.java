/*
 * Checks the FlashController singleton's three states, -1 when the flash feature or CAMERA
 * permission is missing, 0 off and 1 on, on both the camera2 torch and the android.hardware.Camera
 * path. belowApi23 is also used by ProxServiceTest to force that legacy path.
 */
package com.pritebex.quickflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlashControllerTest {
    /**
     * One process-wide instance; each test's device() call sets its initialized field back to
     * false so earlier tests do not carry over.
     */
    private final FlashController flash = FlashController.getInstance();

    @Test
    public void torchControllerDrivesTheCamera2Torch() {
        Application app = ProxServiceTest.device();
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        assertEquals(0, flash.getState(app));
        assertTrue(flash.turnOn(app));
        // Camera id "0" is the one ProxServiceTest.device adds to the CameraManager shadow.
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        assertEquals(1, flash.getState(app));
        assertTrue(flash.turnOff(app));
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
        assertEquals(0, flash.getState(app));
    }

    @Test
    public void legacyCameraBelowApi23() {
        // No camera2 camera: the torch can only be lit through android.hardware.Camera.
        Application app = MainActivityTest.device(true, true, false);
        // The whole on-off sequence runs inside belowApi23 so turnOn, turnOff and getState all see
        // SDK 22.
        belowApi23(() -> {
            assertTrue(flash.turnOn(app));
            assertEquals(1, flash.getState(app));
            assertTrue(flash.turnOff(app));
            assertEquals(0, flash.getState(app));
        });
    }

    /** Runs the steps as on Android 5.1, where FlashController takes the LegacyCamera path. */
    static void belowApi23(Runnable steps) {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field changed in place, so it is restored in finally; a failed
        // assertion would otherwise leave later tests on API 22.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            steps.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void withoutFlashOrPermissionNothingIsCreated() {
        Application app = ProxServiceTest.device();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        // Without FEATURE_CAMERA_FLASH the state is -1 and turnOn returns false.
        assertEquals(-1, flash.getState(app));
        assertFalse(flash.turnOn(app));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // With the flash back but CAMERA denied the state is still -1; granting it then gives 0
        // without a reset, so permission is checked again on each call.
        assertEquals(-1, flash.getState(app));
        assertFalse(flash.turnOff(app));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(0, flash.getState(app));
    }
}
