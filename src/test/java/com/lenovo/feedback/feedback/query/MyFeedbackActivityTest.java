/*
 * Checks the user's own feedback list against a local FeedbackServer that holds 15 topics from
 * "me" and one from another user. The list loads a first page, loads more when pulled up and
 * refreshes when pulled down. Both pulls are real touch gestures made by drag after the whole
 * window has been laid out. A tap opens the conversation and a long press shares the topic text. A
 * package name given in the intent limits the list to that package's topics. The first page is
 * also cached in app storage under a fixed file name.
 */
package com.lenovo.feedback.feedback.query;

import static com.lenovo.feedback.FeedbackTestSupport.actAs;
import static com.lenovo.feedback.FeedbackTestSupport.context;
import static com.lenovo.feedback.FeedbackTestSupport.sendTopicAs;
import static com.lenovo.feedback.FeedbackTestSupport.startServer;
import static com.lenovo.feedback.FeedbackTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.feedback.feedback.FeedbackManager;
import com.lenovo.feedback.feedback.im.FeedbackIMActivity;
import com.lenovo.feedback.model.FeedbackInfo;
import com.lenovo.feedback.server.FeedbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The user's own feedback list: refresh, next page, open, share. */
@RunWith(RobolectricTestRunner.class)
public class MyFeedbackActivityTest {
    FeedbackServer server;
    MyFeedbackActivity activity;
    ListView list;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        sendTopicAs("someone-else", "Not mine", null);
        // Fifteen topics of "me" are more than the first page holds, so there is a next page to
        // load.
        for (int i = 1; i <= 15; i++) {
            sendTopicAs("me", "Topic " + i, null);
        }
        activity = Robolectric.buildActivity(MyFeedbackActivity.class,
                new Intent(context(), MyFeedbackActivity.class).putExtra("entry", "about")).setup().get();
        list = (ListView) activity.findViewById(R.id.myFeedbackListView);
        // The first page loads in the background, so setUp returns only after at least one item is
        // shown.
        waitFor(() -> list.getAdapter().getCount() > 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String textAt(int i) {
        return ((FeedbackInfo) list.getAdapter().getItem(i)).message;
    }

    /** Drags the pull-to-refresh view by dy pixels, the whole list on screen. */
    private void drag(float dy) {
        View root = activity.getWindow().getDecorView();
        // A 4000-pixel-high window fits every row, so the pull view always sees the list at its
        // ends.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        View pull = activity.findViewById(R.id.pull_refresh);
        long t = SystemClock.uptimeMillis();
        float y = 1000;
        // The finger goes down at y = 1000 and then moves twice, by half of dy and then by all of
        // dy. drag(-400) moves up to 600, which pulls up for the next page. drag(400) moves down
        // to 1400, which refreshes.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, y + dy / 2, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, y + dy, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, y + dy, 0));
    }

    @Test
    public void refreshListsOwnTopicsAndPullUpLoadsTheNextPage() throws Exception {
        // The first page shows 13 of the 15 own topics, newest first, and the other user's topic
        // is left out.
        assertEquals(13, list.getAdapter().getCount());
        assertEquals("Topic 15", textAt(0));

        drag(-400);
        // The next page adds the remaining two, so the oldest topic, "Topic 1", ends up last at
        // index 14.
        waitFor(() -> list.getAdapter().getCount() == 15);
        assertEquals("Topic 1", textAt(14));

        sendTopicAs("me", "Topic 16", null);
        drag(400);
        // A pull-down refresh puts the newly sent topic at the top.
        waitFor(() -> "Topic 16".equals(textAt(0)));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every entry starts with "Topic", so the other user's "Not mine" never shows up, even
            // after a refresh.
            assertTrue(textAt(i).startsWith("Topic"));
        }
    }

    @Test
    public void ownListIsKeptInAppStorageNotOnSharedStorage() {
        // The cached list file must not exist on shared external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".fb_message.json").exists());
        // FeedbackManager reads the same file name from app storage and finds the 13 topics of the
        // first page.
        assertEquals(13, FeedbackManager.getInstance(context()).readFeedbacksFromFile(".fb_message.json").size());
    }

    @Test
    public void tapOpensConversationAndLongPressSharesText() {
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackIMActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Topic 15", ((FeedbackInfo) open.getSerializableExtra("feedback")).message);

        // The long-click listener is called directly with index 1, which is "Topic 14" after
        // "Topic 15" at index 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing opens a chooser around an ACTION_SEND intent whose text contains the topic.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Topic 14"));
    }

    @Test
    public void openedForOnePackageListsOnlyItsTopics() throws Exception {
        PackageInfo music = new PackageInfo();
        music.packageName = "com.example.music";
        music.applicationInfo = new ApplicationInfo();
        music.applicationInfo.packageName = music.packageName;
        // The package is installed in the test package manager before the topic is sent for it.
        shadowOf(context().getPackageManager()).installPackage(music);
        sendTopicAs("me", "Music skips", null, "com.example.music");

        MyFeedbackActivity forMusic = Robolectric.buildActivity(MyFeedbackActivity.class,
                new Intent(context(), MyFeedbackActivity.class).putExtra("pkgname", "com.example.music")).setup().get();
        ListView musicList = (ListView) forMusic.findViewById(R.id.myFeedbackListView);
        // drag works on the field activity, so it is pointed at the package-limited screen before
        // the drag.
        activity = forMusic;
        drag(400); // the cached list is of all packages; a refresh asks the server
        waitFor(() -> musicList.getAdapter().getCount() == 1);
        // Only the one topic sent for that package is listed, although "me" has 15 others.
        assertEquals("Music skips", ((FeedbackInfo) musicList.getAdapter().getItem(0)).message);
    }
}
