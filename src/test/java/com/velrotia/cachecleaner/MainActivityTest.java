/*
 * Tests MainActivity's scan, clean, reload, store link, share, settings, drawer and ad areas under
 * Robolectric, and holds static helpers the service test reuses. install and setStats register
 * packages with chosen cache sizes in the shadow package manager. grant and the denyPermissions
 * calls decide whether ShadowDeviceStorage answers sizes and clearing or throws SecurityException.
 * start builds the activity and waits for the bottom action bar to show, which the tests treat as
 * the end of the first scan. waitUntil mixes real sleeps with looper time because size answers and
 * timers arrive from elsewhere. tap lets a button's fade run out, since the action starts when the
 * animation ends.
 */
package com.velrotia.cachecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This app's own package: the scan test gives it the largest cache to check it is left out,
     * and both store links end with it.
     */
    private static final String PKG = "com.velrotia.cachecleaner";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantManifestPermissions() {
        grant();
    }

    /** The device grants the size and clear permissions that the manifest asks for. */
    static void grant() {
        // ShadowDeviceStorage enforces GET_PACKAGE_SIZE on size requests and CLEAR_APP_CACHE on
        // freeStorageAndNotify, so without this grant both throw SecurityException.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_PACKAGE_SIZE, Manifest.permission.CLEAR_APP_CACHE);
    }

    /** Installs an app with the given label and cache size on the device; returns its stats. */
    static PackageStats install(String pkg, String label, long cacheSize) {
        // Marked installed and given a plain label, which the rows are expected to show as the app
        // name.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags |= ApplicationInfo.FLAG_INSTALLED;
        return setStats(info, cacheSize);
    }

    static PackageStats setStats(PackageInfo info, long cacheSize) {
        // Also used on an already installed package (this app) to give it a cache; the returned
        // object is the one ShadowDeviceStorage later zeroes, so callers can read its size after a
        // clean.
        PackageStats stats = new PackageStats(info.packageName);
        stats.cacheSize = cacheSize;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
        return stats;
    }

    /** Lets real time pass (worker threads, timers) and runs the main looper until the condition holds. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // At most 100 rounds of a 50 ms sleep plus 50 ms of looper time, about 5 seconds; the
        // final assert fails if the condition still does not hold.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.call());
    }

    static MainActivity start() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test therefore begins after a full first scan.
        waitUntil(() -> activity.findViewById(R.id.ln_layout_action_bottom).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static ListAdapter rows(MainActivity activity) {
        return ((ListView) activity.findViewById(R.id.listView_cacheApp)).getAdapter();
    }

    private static String rowText(MainActivity activity, int position, int id) {
        // Builds the row view afresh, with no recycled view and no parent.
        View row = rows(activity).getView(position, null, null);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a bottom button; its fade runs to the end, which starts the button's action. */
    private static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // 500 ms of looper time lets the fade finish, and its end starts the action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps Clean: the "Please wait" dialog shows, and closes when the device has answered. */
    private static void clean(MainActivity activity) throws Exception {
        tap(activity, R.id.ln_layout_cleaner);
        // The latest dialog must be showing right after the tap; the wait ends when the device's
        // answer closes it.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitUntil(() -> !dialog.isShowing());
    }

    private static boolean visible(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void scanListsCachesFromHundredThousandBytesLargestFirstWithoutThisApp() throws Exception {
        PackageManager pm = app.getPackageManager();
        // This app gets 9,000,000 bytes, the largest cache of all, yet must not be listed.
        setStats(shadowOf(pm).getInternalMutablePackageInfo(PKG), 9_000_000);
        // 100,000 bytes is listed while 99,999 is not, since hiding tiny caches is on by default.
        install("com.example.edge", "Edge", 100_000);
        install("com.example.big", "Big", 5_000_000);
        install("com.example.tiny", "Tiny", 99_999);
        // Counted before start and including the runtime's own packages, so the progress text must
        // read total/total: every app is asked, listed or not.
        int total = pm.getInstalledApplications(0).size();

        final MainActivity activity = start();

        // Two rows, largest first: Big at 5,000,000 bytes, then Edge.
        assertEquals(2, rows(activity).getCount());
        assertEquals("Big", rowText(activity, 0, R.id.txt_app_name));
        assertEquals(Formatter.formatFileSize(activity, 5_000_000), rowText(activity, 0, R.id.txt_cache_size));
        assertEquals("Edge", rowText(activity, 1, R.id.txt_app_name));
        assertEquals(total + "/" + total, ((TextView) activity.findViewById(R.id.txt_progress_bar_total)).getText().toString());
        assertFalse(visible(activity, R.id.ln_layout_text_progress_bar));
        // The bar reaches 100 only later, hence the wait.
        waitUntil(() -> ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress() == 100);

        // Once the package manager no longer knows Edge, its row is expected to fall back to the
        // package name.
        shadowOf(pm).removePackage("com.example.edge");
        assertEquals("com.example.edge", rowText(activity, 1, R.id.txt_app_name));
    }

    @Test
    public void scanEndsWhenTheDeviceRefusesSizes() throws Exception {
        // ShadowDeviceStorage now throws on every size request; the scan must still end and count
        // every app.
        shadowOf(app).denyPermissions(Manifest.permission.GET_PACKAGE_SIZE);
        int total = app.getPackageManager().getInstalledApplications(0).size();

        MainActivity activity = start();

        assertEquals(total + "/" + total, ((TextView) activity.findViewById(R.id.txt_progress_bar_total)).getText().toString());
    }

    @Test
    public void scanListsTinyCachesWhenSavedSettingSaysSo() throws Exception {
        install("com.example.tiny", "Tiny", 10);
        SharedPreferencesActivity settings = Robolectric.buildActivity(SharedPreferencesActivity.class).setup().get();
        // The box starts checked, so one click unchecks it; saving through the menu writes
        // hide_tiny_cache false before MainActivity starts, and the 10-byte cache is listed.
        settings.findViewById(R.id.cb_tiny_size).performClick();
        shadowOf(settings).clickMenuItem(R.id.action_preference_save);

        MainActivity activity = start();

        assertEquals(1, rows(activity).getCount());
        assertEquals("Tiny", rowText(activity, 0, R.id.txt_app_name));
    }

    @Test
    public void cleanEmptiesListBehindDialog() throws Exception {
        install("com.example.big", "Big", 5_000_000);
        MainActivity activity = start();

        // ShadowDeviceStorage zeroes every cache on the main looper and answers succeeded; the
        // list must then be empty with the no-cache text visible.
        clean(activity);

        assertEquals(0, rows(activity).getCount());
        assertTrue(visible(activity, R.id.txt_no_cache));
    }

    @Test
    public void cleanRefusedByTheDeviceClosesDialogAndKeepsList() throws Exception {
        install("com.example.big", "Big", 5_000_000);
        MainActivity activity = start();
        // Denied after the scan, so Big is listed but freeStorageAndNotify throws; the dialog must
        // still close and the row stay.
        shadowOf(app).denyPermissions(Manifest.permission.CLEAR_APP_CACHE);

        clean(activity);

        assertEquals(1, rows(activity).getCount());
        assertFalse(visible(activity, R.id.txt_no_cache));
    }

    @Test
    public void cleanWithEmptyListOnlyToasts() throws Exception {
        MainActivity activity = start();

        // With nothing listed, Clean must only show the no_cache toast and open no dialog.
        tap(activity, R.id.ln_layout_cleaner);

        assertEquals(activity.getString(R.string.no_cache), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void reloadScansTheNewState() throws Exception {
        install("com.example.big", "Big", 5_000_000);
        final MainActivity activity = start();
        // Installed after the first scan, so only a reload can find it; at 7,000,000 bytes it must
        // come first.
        install("com.example.other", "Other", 7_000_000);

        tap(activity, R.id.ln_layout_reload);
        waitUntil(() -> visible(activity, R.id.ln_layout_action_bottom));

        assertEquals(2, rows(activity).getCount());
        assertEquals("Other", rowText(activity, 0, R.id.txt_app_name));
    }

    @Test
    public void reloadWhileAnEarlierScanIsAnsweredStartsOver() throws Exception {
        install("com.example.big", "Big", 5_000_000);
        final MainActivity activity = start();
        final View reload = activity.findViewById(R.id.ln_layout_reload);
        // performClick starts the fade, then onAnimationEnd is called directly so the reload runs
        // at once instead of waiting for the animation.
        final Runnable reloadNow = () -> {
            reload.performClick();
            activity.onAnimationEnd(null);
        };
        final Handler main = new Handler(Looper.getMainLooper());

        reloadNow.run();
        // Runs once the scan has asked every app: reloads before the answers come, and again once
        // they have come but are not yet handled.
        main.post(() -> {
            reloadNow.run();
            main.post(reloadNow);
        });
        waitUntil(() -> visible(activity, R.id.ln_layout_action_bottom));

        // However the reloads overlap, Big must appear once and not as one row per scan.
        assertEquals(1, rows(activity).getCount());
        assertEquals("Big", rowText(activity, 0, R.id.txt_app_name));
    }

    @Test
    public void reloadRightAfterCleanDoesNotScan() throws Exception {
        install("com.example.big", "Big", 5_000_000);
        MainActivity activity = start();
        clean(activity);
        // At 7,000,000 bytes a scan would list this package, so an empty list shows no scan ran.
        install("com.example.other", "Other", 7_000_000);

        tap(activity, R.id.ln_layout_reload);
        // Runs only tasks already due, with no extra looper time.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, rows(activity).getCount());
        assertEquals(activity.getString(R.string.no_cache), ShadowToast.getTextOfLatestToast());
        // After this reload the medium ad area shows and the small one stays hidden.
        assertTrue(visible(activity, R.id.ln_layout_medium_ads));
        assertFalse(visible(activity, R.id.ln_layout_small_ads));
    }

    @Test
    public void favoriteOpensStorePage() throws Exception {
        MainActivity activity = start();

        tap(activity, R.id.ln_layout_favorite);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + PKG, web.getDataString());

        // Once the store app's package is installed, the same tap must give a market: link instead
        // of the web page.
        install("com.android.vending", "Store", 0);
        tap(activity, R.id.ln_layout_favorite);
        assertEquals("market://details?id=" + PKG, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void drawerShareSendsStoreLink() throws Exception {
        MainActivity activity = start();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);

        // Called directly with the menu item, without opening the drawer.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_share));

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://play.google.com/store/apps/details?id=" + PKG, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsOpenFromMenuAndDrawer() throws Exception {
        MainActivity activity = start();
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SharedPreferencesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_setting));
        assertEquals(SharedPreferencesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesOpenDrawerFirst() throws Exception {
        MainActivity activity = start();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);

        activity.onBackPressed();
        // The close animates through the drawer's scroller: each round advances 16 ms of looper
        // time and calls computeScroll, for up to 100 rounds.
        for (int i = 0; i < 100 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }

        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Back must only close the drawer, not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void adsShowOnlineAndHideOffline() throws Exception {
        MainActivity online = start();
        // AdView's loadAd answers loaded while the connectivity manager reports an active network,
        // as Robolectric's does by default.
        assertTrue(visible(online, R.id.ln_layout_small_ads));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network loadAd answers onAdFailedToLoad, and both ad areas must stay
        // hidden.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity offline = start();
        assertFalse(visible(offline, R.id.ln_layout_small_ads));
        assertFalse(visible(offline, R.id.ln_layout_medium_ads));
    }
}
