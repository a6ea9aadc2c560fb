/*
 * Tests what tapping an entry does. A plain file goes to an ACTION_VIEW intent with its MIME type.
 * An image starts ImageViewActivity with the folder's images in ImagePreviewLauncher.previewList.
 * Zip and rar archives list their entries in place, selected zip entries extract beside the
 * archive, and a file with no matching app gives a toast. writePack builds a zip with
 * java.util.zip; writeRar assembles a rar byte by byte through rarEntry, block and le, and each
 * block carries its own 16-bit CRC.
 */
package com.lenovo.FileBrowser.activities;

import static com.lenovo.FileBrowser.activities.BrowserTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lenovo.common.util.CoreTestSupport;
import com.lenovo.common.util.FileItem;
import com.lenovo.imageview.ImagePreviewLauncher;
import com.lenovo.imageview.ImageViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class OpenFileTest {

    @After
    public void finish() throws Exception {
        stop();
    }

    /** Writes dir/pack.zip holding inner/, inner/deep.txt and top.txt. */
    private static void writePack(File dir) throws Exception {
        // The folder must already exist, or FileOutputStream throws; the callers create dir first.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "pack.zip")));
        // The trailing slash with no data makes "inner" a directory entry, which is listed as a
        // folder.
        zip.putNextEntry(new ZipEntry("inner/"));
        zip.putNextEntry(new ZipEntry("inner/deep.txt"));
        zip.write("d".getBytes());
        zip.putNextEntry(new ZipEntry("top.txt"));
        zip.write("t".getBytes());
        zip.close();
    }

    /** Job 3: a plain file goes to ACTION_VIEW with its type; a zip opens in place; an image opens the viewer with the folder's images. */
    @Test
    public void openPlainFileArchiveAndImage() throws Exception {
        File dir = new File(root(), "open");
        CoreTestSupport.write(new File(dir, "readme.txt"), "text");
        CoreTestSupport.write(new File(dir, "a.png"), "png");
        CoreTestSupport.write(new File(dir, "b.jpg"), "jpg");
        dir.mkdirs();
        writePack(dir);
        FileBrowserMain activity = start().get();
        tap(list(activity), "open");
        waitFor(() -> names(list(activity)).contains("readme.txt"));

        tap(list(activity), "readme.txt");
        // The intent is consumed here, so the later image check sees only the viewer start.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue(view.getData().getPath().endsWith("/open/readme.txt"));

        tap(list(activity), "a.png");
        // The viewer start is awaited instead of read at once after the tap.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), image.getComponent().getClassName());
        List<String> previewed = new ArrayList<String>();
        for (FileItem item : ImagePreviewLauncher.previewList) {
            previewed.add(item.getText());
        }
        // Only the two images are in the preview list, in name order; readme.txt and pack.zip are
        // left out.
        assertEquals(List.of("a.png", "b.jpg"), previewed);

        tap(list(activity), "pack.zip");
        waitFor(() -> names(list(activity)).contains("top.txt"));
        // The archive's top level shows the inner folder and top.txt, but not inner/deep.txt.
        assertEquals(List.of("inner", "top.txt"), names(list(activity)));
    }

    /** Job 10: entries picked inside an archive are extracted beside it. */
    @Test
    public void extractEntriesFromInsideArchive() throws Exception {
        File dir = new File(root(), "arc");
        dir.mkdirs();
        writePack(dir);
        FileBrowserMain activity = start().get();
        tap(list(activity), "arc");
        waitFor(() -> names(list(activity)).contains("pack.zip"));
        tap(list(activity), "pack.zip");
        waitFor(() -> names(list(activity)).contains("top.txt"));
        click(activity, com.lenovo.FileBrowser.Pad.R.id.optionpanel_mulsel);
        tap(list(activity), "inner");
        waitFor(() -> activity.findViewById(com.lenovo.FileBrowser.Pad.R.id.optionmenu_common_zip).isShown());
        // Inside an archive the zip button is expected to read "Extract".
        assertEquals("Extract", text(activity, com.lenovo.FileBrowser.Pad.R.id.optionmenu_common_zipText));
        click(activity, com.lenovo.FileBrowser.Pad.R.id.optionmenu_common_zip);
        // inner/deep.txt appears next to pack.zip in dir. top.txt was not selected, so it must not
        // be extracted.
        waitFor(() -> new File(dir, "inner/deep.txt").exists());
        assertTrue(!new File(dir, "top.txt").exists());
    }

    /** With no app for the type, opening says so instead of failing. */
    @Test
    public void fileNoAppCanOpenIsSaid() throws Exception {
        CoreTestSupport.write(new File(root(), "box/data.txt"), "d");
        FileBrowserMain activity = start().get();
        // With activity checking on, Robolectric makes startActivity throw when no activity
        // resolves the intent, which triggers the toast asserted below.
        shadowOf(activity.getApplication()).checkActivities(true);
        tap(list(activity), "box");
        waitFor(() -> names(list(activity)).contains("data.txt"));
        tap(list(activity), "data.txt");
        assertEquals(activity.getString(com.lenovo.FileBrowser.Pad.R.string.File_NoSuitableProgramToOpen),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** A .rar opens in place too, and a folder inside it opens. */
    @Test
    public void rarOpensInPlace() throws Exception {
        File dir = new File(root(), "rars");
        dir.mkdirs();
        writeRar(new File(dir, "pack.rar"));
        FileBrowserMain activity = start().get();
        tap(list(activity), "rars");
        waitFor(() -> names(list(activity)).contains("pack.rar"));
        tap(list(activity), "pack.rar");
        // The rar's top level shows only the folder "dir", and hello.txt appears inside it.
        waitFor(() -> names(list(activity)).equals(List.of("dir")));
        tap(list(activity), "dir");
        waitFor(() -> names(list(activity)).equals(List.of("hello.txt")));
    }

    /** A RAR 2.0 archive holding "dir" and "dir\\hello.txt", stored, written from the format. */
    private static void writeRar(File file) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The archive begins with a fixed seven-byte signature.
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
        // The first block has type 0x73 and six zero bytes after its common fields.
        block(out, 0x73, 0, new byte[6]);
        rarEntry(out, "dir", null);
        // The backslash in the name puts hello.txt inside dir.
        rarEntry(out, "dir\\hello.txt", "hello".getBytes("UTF-8"));
        // The closing block has no body, so its size field is 7.
        block(out, 0x7B, 0x4000, new byte[0]);
        Files.write(file.toPath(), out.toByteArray());
    }

    /**
     * Builds an entry header holding the content length twice as 4-byte fields, then one byte, the
     * content's CRC32, a 4-byte constant, two single bytes, the 2-byte name length, a 4-byte value
     * that differs for folders, and the name. The stored content follows the block. When data is
     * null, content is empty, both lengths are 0 and the CRC of nothing is 0.
     */
    private static void rarEntry(ByteArrayOutputStream out, String name, byte[] data) throws Exception {
        byte[] content = data == null ? new byte[0] : data;
        CRC32 crc = new CRC32();
        crc.update(content);
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        le(h, content.length, 4);
        le(h, content.length, 4);
        h.write(2);
        le(h, crc.getValue(), 4);
        le(h, 0x21000000L, 4);
        h.write(20);
        h.write(0x30);
        // length() counts chars. This equals the byte count only for ASCII names, which the
        // US-ASCII encoding below assumes.
        le(h, name.length(), 2);
        le(h, data == null ? 0x10 : 0x20, 4);
        h.write(name.getBytes("US-ASCII"));
        block(out, 0x74, data == null ? 0x80E0 : 0x8000, h.toByteArray());
        out.write(content);
    }

    /**
     * Writes a 2-byte CRC, then the type, the 2-byte flags, the 2-byte size and the rest. The size
     * counts those 7 fixed bytes plus rest, so the six-byte body above gives 13. The CRC32 covers
     * everything from the type on, and only its low 16 bits are written.
     */
    private static void block(ByteArrayOutputStream out, int type, int flags, byte[] rest) throws Exception {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write(type);
        le(h, flags, 2);
        le(h, 7 + rest.length, 2);
        h.write(rest);
        CRC32 crc = new CRC32();
        crc.update(h.toByteArray());
        le(out, crc.getValue() & 0xFFFF, 2);
        out.write(h.toByteArray());
    }

    /**
     * Writes value least-significant byte first, padding the width with zeros. For example, 0x1234
     * in 2 bytes gives 34 12, and 7 in 4 bytes gives 07 00 00 00.
     */
    private static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)) & 0xFF);
        }
    }
}
