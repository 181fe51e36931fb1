/*
 * Robolectric tests of FbbApplication's startup and helpers, run against the API server on the
 * local port. Robolectric creates and starts the application before each test, and that start has
 * already queued registration, the version sync and crash posting. Tests call waitForServerAnswers
 * before checking anything those calls set. Calling app.onCreate again acts as a later start that
 * keeps the same preferences. Log messages counted from ShadowLog show which listener callbacks
 * ran, and how often.
 */
package com.alvolor.boilerplate.base;

import static com.alvolor.boilerplate.AppLauncher.waitForServerAnswers;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;

import com.alvolor.boilerplate.base.FbbApplication.PhonePerformanceType;
import com.alvolor.boilerplate.utils.ExceptionManager;
import com.alvolor.boilerplate.utils.FbbUtils;
import com.alvolor.boilerplate.utils.UserRegistrationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FbbApplicationTest {
    /**
     * The instance Robolectric created and already started for this test.
     */
    private final FbbApplication app = (FbbApplication) RuntimeEnvironment.getApplication();

    /**
     * Counts exact message matches across all tags, so a test can tell that a callback ran once
     * rather than twice.
     */
    private long logged(String message) {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.equals(message)).count();
    }

    private String saved(String key) {
        return FbbUtils.getStringFromSharedPreferences(app, key, null);
    }

    @Test
    public void startRegistersTheUserAndKeepsTheUpdateDetails() throws Exception {
        assertSame(app, FbbApplication.getSharedApplicationContext());
        assertNotNull(FbbApplication.getCurrentPhonePerformanceType());
        // Exactly one, because only the automatic start has run so far.
        assertEquals(1, logged("============ Sticker_From_Gallery_For_WhatsApp Started ====  (false)  ============= "));

        FbbApplication.setNewUpdateAvailableForAppDetails(null);
        waitForServerAnswers();
        assertEquals(1, logged("registerUserIfNotYetRegistered onUserRegistrationSuccessful"));
        assertEquals(1, logged("checkAndSyncCurrentAppVersionWithServer onUpdateUserRegistrationCurrentAppVersionSuccessful"));
        assertNotNull(saved(UserRegistrationManager.USER_REGISTRATION_ID));
        // 2 is the API server's latestVersionCode unless it was started with another value. The
        // details are kept only because the installed version code differs from it.
        assertEquals(2, FbbApplication.getNewUpdateAvailableForAppDetails().getInt("latestVersionCode"));
    }

    @Test
    public void nextStartKeepsTheRegisteredIdAndSyncFailsForAnUnknownOne() throws Exception {
        waitForServerAnswers();
        String firstId = saved(UserRegistrationManager.USER_REGISTRATION_ID);
        // A second start with the id already saved: registration succeeds again without contacting
        // the server, so the count becomes 2 and the id is unchanged.
        app.onCreate();
        waitForServerAnswers();
        assertEquals(2, logged("registerUserIfNotYetRegistered onUserRegistrationSuccessful"));
        assertEquals(firstId, saved(UserRegistrationManager.USER_REGISTRATION_ID));

        // The server never issued this id, so updateAppVersion answers 404, and its error text
        // follows the colon in the failure log.
        FbbUtils.saveToSharedPreferences(app, UserRegistrationManager.USER_REGISTRATION_ID, "nobody");
        app.onCreate();
        waitForServerAnswers();
        assertEquals(1, logged("checkAndSyncCurrentAppVersionWithServer onUpdateUserRegistrationCurrentAppVersionFailed : unknown userId: nobody"));
    }

    @Test
    public void crashIsSavedAsJsonAndTheTextLogAppends() throws Exception {
        // Saving is synchronous, so the report can be read back at once without waiting.
        ExceptionManager.setLatestUnCaughtExceptionDetails(app, new IllegalStateException("boom"), "main thread");
        JSONObject report = new JSONObject(saved(ExceptionManager.LAST_EXCEPTION_SHARED_PREFS));
        assertEquals("java.lang.IllegalStateException: boom", report.getString("exception"));
        assertEquals("main thread", report.getString("threadDetails"));

        FbbUtils.logToTextFile("MyApplication", "first");
        FbbUtils.logToTextFile("MyApplication", "second");
        String text = new String(Files.readAllBytes(new File(app.getFilesDir(), "fbb_log.txt").toPath()));
        // (?s) lets .* span the date prefix and line breaks. The match shows that the second call
        // added a line after the first instead of overwriting it.
        assertTrue(text.matches("(?s).* MyApplication : first\n.* MyApplication : second\n"));
    }

    @Test
    public void savedCrashIsClearedAtTheNextStartOnlyOnceTheServerAcceptsIt() throws Exception {
        ExceptionManager.setLatestUnCaughtExceptionDetails(app, new RuntimeException("crash"), "main");
        // This start posts the saved crash, and the removal follows the 2xx answer.
        app.onCreate();
        waitForServerAnswers();
        assertNull(saved(ExceptionManager.LAST_EXCEPTION_SHARED_PREFS));

        // The server refuses an empty report, so it stays saved.
        FbbUtils.saveToSharedPreferences(app, ExceptionManager.LAST_EXCEPTION_SHARED_PREFS, "");
        app.onCreate();
        waitForServerAnswers();
        // Still an empty string, not null: the 400 answer made postToServer throw, so the removal
        // never ran.
        assertEquals("", saved(ExceptionManager.LAST_EXCEPTION_SHARED_PREFS));
    }

    /**
     * Sets the total memory Robolectric reports, in bytes, then recomputes the tier. For example,
     * 2400 MB gives 2400 * 1024 * 1024 = 2516582400 bytes, and the long arithmetic keeps this from
     * overflowing an int.
     */
    private void assertTierForRam(long ramInMb, PhonePerformanceType expected) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.totalMem = ramInMb * 1024 * 1024;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memoryInfo);
        app.initializeDeviceDetails();
        assertEquals(expected, FbbApplication.getCurrentPhonePerformanceType());
    }

    @Test
    public void deviceProfilePicksTheTierFromRamAndFillsScreenInfoLazily() {
        // The switch to DOUBLE_EXCELLENT lies between 2399 and 2400 MB; 1800, 1300 and 512 sample
        // the lower tiers.
        assertTierForRam(2400, PhonePerformanceType.DOUBLE_EXCELLENT);
        assertTierForRam(2399, PhonePerformanceType.EXCELLENT);
        assertTierForRam(1800, PhonePerformanceType.EXCELLENT);
        assertTierForRam(1300, PhonePerformanceType.VERY_GOOD);
        assertTierForRam(512, PhonePerformanceType.GOOD);

        // Nulling the field makes the getter fill it again, and the result must be the very
        // display-metrics object from the resources.
        FbbApplication.deviceScreenInfo = null;
        assertSame(app.getResources().getDisplayMetrics(), FbbApplication.getDeviceScreenInfo());
    }

    @Test
    public void permissionsAreGrantedOnlyWhenBothReadAndWriteAre() {
        // Granting both gives true, and revoking write alone is enough for false.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(FbbApplication.arePermissionsAlreadyGranted(app));
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(FbbApplication.arePermissionsAlreadyGranted(app));
    }

    @Test
    public void profileDataCacheIsMarkedAvailableThenResetThenExpired() {
        long before = FbbUtils.getCurrentTimestamp();
        // Marking the cache available also records a last-sync time no earlier than the start of
        // the test.
        FbbApplication.setAsLatestProfileDataCacheAvailable(app);
        assertTrue(FbbApplication.isLatestProfileDataInCache());
        assertTrue(FbbApplication.getLatestProfileDataLastSyncedAt(app) >= before);
        // After the reset, the last-sync time reads 0; marking the cache expired then turns the
        // in-cache flag off.
        FbbApplication.resetSyncLatestProfileDataTimeout(app);
        assertEquals(0, FbbApplication.getLatestProfileDataLastSyncedAt(app));
        FbbApplication.setAsLatestProfileDataCacheExpired();
        assertFalse(FbbApplication.isLatestProfileDataInCache());
    }

    @Test
    public void updateDetailsAreKeptOnlyWhenTheVersionHasChanged() throws Exception {
        waitForServerAnswers(); // so the start's own sync can't land in between
        JSONObject changed = new JSONObject().put("hasVersionChanged", true);
        // The three cases are false, a missing key and null itself. Each is set right after a kept
        // true value, so a leftover value would show up as a failure.
        for (JSONObject other : new JSONObject[]{new JSONObject().put("hasVersionChanged", false), new JSONObject(), null}) {
            FbbApplication.setNewUpdateAvailableForAppDetails(changed);
            assertSame(changed, FbbApplication.getNewUpdateAvailableForAppDetails());
            FbbApplication.setNewUpdateAvailableForAppDetails(other);
            assertNull(FbbApplication.getNewUpdateAvailableForAppDetails());
        }
    }
}
