/*
 * Main screen that shows whether the flashlight can work and lets the user start or stop
 * ProxService with a power button. refreshStatus reads the flash feature, the camera and boot
 * permissions, and whether ProxService is running into three flags. updateUi then turns those
 * flags into the warning text, the animation and the button's image and enabled state. onCreate
 * and onResume both run that pair, but only onCreate asks for missing permissions. Tapping the
 * warning text or the animation opens a help dialog.
 */
package com.pritebex.quickflashlight;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import hotchemi.android.rate.AppRate;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Frame animation taken from the animation view's background in onCreate; it is started only
     * while the service is running.
     */
    private AnimationDrawable animation;
    
    private ImageView powerButton;
    private ImageView animationView;
    private TextView warningText;
    /**
     * Kept so that a later tap can dismiss the old dialog before a new one is built.
     */
    Dialog aideDialog;

    /**
     * Filled by refreshStatus and read by updateUi. onClick and the permission callbacks also set
     * them directly.
     */
    private boolean hasPermission = false;
    private boolean hasFlash = false;
    private boolean serviceRunning = false;

    /**
     * With requestPermission true, a missing permission opens the EasyPermissions prompt with
     * request code 50, and its result comes back through onPermissionsGranted or
     * onPermissionsDenied. Without a flash, the permission and service flags keep their previous
     * values.
     */
    private void refreshStatus(boolean requestPermission) {
        hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if(hasFlash) {
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECEIVE_BOOT_COMPLETED};
            if (!EasyPermissions.hasPermissions(this, permissions)) {
                hasPermission = false;

                if(requestPermission)
                    EasyPermissions.requestPermissions(this, getString(R.string.rationale_permission), 50, permissions);
            } else {
                hasPermission = true;
            }

            // Reset before the scan so that a service that has stopped is reported as stopped.
            serviceRunning = false;

            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if(manager != null) {
                // Matches by class name against the running services the system reports, and stops
                // at the first match.
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
                {
                    if (ProxService.class.getName().equals(service.service.getClassName()))
                    {
                        serviceRunning = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Checks run in order: a missing flash wins over a missing permission, and the button is
     * enabled only when both are present. The button image follows serviceRunning in every case,
     * even while the button is disabled.
     */
    private void updateUi() {
        if(!hasFlash) {
            warningText.setText(R.string.warning_text_pas_camera);
            warningText.setVisibility(View.VISIBLE);
            animationView.setVisibility(View.INVISIBLE);
            powerButton.setEnabled(false);
        } else if (!hasPermission) {
            warningText.setText(R.string.warning_text_pas_permission);
            warningText.setVisibility(View.VISIBLE);
            animationView.setVisibility(View.INVISIBLE);
            powerButton.setEnabled(false);
        } else {
            if(!serviceRunning) {
                warningText.setText(R.string.warning_text_appuyez_bouton);
                warningText.setVisibility(View.VISIBLE);
                animationView.setVisibility(View.INVISIBLE);
            } else {
                warningText.setText(R.string.warning_text_info_fonctionnement);
                warningText.setVisibility(View.VISIBLE);
                animationView.setVisibility(View.VISIBLE);
                animation.start();
            }
            powerButton.setEnabled(true);
        }
        if(serviceRunning) {
            powerButton.setImageResource(R.drawable.power_button_on);
        } else {
            powerButton.setImageResource(R.drawable.power_button_off);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        hasPermission = false;
        updateUi();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if(requestCode == 50) {
            hasPermission = true;
            updateUi();
        }
    }

    @Override
    public void onClick(View v) {
        if(v == powerButton) {
            // Re-reads the running state first, so the toggle acts on the real service rather than
            // a flag left from before a pause.
            refreshStatus(false);

            if(!serviceRunning) {
                // The ServiceStarted flag in the QuickFlashlight preferences is written with each
                // start or stop; apply writes it asynchronously.
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("QuickFlashlight", Context.MODE_PRIVATE).edit();
                editor.putBoolean("ServiceStarted", true);
                editor.apply();

                startService(new Intent(this, ProxService.class));
                // Set without a rescan, so updateUi shows the state that was just requested.
                serviceRunning = true;
            } else {
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("QuickFlashlight", Context.MODE_PRIVATE).edit();
                editor.putBoolean("ServiceStarted", false);
                editor.apply();

                stopService(new Intent(this, ProxService.class));
                serviceRunning = false;
            }
            updateUi();
        } else if(v == warningText || v == animationView) {
            // Keeps at most one help dialog open at a time.
            if(aideDialog != null) {aideDialog.dismiss();}

            aideDialog = new Dialog(this);
            aideDialog.setContentView(R.layout.layout_aide);
            aideDialog.setTitle(R.string.dialog_aide_titre);
            // A touch outside does not close the dialog; the OK button does.
            aideDialog.setCanceledOnTouchOutside(false);

            Button boutonOk = aideDialog.findViewById(R.id.bouton_aide_ok);
            boutonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aideDialog.dismiss();
                }
            });

            Button boutonVideo = aideDialog.findViewById(R.id.button_aide_video);
            boutonVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentVideoAppli = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.video_url_2)));
                    Intent intentVideoNav = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.video_url)));
                    // Tries the video_url_2 intent first and opens video_url only if no activity
                    // can handle the first one.
                    try {
                        startActivity(intentVideoAppli);
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(intentVideoNav);
                    }
                }
            });

            aideDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        powerButton = findViewById(R.id.switchLumiere);
        warningText = findViewById(R.id.textViewAvertissement);
        animationView = findViewById(R.id.imageViewAnimation);

        animationView.setBackgroundResource(R.drawable.animation);
        // The background set just above is cast to AnimationDrawable, so R.drawable.animation must
        // be a frame animation drawable.
        animation = (AnimationDrawable) animationView.getBackground();

        powerButton.setOnClickListener(this);
        warningText.setOnClickListener(this);
        animationView.setOnClickListener(this);

        // Permissions are requested only here; onResume refreshes without asking again.
        refreshStatus(true);
        updateUi();
        AppRate.with(this).setInstallDays(0).setLaunchTimes(7).setRemindInterval(2).setShowLaterButton(true).setDebug(false).monitor();
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Picks up permissions granted in system settings and service changes made while the
        // activity was in the background.
        refreshStatus(false);
        updateUi();
    }
}
