package com.velrotia.cachecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs an app with the given label and cache size on the device; returns its stats. */
    static PackageStats install(String pkg, String label, long cacheSize) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags |= ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats(pkg);
        stats.cacheSize = cacheSize;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
        return stats;
    }

    /** Lets real time pass (worker threads, timers) and runs the main looper until the condition holds. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.call());
    }

    static MainActivity start() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.ln_layout_action_bottom).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void scanListsBigCache() throws Exception {
        install("com.example.big", "Big", 5_000_000);
        install("com.example.small", "Small", 1_000);
        int total = app.getPackageManager().getInstalledApplications(0).size();

        MainActivity activity = start();

        ListView list = (ListView) activity.findViewById(R.id.listView_cacheApp);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("com.example.big", ((com.velrotia.cachecleaner.Adapter.CacheApp) list.getAdapter().getItem(0)).pkName);
        assertEquals(total + "/" + total, ((TextView) activity.findViewById(R.id.txt_progress_bar_total)).getText().toString());
    }
}
