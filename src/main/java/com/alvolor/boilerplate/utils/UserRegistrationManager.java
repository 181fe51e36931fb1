/*
 * Registers the device with the server once and reports the installed app version. Both run on
 * FbbUtils' single background thread, and results reach the listeners on the main thread. The id
 * returned by registerUser is kept in shared preferences under USER_REGISTRATION_ID, and
 * updateAppVersion needs it, so registration must be queued first. Because the executor runs tasks
 * in order, queuing the two calls back to back is enough. An instance holds only the application
 * context and no other state, so any number can be made.
 */
package com.alvolor.boilerplate.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alvolor.boilerplate.base.FbbApplication;

import java.util.HashMap;
import java.util.Map;

public class UserRegistrationManager {
    public static final String USER_REGISTRATION_ID = "USER_REGISTRATION_ID";
    private final Context context;

    public interface RegisterUserListener {
        void onUserRegistrationSuccessful();

        void onUserRegistrationFailed(String errorMessage);
    }

    public interface UpdateUserRegistrationCurrentAppVersionListener {
        void onUpdateUserRegistrationCurrentAppVersionSuccessful();

        void onUpdateUserRegistrationCurrentAppVersionFailed(String errorMessage);
    }

    private UserRegistrationManager(Context context) {
        this.context = context;
    }

    /**
     * Returns a new object on each call. It keeps only the application context, so the queued
     * tasks hold no shorter-lived context.
     */
    public static UserRegistrationManager getInstance(Context context) {
        return new UserRegistrationManager(context.getApplicationContext());
    }

    /**
     * A stored id counts as success without any server call. An empty or missing id triggers
     * registerUser with the version, SDK level, RAM and tier. A failure, including an answer with
     * no userId, saves nothing and passes the exception message to onUserRegistrationFailed.
     */
    public void registerUserIfNotYetRegistered(final RegisterUserListener listener) {
        FbbUtils.BACKGROUND_EXECUTOR.execute(() -> {
            try {
                if (TextUtils.isEmpty(getUserId())) {
                    Map<String, String> params = getVersionParams();
                    params.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
                    params.put("ramInMb", String.valueOf(FbbApplication.amountOfRam));
                    params.put("performanceType", String.valueOf(FbbApplication.getCurrentPhonePerformanceType()));
                    String userId = FbbUtils.postToServer("registerUser", params).getString("userId");
                    FbbUtils.saveToSharedPreferences(context, USER_REGISTRATION_ID, userId);
                }
                runOnMainThread(listener::onUserRegistrationSuccessful);
            } catch (Exception e) {
                runOnMainThread(() -> listener.onUserRegistrationFailed(e.getMessage()));
            }
        });
    }

    /**
     * With no stored id, this fails with "User is not registered yet" and never contacts the
     * server. Otherwise the whole server answer is handed to FbbApplication, which decides what to
     * keep, and a non-2xx answer's error text reaches the failure listener.
     */
    public void checkAndSyncCurrentAppVersionWithServer(final UpdateUserRegistrationCurrentAppVersionListener listener) {
        FbbUtils.BACKGROUND_EXECUTOR.execute(() -> {
            try {
                String userId = getUserId();
                if (TextUtils.isEmpty(userId)) {
                    throw new IllegalStateException("User is not registered yet");
                }
                Map<String, String> params = getVersionParams();
                params.put("userId", userId);
                FbbApplication.setNewUpdateAvailableForAppDetails(FbbUtils.postToServer("updateAppVersion", params));
                runOnMainThread(listener::onUpdateUserRegistrationCurrentAppVersionSuccessful);
            } catch (Exception e) {
                runOnMainThread(() -> listener.onUpdateUserRegistrationCurrentAppVersionFailed(e.getMessage()));
            }
        });
    }

    private String getUserId() {
        return FbbUtils.getStringFromSharedPreferences(context, USER_REGISTRATION_ID, null);
    }

    /**
     * A missing package throws here, and both callers turn that into a failed listener call. A new
     * mutable map is built each time so that callers can add their own entries.
     */
    private Map<String, String> getVersionParams() throws Exception {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        Map<String, String> params = new HashMap<>();
        params.put("versionCode", String.valueOf(packageInfo.versionCode));
        params.put("versionName", packageInfo.versionName);
        return params;
    }

    /**
     * Each call creates a new Handler on the main looper, so listeners run on the main thread
     * whichever thread posts them. They run only when that looper processes its queue, which the
     * tests force by idling it.
     */
    private static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
