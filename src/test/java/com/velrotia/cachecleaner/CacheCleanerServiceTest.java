/*
 * Drives CacheCleanerService under Robolectric in its two saved modes, auto clear and cache
 * reminder, and checks which notification a pass posts and whether the installed app's cache size
 * changes. Each test installs a package with a 60 MB cache through MainActivityTest.install and
 * writes the preferences with save. It then sets which package is in front and starts the service
 * from the intent MainActivity hands out. onlyNotification and settle pump the main looper between
 * real sleeps, so answers posted from other threads still run. The last test reads the thresholds
 * straight from the service's fields.
 */
package com.velrotia.cachecleaner;

import static com.velrotia.cachecleaner.MainActivityTest.grant;
import static com.velrotia.cachecleaner.MainActivityTest.install;
import static com.velrotia.cachecleaner.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageStats;
import android.os.Looper;
import android.text.format.Formatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheCleanerServiceTest {
    /**
     * 60 × 1024 × 1024 = 62,914,560 bytes; assertNothingHappens compares against it, so a pass
     * that clears (stats set to 0) fails that check.
     */
    private static final long CACHE = 60L * 1024 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Set only by startService; the threshold test builds its own service and leaves this null,
     * hence the check in stopService.
     */
    private ServiceController<CacheCleanerService> controller;

    @Before
    public void grantManifestPermissions() {
        grant();
    }

    @After
    public void stopService() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Writes all six keys the settings screen saves; remind_auto_clear and hide_tiny_cache are
     * fixed at true, so only the two modes and their spinner indices vary per test. commit writes
     * synchronously, so the values are on disk before the service starts.
     */
    private void save(boolean autoClear, boolean remindCache, int autoClearIndex, int remindIndex) {
        app.getSharedPreferences(CacheCleanerService.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("auto_clear", autoClear)
                .putInt("auto_clear_value", autoClearIndex)
                .putBoolean("remind_auto_clear", true)
                .putBoolean("remind_cache_size", remindCache)
                .putInt("remind_cache_size_value", remindIndex)
                .putBoolean("hide_tiny_cache", true)
                .commit();
    }

    private void inFront(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        // Robolectric's ActivityManager then reports one running task whose top activity belongs
        // to pkg; tests pass either another package or this app's own.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Starts the service from the intent that MainActivity hands to startService. */
    private void startService() throws Exception {
        // start builds MainActivity and waits for its first scan; the test expects that activity
        // to have asked for the service, and getNextStartedService hands back that intent.
        start();
        Intent intent = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and startId 1, so onStartCommand runs as for a plain
        // first start.
        controller = Robolectric.buildService(CacheCleanerService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Runs the main looper task by task until the pass posts a notification, and returns it. Once
     * that one is dismissed, the rest of the pass must post no other.
     */
    private Notification onlyNotification() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Up to 1000 rounds: an idle looper gets a 10 ms sleep so background threads can post,
        // otherwise one task runs, so the loop stops right after the task that posts the first
        // notification.
        for (int i = 0; i < 1000 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Exactly one: two notifications posted within one task fail here.
        assertEquals(1, all.size());
        // Cancelling then settling runs the rest of the pass, so any later notification shows up
        // in the empty check below.
        nm.cancelAll();
        settle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        return all.get(0);
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private void settle() throws Exception {
        // Ten rounds of a 50 ms real sleep followed by idling the main looper, about half a second
        // in all.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void assertNothingHappens(PackageStats stats) throws Exception {
        settle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // The stats object is the one ShadowDeviceStorage zeroes when caches are freed, so an
        // unchanged 62,914,560 means nothing was cleared.
        assertEquals(CACHE, stats.cacheSize);
    }

    @Test
    public void autoClearCleansAndNotifies() throws Exception {
        PackageStats stats = install("com.example.big", "Big", CACHE);
        // Auto clear on at index 0, reminder off; the test expects a 60 MB cache to be over the
        // index-0 threshold.
        save(true, false, 0, 1);
        inFront("com.example.other");

        startService();

        Notification notification = onlyNotification();
        // Built with the same Formatter call, so the expectation matches whatever text the runtime
        // gives for 62,914,560 bytes.
        assertEquals(Formatter.formatFileSize(app, CACHE) + " cache have been cleaned", title(notification));
        assertEquals(0, stats.cacheSize);
        // The notification's content intent is expected to open MainActivity.
        notification.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sizeReminderNotifiesFoundCache() throws Exception {
        PackageStats stats = install("com.example.big", "Big", CACHE);
        // Reminder alone on at index 0, which the threshold test maps to 50 MB, so the 60 MB cache
        // is over it.
        save(false, true, 1, 0);
        inFront("com.example.other");

        startService();

        assertEquals(Formatter.formatFileSize(app, CACHE) + " cache have been found", title(onlyNotification()));
        // Reminding must not clear: the cache keeps all 60 MB.
        assertEquals(CACHE, stats.cacheSize);
    }

    @Test
    public void nothingHappensWhileThisAppIsInFront() throws Exception {
        PackageStats stats = install("com.example.big", "Big", CACHE);
        save(true, false, 0, 1);
        // Same settings as the clearing test, but with this app in front no notification or
        // clearing is expected.
        inFront(app.getPackageName());

        startService();

        assertNothingHappens(stats);
    }

    @Test
    public void nothingIsMeasuredWithBothModesOff() throws Exception {
        PackageStats stats = install("com.example.big", "Big", CACHE);
        save(false, false, 0, 0);
        inFront("com.example.other");

        startService();

        assertNothingHappens(stats);
    }

    @Test
    public void thresholdsFollowSavedIndexAndModesExclude() {
        // get() without create, so onCreate never runs; loadSharedPreferences is called by hand
        // instead.
        CacheCleanerService service = Robolectric.buildService(CacheCleanerService.class).get();

        // Both modes saved on: the service is expected to keep auto clear and treat the reminder
        // as off, as the settings screen does.
        save(true, true, 4, 0);
        service.loadSharedPreferences();
        assertTrue(service.b_auto_clear);
        assertFalse(service.b_remind_cache_size);
        // Auto clear index 4 maps to 1 GB = 1,073,741,824 bytes.
        assertEquals(1024L * 1024 * 1024, service.value_auto_clear);
        // With the reminder off, index 0 still yields 100 MB, not the 50 MB it maps to when the
        // reminder is on.
        assertEquals(100L * 1024 * 1024, service.value_remind_cache);

        save(false, true, 4, 0);
        service.loadSharedPreferences();
        // Reminder alone on with index 0 gives 50 MB = 52,428,800 bytes.
        assertEquals(50L * 1024 * 1024, service.value_remind_cache);
    }
}
