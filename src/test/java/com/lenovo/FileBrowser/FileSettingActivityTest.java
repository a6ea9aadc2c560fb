/*
 * Drives the settings screen both on its own and as reached from the browser's More menu. A local
 * click helper finds a preference in the screen's list adapter by identity and performs an item
 * click at that position, so the preference reacts as it would to a tap. The tests check four
 * things: the fragment holds the keys the browser's preference wrapper reads; a tick changes what
 * a new wrapper reports; About starts the about activity; and ticking hidden folders while the
 * browser waits for a result makes a hidden file appear in its list.
 */
package com.lenovo.FileBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.FileBrowser.activities.BrowserTestSupport;
import com.lenovo.FileBrowser.activities.FileBrowserActivity;
import com.lenovo.common.util.CoreTestSupport;
import com.lenovo.lenovoabout.LenovoAboutActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileSettingActivityTest {

    @After
    public void finish() throws Exception {
        // the browser's holders are process-wide: release them for the tests after this one
        BrowserTestSupport.stop();
    }

    /**
     * Preferences are items of the fragment's android.R.id.list adapter. Matching by reference
     * means the exact object returned by findPreference is the one clicked.
     */
    private static void click(Activity activity, Preference preference) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // A null view is passed, and the position alone selects the preference.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails when the preference is not in the adapter, instead of letting the test pass
        // without clicking anything.
        throw new AssertionError(preference.getKey() + " not listed");
    }

    /** The screen holds the keys the browser reads; a tick is what the browser then reads. */
    @Test
    public void settingsAreTheBrowsersPrefs() {
        Activity activity = Robolectric.buildActivity(FileSettingActivity.class).setup().visible().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.fileset_fragment);
        for (String key : new String[] {FileBrowserPrefs.HIDDEN_DIRS, FileBrowserPrefs.EXTENSIONS,
                FileBrowserPrefs.SMALL_PIC, FileBrowserPrefs.SIMPLE_LIST}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        // The key FileBrowserDetectNewVersion must not be offered on this screen.
        assertNull(fragment.findPreference("FileBrowserDetectNewVersion"));

        // Hidden folders start switched off, so the single click below has to turn them on.
        assertFalse(new FileBrowserPrefs(activity).isShowHiddenDirs());
        click(activity, fragment.findPreference(FileBrowserPrefs.HIDDEN_DIRS));
        assertTrue(new FileBrowserPrefs(activity).isShowHiddenDirs());
    }

    /** "About" opens the about screen with its one item. */
    @Test
    public void aboutOpensAboutScreen() {
        Activity activity = Robolectric.buildActivity(FileSettingActivity.class).setup().visible().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.fileset_fragment);
        click(activity, fragment.findPreference("FileBrowserAbout"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LenovoAboutActivity.class.getName(), started.getComponent().getClassName());
        // The about screen gets its entries as a parcelable list extra, and exactly one entry is
        // expected.
        assertEquals(1, started.getParcelableArrayListExtra("key_about_list").size());
    }

    /** Job 5 from the browser: More → Settings; hidden files ticked there show in the list on return. */
    @Test
    public void settingTakesEffectInListOnReturn() throws Exception {
        // The file name starts with a dot, so it stays out of the list while hidden folders are
        // off.
        CoreTestSupport.write(new File(BrowserTestSupport.root(), ".secret.txt"), "s");
        FileBrowserActivity browser = BrowserTestSupport.start().get();
        ListView files = BrowserTestSupport.list(browser);
        assertFalse(BrowserTestSupport.names(files).contains(".secret.txt"));

        BrowserTestSupport.click(browser, R.id.optionpanel_more);
        // The More button opens a popup window, and its fileTypeList holds the menu entries.
        ListView options = shadowOf(browser.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.fileTypeList);
        // Entries are matched by their rendered title against the settings string, so the test
        // does not depend on where that entry sits in the menu.
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (browser.getString(R.string.File_set).equals(((TextView) options.getAdapter()
                    .getView(i, null, options).findViewById(R.id.viewTitle)).getText().toString())) {
                options.performItemClick(null, i, i);
                break;
            }
        }
        // The browser opened settings for a result, and the return is delivered to it further down
        // as that result.
        Intent settings = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(FileSettingActivity.class.getName(), settings.getComponent().getClassName());

        // Robolectric does not start the requested activity, so the settings screen is built
        // separately from the intent the browser sent.
        Activity screen = Robolectric.buildActivity(FileSettingActivity.class, settings).setup().visible().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager()
                .findFragmentById(R.id.fileset_fragment);
        click(screen, fragment.findPreference(FileBrowserPrefs.HIDDEN_DIRS));
        screen.finish();
        // The result is RESULT_CANCELED with no data, so the browser has to pick up the changed
        // preference whatever the result code.
        shadowOf(browser).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Listing happens off the main thread, so the test polls until the hidden file shows.
        BrowserTestSupport.waitFor(() -> BrowserTestSupport.names(files).contains(".secret.txt"));
    }
}
