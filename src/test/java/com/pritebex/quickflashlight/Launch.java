/*
 * Prints the main screen of a freshly launched activity, with a flash present, both permissions
 * granted and ProxService not running, for a look by eye with no assertions.
 */
package com.pritebex.quickflashlight;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: MainActivity under Robolectric on a device with a flash and both permissions
 * granted, and prints what the main screen shows. Not part of the test run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void mainScreen() {
        MainActivity activity = MainActivityTest.launch(true, true, false);
        System.out.println(activity.getTitle());
        System.out.println("Text: " + MainActivityTest.warning(activity));
        // getResourceEntryName turns the drawable id from powerImage into its resource name, such
        // as power_button_off, and the button's enabled state is appended.
        System.out.println("Power button: " + activity.getResources().getResourceEntryName(MainActivityTest.powerImage(activity))
                + (activity.findViewById(R.id.switchLumiere).isEnabled() ? ", enabled" : ", disabled"));
        System.out.println("Animation: " + (activity.findViewById(R.id.imageViewAnimation).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
