/*
 * Background service that listens to the proximity sensor and toggles the torch through
 * FlashController when the sensor is covered and uncovered in a set rhythm. onSensorChanged turns
 * readings into a short history of near/far changes. matchesTapPattern decides whether that
 * history forms the gesture and clears it on a match. A match flips the torch, may open
 * MainActivity for the rating prompt after switching on, and vibrates. onDestroy turns the torch
 * off if it is on and unregisters the listener.
 */
package com.pritebex.quickflashlight;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Vibrator;

import java.util.ArrayList;

import hotchemi.android.rate.AppRate;

public class ProxService extends Service implements SensorEventListener {
	
	/**
	 * Holds only changes of state, so entries alternate near and far; it is trimmed to six
	 * entries.
	 */
	private final ArrayList<ProximitySample> samples = new ArrayList<>();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		SensorManager sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		if(sensorManager != null) {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			stopSelf();
		}
	}

	@Override
    public void onDestroy() {
        super.onDestroy();

		if(FlashController.getInstance().getState(this) == 1) {
			FlashController.getInstance().turnOff(this);
		}

		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if(sensorManager != null) {
			sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));
		}
    }

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() != Sensor.TYPE_PROXIMITY)
			return;

		// A reading below the sensor's maximum range counts as near. A sample is stored only when
		// it differs from the last stored one.
		if(event.values[0] < event.sensor.getMaximumRange()) {
			if(samples.isEmpty() || !samples.get(samples.size() - 1).near)
				samples.add(new ProximitySample(true, System.currentTimeMillis()));
		} else {
			if(samples.isEmpty() || samples.get(samples.size() - 1).near)
				samples.add(new ProximitySample(false, System.currentTimeMillis()));
		}

		// Drops the oldest entries so that the pattern check always sees the latest six changes.
		while (samples.size() > 6)
			samples.remove(0);

		if(matchesTapPattern()) {
			int state = FlashController.getInstance().getState(this);
			// -1 means there is no backend, so the torch is left alone, but the vibration below
			// still runs.
			if(state != -1) {
				if(state == 1) {
					FlashController.getInstance().turnOff(this);
				} else {
					FlashController.getInstance().turnOn(this);

					AppRate.with(this).setInstallDays(0).setLaunchTimes(5).setRemindInterval(2).setShowLaterButton(true).setDebug(false).monitor();
					if(AppRate.with(this).shouldShowRateDialog()) {
						// The rating dialog is shown from MainActivity's onCreate, and starting an
						// activity from a service requires a new task.
						Intent flashlightIntent = new Intent(this, MainActivity.class);
						flashlightIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(flashlightIntent);
					}
				}
			}

			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if(vibrator != null) {
				vibrator.vibrate(400);
			}
		}
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	// Six alternating near/far samples within 1.8 s, evenly spaced, starting with "near".
	private boolean matchesTapPattern() {
		if(samples.size() < 6)
			return false;
		if(!samples.get(0).near)
			return false;

		// Example: samples at 0, 300, 600, 900, 1200 and 1500 ms give a delta of 1500 (within
		// 1800) and periods = {600, 600}. The tolerance is 1500/8 = 187, so the pattern matches.
		long delta = samples.get(5).timestamp - samples.get(0).timestamp;
		if(delta > 1800)
			return false;

		long[] periods = new long[2];
		for(int i = 0; i < 2; ++i) {
			// Samples 0, 2 and 4 are all near, so periods holds the two near-to-near periods.
			periods[i] = samples.get(i * 2 + 2).timestamp - samples.get(i * 2).timestamp;
		}

		// The two near-to-near periods may differ by at most one eighth of the span. For example,
		// periods of 500 and 700 ms within a 1500 ms span differ by 200, which is over 187, so the
		// pattern is rejected.
		if(Math.abs(periods[0] - periods[1]) > delta / 8) {
			return false;
		}

		// After a match, the next gesture needs six fresh changes, so one gesture toggles the
		// torch only once.
		samples.clear();
		return true;
	}
}
