/*
 * Runs as a background service that regularly measures the cache size of every installed app and,
 * depending on saved settings, either clears all caches or posts a reminder notification. Each
 * start reloads the settings. If auto clear or the size reminder is on, it restarts a timer whose
 * ticks are posted to a handler. The handler starts a reflective size query for each app. The
 * stats callbacks add into total_cache and post a done message, and only the last answer of a pass
 * compares the sum with the chosen threshold. A clear reports back through the same handler, which
 * posts a cleaned notification when that reminder is enabled.
 */
package com.velrotia.cachecleaner;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.Formatter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CacheCleanerService extends Service {
    private static final String TAG = "CacheCleanerService";
    /**
     * Message codes for the handler: start a size pass, one app has answered, and a clear has
     * finished.
     */
    private final static int CALCULATECACHEAPPS = 1;
    private final static int CALCULATECACHEAPPSDONE = 2;
    private final static int SERVICETIMERAUTOCLEARDONE = 3;

    private static final String CACHE_CLEANER_ALL = "CacheCleanerAll";

    private List<ApplicationInfo> appsList;
    /**
     * Running sum for the current pass, in bytes; set to 0 at the start of getTotalCache and added
     * to from stats callbacks under the service's lock.
     */
    private long total_cache = 0;
    /**
     * totalApps is the number of packages queried in the pass, and answeredApps is how many have
     * reported so far; the pass is complete when the two are equal.
     */
    private int totalApps = 0;
    private int answeredApps = 0;
    private Timer timer = new Timer();
    private Timer timerAutoClear = new Timer();
    boolean checkTimer = false;
    private Method mFreeStorageAndNotifyMethod;
    public static final String PREFS_NAME = "MyPrefsFile";
    private static final String KEY_AUTO_CLEAR = "auto_clear_value";
    private static final String KEY_REMIND_CACHE_SIZE = "remind_cache_size_value";
    private static final int NOTIFICATION_ID = 123456789;

    boolean b_auto_clear;
    boolean b_remind_auto_clear;
    boolean b_remind_cache_size;
    int i_auto_clear_value;
    int i_remind_cache_size_value;
    /**
     * Thresholds in bytes; 100*1024*1024 is 104,857,600, and each keeps its last value when the
     * saved index is outside 0 to 4.
     */
    long value_auto_clear = 100*1024*1024;
    long value_remind_cache = 100*1024*1024;

    /**
     * Whether this app's own package was on top at the last check; the auto clear and both
     * notifications are held back while it is.
     */
    boolean checkActivity;
    String this_package_name;
    Context context;
    
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    
    /**
     * Built on the thread that constructs the service, so every message is handled on that
     * thread's looper even when it is sent from timer or binder threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CALCULATECACHEAPPS:
                    getTotalCache();
                    break;
                // Sent once per package stats callback or failed query. Counts them, and runs the
                // check once per pass, when the last app has answered and total_cache is the full sum.
                case CALCULATECACHEAPPSDONE:                    
                    if (++answeredApps != totalApps) {
                        break;
                    }
                    this_package_name = getApplicationContext().getPackageName();
                    checkActivity = isForeground(this_package_name);
                    
                    // Example: with auto clear on, a 100 MB threshold and 150 MB found while
                    // another app is on top, all caches are cleared and no size reminder is shown.
                    if (b_auto_clear && !checkActivity && total_cache >= value_auto_clear){
                        deleteAllCache();
                    }
                    else if(!checkActivity && b_remind_cache_size && total_cache >= value_remind_cache){
                        String str_cacheSize = Formatter.formatFileSize(context, total_cache);
                        String msg_title = str_cacheSize + " cache have been found";
                        String msg_content = "Touch to view details.";
                        setSystemNotification(msg_title, msg_content, NOTIFICATION_ID);
                    }
                    break;
                case SERVICETIMERAUTOCLEARDONE:
                    if (b_remind_auto_clear){
                        // The size in the bundle is the total measured before the clear, not the
                        // amount the system actually freed.
                        long crr_cache = msg.getData().getLong(CACHE_CLEANER_ALL);
                        String str_cacheSize = Formatter.formatFileSize(context, crr_cache);
                        String msg_title = str_cacheSize + " cache have been cleaned";
                        String msg_content = "Touch to view details.";
                        // checkActivity is the value from the most recent check and is not read
                        // again here.
                        if (!checkActivity) {
                            setSystemNotification(msg_title, msg_content, NOTIFICATION_ID);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Settings are read again on every start, so a change takes effect at the next start
        // command.
        loadSharedPreferences();
        if (b_auto_clear || b_remind_cache_size){
            context = getApplicationContext();
            
            this_package_name = getApplicationContext().getPackageName();
            checkActivity = isForeground(this_package_name);
            // Counts are reset and queued messages are dropped, so answers already waiting from an
            // earlier pass are not handled as part of the new one.
            totalApps = 0;
            answeredApps = 0;
            clearMessages();
            startService();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Both timers are cancelled so that no tick posts to the handler after the service is
        // gone.
        timer.cancel();
        timerAutoClear.cancel();
        super.onDestroy();
    }

    // Recalculates the total cache size every five minutes. A new start replaces the earlier
    // schedule.
    public void startService() {
        timer.cancel();
        timer = new Timer();
        // An initial delay of 0 runs a first pass at once; the period 5*60*1000 is 300,000 ms.
        timer.scheduleAtFixedRate(new mainTask(), 0, 5*60*1000);
        
    }

    private class mainTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer's thread; it only posts a message, so the package queries start on
            // the handler's thread.
            sendMessageToHandler(CALCULATECACHEAPPS);
        }
    }

    // Asks the system to free as much storage as possible, which clears every app's cache
    public void deleteAllCache() {
        // Passed as the number of free bytes to request.
        long crr_value = Long.MAX_VALUE;
        // Captured before the call, so the cleaned notification shows the size from the last pass
        // even if total_cache changes in the meantime.
        final long crr_cache = total_cache;
        try {
            mFreeStorageAndNotifyMethod = getPackageManager().getClass().
                    getMethod("freeStorageAndNotify", long.class,
                            IPackageDataObserver.class);
            mFreeStorageAndNotifyMethod.invoke(getPackageManager(), crr_value,
                    new IPackageDataObserver.Stub() {
                        @Override
                        public void onRemoveCompleted(final String packageName, final boolean succeeded)
                                throws RemoteException {
                            // Only a clear that the system reports done is told as cleaned.
                            if (!succeeded) {
                                return;
                            }
                            Bundle data = new Bundle();
                            data.putLong(CACHE_CLEANER_ALL, crr_cache);
                            sendMessageToHandler(SERVICETIMERAUTOCLEARDONE,data,0);
                        }
                    });
        } catch (IllegalAccessException e) {
            // Failures of the reflective call are only logged; no message is sent, so no cleaned
            // notification follows.
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public void setSystemNotification(String title, String contentText, int ID) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.app_cleaner_notify)
                .setContentTitle(title)
                .setContentText(contentText)
                .setAutoCancel(true);

        Intent targetIntent = new Intent(this, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // The parent stack lets back navigation from MainActivity follow its declared parents.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(targetIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent and updates it, rather
        // than adding a new one each time.
        PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removing all of this app's notifications first leaves at most one on screen; both
        // callers pass the same ID.
        nManager.cancelAll();

        nManager.notify(ID, builder.build());
    }

    public boolean isForeground(String myPackage) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Looks only at the top task and returns true when its top activity belongs to the given
        // package.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);

        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        return componentInfo.getPackageName().equals(myPackage);
    }
    
    public void clearMessages(){
        // Removing all three codes drops any pass request, answer or clear result still waiting in
        // the queue.
        synchronized (handler){
            handler.removeMessages(CALCULATECACHEAPPS);
            handler.removeMessages(CALCULATECACHEAPPSDONE);
            handler.removeMessages(SERVICETIMERAUTOCLEARDONE);
        }
    }

    public void sendMessageToHandler(int msgId) {
        synchronized (handler) {
            handler.sendEmptyMessage(msgId);
        }
    }

    private void sendMessageToHandler(int msgId, Bundle data, long delay) {
        synchronized (handler) {
            // obtainMessage takes a pooled Message already aimed at this handler; a delay of 0
            // sends it at once, and any other value sends it after that many milliseconds.
            Message msg = handler.obtainMessage(msgId);
            msg.setData(data);
            if (delay == 0) {
                handler.sendMessage(msg);
            } else {
                handler.sendMessageDelayed(msg, delay);
            }
        }
    }

    // Sums the cache size of all installed apps through the hidden getPackageSizeInfo API
    public void getTotalCache() {
        PackageManager pm = getPackageManager();
        appsList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        totalApps = appsList.size();
        
        // Reset here, before any query starts, so the callbacks of this pass add onto zero.
        total_cache = 0;
        answeredApps = 0;
        // Each package leads to one done message, either from its stats callback or from a catch
        // below, so answeredApps can reach totalApps. Example: three apps with 10, 20 and 0 MB
        // give 30 MB when the third message is handled.
        for (int i = 0; i < totalApps; i++) {
            try {
                Method getPackageSizeInfo = pm.getClass().
                        getMethod("getPackageSizeInfo", String.class,
                                IPackageStatsObserver.class);
                getPackageSizeInfo.invoke(pm, appsList.get(i).packageName,
                        new IPackageStatsObserver.Stub() {
                            @Override
                            public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                                long cache = pStats.cacheSize;
                                // Callbacks arrive on binder threads, so the addition is done
                                // under the service's lock.
                                synchronized (CacheCleanerService.this) {
                                    total_cache += cache;
                                }
                                sendMessageToHandler(CALCULATECACHEAPPSDONE);

                            }
                        });
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                sendMessageToHandler(CALCULATECACHEAPPSDONE);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                sendMessageToHandler(CALCULATECACHEAPPSDONE);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                sendMessageToHandler(CALCULATECACHEAPPSDONE);
            }
        }
    }

    public void loadSharedPreferences() {
        String auto_clear = "auto_clear";
        String auto_clear_value = "auto_clear_value";
        String remind_auto_clear = "remind_auto_clear";
        String remind_cache_size = "remind_cache_size";
        String remind_cache_size_value = "remind_cache_size_value";

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults: auto clear and the cleaned reminder are on, the size reminder is off, and both
        // size indexes are 1, which maps to 100 MB.
        b_auto_clear= settings.getBoolean(auto_clear, true);
        b_remind_auto_clear= settings.getBoolean(remind_auto_clear, true);
        b_remind_cache_size = settings.getBoolean(remind_cache_size, false);
        i_auto_clear_value = settings.getInt(auto_clear_value, 1);
        i_remind_cache_size_value = settings.getInt(remind_cache_size_value, 1);

        // Auto clear and the cache size reminder are mutually exclusive
        if (b_auto_clear){
            b_remind_cache_size=false;
        }
        else{
            if (b_remind_cache_size){
                b_auto_clear=false;
            }
        }

        if (b_auto_clear){
            // Index to bytes: 0 is 50 MB, 1 is 100 MB, 2 is 200 MB, 3 is 500 MB and 4 is 1 GB; for
            // example, 2 gives 209,715,200. The products are int math, and the largest,
            // 1,073,741,824, still fits in an int before widening.
            switch (i_auto_clear_value){
                case 0:
                    value_auto_clear = 50*1024*1024;
                    break;
                case 1:
                    value_auto_clear = 100*1024*1024;
                    break;
                case 2:
                    value_auto_clear = 200*1024*1024;
                    break;
                case 3:
                    value_auto_clear = 500*1024*1024;
                    break;
                case 4:
                    value_auto_clear = 1024*1024*1024;
                    break;
                default:break;
            }
        }
        // Same mapping for the reminder threshold, which only matters when the reminder is still
        // on after the exclusion above.
        if (b_remind_cache_size){
            switch (i_remind_cache_size_value){
                case 0:
                    value_remind_cache = 50*1024*1024;
                    break;
                case 1:
                    value_remind_cache = 100*1024*1024;
                    break;
                case 2:
                    value_remind_cache = 200*1024*1024;
                    break;
                case 3:
                    value_remind_cache = 500*1024*1024;
                    break;
                case 4:
                    value_remind_cache = 1024*1024*1024;
                    break;
                default:break;
            }
        }
    }
}
