/*
 * Drives the feedback form against a local FeedbackServer and reads back what the server stored
 * through its query endpoint. Pictures come in through two activity results in a fixed order:
 * first the picker's content result, then the editor's result. Submitting shows a network prompt
 * and then a no-contact prompt, and both must be confirmed before the upload runs. Success is seen
 * when the activity finishes. Failure is seen from the fail toast while the activity stays open.
 * setUp starts a fresh server for each test and tearDown stops it, so every test that stops the
 * server has to start it again.
 */
package com.lenovo.feedback.feedback;

import static com.lenovo.feedback.FeedbackTestSupport.confirmDialog;
import static com.lenovo.feedback.FeedbackTestSupport.context;
import static com.lenovo.feedback.FeedbackTestSupport.get;
import static com.lenovo.feedback.FeedbackTestSupport.picture;
import static com.lenovo.feedback.FeedbackTestSupport.startServer;
import static com.lenovo.feedback.FeedbackTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.feedback.editimage.ImageEditActivity;
import com.lenovo.feedback.server.FeedbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

/** Writing a feedback and sending it to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackActivityTest {
    FeedbackServer server;
    FeedbackActivity activity;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        activity = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(context(), FeedbackActivity.class).putExtra("entry", "about")).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Measuring and laying out the grid creates its child views, without which getChildAt would
     * return null for the tiles that get clicked.
     */
    private GridView grid() {
        GridView grid = (GridView) activity.findViewById(R.id.photo_list);
        grid.measure(0, 0);
        grid.layout(0, 0, 600, 600);
        return grid;
    }

    /** Tap the add tile, pick the picture, keep it unchanged in the editor. */
    private void addPicture(File file) {
        GridView grid = grid();
        // The add tile is always the last adapter position, after the pictures already chosen.
        int addTile = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getChildAt(addTile), addTile, addTile);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picker's result must be delivered before the editor's intent can be read, because
        // the activity starts the editor only after it gets the picked file.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
        assertEquals(ImageEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(file.getPath(), edit.intent.getStringExtra("imagePath"));
        // The editor hands back the same path, so the picture is kept as it was picked.
        shadow.receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("imagePath", file.getPath()));
    }

    @Test
    public void submitSendsTextPicturesLogAndLabel() throws Exception {
        addPicture(picture("fb/one.jpg"));
        addPicture(picture("fb/two.jpg"));
        // Two pictures plus the add tile make three items.
        assertEquals(3, grid().getAdapter().getCount());
        ((EditText) activity.findViewById(R.id.lenovo_suggest_edit)).setText("Lists scroll slowly");
        // The log box starts checked, so a log is attached without any action by the user.
        assertTrue(((CheckBox) activity.findViewById(R.id.log_check)).isChecked());

        activity.findViewById(R.id.lenovo_suggest_btn).performClick();
        confirmDialog(); // network use
        confirmDialog(); // send without contact details
        // Finishing is the sign that the upload succeeded, so waiting for it also waits for the
        // request to the server.
        waitFor(() -> activity.isFinishing());

        assertEquals(context().getString(R.string.fb_submit_ok), ShadowToast.getTextOfLatestToast());
        JsonArray topics = get("/query?fetchType=TOPIC&user=ALL").getAsJsonArray("messages");
        assertEquals(1, topics.size());
        JsonObject topic = topics.get(0).getAsJsonObject();
        assertEquals("Lists scroll slowly", topic.get("body").getAsString());
        // The label starts with the app's package name in the pkg(...) form.
        assertTrue(topic.get("label").getAsString().startsWith("pkg(" + context().getPackageName() + ")"));
        JsonArray types = topic.getAsJsonObject("file").getAsJsonArray("dataType");
        // The log comes first, then the pictures in the order they were added.
        assertEquals("[\"LOG\",\"PIC\",\"PIC\"]", types.toString());
    }

    @Test
    public void logUncheckedAfterCancelledSubmitIsLeftOut() throws Exception {
        ((EditText) activity.findViewById(R.id.lenovo_suggest_edit)).setText("Keep my log out");
        // The first submit is cancelled at its first prompt, so nothing is sent. The test then
        // checks that the log choice made during that attempt does not carry over once the box is
        // unchecked.
        activity.findViewById(R.id.lenovo_suggest_btn).performClick(); // log box checked
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // cancel
        ((CheckBox) activity.findViewById(R.id.log_check)).setChecked(false);
        activity.findViewById(R.id.lenovo_suggest_btn).performClick();
        confirmDialog();
        confirmDialog();
        waitFor(() -> activity.isFinishing());

        JsonObject topic = get("/query?fetchType=TOPIC&user=ALL").getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("Keep my log out", topic.get("body").getAsString());
        // An empty list shows that neither the log nor any picture was attached.
        assertEquals("[]", topic.getAsJsonObject("file").getAsJsonArray("dataType").toString());
    }

    @Test
    public void emptyTextIsRefused() {
        Button submit = (Button) activity.findViewById(R.id.lenovo_suggest_btn);
        // The submit button starts disabled and stays disabled for text that is only spaces.
        assertFalse(submit.isEnabled());
        ((EditText) activity.findViewById(R.id.lenovo_suggest_edit)).setText("   ");
        assertFalse(submit.isEnabled());
        // Enabling the button by hand shows that the click handler checks the text again itself,
        // and refuses blank text with its own toast.
        submit.setEnabled(true);
        submit.performClick();
        assertEquals(context().getString(R.string.fb_submit_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fivePicturesAtMostAndNoPictureTwice() throws Exception {
        // Five pictures fill the grid, so the add tile disappears and the count stays at five.
        for (int i = 1; i <= 5; i++) {
            addPicture(picture("fb/p" + i + ".jpg"));
        }
        assertEquals(5, grid().getAdapter().getCount()); // the add tile is gone
        GridView grid = grid();
        // The delete control is reached through a fresh row view from the adapter, because the
        // grid's own children do not need to be laid out for this.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.del).performClick();
        assertEquals(5, grid().getAdapter().getCount()); // four pictures and the add tile again
        // p2 is still among the four remaining pictures, so adding it again is refused with the
        // same-photo toast.
        addPicture(picture("fb/p2.jpg"));
        assertEquals(context().getString(R.string.fb_same_photo), ShadowToast.getTextOfLatestToast());
    }

    /** Types a text, submits it, and waits for the answer. */
    private void submitAndWait(String text) throws Exception {
        ((EditText) activity.findViewById(R.id.lenovo_suggest_edit)).setText(text);
        activity.findViewById(R.id.lenovo_suggest_btn).performClick();
        confirmDialog();
        confirmDialog();
        // Waiting for the fail toast instead of a fixed delay lets the upload thread end on its
        // own time.
        waitFor(() -> context().getString(R.string.fb_submit_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // The progress dialog is the latest dialog shown, and it must close after a failure as
        // well.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress dialog is closed
    }

    @Test
    public void oversizedAttachmentAndUnreachableServerReportFailure() throws Exception {
        File big = new File(android.os.Environment.getExternalStorageDirectory(), "fb/big.log");
        big.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // 31 MiB is 32,505,856 bytes, and the test expects an attachment this large to make
            // the upload fail.
            raf.setLength(31L * 1024 * 1024);
        }
        activity.findViewById(R.id.fileSubmitBtn).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The file picker is started for a result, and its result carries the large file as the
        // attachment.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(big)));
        submitAndWait("With a huge log");
        // The refused upload must leave nothing on the server.
        assertEquals(0, get("/query?fetchType=TOPIC&user=ALL").getAsJsonArray("messages").size());

        big.delete();
        // Resetting the toasts keeps the fail toast from the first case from ending the wait in
        // the second case too early.
        ShadowToast.reset();
        server.stop();
        submitAndWait("Server is away");
        // The server is started again so that tearDown has a running server to stop.
        server = startServer();
    }
}
