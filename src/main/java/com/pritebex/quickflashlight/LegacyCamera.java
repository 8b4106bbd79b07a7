package com.pritebex.quickflashlight;

import android.hardware.Camera;

/**
 * Drives the flash through the Camera API. The camera stays open while the torch is on.
 */
class LegacyCamera {
    private Camera camera;

    public LegacyCamera() {
    }

    boolean turnOn() {
        try {
            // Reuses the camera that an earlier turnOn opened.
            if (camera == null)
                this.camera = Camera.open();

            Camera.Parameters params = this.camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            this.camera.setParameters(params);
            this.camera.startPreview();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    boolean turnOff() {
        try
        {
            Camera.Parameters params = this.camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            this.camera.setParameters(params);
            this.camera.startPreview();
            // Released after switching off so other apps can open the camera; the next turnOn or
            // getState opens it again.
            this.camera.release();
            this.camera = null;
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Returns 1 when torch mode is set, 0 otherwise, and -1 when the camera cannot be opened or
     * read. A camera opened here is released again, so it is not held after the query.
     */
    public int getState()
    {
        int retval = -1;
        boolean opened = this.camera == null;
        try
        {
            if(opened)
                this.camera = Camera.open();

            Camera.Parameters params = this.camera.getParameters();
            retval = Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode()) ? 1 : 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        if(opened && this.camera != null)
        {
            this.camera.release();
            this.camera = null;
        }
        return retval;
    }
}
