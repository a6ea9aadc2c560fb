/*
 * Exercises the about screen built from the intent the settings screen sends. It covers the
 * header, the contact rows and what each one starts or copies, the tablet two-pane layout, the
 * feedback row and the hidden debug dialog. Each test builds its own activity through aboutIntent
 * and varies which contacts are non-empty. That choice decides whether the contact row opens a
 * list, shows a single contact or is hidden. The debug test finds the dialog's expandable list by
 * walking the view tree with findList, and triggers its entries through clickChild.
 */
package com.lenovo.lenovoabout;

import static com.lenovo.lenovoabout.AboutTestSupport.aboutIntent;
import static com.lenovo.lenovoabout.AboutTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.feedback.feedback.FeedbackActivity;
import com.lenovo.feedback.feedback.query.MyFeedbackActivity;
import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.lenovoabout.info.InfoListAdapter;
import com.lenovo.lenovoabout.ui.ListItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LenovoAboutActivityTest {

    /**
     * Rows are ListItemView, whose title is a TextView. The cast fails if the id names another
     * kind of view.
     */
    private static String title(LenovoAboutActivity activity, int id) {
        return ((ListItemView) activity.findViewById(id)).getTitle().getText().toString();
    }

    @Test
    public void aboutScreenShowsAppAndStartsContacts() {
        // As the settings screen opens it: its action bar style first, then an AboutItem with theme 0.
        new AboutConfig(context()).edit().setActionBarTheme(R.style.AboutTheme_Light).commit();
        LenovoAboutActivity activity = Robolectric.buildActivity(LenovoAboutActivity.class,
                aboutIntent("help@mail.example", "weibo name", "000000000", "http://weibo.example/app")).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.abActionBar).getVisibility());
        assertEquals(context().getString(R.string.app_name), ((TextView) activity.findViewById(R.id.tvAppName)).getText().toString());
        // The app's version name is 1.0 here, and the screen shows it with a leading V.
        assertEquals("V1.0", ((TextView) activity.findViewById(R.id.tvAppVersion)).getText().toString());
        String year = Integer.toString(Math.max(2014, Calendar.getInstance().get(Calendar.YEAR)));
        assertTrue(((TextView) activity.findViewById(R.id.tvCopyrightEN)).getText().toString().contains(year));

        // Several contacts: the contact row opens the contacts list.
        activity.findViewById(R.id.tivContact).performClick();
        // With more than one contact given, clicking the row flips the view to index 1, the
        // contacts list.
        assertEquals(1, activity.getFlipperIndex());

        activity.findViewById(R.id.tivEmail).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The email row builds a mailto: URI from the address passed in the intent.
        assertEquals("mailto:help@mail.example", mail.getDataString());

        activity.findViewById(R.id.tivSina).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // tivSina opens the URL passed as the last argument of aboutIntent, not the display name.
        assertEquals("http://weibo.example/app", web.getDataString());

        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        // A long press copies the row's value rather than its title. The second long press
        // overwrites the clipboard, which shows that each row copies its own value.
        activity.findViewById(R.id.tivQQGroup).performLongClick();
        assertEquals("000000000", clipboard.getText().toString());
        activity.findViewById(R.id.tivEmail).performLongClick();
        assertEquals("help@mail.example", clipboard.getText().toString());

        // On this layout, Back first returns the flipper to the main rows instead of leaving the
        // screen.
        activity.onBackPressed();
        assertEquals(0, activity.getFlipperIndex());
        // The update row keeps its idle title while no check has run.
        assertEquals(context().getString(R.string.lenovo_about_update), title(activity, R.id.tivCheckUpdate));
    }

    @Test
    public void oneContactIsMirroredAndNoneHidesTheRow() {
        LenovoAboutActivity one = Robolectric.buildActivity(LenovoAboutActivity.class,
                aboutIntent(null, null, "000000000", null)).setup().get();
        ListItemView contact = (ListItemView) one.findViewById(R.id.tivContact);
        assertEquals(context().getString(R.string.ab_qq_group), contact.getTitle().getText().toString());
        assertEquals("000000000", contact.getSummary().getText().toString());

        LenovoAboutActivity none = Robolectric.buildActivity(LenovoAboutActivity.class,
                aboutIntent(null, null, "", null)).setup().get();
        assertEquals(View.GONE, none.findViewById(R.id.tivContact).getVisibility());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletShowsTheChosenListBesideTheRows() {
        LenovoAboutActivity activity = Robolectric.buildActivity(LenovoAboutActivity.class,
                aboutIntent("help@mail.example", null, "000000000", null)).setup().get();
        assertEquals(context().getString(R.string.app_name), ((TextView) activity.findViewById(R.id.tvEmpty)).getText().toString());
        ListItemView contact = (ListItemView) activity.findViewById(R.id.tivContact);
        contact.performClick();
        assertEquals(1, activity.getFlipperIndex());
        // The chosen row's title is tinted 0xff2cadf1, an opaque ARGB colour, to mark the list
        // shown beside it.
        assertEquals(0xff2cadf1, contact.getTitle().getCurrentTextColor());
        activity.onBackPressed();
        // Unlike the phone layout, Back here finishes the activity even with the flipper on index
        // 1.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackRowOpensFeedbackAndLongPressMyFeedback() {
        LenovoAboutActivity activity = Robolectric.buildActivity(LenovoAboutActivity.class,
                aboutIntent(null, null, "000000000", null)).setup().get();
        View row = activity.findViewById(R.id.tivFeedback);
        assertEquals(View.VISIBLE, row.getVisibility());

        row.performClick();
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // Both feedback intents carry entry "about". The click also passes this app's package name
        // as pkgname.
        assertEquals("about", feedback.getStringExtra("entry"));
        assertEquals(context().getPackageName(), feedback.getStringExtra("pkgname"));

        row.performLongClick();
        Intent mine = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyFeedbackActivity.class.getName(), mine.getComponent().getClassName());
        assertEquals("about", mine.getStringExtra("entry"));
    }

    @Test
    public void debugDialogOpensAfterTheTapSequenceAndActsOnTheReport() throws Exception {
        // The debug dialog depends on the debug_mode flag in the about_config preferences, which
        // is written before the activity is created.
        context().getSharedPreferences("about_config", Context.MODE_PRIVATE).edit().putBoolean("debug_mode", true).commit();
        LenovoAboutActivity activity = Robolectric.buildActivity(LenovoAboutActivity.class,
                aboutIntent(null, null, "000000000", null)).setup().get();
        View icon = activity.findViewById(R.id.ivAppIcon);
        View copyright = activity.findViewById(R.id.llCopyright);
        icon.performClick();
        copyright.performClick();
        icon.performClick();
        // After three of the four taps no dialog may be showing. The null check covers the case
        // where no dialog was ever created.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        copyright.performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ExpandableListView list = findList(dialog.getWindow().getDecorView());
        InfoListAdapter adapter = (InfoListAdapter) list.getExpandableListAdapter();
        // The actions group is the last group, so its index is taken from the group count rather
        // than a fixed number.
        int actions = adapter.getGroupCount() - 1;
        assertEquals("功能", adapter.getGroupItem(actions).getTitle());

        // mail, copy, save: children 1, 2, 3 of the actions group
        clickChild(list, adapter, actions, 1);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The report mail goes to a fixed debug address in EXTRA_EMAIL and carries the report as
        // EXTRA_TEXT. The later steps compare against that text.
        assertEquals("about-debug@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Report entries are a key line followed by a value line, as in VERSION_NAME and then 1.0.
        assertTrue(report.contains("VERSION_NAME\n1.0"));

        clickChild(list, adapter, actions, 2);
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(report, clipboard.getText().toString());

        File saved = new File(Environment.getExternalStorageDirectory(), "about.txt");
        Environment.getExternalStorageDirectory().mkdirs();
        // mkdirs makes sure the storage root exists, and delete removes any earlier about.txt. The
        // read below therefore passes only on a file written by this click.
        saved.delete();
        clickChild(list, adapter, actions, 3);
        assertEquals(report, new String(Files.readAllBytes(saved.toPath())));
    }

    private static void clickChild(ExpandableListView list, InfoListAdapter adapter, int group, int child) {
        // A child view is inflated through the adapter and handed straight to its click handler,
        // with the child index used as both position and id.
        View view = adapter.getChildView(group, child, false, null, list);
        adapter.onChildClick(list, view, group, child, child);
    }

    /**
     * Depth-first search of the view tree. It returns the first ExpandableListView it meets, or
     * null if there is none.
     */
    private static ExpandableListView findList(View view) {
        if (view instanceof ExpandableListView) {
            return (ExpandableListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ExpandableListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
