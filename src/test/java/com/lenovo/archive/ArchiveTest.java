/*
 * Exercises ZipTask on archives kept on a mounted test storage: compressing a folder and
 * extracting it, listing and extracting one folder of a zip, opening a single entry, and the
 * failure and encryption reports for damaged or flagged zip and RAR files. Each test builds its
 * archive in place, through ZipTask, java.util.zip or the RAR writer at the bottom. It then runs
 * the task through CoreTestSupport.run and checks the returned message bundles by key, along with
 * the files left on storage. Where an archive is listed and then extracted or opened, the same
 * ZipTask object serves both runs.
 */
package com.lenovo.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;

import com.lenovo.common.util.AppState;
import com.lenovo.common.util.CoreTestSupport;
import com.lenovo.common.util.FileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    /**
     * Storage root set in setUp; every archive and extraction target in these tests lives under
     * it.
     */
    private File root;

    @Before
    public void setUp() {
        // Mounted before each test, so the root read on the next line is that storage.
        CoreTestSupport.mountStorage(null);
        root = Environment.getExternalStorageDirectory();
    }

    /**
     * Reads the whole file as UTF-8, so extracted contents compare directly with the strings
     * written.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * Runs a full extraction of one archive into target and returns the messages of the run; the
     * archive item is both the source item and the single entry passed to setEntries.
     */
    private List<Bundle> extract(File archive, File target) throws Exception {
        List<FileItem> source = Arrays.asList(CoreTestSupport.item(archive));
        // The false flag is what every extract, list and open run here passes; only the compress
        // test passes true.
        ZipTask task = new ZipTask(false);
        task.setSourceItems(source);
        task.setTargetPath(target.getPath());
        task.setEntries(ZipTask.Operation.unZipFun, source, null);
        task.overwriteExisting = true;
        return CoreTestSupport.run(task);
    }

    @Test
    public void compressesFolderToZipAndExtractsIt() throws Exception {
        File docs = new File(root, "docs");
        CoreTestSupport.write(new File(docs, "a.txt"), "alpha");
        CoreTestSupport.write(new File(docs, "sub/b.txt"), "beta");
        File zip = new File(root, "docs.zip");

        // Compression run: the folder item is the source and the target path names the zip to
        // create.
        ZipTask zipTask = new ZipTask(true);
        zipTask.setSourceItems(Arrays.asList(CoreTestSupport.item(docs)));
        zipTask.setTargetPath(zip.getPath());
        List<Bundle> messages = CoreTestSupport.run(zipTask);
        // update_over is the message the compression sends, and a non-empty file shows something
        // was written.
        assertTrue(CoreTestSupport.sent(messages, "update_over"));
        assertTrue(zip.length() > 0);

        File out = new File(root, "out");
        messages = extract(zip, out);
        // The value of update_unzipover is the target folder, and files land under out/docs, so
        // the archive keeps the compressed folder's own name as its top entry.
        assertEquals(out.getPath(), CoreTestSupport.value(messages, "update_unzipover"));
        assertEquals("alpha", read(new File(out, "docs/a.txt")));
        assertEquals("beta", read(new File(out, "docs/sub/b.txt")));
    }

    @Test
    public void folderIsListedAndExtractedWithoutSiblingSharingItsPrefix() throws Exception {
        // Built with java.util.zip so entry names are exact: doc and docs share the prefix doc,
        // and each file's content is its own entry name, which lets the checks below tell them
        // apart.
        File zip = new File(root, "pack.zip");
        java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(new FileOutputStream(zip));
        for (String name : new String[] {"doc/", "doc/a.txt", "docs/", "docs/b.txt"}) {
            zos.putNextEntry(new java.util.zip.ZipEntry(name));
            // Folder entries get no data; files get their name as bytes.
            zos.write(name.endsWith("/") ? new byte[0] : name.getBytes("UTF-8"));
            zos.closeEntry();
        }
        zos.close();
        // An entry inside an archive is addressed as the archive path, a slash and the entry name.
        List<FileItem> doc = Arrays.asList(new FileItem(zip.getPath() + "/doc", null));
        ZipTask task = new ZipTask(false);
        task.setSourceItems(Arrays.asList(CoreTestSupport.item(zip)));
        // The target is the zip itself; the extraction below writes beside it under root, not into
        // a folder named after the zip.
        task.setTargetPath(zip.getPath());

        // Listing doc must return only a.txt; a plain prefix match on doc would also pick up
        // docs/b.txt.
        task.setEntries(ZipTask.Operation.listFun, doc, null);
        CoreTestSupport.run(task);
        List<FileItem> listed = task.getListResult();
        assertEquals(1, listed.size());
        assertEquals("a.txt", listed.get(0).getText());

        // Same task object, now extracting only the doc folder.
        task.setEntries(ZipTask.Operation.unZipSubDir, doc, null);
        List<Bundle> messages = CoreTestSupport.run(task);
        assertTrue(CoreTestSupport.sent(messages, "update_unzipfunsubtover"));
        assertEquals("doc/a.txt", read(new File(root, "doc/a.txt")));
        // The sibling docs must not have been extracted.
        assertFalse(new File(root, "docs").exists());
    }

    @Test
    public void damagedZipReportsFailure() throws Exception {
        // A plain text file with a zip name; extracting it reports update_unzipFail with the
        // target folder as value.
        File zip = CoreTestSupport.write(new File(root, "broken.zip"), "this is no zip file");
        File out = new File(root, "out");

        List<Bundle> messages = extract(zip, out);

        assertEquals(out.getPath(), CoreTestSupport.value(messages, "update_unzipFail"));
    }

    @Test
    public void extractsRar() throws Exception {
        File rar = new File(root, "pack.rar");
        // An unencrypted RAR holding a folder dir and a stored file dir\hello.txt.
        writeRar(rar, false);
        File out = new File(root, "out");

        List<Bundle> messages = extract(rar, out);

        assertEquals(out.getPath(), CoreTestSupport.value(messages, "update_unzipover"));
        // The backslash in the stored name becomes a folder separator on extraction.
        assertEquals("hello rar", read(new File(out, "dir/hello.txt")));
    }

    @Test
    public void encryptedRarEntryIsReportedAndNotWritten() throws Exception {
        File rar = new File(root, "secret.rar");
        // Same archive, but the file entry carries the encryption flag while its bytes are still
        // written plain.
        writeRar(rar, true);
        File out = new File(root, "out");

        List<Bundle> messages = extract(rar, out);

        assertTrue(CoreTestSupport.sent(messages, "update_Encrypted_message"));
        // The flagged entry is reported and not written.
        assertFalse(new File(out, "dir/hello.txt").exists());
    }

    /** Lists the archive, then opens one entry as a tap inside it does. */
    private List<Bundle> open(File archive, String entry) throws Exception {
        ZipTask task = new ZipTask(false);
        task.setSourceItems(Arrays.asList(CoreTestSupport.item(archive)));
        task.setTargetPath(archive.getPath());
        // The list run passes the archive path itself as the entry; the open run then names an
        // entry inside it.
        task.setEntries(ZipTask.Operation.listFun, Arrays.asList(new FileItem(archive.getPath(), null)), null);
        CoreTestSupport.run(task);
        task.setEntries(ZipTask.Operation.openFile, Arrays.asList(new FileItem(archive.getPath() + "/" + entry, null)), null);
        return CoreTestSupport.run(task);
    }

    @Test
    public void openingDamagedRarEntryReportsFailure() throws Exception {
        File rar = new File(root, "pack.rar");
        writeRar(rar, false);
        // The content is stored uncompressed, so its text appears verbatim in the file; ISO-8859-1
        // maps each byte to one char, making the string index equal to the byte offset.
        byte[] data = Files.readAllBytes(rar.toPath());
        // Changes the first content byte, h, to j, leaving sizes and headers as they were.
        data[new String(data, "ISO-8859-1").indexOf("hello rar")] = 'j'; // the stored CRC no longer matches
        Files.write(rar.toPath(), data);

        // Opening reports failure with the archive path as value, while extraction reports the
        // target folder.
        assertEquals(rar.getPath(), CoreTestSupport.value(open(rar, "dir/hello.txt"), "update_unzipFail"));
    }

    @Test
    public void openingZipEntryOnFullStorageReportsFailure() throws Exception {
        File zip = new File(root, "pack.zip");
        java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(new FileOutputStream(zip));
        zos.putNextEntry(new java.util.zip.ZipEntry("note.txt"));
        zos.write("note".getBytes("UTF-8"));
        zos.close();
        // The test expects the open run to write note.txt at this path; pointing it at the device
        // makes that write fail.
        File target = new File(AppState.appDirectory, "note.txt");
        target.getParentFile().mkdirs();
        // Deleted first because createSymbolicLink throws when the link path already exists;
        // mkdirs above makes sure the parent is there.
        target.delete();
        Files.createSymbolicLink(target.toPath(), new File("/dev/full").toPath()); // a device with no space left

        assertEquals(zip.getPath(), CoreTestSupport.value(open(zip, "note.txt"), "update_unzipFail"));
    }

    @Test
    public void encryptedZipIsReported() throws Exception {
        // Written to memory rather than a file so the header bytes can be patched before saving.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(bytes);
        zos.putNextEntry(new java.util.zip.ZipEntry("secret.txt"));
        zos.write("hidden".getBytes("UTF-8"));
        zos.closeEntry();
        zos.close();
        byte[] data = bytes.toByteArray();
        // set the "encrypted" flag (general purpose bit 0) in the local and the central header
        for (int i = 0; i + 8 < data.length; i++) {
            // The flags byte sits at offset 6 from a local header signature and at offset 8 from a
            // central one; the loop bound keeps i + 8 inside the array.
            if (data[i] == 0x50 && data[i + 1] == 0x4B && data[i + 2] == 3 && data[i + 3] == 4) {
                data[i + 6] |= 1;
            } else if (data[i] == 0x50 && data[i + 1] == 0x4B && data[i + 2] == 1 && data[i + 3] == 2) {
                data[i + 8] |= 1;
            }
        }
        File zip = new File(root, "secret.zip");
        FileOutputStream f = new FileOutputStream(zip);
        f.write(data);
        f.close();
        File out = new File(root, "out");

        List<Bundle> messages = extract(zip, out);

        assertTrue(CoreTestSupport.sent(messages, "update_Encrypted_message"));
        // The flagged entry must not be written.
        assertFalse(new File(out, "secret.txt").exists());
    }

    // ---- a RAR 2.0 archive with stored entries, written from the format

    private static void writeRar(File file, boolean encrypted) throws Exception {
        // Writes the marker bytes, an archive header block of six zero bytes, a directory entry
        // dir, a file entry dir\hello.txt whose flags gain 0x04 when encrypted is true, and a
        // closing block, in that order, then saves the whole buffer.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
        block(out, 0x73, 0, new byte[6]);
        entry(out, "dir", null, 0x00E0);
        entry(out, "dir\\hello.txt", "hello rar".getBytes("UTF-8"), encrypted ? 0x04 : 0);
        block(out, 0x7B, 0x4000, new byte[0]);
        FileOutputStream f = new FileOutputStream(file);
        f.write(out.toByteArray());
        f.close();
    }

    /**
     * Appends one file header block followed by the entry's raw bytes; null data means a
     * directory, which gets no content and directory attributes. Both sizes are equal because
     * content is stored unchanged, and the CRC covers only the content.
     */
    private static void entry(ByteArrayOutputStream out, String name, byte[] data, int flags) throws Exception {
        byte[] nameBytes = name.getBytes("US-ASCII");
        byte[] content = data == null ? new byte[0] : data;
        CRC32 crc = new CRC32();
        crc.update(content);
        // Header fields go into their own buffer so block can measure and checksum them before
        // writing.
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        le(h, content.length, 4);            // packed size
        le(h, content.length, 4);            // unpacked size
        h.write(2);                          // host OS: Windows
        le(h, crc.getValue(), 4);            // file CRC
        le(h, 0x21000000L, 4);               // DOS time
        h.write(20);                         // version needed
        h.write(0x30);                       // method: store
        le(h, nameBytes.length, 2);
        le(h, data == null ? 0x10 : 0x20, 4); // attributes: directory / archive
        h.write(nameBytes);
        // The 0x8000 bit is set on every entry written here and combined with the caller's flags.
        block(out, 0x74, 0x8000 | flags, h.toByteArray());
        // Content follows its header directly, with no padding.
        out.write(content);
    }

    /**
     * Writes one block: a 2-byte CRC, then type, 2-byte flags, 2-byte size and rest. Size counts
     * those 7 header bytes plus rest, so the six-byte archive header gives 13 and the closing
     * block gives 7.
     */
    private static void block(ByteArrayOutputStream out, int type, int flags, byte[] rest) throws Exception {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write(type);
        le(h, flags, 2);
        le(h, 7 + rest.length, 2);
        h.write(rest);
        byte[] body = h.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(body);
        // Keeps only the low 16 bits of the CRC32 over everything after the CRC field, low byte
        // first; the body must be complete before this.
        le(out, crc.getValue() & 0xFFFF, 2);
        out.write(body);
    }

    /**
     * Writes the low bytes of value least significant first: 0x1234 with bytes 2 gives 0x34 then
     * 0x12; bytes beyond the count are dropped.
     */
    private static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)) & 0xFF);
        }
    }
}
