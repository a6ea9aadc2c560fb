/*
 * Tests the left pane's category entries against a test media provider registered under the media
 * authority. The provider is filled with files written to the storage, each with a media type and
 * a size. The tests expect counts and lists for pictures, audio, documents and recent files, and
 * picture taps that start the image viewer with a preview list. They also expect deletion in a
 * category to remove both the file and its row, properties to link to the containing folder, the
 * shown category to come back after recreation, and an APK row to report its package as installed.
 */
package com.lenovo.FileBrowser.activities;

import static com.lenovo.FileBrowser.activities.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import android.widget.GridView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.CoreTestSupport;
import com.lenovo.imageview.ImagePreviewLauncher;
import com.lenovo.imageview.ImageViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    @After
    public void finish() throws Exception {
        stop();
    }

    /** Job 12: the categories count and list what the media store holds (pictures under 50 KiB hidden by default); pictures as a grid; recent files newest first. */
    @Test
    public void categoriesFromTheMediaStore() throws Exception {
        // setupContentProvider registers the provider under the media authority, so the browser's
        // media queries reach it.
        MediaTablesProvider media = Robolectric.setupContentProvider(MediaTablesProvider.class, "media");
        media.add(CoreTestSupport.write(new File(root(), "DCIM/photo.jpg"), "j"), MediaTablesProvider.IMAGE, 80000);
        // 100 is below the 50 KiB threshold of 51200, so tiny.jpg is left out of the picture
        // count, while photo.jpg at 80000 is kept.
        media.add(CoreTestSupport.write(new File(root(), "DCIM/tiny.jpg"), "t"), MediaTablesProvider.IMAGE, 100);
        media.add(CoreTestSupport.write(new File(root(), "Music/song.mp3"), "m"), MediaTablesProvider.AUDIO, 3000);
        File report = CoreTestSupport.write(new File(root(), "Documents/report.pdf"), "p");
        // A modified time three days ahead puts report.pdf first when recent files are sorted
        // newest first.
        report.setLastModified(System.currentTimeMillis() + 3 * 86400000L);
        // The document is added with no media type.
        media.add(report, MediaTablesProvider.NONE, 2000);
        FileBrowserMain activity = start().get();
        // recent files take every type, whatever its size
        waitFor(() -> "(4)".equals(text(activity, R.id.dirlistitem_text_recentnum))
                && "(1)".equals(text(activity, R.id.dirlistitem_text_docnum))
                && "(1)".equals(text(activity, R.id.dirlistitem_text_picnum))
                && "(1)".equals(text(activity, R.id.dirlistitem_text_audionum)));
        // No video was added, so the video count stays at zero.
        assertEquals("(0)", text(activity, R.id.dirlistitem_text_videonum));

        click(activity, R.id.dirlist_pic);
        GridView grid = (GridView) activity.findViewById(R.id.myGrid);
        waitFor(() -> names(grid).equals(List.of("photo.jpg")));
        tap(grid, "photo.jpg");
        assertEquals(ImageViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The preview list handed to the viewer starts with the tapped picture.
        assertEquals("photo.jpg", ImagePreviewLauncher.previewList.get(0).getText());
        click(activity, R.id.dirlist_doc);
        waitFor(() -> names(list(activity)).equals(List.of("report.pdf")));
        click(activity, R.id.dirlist_recent);
        // Recent files lists all four, including tiny.jpg, which the picture category hides.
        waitFor(() -> names(list(activity)).size() == 4);
        assertEquals("report.pdf", names(list(activity)).get(0));
    }

    /** Deleting in a category view deletes the file and drops its row without relisting; a row's properties link to its folder. */
    @Test
    public void deleteInACategory() throws Exception {
        MediaTablesProvider media = Robolectric.setupContentProvider(MediaTablesProvider.class, "media");
        File report = CoreTestSupport.write(new File(root(), "Documents/report.pdf"), "p");
        File notes = CoreTestSupport.write(new File(root(), "Documents/notes.txt"), "n");
        media.add(report, MediaTablesProvider.NONE, 1);
        media.add(notes, MediaTablesProvider.NONE, 1);
        FileBrowserMain activity = start().get();
        click(activity, R.id.dirlist_doc);
        waitFor(() -> names(list(activity)).size() == 2);
        // Multi-select mode is turned on so that a tap selects the row instead of opening the
        // file.
        click(activity, R.id.optionpanel_mulsel);
        tap(list(activity), "report.pdf");
        waitFor(() -> activity.findViewById(R.id.optionmenu_delete).isShown());
        click(activity, R.id.optionmenu_delete);
        waitFor(() -> dialog() != null && dialog().isShowing());
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row disappears without a relist, and the file is gone from the disk.
        waitFor(() -> names(list(activity)).equals(List.of("notes.txt")));
        assertFalse(report.exists());

        // properties of a category row link to the file's folder
        click(activity, R.id.optionpanel_mulsel);
        // Multi-select is turned on again, this time to open the properties of the remaining row.
        tap(list(activity), "notes.txt");
        waitFor(() -> activity.findViewById(R.id.optionmenu_more).isShown());
        click(activity, R.id.optionmenu_more);
        click(activity, R.id.optionmenu_detailText);
        waitFor(() -> dialog() != null && dialog().isShowing());
        // Tapping the path in the properties dialog opens the file's folder, so the list shows
        // notes.txt and the breadcrumb names Documents.
        dialog().findViewById(R.id.attribute_path).performClick();
        waitFor(() -> names(list(activity)).equals(List.of("notes.txt")) && "Documents".equals(text(activity, R.id.dirbtn2)));
    }

    /** Recreation (e.g. rotation) comes back to the category that was shown. */
    @Test
    public void recreationKeepsTheCategory() throws Exception {
        MediaTablesProvider media = Robolectric.setupContentProvider(MediaTablesProvider.class, "media");
        media.add(CoreTestSupport.write(new File(root(), "Documents/report.pdf"), "p"), MediaTablesProvider.NONE, 1);
        ActivityController<FileBrowserActivity> controller = start();
        click(controller.get(), R.id.dirlist_doc);
        waitFor(() -> names(list(controller.get())).equals(List.of("report.pdf")));
        // After recreate, the category must come back without another click.
        controller.recreate();
        waitFor(() -> names(list(controller.get())).equals(List.of("report.pdf")));
    }

    /** An APK row in the apps category tells whether its package is installed (this very app, same version). */
    @Test
    public void apkRowShowsInstallState() throws Exception {
        Properties config = new Properties();
        // Robolectric's test config names the app's packaged resource APK; it is copied in as
        // app.apk so its package matches the installed one.
        try (InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        MediaTablesProvider media = Robolectric.setupContentProvider(MediaTablesProvider.class, "media");
        File apk = new File(root(), "Download/app.apk");
        apk.getParentFile().mkdirs();
        Files.copy(new File(config.getProperty("android_resource_apk")).toPath(), apk.toPath());
        // The size given is the APK's real length.
        media.add(apk, MediaTablesProvider.NONE, apk.length());
        FileBrowserMain activity = start().get();
        click(activity, R.id.dirlist_apk);
        waitFor(() -> names(list(activity)).equals(List.of("app.apk")));
        waitFor(() -> {
            // Position 1 is used because the first position holds the search header that the list
            // rows follow.
            View row = list(activity).getAdapter().getView(1, null, list(activity));
            TextView state = row.findViewById(R.id.appState_text);
            // The state text may be filled in later, so the test polls until the row reads
            // Installed.
            return state != null && "Installed".equals(state.getText().toString());
        });
    }
}
