/*
 * Tests of the browser's search box: narrowing the open folder's list by name, and a global search
 * served from the media store's files table through MediaTablesProvider. finish() calls the shared
 * stop() after each test.
 */
package com.lenovo.FileBrowser.activities;

import static com.lenovo.FileBrowser.activities.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.CoreTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @After
    public void finish() throws Exception {
        stop();
    }

    private static EditText searchBox(FileBrowserMain activity) {
        return (EditText) activity.findViewById(R.id.fileSearchText);
    }

    /** Job 13: the current list narrows as one types (any case) and comes back when the text is cleared. */
    @Test
    public void searchInTheCurrentList() throws Exception {
        // Three names are chosen so that "AN" matches only one, ignoring case: "Banana.txt"
        // contains "an", while "apple.txt" and "grape.txt" do not.
        File dir = new File(root(), "fruit");
        CoreTestSupport.write(new File(dir, "apple.txt"), "a");
        CoreTestSupport.write(new File(dir, "Banana.txt"), "b");
        CoreTestSupport.write(new File(dir, "grape.txt"), "g");
        FileBrowserMain activity = start().get();
        tap(list(activity), "fruit");
        waitFor(() -> names(list(activity)).size() == 3);
        searchBox(activity).setText("AN");
        waitFor(() -> names(list(activity)).equals(List.of("Banana.txt")));
        // Clearing the text brings back all three rows.
        searchBox(activity).setText("");
        waitFor(() -> names(list(activity)).size() == 3);
    }

    /** Global search looks names up in the media store's files table. */
    @Test
    public void globalSearchOverTheMediaStore() throws Exception {
        // Two rows are registered, one with type NONE and one with AUDIO. Only report.pdf contains
        // "rep", so exactly that name is expected.
        MediaTablesProvider media = Robolectric.setupContentProvider(MediaTablesProvider.class, "media");
        media.add(CoreTestSupport.write(new File(root(), "Documents/report.pdf"), "p"), MediaTablesProvider.NONE, 1);
        media.add(CoreTestSupport.write(new File(root(), "Music/song.mp3"), "m"), MediaTablesProvider.AUDIO, 1);
        FileBrowserMain activity = start().get();
        // Global search is switched on before typing, so the text queries the provider and does
        // not just filter the current folder.
        click(activity, R.id.dirlist_globalsearch);
        searchBox(activity).setText("rep");
        waitFor(() -> names(list(activity)).equals(List.of("report.pdf")));
    }
}
