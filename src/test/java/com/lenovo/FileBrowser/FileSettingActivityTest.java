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

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.lenovoabout.LenovoAboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSettingActivityTest {

    private static void click(Activity activity, Preference preference) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                return;
            }
        }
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
        assertNull(fragment.findPreference("FileBrowserDetectNewVersion"));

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
        assertEquals(1, started.getParcelableArrayListExtra("key_about_list").size());
    }
}
