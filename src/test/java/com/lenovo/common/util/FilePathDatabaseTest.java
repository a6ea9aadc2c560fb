/*
 * Loads the known-folder map for mounted primary storage. Keys are lower-cased paths and values
 * are NamedPathItems holding the owning package and the path in its original case. A folder the
 * database lists but the storage lacks is left out of the map.
 */
package com.lenovo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FilePathDatabaseTest {

    @Test
    public void knownFoldersPresentOnStorageAreNamed() {
        Context context = RuntimeEnvironment.getApplication();
        CoreTestSupport.mountStorage(null);
        File shots = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
        // Created so this listed folder exists on storage and gets an entry.
        shots.mkdirs();

        HashMap paths = FilePathDatabase.loadFilePaths(context);
        try {
            FilePathDatabase.NamedPathItem item =
                    (FilePathDatabase.NamedPathItem) paths.get(shots.getPath().toLowerCase());
            assertEquals("com.android.systemui", item.packageName);
            assertEquals(shots.getPath(), item.path);
            // listed in the database but absent on storage
            assertFalse(paths.containsKey(new File(Environment.getExternalStorageDirectory(), "Movies")
                    .getPath().toLowerCase()));
        } finally {
            // Released in finally so the loaded map does not carry into later tests.
            FilePathDatabase.release();
        }
    }
}
