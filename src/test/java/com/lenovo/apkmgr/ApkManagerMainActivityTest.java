/*
 * Tests of the APK manager, opened from row 1 of the clean main activity after a scan. APK files
 * on storage are split between a not-installed page and an installed page, with New, Old or
 * Damaged flags against the installed package's version. Helpers find each page by its bottom-bar
 * text, wait until both lists have adapters, and map file names to row flags. Deletes are
 * confirmed through the dialog, then checked on disk, in FakeMediaProvider and in the "apk_size"
 * total kept in the Delete_Apk_Size preferences.
 */
package com.lenovo.apkmgr;

import static com.lenovo.cleanmanager.CleanTestSupport.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.cleanmanager.CleanMainActivity;
import com.lenovo.cleanmanager.FakeMediaProvider;
import com.lenovo.cleanmanager.ResourceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApkManagerMainActivityTest {

    /**
     * Returns the pager child whose marker text contains the given text. A count prefix keeps
     * matches apart: "1 installed" is not a substring of "4 not installed".
     */
    private static View page(ViewPager pager, String marker, String text) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (view(child, marker) != null && ((TextView) view(child, marker)).getText().toString().contains(text)) {
                return child;
            }
        }
        throw new AssertionError("no page showing " + text);
    }

    /** Both pages have shown their list or their empty view. */
    private static boolean loaded(ViewPager pager) {
        // With fewer than two children, the second page has not been created yet.
        if (pager.getChildCount() < 2) {
            return false;
        }
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // A page counts as loaded only once its list has an adapter; every child is assumed to
            // hold a view named "list".
            if (((ListView) view(child, "list")).getAdapter() == null) {
                return false;
            }
        }
        return true;
    }

    /** File name to the flag shown on its row. */
    private static Map<String, String> rows(ListView list) {
        Map<String, String> rows = new HashMap<String, String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView; a hidden flag is recorded as "".
            View row = list.getAdapter().getView(i, null, list);
            TextView flag = view(row, "app_flag");
            String path = ((ApkInfo) list.getAdapter().getItem(i)).getPath();
            rows.put(new File(path).getName(), flag.getVisibility() == View.VISIBLE ? flag.getText().toString() : "");
        }
        return rows;
    }

    @Test
    public void notInstalledAndInstalledPagesAndDelete() throws Exception {
        File root = mountStorage();
        // Version 2 of demogame is installed. The disk holds versions 3, 1 and 2, an unrelated
        // reader APK and a 300-byte broken.apk, so the expected flags are 3 New, 1 Old, broken
        // Damaged, reader none, and 2 on the installed page.
        installPackage("com.example.demogame", 2, 0);
        File newer = copyApk("demogame-3.apk", new File(root, "demogame-3.apk"));
        copyApk("demogame-1.apk", new File(root, "demogame-1.apk"));
        copyApk("demogame-2.apk", new File(root, "demogame-2.apk"));
        copyApk("reader-2.apk", new File(root, "reader-2.apk"));
        write(new File(root, "broken.apk"), 300);
        FakeMediaProvider media = FakeMediaProvider.register();
        // A media row for the newer APK lets the test check later that deleting it also removes
        // the row.
        media.add("files", newer, "demogame-3", "application/vnd.android.package-archive");

        CleanMainActivity main = scannedMainActivity();
        ApkManagerMainActivity activity = openRow(main, 1, ApkManagerMainActivity.class);
        ViewPager pager = view(activity, "page_container");
        waitFor(() -> loaded(pager));

        View notInstalled = page(pager, "bottom_bar_text_left", "not installed");
        Map<String, String> listed = rows((ListView) view(notInstalled, "list"));
        // The four rows are demogame-3, demogame-1, broken and reader-2; demogame-2 matches the
        // installed version and sits on the other page.
        assertEquals(4, listed.size());
        assertEquals("New", listed.get("demogame-3.apk"));
        assertEquals("Old", listed.get("demogame-1.apk"));
        assertEquals("Damaged", listed.get("broken.apk"));
        assertEquals("", listed.get("reader-2.apk"));

        View installed = page(pager, "bottom_bar_text_left", "1 installed");
        assertEquals("{demogame-2.apk=}", rows((ListView) view(installed, "list")).toString());

        // select the newer APK on the first page and delete it
        ListView list = view(notInstalled, "list");
        // Only the row whose path is the newer APK is clicked, so just that file is selected.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ApkInfo) list.getAdapter().getItem(i)).getPath().equals(newer.getPath())) {
                list.performItemClick(null, i, i);
            }
        }
        // The length is read before deleting, because length() of a file that no longer exists is
        // 0.
        long size = newer.length();
        view(notInstalled, "btn_delete").performClick();
        // btn_left in the latest dialog confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getResourceId(activity, "id", "btn_left")).performClick();
        waitFor(() -> !newer.exists());

        assertFalse(newer.exists());
        assertEquals(0, media.count("files", newer));
        assertEquals(3, list.getAdapter().getCount());
        // The stored total equals exactly the bytes just freed.
        assertEquals(size, activity.getSharedPreferences("Delete_Apk_Size", Context.MODE_PRIVATE).getLong("apk_size", 0));
    }

    @Test
    public void sameVersionOfADisabledAppIsNotInstalled() throws Exception {
        File root = mountStorage();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.demogame";
        info.versionCode = 2;
        info.versionName = "2.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // An installed but disabled app of the same version 2 leaves its APK on the not-installed
        // page, while the installed page shows its empty view.
        info.applicationInfo.enabled = false;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        copyApk("demogame-2.apk", new File(root, "demogame-2.apk"));

        ApkManagerMainActivity activity = openRow(scannedMainActivity(), 1, ApkManagerMainActivity.class);
        ViewPager pager = view(activity, "page_container");
        waitFor(() -> loaded(pager));

        assertEquals("{demogame-2.apk=}", rows((ListView) view(page(pager, "bottom_bar_text_left", "1 not installed"), "list")).toString());
        assertEquals(View.VISIBLE, view(page(pager, "bottom_bar_text_left", "0 installed"), "noaudio").getVisibility());
    }

    @Test
    public void eachInstalledPageDeleteAddsOnlyWhatItFreed() throws Exception {
        File root = mountStorage();
        installPackage("com.example.demogame", 2, 0);
        // Two copies of the same installed version sit in different folders, so both are listed on
        // the installed page.
        File first = copyApk("demogame-2.apk", new File(root, "a/demogame-2.apk"));
        File second = copyApk("demogame-2.apk", new File(root, "b/demogame-2.apk"));
        FakeMediaProvider.register();
        ApkManagerMainActivity activity = openRow(scannedMainActivity(), 1, ApkManagerMainActivity.class);
        ViewPager pager = view(activity, "page_container");
        waitFor(() -> loaded(pager));
        View installed = page(pager, "bottom_bar_text_left", "2 installed");
        ListView list = view(installed, "list");
        long both = first.length() + second.length();

        for (int i = 0; i < 2; i++) {
            // Row 0 is used in both rounds, since after the first delete the remaining copy is the
            // only row.
            list.performItemClick(null, 0, 0);
            view(installed, "btn_delete").performClick();
            ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getResourceId(activity, "id", "btn_left")).performClick();
            settle();
        }

        assertFalse(first.exists() || second.exists());
        // After two deletes the total is the sum of both files, which shows that each delete adds
        // only what it freed.
        assertEquals(both, activity.getSharedPreferences("Delete_Apk_Size", Context.MODE_PRIVATE).getLong("apk_size", 0));
    }
}
