/*
 * Checks one feedback conversation against a local FeedbackServer. setUp creates a topic with a
 * green picture as user "me", adds a reply as "support" and switches back to "me". The test opens
 * the topic from the user's own list, checks that the topic text, the reply and the downloaded
 * picture are shown, and then sends a reply. The reply must show in the list at once and then
 * reach the server.
 */
package com.lenovo.feedback.feedback.im;

import static com.lenovo.feedback.FeedbackTestSupport.actAs;
import static com.lenovo.feedback.FeedbackTestSupport.context;
import static com.lenovo.feedback.FeedbackTestSupport.get;
import static com.lenovo.feedback.FeedbackTestSupport.picture;
import static com.lenovo.feedback.FeedbackTestSupport.replyAs;
import static com.lenovo.feedback.FeedbackTestSupport.sendTopicAs;
import static com.lenovo.feedback.FeedbackTestSupport.startServer;
import static com.lenovo.feedback.FeedbackTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.feedback.feedback.query.MyFeedbackActivity;
import com.lenovo.feedback.model.FeedbackInfo;
import com.lenovo.feedback.model.ReplyInfo;
import com.lenovo.feedback.server.FeedbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

/** A feedback conversation: the topic, its picture, the replies, and a new reply. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackIMActivityTest {
    FeedbackServer server;
    /**
     * The server's id for the topic created in setUp, used to ask the server for its replies.
     */
    String topicId;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is set both as the active network and as the TYPE_WIFI entry,
        // so any network check in the activities sees a working connection.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);

        sendTopicAs("me", "Thumbnails are blank", picture("im/shot.jpg", Color.GREEN));
        // The server has only this one topic at this point, so index 0 is the topic just sent.
        topicId = get("/query?fetchType=TOPIC&user=ALL").getAsJsonArray("messages").get(0)
                .getAsJsonObject().get("messageID").getAsString();
        replyAs("support", topicId, "Which folder?");
        // Everything after this acts as "me", the author of the topic, so the topic appears in
        // that user's own list.
        actAs("me");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void conversationShowsTopicPictureRepliesAndSendsReply() throws Exception {
        MyFeedbackActivity mine = Robolectric.buildActivity(MyFeedbackActivity.class).setup().get();
        ListView topics = (ListView) mine.findViewById(R.id.myFeedbackListView);
        // The topic list fills in the background, so the click has to wait until the topic is
        // listed.
        waitFor(() -> topics.getAdapter().getCount() == 1);
        topics.measure(0, 0);
        topics.layout(0, 0, 480, 800);
        // The intent the list starts carries the topic as a serializable "feedback" extra, which
        // the conversation screen is then built from.
        topics.performItemClick(topics.getChildAt(0), 0, 0);
        Intent open = shadowOf(mine).getNextStartedActivity();

        FeedbackIMActivity im = Robolectric.buildActivity(FeedbackIMActivity.class, open).setup().get();
        assertEquals("Thumbnails are blank", ((TextView) im.findViewById(R.id.feedback_content)).getText().toString());
        ListView replies = (ListView) im.findViewById(R.id.reply_list);
        FeedbackInfo info = (FeedbackInfo) open.getSerializableExtra("feedback");
        // The topic's first picture is expected under the app's image folder as <topic id>_1.jpg.
        File thumb = new File(com.lenovo.feedback.util.FileUtils.getImageDir(), info.id + "_1.jpg");
        // The conversation holds two entries, and the file must have content, which shows the
        // picture was downloaded and not just created.
        waitFor(() -> replies.getAdapter().getCount() == 2 && thumb.length() > 0);
        assertEquals("Which folder?", ((ReplyInfo) replies.getAdapter().getItem(1)).content);

        ((EditText) im.findViewById(R.id.editor)).setText("The camera folder");
        im.findViewById(R.id.btn_send).performClick();
        // The new reply is added to the list at once, before any answer from the server.
        assertEquals(3, replies.getAdapter().getCount());
        assertEquals("The camera folder", ((ReplyInfo) replies.getAdapter().getItem(2)).content);
        // Sending runs in the background, so the test polls until the server holds two replies.
        waitFor(() -> get("/query?fetchType=REPLY&messageID=" + topicId).getAsJsonArray("messages").size() == 2);
        JsonArray stored = get("/query?fetchType=REPLY&messageID=" + topicId).getAsJsonArray("messages");
        // The server lists the newest reply first, so index 0 is the one just sent, stored under
        // the login id "me".
        assertEquals("The camera folder", stored.get(0).getAsJsonObject().get("body").getAsString());
        assertEquals("me", stored.get(0).getAsJsonObject().getAsJsonObject("userInfo").get("loginID").getAsString());
    }
}
