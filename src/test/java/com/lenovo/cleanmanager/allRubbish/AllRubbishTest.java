/*
 * Drives the all-rubbish screen, opened from row 0 of a scanned main screen, and cleans its three
 * tabs in turn. It checks the files on storage and the running total of cleaned bytes that the
 * screen keeps in shared preferences. The tabs add to one total, so each wait compares against the
 * sum from the tabs cleaned before it: 50000 after the cache tab, 50500 after the leftover tab,
 * and more after the system tab. The shadow package manager makes the cache clean report back,
 * which lets the total grow.
 */
package com.lenovo.cleanmanager.allRubbish;

import static com.lenovo.cleanmanager.CleanTestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lenovo.cleanmanager.CleanMainActivity;
import com.lenovo.cleanmanager.ShadowCacheFreeingPackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCacheFreeingPackageManager.class)
public class AllRubbishTest {

    /** The pager page holding the view with that id. */
    private static View page(ViewPager pager, String marker) {
        // Searches only the children the pager has created, so a page that has not been built yet
        // cannot match; this is why the system tab is scrolled to before it is looked up.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (view(pager.getChildAt(i), marker) != null) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page with " + marker);
    }

    private static long cleanedTotal(Context context) {
        // The stored total of cleaned bytes, or 0 if nothing has been cleaned yet.
        return context.getSharedPreferences("Delete_Rubbish_Size", Context.MODE_PRIVATE).getLong("rubbish_size", 0);
    }

    @Test
    public void eachTabCleansWhatIsCheckedAndReportsTheSize() throws Exception {
        File root = junkOnStorage();
        CleanMainActivity main = scannedMainActivity();
        AllRubbish activity = openRow(main, 0, AllRubbish.class);
        ViewPager pager = view(activity, "clearpager");

        // cache tab: the app's 50000 bytes are freed and counted
        View cachePage = page(pager, "nocache");
        assertEquals(1, ((ListView) view(cachePage, "list")).getAdapter().getCount());
        view(cachePage, "clean_btn_all").performClick();
        // Cleaning finishes asynchronously, so the test polls the stored total instead of
        // asserting right after the click.
        waitFor(() -> cleanedTotal(activity) == 50000);
        assertEquals(50000, cleanedTotal(activity));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cleaned 1 items, "));
        assertEquals(0, ((ListView) view(cachePage, "list")).getAdapter().getCount());

        // leftover tab: the uninstalled app's folder goes
        View leftoverPage = page(pager, "noremanent");
        view(leftoverPage, "clean_btn_all").performClick();
        // The leftover folder adds 500 bytes: 50000 + 500 = 50500.
        waitFor(() -> cleanedTotal(activity) == 50500);
        assertFalse(new File(root, "tripmaps").exists());

        // system tab: the log group is unchecked, so only the others are deleted
        pager.setCurrentItem(2);
        settle();
        View systemPage = page(pager, "progress_bar");
        ListView systemList = view(systemPage, "list");
        // Position and id are both 2; the view is null because only the list's click handling
        // matters here.
        systemList.performItemClick(null, 2, 2);
        view(systemPage, "clean_btn_all").performClick();
        waitFor(() -> cleanedTotal(activity) > 50500);
        assertFalse(new File(root, "cache.tmp").exists());
        assertFalse(new File(root, "LOST.DIR/0001").exists());
        assertFalse(new File(root, "emptyfolder").exists());
        assertTrue(new File(root, "crash.log").exists());
        // Only a lower bound is asserted: the deleted temp, lost and empty-folder items must add
        // at least 100 + 300 + 400, giving 51300.
        assertTrue(cleanedTotal(activity) >= 50500 + 100 + 300 + 400);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cleaned "));
    }
}
