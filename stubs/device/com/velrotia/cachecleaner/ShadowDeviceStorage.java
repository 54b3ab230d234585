// Stand-in for the device's part of freeStorageAndNotify, whose body is empty in Robolectric: the
// system frees every app's cache, then answers the observer, succeeded. Like the device, it serves
// freeStorageAndNotify and getPackageSizeInfo only to an app granted CLEAR_APP_CACHE and
// GET_PACKAGE_SIZE, else throws SecurityException. Named in
// src/test/resources/robolectric.properties, so every Robolectric run of the project uses it.
package com.velrotia.cachecleaner;

import android.Manifest;
import android.app.ApplicationPackageManager;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageStats;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowDeviceStorage extends ShadowApplicationPackageManager {

    // The form the app calls, declared on PackageManager; it answers later on the main looper, as
    // Robolectric's getPackageSizeInfo does.
    @Implementation
    @Override
    protected void freeStorageAndNotify(long freeStorageSize, final IPackageDataObserver observer) {
        RuntimeEnvironment.getApplication().enforceCallingOrSelfPermission(Manifest.permission.CLEAR_APP_CACHE, null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map<String, PackageStats> stats = ReflectionHelpers.getStaticField(ShadowPackageManager.class, "packageStatsMap");
                for (PackageStats packageStats : stats.values()) {
                    packageStats.cacheSize = 0;
                }
                try {
                    observer.onRemoveCompleted(null, true);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Implementation
    @Override
    protected void getPackageSizeInfoAsUser(String packageName, int userId, Object observer) {
        RuntimeEnvironment.getApplication().enforceCallingOrSelfPermission(Manifest.permission.GET_PACKAGE_SIZE, null);
        super.getPackageSizeInfoAsUser(packageName, userId, observer);
    }
}
