/*
 * Tests the picture viewer activity under Robolectric, reading results from the Gallery's selected
 * page, the title views, dialogs, toasts and started intents. setUp writes a red PNG, a green PNG
 * and a blue JPEG into one folder and builds a bare activity whose startActivity calls are
 * recorded. viewer() turns the intent the launcher recorded into a running viewer, and started()
 * builds one from any intent. Both wait until a picture shows or the activity is finishing. Most
 * checks rely on number() to find a file's place in ImagePreviewLauncher.previewList, because the
 * viewer's order of folder files is not fixed by the test.
 */
package com.lenovo.imageview;

import static com.lenovo.imageview.ImageTestSupport.BLUE;
import static com.lenovo.imageview.ImageTestSupport.GREEN;
import static com.lenovo.imageview.ImageTestSupport.RED;
import static com.lenovo.imageview.ImageTestSupport.frames;
import static com.lenovo.imageview.ImageTestSupport.idle;
import static com.lenovo.imageview.ImageTestSupport.picture;
import static com.lenovo.imageview.ImageTestSupport.shownColor;
import static com.lenovo.imageview.ImageTestSupport.touch;
import static com.lenovo.imageview.ImageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.lenovo.FileBrowser.FileBrowserProviderPad;
import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.FileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics make decoded bitmaps hold real pixels, which shownColor and the wallpaper check
 * read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

    private File dir;
    private File a;
    private File b;
    private File c;
    /**
     * Used only as a launching context; its shadow keeps the intents that ImagePreviewLauncher
     * starts.
     */
    private Activity browser;

    @Before
    public void setUp() throws Exception {
        dir = new File(Environment.getExternalStorageDirectory(), "Pictures");
        a = picture(new File(dir, "a.png"), RED);
        b = picture(new File(dir, "b.png"), GREEN);
        // c is JPEG, so its centre may drift from pure BLUE after lossy compression. The content
        // URI test therefore checks only that the blue channel is above 200. With three pictures
        // the folder totals read "/3".
        c = picture(new File(dir, "c.jpg"), BLUE);
        browser = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the viewer from the intent the browser's call started, and waits for its picture. */
    private ImageViewActivity viewer() throws Exception {
        // getNextStartedActivity hands out each recorded intent once, so each launch call supports
        // exactly one viewer() call.
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), intent.getComponent().getClassName());
        return started(intent);
    }

    private static ImageViewActivity started(Intent intent) throws Exception {
        final ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class, intent)
                .setup().visible().get();
        // Polls until the activity is finishing or a bitmap shows, so tests that expect the viewer
        // to close can use this helper too. A missing page yields shownColor 0.
        waitFor(() -> activity.isFinishing() || shownColor(image(activity)) != 0);
        return activity;
    }

    private static Gallery gallery(Activity activity) {
        return (Gallery) activity.findViewById(R.id.pic_gallery);
    }

    private static ImageViewEx image(Activity activity) {
        View page = gallery(activity).getSelectedView();
        // Before the Gallery has laid out a page, getSelectedView is null. Returning null then
        // makes shownColor report 0 instead of throwing.
        return page == null ? null : (ImageViewEx) page.findViewById(R.id.myImageView);
    }

    private static void tap(Activity activity) {
        Gallery g = gallery(activity);
        // Down and up at the same centre point make a single tap. The 400 ms idle runs work the
        // tap posted with a delay before the caller checks bars or title.
        touch(g, 0, g.getHeight() / 2f, g.getWidth() / 2f, g.getWidth() / 2f);
        idle(400);
    }

    private static String title(Activity activity) {
        // Title and counter joined by one space, for example "b 2/3" when b is second of three.
        return ((TextView) activity.findViewById(R.id.imageview_title)).getText() + " "
                + ((TextView) activity.findViewById(R.id.imageview_num)).getText();
    }

    @Test
    public void browserTapShowsPictureWithTitle() throws Exception {
        // Opening a single path lists the whole folder, so the counter total is 3 and b's place
        // comes from number(b).
        ImagePreviewLauncher.openFilePreview(browser, b.getPath(), 0, true);
        ImageViewActivity viewer = viewer();

        assertEquals(GREEN, shownColor(image(viewer)));
        // The tap must make the head bar visible; only then is the title read.
        tap(viewer);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.imageview_headview).getVisibility());
        assertEquals("b " + number(b) + "/3", title(viewer));
    }

    @Test
    public void viewIntentOfEncodedFileUriShowsItsFolder() throws Exception {
        // The space is percent-encoded by Uri.fromFile, so the viewer must decode the path. The
        // folder now holds four pictures, giving "/4", and the title drops the extension.
        File spaced = picture(new File(dir, "my photo.png"), BLUE);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(spaced), "image/png");
        // Guards that the manifest routes an image/png VIEW intent to some activity before the
        // viewer is built directly.
        assertFalse(browser.getPackageManager().queryIntentActivities(view, 0).isEmpty());

        ImageViewActivity viewer = started(view);
        tap(viewer);
        assertEquals(BLUE, shownColor(image(viewer)));
        assertEquals("my photo " + number(spaced) + "/4", title(viewer));
    }

    @Test
    public void viewIntentOfContentUriShowsItsFile() throws Exception {
        // Rows get _id 1 for a and 2 for c. MediaTable.query maps the numeric last segment to "_id
        // = ?", so the viewer must resolve row 2 to c, not to the first row.
        ImageTestSupport.MediaTable media = ImageTestSupport.mediaTable();
        media.add(a);
        Uri row = media.add(c);

        ImageViewActivity viewer = started(new Intent(Intent.ACTION_VIEW).setDataAndType(row, "image/jpeg"));
        tap(viewer);
        assertEquals("c " + number(c) + "/3", title(viewer));
        // Only the blue channel is bounded, because c is a lossy JPEG.
        assertTrue(Color.blue(shownColor(image(viewer))) > 200);
    }

    @Test
    public void viewIntentOfContentUriWithoutDataColumnClosesViewer() throws Exception {
        // the app's own category provider answers with _id, category and path, no _data column
        ImageViewActivity viewer = started(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileBrowserProviderPad.AUTHORITY_URI, "image/png"));
        // The viewer must give up on a content URI it cannot turn into a file path.
        assertTrue(viewer.isFinishing());
        // The most recent dialog must not still be showing when the activity closes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no loading dialog left behind
    }

    /** 1-based place of the file in the viewer's list (the folder's own order). */
    private static int number(File file) {
        // Linear scan by path. A file absent from the list gives 0, so a title check against "x
        // 0/3" fails visibly.
        for (int i = 0; i < ImagePreviewLauncher.previewList.size(); i++) {
            if (ImagePreviewLauncher.previewList.get(i).getPath().equals(file.getPath())) {
                return i + 1;
            }
        }
        return 0;
    }

    @Test
    public void swipeTurnsPagesAndTapsZoomAndToggleBars() throws Exception {
        // An explicit list in order a, b, c with start 0, so positions and the counter are known
        // without number().
        List<FileItem> list = new ArrayList<FileItem>();
        for (File f : new File[] {a, b, c}) {
            FileItem item = new FileItem(f.getPath(), null);
            item.setText(f.getName());
            list.add(item);
        }
        ImagePreviewLauncher.openPreviewList(browser, list, 0);
        final ImageViewActivity viewer = viewer();
        Gallery g = gallery(viewer);
        float y = g.getHeight() / 2f;
        float w = g.getWidth();

        // A drag from 80% to 20% of the width is leftward and must select position 1. frames(1000)
        // gives the fling 200 steps of 5 ms.
        touch(g, 0, y, w * 0.8f, w * 0.6f, w * 0.4f, w * 0.2f);
        frames(1000);
        waitFor(() -> shownColor(image(viewer)) == GREEN);
        assertEquals(1, g.getSelectedItemPosition());
        // The mirrored rightward drag must bring the Gallery back to position 0.
        touch(g, 0, y, w * 0.2f, w * 0.4f, w * 0.6f, w * 0.8f);
        frames(1000);
        assertEquals(0, g.getSelectedItemPosition());

        ImageViewEx picture = image(viewer);
        // The second touch starts 100 ms after the first on the uptime clock, so the pair forms a
        // double tap that must zoom to getMaxZoom. A second pair must return to getMiniZoom.
        touch(g, 0, y, w / 2, w / 2);
        touch(g, 100, y, w / 2, w / 2);
        assertEquals(picture.getMaxZoom(), picture.getScale(), 0.01f);
        touch(g, 0, y, w / 2, w / 2);
        touch(g, 100, y, w / 2, w / 2);
        assertEquals(picture.getMiniZoom(), picture.getScale(), 0.01f);
        // After a second of looper time the double taps must have left the option bars hidden.
        idle(1000);
        View bars = viewer.findViewById(R.id.imageview_optionmenu);
        assertEquals(View.GONE, bars.getVisibility());

        tap(viewer);
        assertEquals(View.VISIBLE, bars.getVisibility());
        // Fixed "a 1/3" because the list order was given explicitly.
        assertEquals("a 1/3", title(viewer));
        // A second single tap hides the bars again once a further second has passed.
        tap(viewer);
        idle(1000);
        assertEquals(View.GONE, bars.getVisibility());
    }

    @Test
    public void animatedGifPlaysItsFrames() throws Exception {
        // Palette indexes 0, 1 and 2 give one red, one green and one blue frame.
        File gif = ImageTestSupport.gif(new File(dir, "anim.gif"), 0, 1, 2);
        ImagePreviewLauncher.openFilePreview(browser, gif.getPath(), 0, true);
        final ImageViewActivity viewer = viewer();

        final java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
        // Set.add returns false for a colour already seen, so containsAll is checked only on a
        // poll that adds a new colour, 0 included. Example: polls see RED, RED, GREEN, BLUE; the
        // BLUE poll adds the last colour and ends the wait.
        waitFor(() -> seen.add(shownColor(image(viewer))) && seen.containsAll(
                java.util.Arrays.asList(RED, GREEN, BLUE)));
        // Prints the colours actually seen if some frame never showed within waitFor's limit.
        assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList(RED, GREEN, BLUE)));
    }

    private ImageViewActivity openB() throws Exception {
        ImagePreviewLauncher.openFilePreview(browser, b.getPath(), 0, true);
        ImageViewActivity viewer = viewer();
        // The tap shows the bars, so later menu clicks act on a visible menu.
        tap(viewer);
        return viewer;
    }

    private static void confirmDelete(ImageViewActivity viewer) {
        viewer.findViewById(R.id.imageview_menu_delete).performClick();
        // The newest alert dialog is the delete confirmation raised by the click just before.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deleteRemovesFileAndMediaRowThenShowsNext() throws Exception {
        // All three rows exist, so the test can check that deleting b removes only b's row.
        final ImageTestSupport.MediaTable media = ImageTestSupport.mediaTable();
        media.add(a);
        media.add(b);
        media.add(c);
        final ImageViewActivity viewer = openB();
        int at = number(b) - 1;
        // Expected follower: the entry after b, or the one before it if b is last. Example: b at
        // index 1 gives index 2; b at index 2 gives index 1.
        String next = ImagePreviewLauncher.previewList.get(at < 2 ? at + 1 : at - 1).getPath();

        confirmDelete(viewer);
        // Polls until b's row is gone, the list has shrunk from 3 to 2 and a picture shows again.
        // The asserts below then confirm each part.
        waitFor(() -> !media.has(b) && ImagePreviewLauncher.previewList.size() == 2
                && shownColor(image(viewer)) != 0);
        assertFalse(b.exists());
        assertFalse(media.has(b));
        assertTrue(media.has(a) && media.has(c));
        // The selected position indexes the shrunk list, so it must point at the path worked out
        // before deleting.
        assertEquals(next, ImagePreviewLauncher.previewList.get(gallery(viewer).getSelectedItemPosition()).getPath());
    }

    @Test
    public void deletingTheOnlyPictureClosesViewer() throws Exception {
        // Folder One holds only this picture, so deleting it leaves nothing to show.
        File only = picture(new File(Environment.getExternalStorageDirectory(), "One/only.png"), RED);
        ImagePreviewLauncher.openFilePreview(browser, only.getPath(), 0, true);
        final ImageViewActivity viewer = viewer();

        confirmDelete(viewer);
        waitFor(() -> viewer.isFinishing());
        assertFalse(only.exists());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void sendOffersPictureWithItsType() throws Exception {
        ImageViewActivity viewer = openB();

        viewer.findViewById(R.id.imageview_menu_send).performClick();
        Intent send = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(b), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    @Config(shadows = WallpaperRecorder.class)
    public void wallpaperGoesToWallpaperManagerWithoutWallpaperApps() throws Exception {
        ImageViewActivity viewer = openB();
        View menu = viewer.findViewById(R.id.imageview_menu_wallpaper);
        assertTrue(menu.isEnabled());

        // Cleared first so a bitmap kept in the static field from an earlier test cannot satisfy
        // the check.
        WallpaperRecorder.wallpaper = null;
        menu.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Successfully set wallpaper", ShadowToast.getTextOfLatestToast());
        Bitmap wallpaper = WallpaperRecorder.wallpaper;
        // The recorder decoded the stream the wallpaper manager received, and its centre must be
        // b's green.
        assertEquals(GREEN, wallpaper.getPixel(wallpaper.getWidth() / 2, wallpaper.getHeight() / 2));
    }

    @Test
    public void damagedPictureIsReportedAndCannotBeWallpaper() throws Exception {
        // The damaged file sits beside a, b and c, so the viewer can still list the folder.
        File bad = new File(dir, "bad.png");
        java.io.FileOutputStream out = new java.io.FileOutputStream(bad);
        out.write("not a picture".getBytes("UTF-8"));
        out.close();
        ImagePreviewLauncher.openFilePreview(browser, bad.getPath(), 0, true);
        Intent intent = shadowOf(browser).getNextStartedActivity();
        // Built directly rather than through started(), whose wait expects a shown picture or a
        // finish.
        final ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent)
                .setup().visible().get();

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(viewer.getString(R.string.File_DamageFile), ShadowToast.getTextOfLatestToast());
        // A picture that failed to decode must leave the wallpaper item disabled.
        assertFalse(viewer.findViewById(R.id.imageview_menu_wallpaper).isEnabled());
    }

    @Test
    public void nothingToShowClosesViewer() throws Exception {
        ImageTestSupport.mediaTable();
        // a file Uri in a folder that is not there, a media row that is not there
        assertTrue(started(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "gone/x.png")))).isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // a VIEW with no data: no loader starts, so no loading dialog is left showing
        assertTrue(started(new Intent(Intent.ACTION_VIEW)).isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Row 99 does not exist in the empty table, so the viewer must close.
        assertTrue(started(new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://media/external/images/media/99"))).isFinishing());
        // the browser's tap on a picture gone from a folder without pictures
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        // Writing then deleting leaves a Docs folder with no pictures and a path that no longer
        // exists.
        picture(new File(docs, "gone.png"), RED).delete();
        ImagePreviewLauncher.openFilePreview(browser, new File(docs, "gone.png").getPath(), 0, true);
        // viewer() takes the intent recorded by this last launch, so it runs after the directly
        // built cases.
        assertTrue(viewer().isFinishing());
    }
}
