/*
 * One Robolectric test, on a landscape tablet-sized screen, checks the browser's storage pane. It
 * checks the internal volume's total and free text, a hidden external line, per-category sizes
 * taken from MediaTablesProvider rows, and the tools and clean tabs starting their activities.
 * finish() calls the shared stop() after the test.
 */
package com.lenovo.FileBrowser.activities;

import static com.lenovo.FileBrowser.activities.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.cleanmode.activity.FileCleanMainActivity;
import com.lenovo.common.util.CoreTestSupport;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.StorageUtils;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StorageInfoTest {

    @After
    public void finish() throws Exception {
        stop();
    }

    /** Job 14: total and free of the volume, each category's share; the tool and clean tabs start their screens. */
    @Test
    public void storagePaneShowsVolumeAndStartsTools() throws Exception {
        MediaTablesProvider media = Robolectric.setupContentProvider(MediaTablesProvider.class, "media");
        // The row's size of 80000 is given apart from the 1-byte file on disk, and the Pictures
        // line expects 80000. The category share therefore comes from the media table, not from
        // the file.
        media.add(CoreTestSupport.write(new File(root(), "DCIM/photo.jpg"), "j"), MediaTablesProvider.IMAGE, 80000);
        FileBrowserMain activity = start().get();
        // Waits until the picture count reads "(1)", so the media row has been counted before the
        // pane opens.
        waitFor(() -> "(1)".equals(text(activity, R.id.dirlistitem_text_picnum)));
        click(activity, R.id.dirlist_storageinfo);
        waitFor(() -> activity.findViewById(R.id.sd_card_capacity) != null);
        // Expected strings are built with the same size formatters and volume queries, so the test
        // holds whatever size the test storage reports.
        String total = FileUtils.formatFileSize(activity, StorageUtils.getTotalSize(root().getPath()));
        String free = FileUtils.formatFileSize(activity, StorageUtils.getAvailableSize(root().getPath()));
        assertEquals("Internal: " + total, text(activity, R.id.sd_card_capacity));
        assertEquals("Available: " + free, text(activity, R.id.sd_card_available));
        // Only internal storage is set up, so the external capacity line stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.external_capacity).getVisibility());
        assertEquals("Pictures:" + FileUtils.formatSizeText(activity, 80000), text(activity, R.id.category_picture_volume));
        // No video rows were added, so the Videos share is the formatted size of 0.
        assertEquals("Videos:" + FileUtils.formatSizeText(activity, 0), text(activity, R.id.category_video_volume));

        // The tabs are found by tag from the window's root view. getNextStartedActivity consumes
        // each intent, so the second check sees the clean screen's intent.
        activity.findViewById(R.id.native_capacity).getRootView().findViewWithTag("tools").performClick();
        assertEquals(FileToolsMoreActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.native_capacity).getRootView().findViewWithTag("clean").performClick();
        assertEquals(FileCleanMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
