/*
 * A test shadow that makes a free-storage request finish at once. The two-argument form forwards
 * to the volume form with a null volume. When an observer is given, that form reports success to
 * it with a null package name and succeeded set to true; with no observer it does nothing.
 */
package com.lenovo.cleanmanager;

import android.content.pm.IPackageDataObserver;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The platform's answer to freeStorageAndNotify: it drops the app caches and tells the observer.
 * Robolectric's own shadow never calls the observer.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowCacheFreeingPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
        freeStorageAndNotify(null, freeStorageSize, observer);
    }

    @Implementation
    @Override
    protected void freeStorageAndNotify(String volumeUuid, long freeStorageSize, IPackageDataObserver observer) {
        if (observer != null) {
            try {
                observer.onRemoveCompleted(null, true);
            } catch (RemoteException e) {
                // Rethrown as an unchecked error so that a failing observer fails the test instead
                // of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
