/*
 * Controls the flashlight through the camera2 torch API on Android 6.0 and above, using the first
 * camera id the system lists. Torch state is never queried directly. It is cached from the
 * registered torch callback, so getState reports the last change the system announced, or 0 before
 * any has arrived.
 */
package com.pritebex.quickflashlight;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.M)
class TorchController extends CameraManager.TorchCallback
{
	private final CameraManager cameraManager;
	private String cameraId;
	private boolean torchOn;

	public TorchController(Context context) {
		this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if(this.cameraManager != null) {
			try {
				this.cameraId = this.cameraManager.getCameraIdList()[0];
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null handler delivers the callbacks on the calling thread's looper.
			this.cameraManager.registerTorchCallback(this, null);
		}
	}
    @Override
    public void onTorchModeChanged(String cameraId, boolean enabled) {
        super.onTorchModeChanged(cameraId, enabled);
        this.torchOn = enabled;
    }
	boolean turnOn() {
		try
		{
			cameraManager.setTorchMode(cameraId, true);
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	boolean turnOff() {
		try {
			cameraManager.setTorchMode(cameraId, false);
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public int getState() {

		return torchOn ? 1 : 0;
	}
}
