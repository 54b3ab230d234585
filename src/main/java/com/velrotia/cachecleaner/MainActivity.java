/*
 * Scans every installed app for its code, data and cache sizes through PackageManager methods
 * looked up by reflection, lists the apps whose cache passes a size threshold, largest first, and
 * can ask the system to free cache storage. One main-thread Handler is the hub: binder callbacks
 * and worker threads post numbered messages to it, and only its cases change the list, the
 * progress counters and the bottom layouts. A scan begins in setStartAttr, which resets the
 * counters and sends the start message; the handler loads the app list, and getpackageSize fires
 * one size query per app. Each callback then posts a progress message and, when the cache is large
 * enough, a result message. Button taps only start an animation, and the chosen action runs when
 * it ends. Ad areas are shown only while check_connection, refreshed by checkNetworkConnection, is
 * true.
 */
package com.velrotia.cachecleaner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.velrotia.cachecleaner.Adapter.CacheApp;
import com.velrotia.cachecleaner.Adapter.CacheCleanerCustomAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the drawer's item listener and as the listener of all three button animations, so the
 * end of any button's fade starts the action recorded in mAction.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, Animation.AnimationListener {

    /**
     * Started once in onCreate, right after the first scan is requested.
     */
    Intent cacheService;
    Intent networkConnection;

    /**
     * Last tapped bottom button, one of the LAYOUT_ codes, or 0 after setStartAttr resets it;
     * buttonAnimationClick reads it when the animation ends, not when the tap happens.
     */
    private int mAction;
    ProgressBar progressBar;
    private LinearLayout ln_layout_text_progress_bar, ln_layout_action_bottom;
    private LinearLayout ln_layout_reload;
    private LinearLayout ln_layout_cleaner;
    private LinearLayout ln_layout_favorite;
    private LinearLayout ln_layout_ads_small;
    private LinearLayout ln_layout_ads_medium;
    /**
     * Scan progress as a whole percentage from 0 to 100. The handler writes it, and the
     * startProgressBar thread polls it and stops once it reaches 100.
     */
    private int count_app = 0;
    private TextView txt_progressBarTotal;
    private TextView txt_no_cache;
    Animation animation_reload;
    Animation animation_clear;
    Animation animation_favorite;

    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Count of apps whose size query has reported or failed in the current scan; compared with
     * total_apps to detect the end of the scan.
     */
    private int temp_apps = 0;
    /**
     * Number of installed apps in the current scan, set in PKG_CACHE_SIZE_START and zeroed by
     * setStartAttr beforehand.
     */
    private int total_apps;
    /**
     * True while a scan runs; handleBottomLayout shows the progress text when true and the action
     * buttons when false.
     */
    private boolean actionLoad = true;
    /**
     * Set false for about three seconds after a clean completes; while false, setStartAttr shows
     * the "no cache" text instead of starting a new scan.
     */
    private boolean reloadDelay = true;
    /**
     * Shown when cleaning starts and dismissed in the PKG_CACHE_CLEANER case, whether or not the
     * clean succeeded.
     */
    private ProgressDialog cleanerCacheDialog = null;
    private List<ApplicationInfo> appsList;
    private CacheCleanerCustomAdapter cacheCleanerCustomAdapter;
    /**
     * Rows shown in the list. The adapter is built on this same list object, so clearing or adding
     * here followed by notifyDataSetChanged is what refreshes the view.
     */
    private ArrayList<CacheApp> cacheApps = new ArrayList<CacheApp>();
    private ListView listView_cacheApp;
    /**
     * Per-scan size data keyed by package name; each value is a map built by createMapEntry.
     */
    private Map<String, Map<String, ?>> hashmapAdapterMap;
    /**
     * Mirrors the hide_tiny_cache preference loaded in loadSharedPreferences and decides the
     * threshold in cache_tiny.
     */
    private boolean checkbox_size_tiny = true;
    /**
     * Minimum cache size, in bytes, for an app to be listed: 100000 when tiny caches are hidden,
     * otherwise 0.
     */
    private long cache_tiny = 0;
    private Method mFreeStorageAndNotifyMethod;
    /**
     * This app's package name, set in onCreate and used to build the store and share links.
     */
    private String app_pk_name = "";
    /**
     * Starts true and is refreshed on start and resume; every place that shows an ad area checks
     * it first.
     */
    private boolean check_connection = true;
    /**
     * Own package name, so this app is left out of the results in cachePackState.
     */
    private String this_package_name;
    /**
     * Codes stored in mAction by the three bottom buttons.
     */
    private static final int LAYOUT_RELOAD = 1;
    private static final int LAYOUT_CLEANER = 2;
    private static final int LAYOUT_FAVORITE = 3;
    private static final String TAG = "Main Activity";
    private static final String KEY_APP_NAME = "ApplicationName";
    private static final String KEY_APP_ICON = "ApplicationIcon";
    /**
     * The two keys of every entry built by createMapEntry, read back in PKG_CACHE_SIZE_DONE.
     */
    private static final String KEY_APP_SIZE = "ApplicationSize";
    private static final String KEY_APP_CACHE_SIZE = "ApplicationCacheSize";
    private static final String KEY_APP_DESC = "ApplicationDescription";
    /**
     * Bundle keys: the first holds the boolean clean result, the second the package name of a scan
     * result.
     */
    private static final String CACHE_CLEANER_PKNAME = "CacheCleanerPackageName";
    private static final String APP_PKNAME = "PackageName";
    /**
     * Message codes: start a scan, add one result row, finish a clean, count one app toward
     * progress.
     */
    private static final int PKG_CACHE_SIZE_START = 1;
    private static final int PKG_CACHE_SIZE_DONE = 2;
    private static final int PKG_CACHE_CLEANER = 3;
    private static final int PKG_COUNT_PROGRESS = 4;
    /**
     * Built along with the activity on the main thread, so handleMessage always runs there; this
     * is why the counters, list and views can be changed in its cases without further locking.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle temp_bundle = null;
            boolean cache_cleaned = false;
            PackageManager pm = getPackageManager();
            switch (msg.what) {
                case PKG_CACHE_SIZE_START:
                    // The scan covers every app in this list; its size is the denominator for all
                    // progress messages of this scan.
                    appsList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    total_apps = appsList.size();
                    // A fresh map per scan, safe for the binder threads that fill it. Each
                    // PKG_CACHE_SIZE_DONE reads back the entry that cachePackState stored under the
                    // same package name.
                    hashmapAdapterMap = new ConcurrentHashMap<String, Map<String, ?>>();
                    if (appsList.size() != 0) {
                        // Only sends the queries; the answers arrive later as separate messages on
                        // this same handler.
                        getpackageSize();
                    }
                    break;
                // The entry is always put into hashmapAdapterMap before this message is sent, so
                // the lookup by package name finds it, unless a newer scan has replaced the map:
                // then the answer belongs to the earlier scan and is skipped.
                case PKG_CACHE_SIZE_DONE:
                    temp_bundle = msg.getData();
                    CacheApp cacheApp = new CacheApp();
                    String pk_name = temp_bundle.getString(APP_PKNAME);
                    if (pk_name != "" && hashmapAdapterMap.get(pk_name) != null) {
                        // Copies the stored entry into a TreeMap; the casts match the Long values
                        // that createMapEntry stores.
                        Map<String, Object> newValue = new TreeMap<String, Object>(hashmapAdapterMap.get(pk_name));
                        cacheApp.pkName = pk_name;
                        cacheApp.cacheSize = (Long) newValue.get(KEY_APP_CACHE_SIZE);
                        cacheApp.totalSize = (Long) newValue.get(KEY_APP_SIZE);
                        cacheApps.add(cacheApp);
                        // Sorts and refreshes after every single result, so the list stays ordered
                        // by cache size while the scan is running.
                        setAdapter();
                    }
                    break;
                // Sent by the freeStorageAndNotify observer with the flag set to whether the system
                // succeeded, and with it false when the call itself failed. On success it empties
                // the list, shows the "no cache" text and, when online, swaps the small ad for the
                // medium one.
                case PKG_CACHE_CLEANER:
                    // An empty bundle, as sent from the failure paths, has no such key, so
                    // getBoolean returns false and the list is kept.
                    cache_cleaned = msg.getData().getBoolean(CACHE_CLEANER_PKNAME);
                    if (cache_cleaned) {
                        cacheApps.clear();
                        cacheCleanerCustomAdapter.notifyDataSetChanged();
                        txt_no_cache.setVisibility(TextView.VISIBLE);
                        if (check_connection) {
                            ln_layout_ads_small.setVisibility(LinearLayout.GONE);
                            ln_layout_ads_medium.setVisibility(LinearLayout.VISIBLE);
                        }
                    }
                    cleanerCacheDialog.dismiss();
                    // Blocks rescans until the thread below flips it back after 3000 ms; a reload
                    // tap in that window only shows the "no cache" text.
                    reloadDelay = false;

                    // allow reloading again after a short pause
                    new Thread() {
                        public void run() {
                            super.run();
                            try {
                                sleep(3000);
                            } catch (Exception e) {
                            }
                            reloadDelay = true;
                        }
                    }.start();
                    break;
                case PKG_COUNT_PROGRESS:
                    // Percentage of apps whose stats have arrived, using integer division. For
                    // example, 37 of 150 gives 3700 / 150 = 24. It reaches 100 only when temp_apps
                    // equals total_apps, and that value also ends the startProgressBar loop. Counted
                    // here on the main thread, once per message.
                    temp_apps++;
                    count_app = temp_apps * 100 / total_apps;
                    String str_progress = temp_apps+"/"+total_apps;
                    txt_progressBarTotal.setText(str_progress);
                    if (temp_apps == total_apps) {
                        // All apps have reported: after 200 ms the action buttons replace the
                        // progress text.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                actionLoad = false;
                                handleBottomLayout();
                            }
                        }, 200);
                    }else if (temp_apps+5 >= total_apps){
                        // Fallback when within five apps of the end, so the buttons appear after
                        // three seconds even if the last few callbacks never come. For a total of
                        // 150, each message that brings temp_apps to 145 through 149 schedules one
                        // such run.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                actionLoad = false;
                                handleBottomLayout();
                            }
                        }, 3000);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Read before any scan starts, because cachePackState compares every reported package
        // against it.
        this_package_name = getApplicationContext().getPackageName();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        listView_cacheApp = (ListView) findViewById(R.id.listView_cacheApp);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        txt_progressBarTotal = (TextView) findViewById(R.id.txt_progress_bar_total);
        txt_no_cache = (TextView) findViewById(R.id.txt_no_cache);
        ln_layout_text_progress_bar = (LinearLayout) findViewById(R.id.ln_layout_text_progress_bar);
        ln_layout_action_bottom = (LinearLayout) findViewById(R.id.ln_layout_action_bottom);
        ln_layout_reload = (LinearLayout) findViewById(R.id.ln_layout_reload);
        ln_layout_cleaner = (LinearLayout) findViewById(R.id.ln_layout_cleaner);
        ln_layout_favorite = (LinearLayout) findViewById(R.id.ln_layout_favorite);
        ln_layout_ads_small = (LinearLayout) findViewById(R.id.ln_layout_small_ads);
        ln_layout_ads_medium = (LinearLayout) findViewById(R.id.ln_layout_medium_ads);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Links the toolbar's drawer icon to the drawer's open and close state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Three separate instances of the same fade, each with this activity as listener;
        // onAnimationEnd does not tell them apart, since mAction already says which button was
        // tapped.
        animation_reload = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha);
        animation_clear = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha);
        animation_favorite = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha);
        animation_reload.setAnimationListener(this);
        animation_clear.setAnimationListener(this);
        animation_favorite.setAnimationListener(this);

        // Each tap only records its action and plays the fade; the work happens in onAnimationEnd.
        ln_layout_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAction = LAYOUT_RELOAD;
                ln_layout_reload.startAnimation(animation_reload);
            }
        });


        ln_layout_cleaner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAction = LAYOUT_CLEANER;
                ln_layout_cleaner.startAnimation(animation_clear);
            }
        });

        ln_layout_favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAction = LAYOUT_FAVORITE;
                ln_layout_favorite.startAnimation(animation_favorite);
            }
        });

        // Loaded before setStartAttr so the tiny-cache setting is in place before the first scan's
        // callbacks read it.
        loadSharedPreferences();

        cacheService = new Intent(this, CacheCleanerService.class);
        app_pk_name = getPackageName();
        // Starts the first scan right away; reloadDelay is still true here.
        setStartAttr();
        startService(cacheService);
        // Ad visibility is then driven by the ad listener and by the connection checks.
        googleAdsSmall();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes check_connection each time the activity becomes visible; offline, both ad
        // areas are hidden.
        checkNetworkConnection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkNetworkConnection();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings menu item opens the same preferences screen as the drawer entry.
        if (id == R.id.action_settings) {
            Intent i = new Intent(this, SharedPreferencesActivity.class);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        switch (id) {
            case R.id.nav_setting:
                Intent i = new Intent(this, SharedPreferencesActivity.class);
                startActivity(i);
                break;
            case R.id.nav_share:
                shareApp();
                break;
            case R.id.nav_rate:
                rateApp();
                break;
        }

        // The drawer is closed after any item, and true marks the selection as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Polls count_app every 100 ms on a separate thread and posts its value to the bar on the UI
     * thread. The loop ends when the value reaches 100, so setStartAttr sets it to 0 before
     * calling this.
     */
    public void startProgressBar() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                    while (count_app < 100) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        progressBar.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(count_app);
                            }
                        });
                    }
            }
        }).start();
    }

    /**
     * Drops queued start, result, cleaner and progress messages from an earlier run before a new
     * scan begins.
     */
    private void clearMessages() {
        // Removing these before a new scan keeps old progress messages from counting toward the
        // new total.
        synchronized (handler) {
            handler.removeMessages(PKG_CACHE_SIZE_START);
            handler.removeMessages(PKG_CACHE_SIZE_DONE);
            handler.removeMessages(PKG_CACHE_CLEANER);
            handler.removeMessages(PKG_COUNT_PROGRESS);
        }
    }

    private void sendMessageToHandler(int msgId) {
        synchronized (handler) {
            handler.sendEmptyMessage(msgId);
        }
    }

    /**
     * With a delay of 0 the message is queued at once; otherwise after that many milliseconds.
     */
    private void sendMessageToHandler(int msgId, Bundle data, long delayMillis) {
        synchronized (handler) {
            Message m = handler.obtainMessage(msgId);
            m.setData(data);
            if (delayMillis == 0) {
                handler.sendMessage(m);
            } else {
                handler.sendMessageDelayed(m, delayMillis);
            }
        }
    }

    /**
     * Puts the value in arg1; the handler cases read their data from the bundle instead.
     */
    private void sendMessageToHandler(int msgId, int arg1) {
        synchronized (handler) {
            Message m = handler.obtainMessage(msgId);
            m.arg1 = arg1;
            handler.sendMessage(m);
        }
    }


    /**
     * Loads the small banner. When it loads, the medium banner is requested as well and the small
     * area is shown; when it fails, both areas are hidden.
     */
    public void googleAdsSmall() {
        AdView mAdViewSmall = (AdView) findViewById(R.id.adViewSmall);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdViewSmall.loadAd(adRequest);
        mAdViewSmall.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                googleAdsMedium();
                ln_layout_ads_medium.setVisibility(LinearLayout.GONE);
                ln_layout_ads_small.setVisibility(LinearLayout.VISIBLE);
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                ln_layout_ads_medium.setVisibility(LinearLayout.GONE);
                ln_layout_ads_small.setVisibility(LinearLayout.GONE);
            }
            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
    }



    /**
     * Only requests the medium banner; whether its area is visible is decided by the callers.
     */
    public void googleAdsMedium() {
        AdView mAdViewMedium = (AdView) findViewById(R.id.adViewMedium);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdViewMedium.loadAd(adRequest);
    }

    /**
     * Runs on the worker thread started by buttonAnimationClick. It calls freeStorageAndNotify
     * through reflection and requests Long.MAX_VALUE bytes, the largest amount possible, so the
     * system trims cached data as far as it can across apps, not for a single list item. Each
     * caught failure sends an empty bundle, so the dialog is still dismissed.
     */
    public void deleteCacheOnItem() {
        long crr_value = Long.MAX_VALUE;
        try {
            mFreeStorageAndNotifyMethod = getPackageManager().getClass().getMethod("freeStorageAndNotify", Long.TYPE, IPackageDataObserver.class);
            mFreeStorageAndNotifyMethod.invoke(this.getPackageManager(), crr_value, new IPackageDataObserver.Stub() {
                @Override
                public void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException {
                    Bundle temp_bundle = new Bundle();
                    temp_bundle.putBoolean(CACHE_CLEANER_PKNAME, succeeded);
                    // The callback runs on a binder thread, so the UI work is handed to the handler.
                    sendMessageToHandler(PKG_CACHE_CLEANER, temp_bundle, 0);
                }
            });
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            sendMessageToHandler(PKG_CACHE_CLEANER, new Bundle(), 0);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            sendMessageToHandler(PKG_CACHE_CLEANER, new Bundle(), 0);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            sendMessageToHandler(PKG_CACHE_CLEANER, new Bundle(), 0);
        }
    }

    /**
     * Fires the hidden getPackageSizeInfo for every app in appsList. Results come back
     * asynchronously, one cachePackState callback each, in no guaranteed order. A query that fails
     * counts toward progress at once.
     */
    public void getpackageSize() {


        // One query and one fresh observer per app; the loop ends after the calls are made, not
        // after the answers arrive.
        for (int m = 0; m < total_apps; m++) {
            Method getPackageSizeInfo;
            PackageManager pm = getPackageManager();

            try {
                getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                getPackageSizeInfo.invoke(pm, appsList.get(m).packageName, new cachePackState());
            } catch (SecurityException e) {
                e.printStackTrace();
                // A failed call sends no callback, so it is counted here; otherwise temp_apps
                // could never reach total_apps.
                sendMessageToHandler(PKG_COUNT_PROGRESS);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                sendMessageToHandler(PKG_COUNT_PROGRESS);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                sendMessageToHandler(PKG_COUNT_PROGRESS);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                sendMessageToHandler(PKG_COUNT_PROGRESS);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                sendMessageToHandler(PKG_COUNT_PROGRESS);
            }


        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Any of the three button fades ends here, and mAction picks the action.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        buttonAnimationClick();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * One instance per queried app. Its callback runs on a binder thread, so it reports only
     * through handler messages and the concurrent map.
     */
    private class cachePackState extends IPackageStatsObserver.Stub {

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
            Bundle temp_bundle = null;
            String pkName = pStats.packageName;
            // Total size is code plus data; cache is kept apart and is the sort key.
            Long totalSize = pStats.codeSize + pStats.dataSize;
            Long cacheSize = pStats.cacheSize;
            // Every callback counts toward progress, whether or not the query succeeded and
            // whether or not the app is listed.
            sendMessageToHandler(PKG_COUNT_PROGRESS);
            // Read on each callback, so a changed preference affects the next results. For
            // example, a cache of 50000 bytes is skipped when tiny caches are hidden; with the
            // option off the threshold is 0, so every other app is listed, even one with an empty
            // cache.
            cache_tiny = checkbox_size_tiny ? 100000 : 0;
            if (cacheSize >= cache_tiny && !pkName.equals(this_package_name)) {
                Map<String, Object> entry = createMapEntry(totalSize, cacheSize);
                // The entry must be stored before the message is sent, because the handler looks
                // it up by package name.
                hashmapAdapterMap.put(pkName, entry);
                temp_bundle = new Bundle();
                temp_bundle.putString(APP_PKNAME, pkName);
                sendMessageToHandler(PKG_CACHE_SIZE_DONE, temp_bundle, 0);
            }
        }
    }

    /**
     * Holds the two sizes under the fixed keys read back by the handler.
     */
    private Map<String, Object> createMapEntry(Long totalSize, Long cacheSize) {
        Map<String, Object> map = new TreeMap<String, Object>();
        map.put(KEY_APP_SIZE, totalSize);
        map.put(KEY_APP_CACHE_SIZE, cacheSize);
        return map;
    }

    /**
     * The adapter is created on the first result and only notified afterwards, so the list view is
     * bound once per activity.
     */
    public void setAdapter() {
        sortAppList();
        if (cacheCleanerCustomAdapter != null) {
            cacheCleanerCustomAdapter.notifyDataSetChanged();// update
        } else {
            cacheCleanerCustomAdapter = new CacheCleanerCustomAdapter(this, R.layout.list_app, cacheApps);
            listView_cacheApp.setAdapter(cacheCleanerCustomAdapter);// set first item
        }
    }

    public void sortAppList() {
        Collections.sort(cacheApps, new Comparator<CacheApp>() {
            @Override
            public int compare(CacheApp p1, CacheApp p2) {
                // The arguments are reversed to give descending order; for example, an app with
                // 3000000 bytes of cache comes before one with 1000000.
                return p2.cacheSize.compareTo(p1.cacheSize);
            }
        });
    }
    /**
     * Runs the action of the last tapped button once its fade has ended.
     */
    public void buttonAnimationClick() {
        switch (mAction) {
            case LAYOUT_RELOAD:
                // Both branches call setStartAttr, which starts a scan only when reloadDelay is
                // true; during the pause after a clean, this branch also swaps to the medium ad
                // area when online, or hides both ad areas offline.
                if (reloadDelay) {
                    setStartAttr();
                } else {
                    if (check_connection){
                        ln_layout_ads_small.setVisibility(LinearLayout.GONE);
                        ln_layout_ads_medium.setVisibility(LinearLayout.VISIBLE);
                    }else {
                        ln_layout_ads_small.setVisibility(LinearLayout.GONE);
                        ln_layout_ads_medium.setVisibility(LinearLayout.GONE);
                    }
                    setStartAttr();
                }
                break;
            case LAYOUT_CLEANER:
                // Cleaning starts only when something is listed. The thread waits one second and
                // calls deleteCacheOnItem away from the UI thread; the result comes back as
                // PKG_CACHE_CLEANER.
                if (cacheApps != null && cacheApps.size() != 0) {
                    cleanerCacheDialog = ProgressDialog.show(MainActivity.this, "Please wait ...", "Cache is cleaning");
                    // perform long running operation asynchronously
                    new Thread() {
                        public void run() {
                            super.run();
                            try {
                                sleep(1000);
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }
                            deleteCacheOnItem();
                        }
                    }.start();
                } else {
                    Toast toast = Toast.makeText(this, getResources().getString(R.string.no_cache), Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;
            case LAYOUT_FAVORITE:
                rateApp();
                break;
        }
    }

    /**
     * Switches the bottom area between the progress text and the action buttons according to
     * actionLoad.
     */
    public void handleBottomLayout() {
        if (actionLoad) {
            ln_layout_text_progress_bar.setVisibility(LinearLayout.VISIBLE);
            ln_layout_action_bottom.setVisibility(LinearLayout.GONE);
        } else {
            ln_layout_text_progress_bar.setVisibility(LinearLayout.GONE);
            ln_layout_action_bottom.setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * Starts a scan unless the pause after a clean is still running. The steps are ordered:
     * counters are zeroed before startProgressBar, because its loop stops at 100, and queued
     * messages are cleared before the start message is sent, so no earlier message is counted in
     * the new scan.
     */
    public void setStartAttr() {
        if (!reloadDelay) {
            txt_no_cache.setVisibility(TextView.VISIBLE);
            Toast toast = Toast.makeText(this, getResources().getString(R.string.no_cache), Toast.LENGTH_SHORT);
            toast.show();
        } else {
            txt_no_cache.setVisibility(TextView.GONE);
            if (check_connection){
                ln_layout_ads_small.setVisibility(LinearLayout.VISIBLE);
                ln_layout_ads_medium.setVisibility(LinearLayout.GONE);
            }
            mAction = 0;
            count_app = 0;
            temp_apps = 0;
            total_apps = 0;
            cacheApps.clear();
            txt_progressBarTotal.setText("");
            actionLoad = true;
            handleBottomLayout();
            startProgressBar();
            clearMessages();
            sendMessageToHandler(PKG_CACHE_SIZE_START);
        }
    }

    public void rateApp() {
        if (app_pk_name != "") {
            String url;
            // open the Play Store app if it is installed, otherwise the web page
            try {
                // getPackageInfo throws when the store app is not installed, which selects the web
                // link below.
                getPackageManager().getPackageInfo("com.android.vending", 0);
                url = "market://details?id=" + app_pk_name;
            } catch (Exception e) {
                url = "https://play.google.com/store/apps/details?id=" + app_pk_name;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A new task is needed because the intent is sent with these flags outside the
            // activity's own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(intent);
        }
    }

    public void shareApp() {
        // Shares a plain-text store link to this app through the system chooser.
        String app_link = "https://play.google.com/store/apps/details?id=" + app_pk_name;
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Cache Cleaner");
        sendIntent.putExtra(Intent.EXTRA_TEXT, app_link);
        startActivity(Intent.createChooser(sendIntent, "Share With"));
    }

    /**
     * Called on start and on resume. check_connection gates every later attempt to show an ad
     * area; offline, both are hidden right away.
     */
    public void checkNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if (isConnected) {
            // Going online only sets the flag; the ad areas reappear at the next place that checks
            // it.
            check_connection = true;
        } else {
            ln_layout_ads_medium.setVisibility(LinearLayout.GONE);
            ln_layout_ads_small.setVisibility(LinearLayout.GONE);
            check_connection = false;
        }
    }

    public void loadSharedPreferences() {
        String auto_clear = "auto_clear";
        String auto_clear_value = "auto_clear_value";
        String remind_auto_clear = "remind_auto_clear";
        String remind_cache_size = "remind_cache_size";
        String remind_cache_size_value = "remind_cache_size_value";
        String hide_tiny_cache = "hide_tiny_cache";
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean check_auto_clear = settings.contains(auto_clear);
        boolean check_auto_clear_value = settings.contains(auto_clear_value);
        boolean check_remind_auto_clear = settings.contains(remind_auto_clear);
        boolean check_remind_cache_size = settings.contains(remind_cache_size);
        boolean check_remind_cache_size_value = settings.contains(remind_cache_size_value);
        boolean check_hide_tiny_cache = settings.contains(hide_tiny_cache);
        // If any of the six keys is missing, all six defaults are written together, overwriting
        // any values that were already stored.
        if (!check_auto_clear || !check_auto_clear_value || !check_hide_tiny_cache || !check_remind_auto_clear || !check_remind_cache_size || !check_remind_cache_size_value) {
            SharedPreferences.Editor ed = settings.edit();
            ed.putBoolean(auto_clear, true);
            ed.putInt(auto_clear_value, 1);
            ed.putBoolean(remind_auto_clear, true);
            ed.putBoolean(remind_cache_size, false);
            ed.putInt(remind_cache_size_value, 1);
            ed.putBoolean(hide_tiny_cache, true);
            ed.commit();
        }

        // Only the tiny-cache setting is used here; the default of true matches the value written
        // above.
        checkbox_size_tiny = settings.getBoolean(hide_tiny_cache, true);
    }

}
