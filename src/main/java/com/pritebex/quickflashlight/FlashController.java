/*
 * Switches the camera flash on and off as a torch and reports its state through one shared
 * instance, choosing a backend by Android version. Every public call first runs ensureBackend,
 * which checks for the flash feature and the camera permission and creates the backend once. Until
 * that succeeds, turnOn and turnOff return false and getState returns -1. On API 23 and above
 * calls go to TorchController, below it to LegacyCamera.
 */
package com.pritebex.quickflashlight;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class FlashController {
    private static final FlashController instance = new FlashController();

    private TorchController torchController;

    private LegacyCamera legacyController;

    /**
     * Set only after a backend is created. Once true, the feature and permission checks are
     * skipped on every later call.
     */
    private boolean initialized = false;

    private FlashController() {
    }

    public static FlashController getInstance() {
        return instance;
    }

    private static boolean apiHasRuntimeTorch()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private boolean ensureBackend(Context context)
    {
        if(initialized)
            return true;

        if(!hasFlashFeature(context))
            return false;

        if(!hasCameraPermission(context))
            return false;

        // The public methods repeat this same version test, so they always call the field that was
        // filled here.
        if(apiHasRuntimeTorch())
            torchController = new TorchController(context);
        else
            legacyController = new LegacyCamera();

        initialized = true;
        return true;
    }

    private static boolean hasCameraPermission(Context context)
    {
        return context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
    private static boolean hasFlashFeature(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public boolean turnOn(Context context)
    {
        if(!ensureBackend(context))
            return false;

        if(apiHasRuntimeTorch())
            return torchController.turnOn();
        return legacyController.turnOn();
    }

    public boolean turnOff(Context context) {
        if (!ensureBackend(context))
            return false;

        if (apiHasRuntimeTorch()) {
            return torchController.turnOff();
        }
        return legacyController.turnOff();
    }

    public int getState(Context context)
    {
        if(!ensureBackend(context))
            return -1;

        if(apiHasRuntimeTorch())
            return torchController.getState();
        return legacyController.getState();
    }
}
