/*
 * Feeds simulated proximity readings to ProxService and checks that the right wave rhythm toggles
 * the camera2 torch, vibrates, and, once AppRate's prompt is due, starts MainActivity. setUp
 * builds the device and registers a proximity sensor with range 5; readings advances the
 * Robolectric clock before each event so the service sees the intended gaps. The static device
 * helper is reused by FlashControllerTest.
 */
package com.pritebex.quickflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.Vibrator;

import hotchemi.android.rate.AppRate;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** The app's package is instrumented so that ProxService's System.currentTimeMillis follows Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pritebex.quickflashlight")
public class ProxServiceTest {
    /**
     * Six readings 300 ms apart; starting near this gives three near-far waves at the even pace
     * that toggles the torch.
     */
    private static final int[] EVEN = {0, 300, 600, 900, 1200, 1500};

    private Application app;
    private SensorManager sensorManager;
    private Sensor proximity;

    /** A device with a flash, both permissions and a camera. */
    static Application device() {
        Application app = MainActivityTest.device(true, true, false);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        return app;
    }

    @Before
    public void setUp() {
        app = device();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // Far readings send 5f, equal to this maximum range, and near readings send 0f.
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensorManager).addSensor(proximity);
    }

    /** Alternating near and far readings at the given times (ms from the first). */
    private void readings(boolean firstNear, int... times) {
        for (int i = 0; i < times.length; i++) {
            // Advances by the gap to the previous time, 0 for the first reading; with EVEN the
            // steps are 0, 300, 300, 300, 300, 300 ms.
            ShadowSystemClock.advanceBy(Duration.ofMillis(times[i] - times[Math.max(i - 1, 0)]));
            // Even indices get the first kind: with firstNear true, indices 0, 2, 4 read 0f (near)
            // and 1, 3, 5 read 5f (far).
            float value = (i % 2 == 0) == firstNear ? 0f : 5f;
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {value}).build());
        }
    }

    private boolean torch() {
        return shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).getTorchMode("0");
    }

    private Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Test
    public void threeEvenWavesToggleTheTorchAndVibrate() {
        Robolectric.buildService(ProxService.class).create().startCommand(0, 1);
        readings(true, EVEN);
        assertTrue(torch());
        assertTrue(shadowOf(vibrator()).isVibrating());
        // Lighting the torch also vibrates for 400 ms.
        assertEquals(400, shadowOf(vibrator()).getMilliseconds());

        // The second series starts with a zero advance, so its first reading shares the last
        // reading's time, and the same gesture turns the torch off.
        readings(true, EVEN);
        assertFalse(torch());
    }

    @Test
    public void wrongRhythmsChangeNothing() {
        // The first two rhythms, 400 ms gaps and uneven 200/300 ms gaps, start near; EVEN starts
        // far because i = 2 makes firstNear false, and none may light the torch.
        int[][] rhythms = {{0, 400, 800, 1200, 1600, 2000}, {0, 200, 400, 700, 1000, 1300}, EVEN};
        for (int i = 0; i < rhythms.length; i++) {
            // A new service per rhythm, destroyed afterwards, so an earlier service's listener
            // does not receive the next readings.
            ServiceController<ProxService> service = Robolectric.buildService(ProxService.class).create();
            readings(i < 2, rhythms[i]);
            assertEquals(0, FlashController.getInstance().getState(app));
            assertFalse(shadowOf(vibrator()).isVibrating());
            service.destroy();
        }
    }

    @Test
    public void stoppingTheServiceTurnsTheTorchOffAndUnregisters() {
        ServiceController<ProxService> controller = Robolectric.buildService(ProxService.class).create();
        ProxService service = controller.get();
        // Creating the service registers it as the proximity listener.
        assertTrue(shadowOf(sensorManager).hasListener(service, proximity));
        assertTrue(FlashController.getInstance().turnOn(service));
        controller.destroy();
        assertFalse(torch());
        assertFalse(shadowOf(sensorManager).hasListener(service));
    }

    @Test
    public void stoppingTheServiceBelowApi23WithTheTorchOffReleasesTheCamera() {
        // The service is created and destroyed on the legacy path with the torch never lit;
        // afterwards the legacy controller's camera field must be null.
        FlashControllerTest.belowApi23(() -> Robolectric.buildService(ProxService.class).create().destroy());
        Object legacy = ReflectionHelpers.getField(FlashController.getInstance(), "legacyController");
        assertNull(ReflectionHelpers.getField(legacy, "camera"));
    }

    @Test
    public void torchOnGesturesOpenTheMainScreenOnceTheRatingIsDue() {
        // Three monitor calls record three launches with AppRate before the service starts.
        for (int i = 0; i < 3; i++)
            AppRate.with(app).monitor();
        Robolectric.buildService(ProxService.class).create();
        readings(true, EVEN);
        // The first torch-on series starts no activity; by the end of the third series, with the
        // torch on again, MainActivity has been started.
        assertNull(shadowOf(app).getNextStartedActivity());
        readings(true, EVEN);
        readings(true, EVEN);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The start comes from a service, not an activity, so the intent has to carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
