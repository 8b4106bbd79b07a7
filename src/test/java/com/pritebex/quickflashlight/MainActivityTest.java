/*
 * Drives MainActivity through Robolectric to check each main-screen state, the permission request
 * and rationale, the rating prompt, the power button's start and stop of ProxService, and the help
 * dialog's video link. Every test first calls device, which resets the FlashController and AppRate
 * singletons and sets the flash feature, permissions and running-services list; launch then builds
 * a fully set-up activity on that device. device, launch, warning and powerImage are shared with
 * Launch, FlashControllerTest and ProxServiceTest, so changing their arguments affects those files
 * too.
 */
package com.pritebex.quickflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hotchemi.android.rate.AppRate;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The grant arrays passed to onRequestPermissionsResult line up with this order, so {denied,
     * granted} denies CAMERA and grants RECEIVE_BOOT_COMPLETED.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECEIVE_BOOT_COMPLETED};

    /**
     * Sets up the device: the flash feature, both permissions and ProxService in the running-services
     * list. Also resets the process-wide FlashController and AppRate, which outlive a test.
     */
    static Application device(boolean flash, boolean permissions, boolean serviceRunning) {
        // Setting initialized back to false before the new device is described keeps a result from
        // an earlier test out of this one.
        ReflectionHelpers.setField(FlashController.getInstance(), "initialized", false);
        // With the singleton nulled, the next AppRate.with call builds a new instance for this
        // test.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        if (permissions)
            shadowOf(app).grantPermissions(PERMISSIONS);
        else
            shadowOf(app).denyPermissions(PERMISSIONS);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, ProxService.class);
        // Only this list differs between the stopped and running screens in
        // mainScreenShowsEachState, so serviceRunning alone selects which one the activity shows.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(serviceRunning ? Collections.singletonList(info) : Collections.emptyList());
        return app;
    }

    static MainActivity launch(boolean flash, boolean permissions, boolean serviceRunning) {
        device(flash, permissions, serviceRunning);
        return Robolectric.setupActivity(MainActivity.class);
    }

    static String warning(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewAvertissement)).getText().toString();
    }

    private static View powerButton(MainActivity activity) {
        return activity.findViewById(R.id.switchLumiere);
    }

    static int powerImage(MainActivity activity) {
        // getCreatedFromResId gives the drawable resource the image was loaded from, so tests
        // compare it with R.drawable ids.
        return shadowOf(((ImageView) powerButton(activity)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mainScreenShowsEachState() {
        // Each launch resets the device, so the four screens are independent: no flash, denied
        // permissions, ready with the service stopped, and service running.
        MainActivity activity = launch(false, true, false);
        assertEquals(activity.getString(R.string.warning_text_pas_camera), warning(activity));
        assertFalse(powerButton(activity).isEnabled());

        activity = launch(true, false, false);
        assertEquals(activity.getString(R.string.warning_text_pas_permission), warning(activity));
        assertFalse(powerButton(activity).isEnabled());

        activity = launch(true, true, false);
        assertEquals(activity.getString(R.string.warning_text_appuyez_bouton), warning(activity));
        assertTrue(powerButton(activity).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageViewAnimation).getVisibility());
        assertEquals(R.drawable.power_button_off, powerImage(activity));

        activity = launch(true, true, true);
        assertEquals(activity.getString(R.string.warning_text_info_fonctionnement), warning(activity));
        assertTrue(powerButton(activity).isEnabled());
        View animation = activity.findViewById(R.id.imageViewAnimation);
        assertEquals(View.VISIBLE, animation.getVisibility());
        // The running animation is the view's background AnimationDrawable, which must have been
        // started, not only made visible.
        assertTrue(((AnimationDrawable) animation.getBackground()).isRunning());
        assertEquals(R.drawable.power_button_on, powerImage(activity));
    }

    @Test
    public void permissionsAreAskedOnceAndTheResultUpdatesTheScreen() {
        device(true, false, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 50 is the request code the activity uses; the result calls below pass the same code
        // back.
        assertEquals(50, request.requestCode);
        assertEquals(PERMISSIONS.length, request.requestedPermissions.length);
        // Pausing and resuming must not ask again: assertSame checks that the last request is
        // still the first one.
        controller.pause().resume();
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        // One denied permission is enough to keep the no-permission warning and the disabled power
        // button.
        activity.onRequestPermissionsResult(50, PERMISSIONS, new int[] {denied, granted});
        assertEquals(activity.getString(R.string.warning_text_pas_permission), warning(activity));
        // A second result with both granted switches the same activity to the ready screen, so
        // results are applied without relaunching.
        assertFalse(powerButton(activity).isEnabled());

        activity.onRequestPermissionsResult(50, PERMISSIONS, new int[] {granted, granted});
        assertEquals(activity.getString(R.string.warning_text_appuyez_bouton), warning(activity));
        assertTrue(powerButton(activity).isEnabled());
    }

    @Test
    public void permissionRationaleIsShownWhenAskedAgain() {
        Application app = device(true, false, false);
        // With a rationale due for CAMERA the activity shows an explanation dialog and makes no
        // permission request at all.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Idling the main looper runs anything the activity posted before the latest dialog is
        // looked up.
        shadowOf(activity.getMainLooper()).idle();
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        TextView message = rationale.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.rationale_permission), message.getText().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void ratingDialogShowsAtTheSeventhLaunch() {
        device(true, true, false);
        // device is called once, so the launches add up: six leave no dialog and the seventh shows
        // the rating prompt.
        for (int i = 0; i < 6; i++)
            Robolectric.setupActivity(MainActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        Robolectric.setupActivity(MainActivity.class);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void powerButtonStartsAndStopsTheService() {
        MainActivity activity = launch(true, true, false);
        Application app = RuntimeEnvironment.getApplication();
        powerButton(activity).performClick();
        // getNextStartedService takes the start from the application's queue, so this check sees
        // only this click.
        assertEquals(ProxService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(app.getSharedPreferences("QuickFlashlight", Context.MODE_PRIVATE).getBoolean("ServiceStarted", false));
        assertEquals(R.drawable.power_button_on, powerImage(activity));

        // Marking ProxService as running is what makes the second click stop the service rather
        // than start it again.
        device(true, true, true);
        powerButton(activity).performClick();
        assertEquals(ProxService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The default passed here is true, so the assertion holds only if false was actually
        // written.
        assertFalse(app.getSharedPreferences("QuickFlashlight", Context.MODE_PRIVATE).getBoolean("ServiceStarted", true));
        assertEquals(R.drawable.power_button_off, powerImage(activity));
    }

    @Test
    public void helpDialogOpensTheVideoAndCloses() {
        MainActivity activity = launch(true, true, false);
        activity.findViewById(R.id.textViewAvertissement).performClick();
        Dialog aide = ShadowDialog.getLatestDialog();
        assertTrue(aide.isShowing());

        // No app handles video_url_2: the browser address is opened instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.video_url)));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "browser";
        handler.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, handler);
        // While only video_url resolves, the click opens that address.
        aide.findViewById(R.id.button_aide_video).performClick();
        assertEquals(browser.getData(), shadowOf(activity).getNextStartedActivity().getData());

        Intent videoApp = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.video_url_2)));
        // Once video_url_2 also resolves, the same button opens it in preference to the browser
        // address.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(videoApp, handler);
        aide.findViewById(R.id.button_aide_video).performClick();
        assertEquals(videoApp.getData(), shadowOf(activity).getNextStartedActivity().getData());

        aide.findViewById(R.id.bouton_aide_ok).performClick();
        // The OK button must dismiss the help dialog.
        assertFalse(aide.isShowing());
    }
}
