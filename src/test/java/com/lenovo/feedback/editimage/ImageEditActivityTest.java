/*
 * Checks the image editor end to end on a blue picture. A stroke is drawn through real touch
 * events, and then either OK or Back is pressed. Each test starts from a new activity built in
 * setUp with the picture's path and an id of 2, so the tests share no state. The OK case decodes
 * the saved file and checks its pixels. The Back case checks that the first press clears the
 * strokes and only the second press closes the editor.
 */
package com.lenovo.feedback.editimage;

import static com.lenovo.feedback.FeedbackTestSupport.context;
import static com.lenovo.feedback.FeedbackTestSupport.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lenovo.FileBrowser.Pad.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;

/** Drawing on a picture and saving it as a new JPEG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditActivityTest {
    /**
     * The source picture; the saved copy must be a different file from this one.
     */
    File original;
    ImageEditActivity activity;
    EditableImageView view;

    @Before
    public void setUp() throws Exception {
        // Mounted external storage is set before the activity is built, so the editor can see the
        // picture that picture() writes there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        original = picture("edit/blue.jpg", Color.BLUE);
        activity = Robolectric.buildActivity(ImageEditActivity.class, new Intent(context(), ImageEditActivity.class)
                .putExtra("imagePath", original.getPath()).putExtra("imageId", 2)).setup().get();
        view = (EditableImageView) activity.findViewById(R.id.image_edit_view);
        // Gives the view a size so its image matrix, which drawRow relies on, maps the picture
        // onto a real area of the screen.
        view.layout(0, 0, 320, 240);
    }

    /** A stroke across the picture's row y, in picture coordinates. */
    private void drawRow(float y) {
        // Picture coordinates are mapped to view coordinates, so the stroke lands on the picture's
        // row y whatever scale the view applies; drawRow(30) runs from picture point (10,30) to
        // (70,30).
        float[] pts = { 10, y, 70, y };
        view.getImageMatrix().mapPoints(pts);
        long t = SystemClock.uptimeMillis();
        // The gesture is a down at the start, a move at the midpoint after 50 ms and an up at the
        // end after 100 ms, all sharing one down time.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pts[0], pts[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (pts[0] + pts[2]) / 2, pts[3], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, pts[2], pts[3], 0));
    }

    @Test
    public void drawingIsSavedAsNewJpeg() throws Exception {
        drawRow(30);
        activity.findViewById(R.id.btn_ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The image id given to the editor must come back unchanged, so the caller can tell which
        // picture was edited.
        assertEquals(2, result.getIntExtra("imageId", -1));
        File saved = new File(result.getStringExtra("imagePath"));
        assertNotEquals(original, saved);
        assertTrue(saved.getName().endsWith(".jpeg"));
        Bitmap bitmap;
        try (FileInputStream in = new FileInputStream(saved)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        // The saved picture keeps its width of 80, so the pixel checks below are in the same
        // picture coordinates as the stroke.
        assertEquals(80, bitmap.getWidth());
        // Pixel (40,30) lies midway along the stroke, so its colour must have moved from blue to a
        // strong red.
        int drawn = bitmap.getPixel(40, 30);
        assertTrue(Color.red(drawn) > 150 && Color.blue(drawn) < 120);
        // Row 5 is 25 pixels away from the stroke and must stay blue, which shows the drawing did
        // not cover the whole picture.
        int untouched = bitmap.getPixel(40, 5);
        assertTrue(Color.blue(untouched) > 150);
    }

    @Test
    public void backClearsTheDrawingFirst() {
        drawRow(30);
        activity.onBackPressed();
        // The first Back only clears the drawing; the activity must still be open.
        assertFalse(activity.isFinishing());
        assertTrue(view.isNotDraw());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The second Back, with nothing drawn, closes the editor without handing any picture back.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
