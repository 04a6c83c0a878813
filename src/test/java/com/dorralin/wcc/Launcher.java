/*
 * Runs one scripted session and prints the absolute path of target/screen.png; everything it does
 * is chosen by JVM system properties.
 */
package com.dorralin.wcc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way a person does, under Robolectric standing in for the phone (README):
 * agree=true answers the privacy dialog, camera=VID:PID[,VID:PID] plugs in stand-in cameras,
 * and a screenshot of the screen is saved under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost().start();
        if (Boolean.getBoolean("agree")) {
            host.tap(AppHost.latestDialog().findViewById(R.id.bt_privacy_agree));
            host.answerPermissions(true);
            // camera is read only when agree is true. An unset or empty value splits into one
            // empty string, which is skipped, and "3034:22592,12762:22598" plugs two devices in
            // that order.
            for (String ids : System.getProperty("camera", "").split(",")) {
                if (!ids.isEmpty()) {
                    String[] pair = ids.split(":");
                    host.plug(new int[]{Integer.parseInt(pair[0]), Integer.parseInt(pair[1])});
                }
            }
        }
        // seconds defaults to 3, giving 3000 ms.
        host.idle(Long.getLong("seconds", 3) * 1000);
        System.out.println("Screenshot: " + host.screenshot("screen"));
    }
}
