package com.pritebex.quickflashlight;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
        TextView warning = activity.findViewById(R.id.textViewAvertissement);
        ImageView power = activity.findViewById(R.id.switchLumiere);
        int image = shadowOf(power.getDrawable()).getCreatedFromResId();
        System.out.println(activity.getTitle());
        System.out.println("Text: " + warning.getText());
        System.out.println("Power button: " + activity.getResources().getResourceEntryName(image)
                + (power.isEnabled() ? ", enabled" : ", disabled"));
        System.out.println("Animation: " + (activity.findViewById(R.id.imageViewAnimation).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
