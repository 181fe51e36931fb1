/*
 * Turns exceptions into JSON reports and sends them to the server's postException call. An
 * uncaught crash is written synchronously to shared preferences by
 * setLatestUnCaughtExceptionDetails, and postLastSavedExceptionToServerAndClear sends that report
 * later and deletes it only after a 2xx answer. Caught exceptions are logged and sent straight
 * away, with no saved copy. Both paths build the report in describe and send it through post, on
 * the single background thread that FbbUtils shares with every other server call.
 */
package com.alvolor.boilerplate.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ExceptionManager {
    public static final String LAST_EXCEPTION_SHARED_PREFS = "LAST_EXCEPTION_SHARED_PREFS";
    private static final String TAG = "ExceptionManager";

    /**
     * A failure while building or saving the report, such as the package not being found, is only
     * printed, so this call itself never throws.
     */
    public static void setLatestUnCaughtExceptionDetails(Context context, Throwable ex, String threadDetails) {
        try {
            FbbUtils.saveToSharedPreferences(context, LAST_EXCEPTION_SHARED_PREFS, describe(context, ex, "threadDetails", threadDetails));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The saved report is removed only once the server has accepted it.
    public static void postLastSavedExceptionToServerAndClear(final Context context) {
        String exceptionDetails = FbbUtils.getStringFromSharedPreferences(context, LAST_EXCEPTION_SHARED_PREFS, null);
        if (exceptionDetails != null) {
            post(context, exceptionDetails, () -> FbbUtils.removeFromSharedPreferences(context, LAST_EXCEPTION_SHARED_PREFS));
        }
    }

    /**
     * The stack trace is logged before describe runs, so it still appears when describe fails and
     * nothing is posted.
     */
    public static void processCaughtException(Context context, Exception e, String where) {
        FbbUtils.log(TAG, where + " : " + Log.getStackTraceString(e));
        try {
            post(context, describe(context, e, "where", where), null);
        } catch (Exception describeException) {
            describeException.printStackTrace();
        }
    }

    /**
     * detailName picks the key for the caller's extra text: threadDetails for crashes and where
     * for caught exceptions. appVersion combines both version fields, so versionName 1.0 with
     * versionCode 1 gives "1.0 (1)".
     */
    private static String describe(Context context, Throwable ex, String detailName, String detail) throws Exception {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return new JSONObject().put("exception", ex.toString()).put("stackTrace", Log.getStackTraceString(ex))
                .put(detailName, detail).put("time", FbbUtils.getCurrentTimestamp())
                .put("appVersion", packageInfo.versionName + " (" + packageInfo.versionCode + ")").toString();
    }

    /**
     * Returns at once, because the request runs later on the background executor. onAccepted runs
     * only if postToServer returned normally, which means a 2xx answer. Any failure is only
     * logged, so a report that was not sent stays saved for the next try.
     */
    private static void post(final Context context, final String exceptionDetails, final Runnable onAccepted) {
        FbbUtils.BACKGROUND_EXECUTOR.execute(() -> {
            try {
                Map<String, String> params = new HashMap<>();
                // An unregistered user is sent as an empty userId rather than null, because
                // URLEncoder.encode in postToServer cannot take a null value.
                params.put("userId", FbbUtils.getStringFromSharedPreferences(context, UserRegistrationManager.USER_REGISTRATION_ID, ""));
                params.put("exceptionDetails", exceptionDetails);
                FbbUtils.postToServer("postException", params);
                if (onAccepted != null) {
                    onAccepted.run();
                }
            } catch (Exception e) {
                FbbUtils.log(TAG, "postException failed : " + e.getMessage());
            }
        });
    }
}
