/*
 * Shared helpers for debug logging, one private shared-preferences file, a text log that is
 * appended to, and a form-encoded HTTP POST to the API. Every server call in the app goes through
 * postToServer, normally on BACKGROUND_EXECUTOR. The preference helpers hold the state other
 * classes share, such as the registered user id and the last saved crash report. Every preference
 * write uses commit(), which blocks until the value is written.
 */
package com.alvolor.boilerplate.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alvolor.boilerplate.base.FbbApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FbbUtils {
    /**
     * Must keep its trailing slash, because call names such as registerUser are appended with no
     * separator.
     */
    public static final String API_BASE_URL = "http://localhost:8642/api/";
    private static final String TAG = "FbbUtils";
    private static final String SHARED_PREFS_NAME = "FBB_SHARED_PREFS";
    private static final String LOG_FILE_NAME = "fbb_log.txt";

    // The one background thread for every server call, so the calls keep their order.
    public static final ExecutorService BACKGROUND_EXECUTOR = Executors.newSingleThreadExecutor();

    public static void log(String data) {
        log(TAG, data);
    }

    public static void log(String tag, String data) {
        Log.d(tag, data);
    }

    /**
     * MODE_PRIVATE limits the file to this app, and every helper below reads or writes this same
     * file.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringFromSharedPreferences(Context context, String key, String defaultValue) {
        return getSharedPreferences(context).getString(key, defaultValue);
    }

    public static long getLongFromSharedPreferences(Context context, String key, long defaultValue) {
        return getSharedPreferences(context).getLong(key, defaultValue);
    }

    // commit(), since the crash handler reads the value back at once and then exits.
    public static void saveToSharedPreferences(Context context, String key, String value) {
        getSharedPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * Also uses commit(), so the long value is stored before this returns.
     */
    public static void saveToSharedPreferences(Context context, String key, long value) {
        getSharedPreferences(context).edit().putLong(key, value).commit();
    }

    /**
     * Synchronous as well; ExceptionManager calls it from the background thread once the server
     * has accepted a report.
     */
    public static void removeFromSharedPreferences(Context context, String key) {
        getSharedPreferences(context).edit().remove(key).commit();
    }

    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Reopens the file in append mode for each line, so lines from earlier calls and runs are
     * kept. FbbApplication must already have its shared context set. An IO failure is only
     * printed. Each line holds the Date's text, then the tag, then the data.
     */
    public static void logToTextFile(String tag, String data) {
        File file = new File(FbbApplication.getSharedApplicationContext().getFilesDir(), LOG_FILE_NAME);
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new Date(getCurrentTimestamp()) + " " + tag + " : " + data + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Adds the app id and the edition's identifier; a non-2xx answer fails with its error text.
    public static JSONObject postToServer(String name, Map<String, String> params) throws IOException, JSONException {
        // The entries added here go into the caller's own map, so that map is changed. The edition
        // decides both the key marked true here and the header set below.
        FbbApplication.AppVersionType appVersionType = FbbApplication.getAppVersionType();
        params.put("appId", FbbApplication.getAppId());
        params.put(appVersionType.getApiIdentifierKey(), "true");
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Each pair ends with '&', so one '&' remains after the last pair. A null key or value
            // makes URLEncoder throw before any connection is opened.
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(API_BASE_URL + name).openConnection();
        try {
            connection.setDoOutput(true);
            // The ten-second limits make a dead server fail the call instead of blocking the
            // single background thread and every call queued behind it.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty(appVersionType.getApiIdentifierHeader(), "true");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Integer division sorts the status into its class: 201 / 100 = 2 counts as accepted,
            // while 404 / 100 = 4 does not.
            int responseCode = connection.getResponseCode();
            boolean accepted = responseCode / 100 == 2;
            // An error answer is read from the error stream and must be JSON as well; otherwise
            // JSONException is thrown instead of the IOException below.
            try (InputStream in = accepted ? connection.getInputStream() : connection.getErrorStream()) {
                JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (!accepted) {
                    // This message, the server's error text or "HTTP" plus the code when there is
                    // none, is what the listeners and logs receive.
                    throw new IOException(answer.optString("error", "HTTP " + responseCode));
                }
                return answer;
            }
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect();
        }
    }
}
