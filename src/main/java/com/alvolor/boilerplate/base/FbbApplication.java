/*
 * Runs once per process start, before any activity. In onCreate it stores the application context
 * in a static field and installs a process-wide handler that records any uncaught exception and
 * then exits. It then passes any exception saved by the previous run to ExceptionManager, measures
 * the device (Android version flags, total RAM, screen metrics, performance tier) and starts user
 * registration and app-version sync. Other code reads these results through static fields and
 * getters, so they hold their defaults until onCreate has run. The class also keeps two pieces of
 * process state: whether cached profile data is current, with its last sync time kept in shared
 * preferences, and the details of an available app update.
 */
package com.alvolor.boilerplate.base;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.alvolor.boilerplate.media.FileIconLoader;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class FbbApplication extends Application {
    private static final String APP_ID_FOR_GLOBAL = "Sticker_From_Gallery_For_WhatsApp";

    private static final String STICKER_MAKER_FOR_WA_BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * Stays null until initializeDeviceDetails reaches its RAM tier chain, and stays null if that
     * method throws before then.
     */
    public static PhonePerformanceType currentPhonePerformanceType;
    /**
     * Null until onCreate runs, so static helpers that use it, such as getDeviceScreenInfo, need
     * onCreate to have finished first.
     */
    private static Context sharedApplicationContext;
    public static DisplayMetrics deviceScreenInfo;
    public static boolean isAndroidJellyBean4_3OrGreater = false;
    public static boolean isAndroidLollipop5_0OrGreater = false;
    /**
     * Keeps this default when the memory query in initializeDeviceDetails throws.
     */
    public static int amountOfRam = 512;
    public static boolean isMlTtFontsSupportedByDevice = true;
    public static boolean isAndroidNougat7_0OrGreater = false;
    /**
     * Shared-preferences key used by the setter, reset and getter of the profile sync timestamp.
     */
    private static String LATEST_PROFILE_DATA_LAST_SYNCED_AT = "LATEST_PROFILE_DATA_LAST_SYNCED_AT";
    /**
     * Held in memory only, so it is false again after each process start, while the timestamp
     * under LATEST_PROFILE_DATA_LAST_SYNCED_AT persists.
     */
    static boolean isLatestProfileDataInCache = false;
    /**
     * Non-null only while the last JSON passed to setNewUpdateAvailableForAppDetails had
     * hasVersionChanged set to true.
     */
    static JSONObject newUpdateAvailableAppVersionDetails = null;

    public static String getAppId() {
        return APP_ID_FOR_GLOBAL;
    }

    public enum AppVersionType {
        GLOBAL, MALAYALAM, SNEHA, YATHI, WASTICKERAPPS_CREATOR;

        /**
         * Each of the five constants has its own case, so every constant maps to a non-null key.
         */
        public String getApiIdentifierKey() {
            String identifierKey = null;


            switch (this) {
                case GLOBAL:
                    identifierKey = "_isGlobalVersion";
                    break;
                case MALAYALAM:
                    identifierKey = "_isMalayalamVersion";
                    break;
                case SNEHA:
                    identifierKey = "_isSnehaVersion";
                    break;
                case YATHI:
                    identifierKey = "_isYathiVersion";
                    break;
                case WASTICKERAPPS_CREATOR:
                    identifierKey = "_isWAStickerAppsCreatorVersion";
                    break;
            }

            return identifierKey;
        }

        /**
         * Same case layout as getApiIdentifierKey, giving the header-name form for each constant.
         */
        public String getApiIdentifierHeader() {
            String identifierHeader = null;


            switch (this) {
                case GLOBAL:
                    identifierHeader = "X-Is-Global-Version";
                    break;
                case MALAYALAM:
                    identifierHeader = "X-Is-Malayalam-Version";
                    break;
                case SNEHA:
                    identifierHeader = "X-Is-Sneha-Version";
                    break;
                case YATHI:
                    identifierHeader = "X-Is-Yathi-Version";
                    break;
                case WASTICKERAPPS_CREATOR:
                    identifierHeader = "X-Is-WAStickerAppsCreator-Version";
                    break;
            }

            return identifierHeader;
        }
    }

    public static boolean isRrmVersion() {
        return false;
    }

    public static String getBase64EncodedPublicKey() {
        return STICKER_MAKER_FOR_WA_BASE_64_ENCODED_PUBLIC_KEY;
    }

    /**
     * Fixed to YATHI, so getAppVersionType().getApiIdentifierKey() gives "_isYathiVersion" and the
     * header form gives "X-Is-Yathi-Version".
     */
    public static AppVersionType getAppVersionType() {
        return AppVersionType.YATHI;
    }

    public static boolean isEnglishBasedVersionOnly() {
        return false;
    }

    /**
     * Listed in order of rising RAM thresholds, which initializeDeviceDetails assigns from
     * amountOfRam.
     */
    public enum PhonePerformanceType {
        NORMAL, GOOD, VERY_GOOD, EXCELLENT, DOUBLE_EXCELLENT
    }

    public static PhonePerformanceType getCurrentPhonePerformanceType() {
        return currentPhonePerformanceType;
    }

    public static Context getSharedApplicationContext() {
        return sharedApplicationContext;
    }

    /**
     * Falls back to reading metrics from the shared context when onCreate has not set them yet; a
     * null shared context here causes a NullPointerException.
     */
    public static DisplayMetrics getDeviceScreenInfo() {
        if (deviceScreenInfo == null) {
            deviceScreenInfo = sharedApplicationContext.getResources().getDisplayMetrics();
        }
        return deviceScreenInfo;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else in onCreate because the crash handler, the ExceptionManager
        // calls and initializeDeviceDetails all read this static field.
        sharedApplicationContext = getApplicationContext();
        FbbUtils.log("============ " + FbbApplication.getAppId() + " Started ====  (" + isRrmVersion() + ")  ============= ");
        // Replaces the default handler for every thread. The handler logs the throwable and saves
        // its details through ExceptionManager. It then reads the saved JSON back from shared
        // preferences and writes it to a text file with 4-space indentation. If nothing was saved,
        // it writes the raw stack trace instead, and a JSON parse failure is silently skipped.
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(final Thread thread, final Throwable ex) {
                        try {
                            log("onUncaughtException in thread : \n" + ex + " \n\n :: \n\n" + ex.getMessage());

                            ExceptionManager.setLatestUnCaughtExceptionDetails(getApplicationContext(), ex, (thread.getName() + Arrays.toString(thread.getStackTrace())));
                            String exceptionJsonStr = FbbUtils.getStringFromSharedPreferences(sharedApplicationContext, ExceptionManager.LAST_EXCEPTION_SHARED_PREFS, null);
                            if (!TextUtils.isEmpty(exceptionJsonStr)) {
                                try {
                                    FbbUtils.logToTextFile("MyApplication", "onUncaughtException :" + ex + " |\n\n\n| " + new JSONObject(exceptionJsonStr).toString(4));
                                } catch (JSONException e) {
                                }
                            } else {
                                FbbUtils.logToTextFile("MyApplication", "onUncaughtException :" + ex + " |\n\n\n| " + Log.getStackTraceString(ex));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Reached whether or not recording succeeded, because the outer catch
                        // absorbs any failure. The process always ends here, and what was saved is
                        // handed to postLastSavedExceptionToServerAndClear on the next onCreate.
                        System.exit(0);
                    }
                }
        );
        // Wrapped so that a failure while reporting the previous crash cannot stop startup.
        try {
            ExceptionManager.postLastSavedExceptionToServerAndClear(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // initializeDeviceDetails catches its own exceptions, so this catch mainly handles
        // failures from FileIconLoader.initialize.
        try {
            initializeDeviceDetails();
            FileIconLoader.initialize(FbbApplication.sharedApplicationContext);
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionManager.processCaughtException(sharedApplicationContext, e, "At initialize fbb application");
        }
        // Called on every start; both listeners only log, so startup does not wait for or react to
        // the outcome.
        UserRegistrationManager.getInstance(sharedApplicationContext).registerUserIfNotYetRegistered(new UserRegistrationManager.RegisterUserListener() {
            @Override
            public void onUserRegistrationSuccessful() {
                log("registerUserIfNotYetRegistered onUserRegistrationSuccessful");
            }

            @Override
            public void onUserRegistrationFailed(String errorMessage) {
                log("registerUserIfNotYetRegistered onUserRegistrationFailed : " + errorMessage);
            }
        });
        // Also runs on every start, independently of the registration result above.
        UserRegistrationManager.getInstance(sharedApplicationContext).checkAndSyncCurrentAppVersionWithServer(new UserRegistrationManager.UpdateUserRegistrationCurrentAppVersionListener() {
            @Override
            public void onUpdateUserRegistrationCurrentAppVersionSuccessful() {
                log("checkAndSyncCurrentAppVersionWithServer onUpdateUserRegistrationCurrentAppVersionSuccessful");
            }

            @Override
            public void onUpdateUserRegistrationCurrentAppVersionFailed(String errorMessage) {
                log("checkAndSyncCurrentAppVersionWithServer onUpdateUserRegistrationCurrentAppVersionFailed : " + errorMessage);
            }
        });

        initializeFacebookSdk();
    }

    /**
     * Runtime permissions start at API 23 (M), so older devices return true. Otherwise, both read
     * and write external storage must be granted. For example, read granted and write denied
     * returns false. This method only checks permissions and never requests them.
     */
    public static boolean arePermissionsAlreadyGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            log("permission no need to ask");
            return true;
        } else {
            int readExterStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeExterStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readExterStoragePermission != PackageManager.PERMISSION_GRANTED || writeExterStoragePermission != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                log("permission already greanted before");
                return true;
            }
        }
    }

    private void initializeFacebookSdk() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    protected void initializeDeviceDetails() {
        try {
            isAndroidJellyBean4_3OrGreater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
            ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);

            // Refreshes the cached metrics so getDeviceScreenInfo returns these instead of lazily
            // loading its own.
            deviceScreenInfo = sharedApplicationContext.getResources().getDisplayMetrics();
            // totalMem is in bytes, and the two long divisions truncate to whole megabytes before
            // the int cast. For example, 3,221,225,472 bytes gives 3072 MB. If anything above
            // throws, amountOfRam keeps its default of 512.
            amountOfRam = (int) (memInfo.totalMem / 1024 / 1024);
            isAndroidJellyBean4_3OrGreater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
            isAndroidLollipop5_0OrGreater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
            isAndroidNougat7_0OrGreater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
            // Thresholds are in megabytes and checked from the top down, with each bound
            // inclusive. Some examples: 3072 gives DOUBLE_EXCELLENT and 1500 gives VERY_GOOD. 700
            // gives GOOD on Lollipop or newer and NORMAL on older versions. 800 gives GOOD on any
            // version.
            if (amountOfRam >= 2400) {
                currentPhonePerformanceType = PhonePerformanceType.DOUBLE_EXCELLENT;
            } else if (amountOfRam >= 1800) {
                currentPhonePerformanceType = PhonePerformanceType.EXCELLENT;
            } else if (amountOfRam >= 1300) {
                currentPhonePerformanceType = PhonePerformanceType.VERY_GOOD;
            } else if (isAndroidLollipop5_0OrGreater || amountOfRam > 760) {
                currentPhonePerformanceType = PhonePerformanceType.GOOD;
            } else {
                currentPhonePerformanceType = PhonePerformanceType.NORMAL;
            }

            // API 19 (KitKat) and above keep the field's default of true, and anything lower sets
            // it to false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                isMlTtFontsSupportedByDevice = true;
            else
                isMlTtFontsSupportedByDevice = false;
        } catch (Exception e) {
            // Any failure above leaves the remaining fields at their previous values, and
            // currentPhonePerformanceType possibly null.
            ExceptionManager.processCaughtException(sharedApplicationContext, e, "In app oncreate initi dev details");
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Tags every message with the simple class name so these logs can be filtered together.
     */
    public static void log(String data) {
        FbbUtils.log(FbbApplication.class.getSimpleName(), data);
    }

    public static boolean isLatestProfileDataInCache() {
        return isLatestProfileDataInCache;
    }

    /**
     * Sets the in-memory flag and stamps the current time under the sync key. The two are
     * independent: resetSyncLatestProfileDataTimeout changes only the timestamp, and
     * setAsLatestProfileDataCacheExpired changes only the flag.
     */
    public static void setAsLatestProfileDataCacheAvailable(Context context) {
        isLatestProfileDataInCache = true;
        FbbUtils.saveToSharedPreferences(context, LATEST_PROFILE_DATA_LAST_SYNCED_AT, FbbUtils.getCurrentTimestamp());
    }

    public static void resetSyncLatestProfileDataTimeout(Context context) {
        // Stores 0 under the sync key and leaves the in-memory flag as it is.
        FbbUtils.saveToSharedPreferences(context, LATEST_PROFILE_DATA_LAST_SYNCED_AT, 0);
    }

    /**
     * Returns 0 when no timestamp was ever stored, which matches the value written by
     * resetSyncLatestProfileDataTimeout.
     */
    public static long getLatestProfileDataLastSyncedAt(Context context) {
        return FbbUtils.getLongFromSharedPreferences(context, LATEST_PROFILE_DATA_LAST_SYNCED_AT, 0L);
    }

    public static void setAsLatestProfileDataCacheExpired() {
        isLatestProfileDataInCache = false;
    }

    /**
     * Null input, a missing hasVersionChanged or a false value clears the stored details. For
     * example, {"hasVersionChanged":true} is kept as is. If getBoolean throws because the value is
     * not a boolean, the previous details stay unchanged.
     */
    public static void setNewUpdateAvailableForAppDetails(JSONObject jsonObject) {
        try {
            if (jsonObject != null && jsonObject.has("hasVersionChanged") && jsonObject.getBoolean("hasVersionChanged")) {
                newUpdateAvailableAppVersionDetails = jsonObject;
            } else {
                newUpdateAvailableAppVersionDetails = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null result means no update was reported by the last call to
     * setNewUpdateAvailableForAppDetails.
     */
    public static JSONObject getNewUpdateAvailableForAppDetails() {
        return newUpdateAvailableAppVersionDetails;
    }

}
