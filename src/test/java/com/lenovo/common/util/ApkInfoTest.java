/*
 * Copies the resource package that the build produced into the storage root and loads its list-row
 * info. It checks that the result is the same object stored in the shared item cache under the
 * file's path, with the package name as summary, a count of 1 and an icon. The cache is acquired
 * before loading and released in tearDown, so it does not outlive the test.
 */
package com.lenovo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class ApkInfoTest {

    @After
    public void tearDown() {
        // Releasing here keeps the acquired item cache from carrying over into the next test.
        AppState.ItemCacheHolder.release();
    }

    @Test
    public void apkRowInfoIsReadAndCached() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CoreTestSupport.mountStorage(null);
        // the package the build itself made from the manifest (no code, but a real package file)
        Properties config = new Properties();
        // The Android Gradle unit-test setup writes this properties file; its android_resource_apk
        // entry is the path of the built resources package.
        try (InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File apk = new File(Environment.getExternalStorageDirectory(), "app.apk");
        Files.copy(new File(config.getProperty("android_resource_apk")).toPath(), apk.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // Acquired before the load so that the cache lookup below has a cache to read from.
        AppState.ItemCacheHolder.acquire();

        AppState.ListItemInfo info = StorageUtils.loadItemInfo(context, apk.getPath(), false);

        AppState.ListItemInfo cached = AppState.itemCache.get(apk.getPath());
        assertSame(info, cached);
        assertEquals("com.lenovo.FileBrowser.Pad", cached.summary);
        assertEquals(1, cached.count);
        assertEquals(apk.getPath(), info.path);
        assertNotNull(info.icon);
    }
}
