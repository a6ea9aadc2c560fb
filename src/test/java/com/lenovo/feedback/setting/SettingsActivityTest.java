/*
 * Checks the contact details form and its effect on the next feedback. fill types four fields and
 * presses OK, which either saves the details and closes the form, or shows an error toast and
 * saves nothing. Once the details are saved, a feedback skips the no-contact prompt and sends the
 * details in the topic's userInfo on the local FeedbackServer.
 */
package com.lenovo.feedback.setting;

import static com.lenovo.feedback.FeedbackTestSupport.confirmDialog;
import static com.lenovo.feedback.FeedbackTestSupport.context;
import static com.lenovo.feedback.FeedbackTestSupport.get;
import static com.lenovo.feedback.FeedbackTestSupport.startServer;
import static com.lenovo.feedback.FeedbackTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.feedback.feedback.FeedbackActivity;
import com.lenovo.feedback.server.FeedbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Contact details: checked, saved, and sent with the next feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    FeedbackServer server;
    SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void fill(String name, String email, String phone, String qq) {
        ((EditText) activity.findViewById(R.id.editText_name)).setText(name);
        ((EditText) activity.findViewById(R.id.editText_email)).setText(email);
        ((EditText) activity.findViewById(R.id.editText_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.editText_qq)).setText(qq);
        // Each call presses OK, so one test can try several inputs in a row while the form stays
        // open after each refused one.
        activity.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void savedContactIsSentWithNextFeedback() throws Exception {
        fill("Li Lei", "li.lei@mail.example", "+8613800000000", "123456");
        assertTrue(activity.isFinishing());
        // A successful save closes the form with the custom result code 20 and a "saved" extra.
        assertEquals(20, shadowOf(activity).getResultCode());
        assertEquals("saved", shadowOf(activity).getResultIntent().getStringExtra("saved"));

        // The feedback screen is built with no extras; the contact details reach it only through
        // what the form saved.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.lenovo_suggest_edit)).setText("Copy is slow");
        feedback.findViewById(R.id.lenovo_suggest_btn).performClick();
        // With the details saved only the network prompt is shown, so a single confirm is enough
        // here where a feedback without details needs two.
        confirmDialog(); // network use; no contact prompt, the details are set
        waitFor(() -> feedback.isFinishing());

        JsonObject user = get("/query?fetchType=TOPIC&user=ALL").getAsJsonArray("messages").get(0)
                .getAsJsonObject().getAsJsonObject("userInfo");
        // All four saved fields come back unchanged in the stored topic's userInfo.
        assertEquals("Li Lei", user.get("name").getAsString());
        assertEquals("li.lei@mail.example", user.get("email").getAsString());
        assertEquals("+8613800000000", user.get("phone").getAsString());
        assertEquals("123456", user.get("qq").getAsString());
    }

    @Test
    public void invalidDetailsAreRefused() {
        // Each case fills in one field wrongly and leaves the other optional fields empty. The
        // expected toast names that one field, so empty optional fields pass the check.
        fill("Official helper", "", "", "");
        assertEquals(context().getString(R.string.fb_not_allow_official), ShadowToast.getTextOfLatestToast());
        // "han@" has nothing after the @, and it is refused as an email.
        fill("Han", "han@", "", "");
        assertEquals(context().getString(R.string.fb_error_email), ShadowToast.getTextOfLatestToast());
        // A five-digit phone number is refused, while the eleven-digit number in the next case
        // passes.
        fill("Han", "", "12345", "");
        assertEquals(context().getString(R.string.fb_error_phone), ShadowToast.getTextOfLatestToast());
        // A value with letters in the fourth field is refused.
        fill("Han", "", "13800000000", "12ab");
        assertEquals(context().getString(R.string.fb_error_qq), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After every refusal the stored name is still empty, so nothing was saved in part.
        assertEquals("", ContactsStorage.getInstance(context()).getUserName());
    }
}
