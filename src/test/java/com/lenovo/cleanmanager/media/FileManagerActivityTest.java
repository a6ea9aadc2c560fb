/*
 * Opens the media file screen from row 2 of a scanned main screen, with audio and video entries
 * placed in a fake media provider and backed by real files. It checks that both tabs list their
 * entries largest first and that deleting a checked entry needs confirmation in a dialog. After
 * each confirmed delete, the file is gone from storage and from the provider, the other file
 * stays, and the list shrinks by one. The audio and video steps share the pager and the dialog
 * flow but do not depend on each other.
 */
package com.lenovo.cleanmanager.media;

import static com.lenovo.cleanmanager.CleanTestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.cleanmanager.CleanMainActivity;
import com.lenovo.cleanmanager.FakeMediaProvider;
import com.lenovo.cleanmanager.ResourceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {

    /**
     * A page is identified by a marker view it contains, looked up among the children the pager
     * has created.
     */
    private static View page(ViewPager pager, String marker) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (view(pager.getChildAt(i), marker) != null) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page with " + marker);
    }

    private static String rowTitle(ListView list, int position, String id) {
        // Builds a fresh row view from the adapter, so the title reflects the adapter's data at
        // that position rather than whatever the list has laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) view(row, id)).getText().toString();
    }

    @Test
    public void audioAndVideoListLargestFirstAndDeleteAfterConfirm() throws Exception {
        File root = mountStorage();
        FakeMediaProvider media = FakeMediaProvider.register();
        // The sizes make size order differ from creation order: big at 3000 bytes over small at
        // 1000, and film at 5000 over clip at 2000.
        File small = write(new File(root, "Music/small.mp3"), 1000);
        File big = write(new File(root, "Music/big.mp3"), 3000);
        File clip = write(new File(root, "Movies/clip.mp4"), 2000);
        File film = write(new File(root, "Movies/film.mp4"), 5000);
        // Each file is also registered with the provider under its media kind, and the given title
        // is what the rows show as the name.
        media.add("audio", small, "small", "audio/mpeg");
        media.add("audio", big, "big", "audio/mpeg");
        media.add("video", clip, "clip", "video/mp4");
        media.add("video", film, "film", "video/mp4");

        CleanMainActivity main = scannedMainActivity();
        FileManagerActivity activity = openRow(main, 2, FileManagerActivity.class);
        ViewPager pager = view(activity, "pager");
        // Both pages and both adapters must exist before any assertion, since the pages and lists
        // are filled after the screen opens.
        waitFor(() -> pager.getChildCount() == 2
                && ((ListView) view(page(pager, "noaudio"), "video_list")).getAdapter() != null
                && ((ListView) view(page(pager, "novideo"), "video_list")).getAdapter() != null);

        View audioPage = page(pager, "noaudio");
        ListView audio = view(audioPage, "video_list");
        assertEquals(2, audio.getAdapter().getCount());
        assertEquals("big", rowTitle(audio, 0, "grid_music_name"));
        assertEquals("small", rowTitle(audio, 1, "grid_music_name"));

        View videoPage = page(pager, "novideo");
        ListView video = view(videoPage, "video_list");
        assertEquals(2, video.getAdapter().getCount());
        assertEquals("film", rowTitle(video, 0, "grid_video_name"));
        assertEquals("clip", rowTitle(video, 1, "grid_video_name"));

        // select the largest audio file, delete, confirm
        View row = audio.getAdapter().getView(0, null, audio);
        ((CheckBox) view(row, "checkbox_selected")).setChecked(true);
        // The box is checked on a freshly built row view; the delete button then brings up the
        // confirmation dialog.
        view(audioPage, "btn_delete").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // btn_left is the confirming button; its id is resolved by name at run time through the
        // helper.
        dialog.findViewById(ResourceHelper.getResourceId(activity, "id", "btn_left")).performClick();
        waitFor(() -> !big.exists());

        assertFalse(big.exists());
        assertTrue(small.exists());
        // The entry must be gone from the provider too, not just from storage.
        assertEquals(0, media.count("audio", big));
        assertEquals(1, audio.getAdapter().getCount());

        // and the largest video
        row = video.getAdapter().getView(0, null, video);
        ((CheckBox) view(row, "checkbox_selected")).setChecked(true);
        view(videoPage, "btn_delete").performClick();
        // The same confirm step, on the newest dialog.
        ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getResourceId(activity, "id", "btn_left")).performClick();
        waitFor(() -> !film.exists());
        assertTrue(clip.exists());
        assertEquals(0, media.count("video", film));
        assertEquals(1, video.getAdapter().getCount());
    }
}
