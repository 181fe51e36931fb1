/*
 * A Robolectric test that starts the app, waits for its startup server calls, and prints the
 * device profile and registration results. waitForServerAnswers is also used by other tests: it
 * drains BACKGROUND_EXECUTOR, then runs the main looper so the listener callbacks fire.
 */
package com.alvolor.boilerplate;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.DisplayMetrics;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

// The start: Robolectric has created FbbApplication from the manifest before this runs.
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    // Waits, bounded, for the queued server calls, then delivers their listener calls.
    public static void waitForServerAnswers() throws Exception {
        // The executor has one thread, so this empty task finishes only after every task queued
        // before it. A wait longer than 30 seconds throws TimeoutException.
        FbbUtils.BACKGROUND_EXECUTOR.submit(() -> { }).get(30, TimeUnit.SECONDS);
        // The listener calls were posted to the main looper, and Robolectric runs them only when
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launch() throws Exception {
        waitForServerAnswers();
        DisplayMetrics screen = FbbApplication.getDeviceScreenInfo();
        System.out.println("tier: " + FbbApplication.getCurrentPhonePerformanceType() + "\nRAM: " + FbbApplication.amountOfRam
                + " MB\nscreen: " + screen.widthPixels + "x" + screen.heightPixels + "\nupdate details: " + FbbApplication.getNewUpdateAvailableForAppDetails()
                + "\nuser id: " + FbbUtils.getStringFromSharedPreferences(FbbApplication.getSharedApplicationContext(), UserRegistrationManager.USER_REGISTRATION_ID, null));
    }
}
