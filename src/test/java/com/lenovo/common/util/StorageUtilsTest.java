/*
 * Mounts primary storage with and without a removable card and checks the roots StorageUtils
 * records in AppState. It also checks mount-point lookup, available size and the round trip of the
 * saved path form.
 */
package com.lenovo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest {

    @Test
    public void detectsInternalAndRemovableRoots() {
        Context context = RuntimeEnvironment.getApplication();
        // The card folder sits under the app cache dir and is registered as removable.
        File card = new File(context.getCacheDir(), "card");
        CoreTestSupport.mountStorage(card);
        String primary = Environment.getExternalStorageDirectory().getPath();

        assertEquals(primary, AppState.rootPathNative);
        assertEquals(card.getPath(), AppState.rootPathExternal);
        assertFalse(AppState.sdcardMounted);
        assertEquals(primary, StorageUtils.getNativePath(context));
        assertEquals(card.getPath(), StorageUtils.getExternalPath(context));
        assertEquals(card.getPath(), StorageUtils.getMountPoint(context, card.getPath() + "/Music/a.mp3"));
        assertEquals(primary, StorageUtils.getMountPoint(context, primary + "/Download"));
        // 500 available blocks at 4096 bytes is 2,048,000 bytes; half of that is 250 × 4096.
        assertEquals(250L * 4096, StorageUtils.getAvailableSize(card.getPath()) / 2);
        // the saved form of a path comes back whole
        String path = card.getPath() + "/Music";
        assertEquals(path, StorageUtils.fromSavedPath(context, StorageUtils.toSavedPath(context, path)));
    }

    @Test
    public void noCardLeavesExternalRootEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        CoreTestSupport.mountStorage(null);

        assertNull(AppState.rootPathExternal);
        assertNull(StorageUtils.getExternalPath(context));
        // A path under no mounted root gives an empty string, not null.
        assertEquals("", StorageUtils.getMountPoint(context, "/elsewhere/file"));
    }
}
