/*
 * Writes episode files to disk and opens them the way the reader does: zips built with
 * ZipOutputStream, folders of downloaded page files, and a 7z decoded from an embedded Base64
 * string. Each test checks which entries count as pages, their order, and that the first page
 * decodes to a Bitmap. The helpers put, png and chunk build small archives and images that are
 * valid, so the result depends only on the code being tested.
 */
package net.nornevo.reader.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.seldarex.unarchiver.P7Zip;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.nornevo.reader.file.archive.ArchiveFile;
import net.nornevo.reader.utils.AppConstants;
import net.nornevo.reader.utils.FileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Opening an episode the way the reader and the file manager do: a zip through ArchiveFile and
 * FileUtil.loadBitmapFromZip, a downloaded folder through EpisodeSearchThread.listSortedEpisodes
 * and FileUtil.loadBitmap, and (when the native stand-in is on java.library.path) a 7z through
 * P7Zip.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveEpisodeTest {

    /**
     * Each test writes its archives and folders into its own temporary directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipEpisodeListsItsPagesAndDecodesThem() throws IOException {
        // The file has a .cbz name but holds ordinary zip data.
        File zip = tmp.newFile("vol1.cbz");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The archive mixes in a directory entry, a text file, a __MACOSX copy and a hidden cover
        // at the root. Only the two PNGs under pages/ are expected as pages.
        put(out, "pages/", null);
        // Page 002 is written before 001, so the expected order shows that getEntries sorts by
        // name rather than keeping archive order.
        put(out, "pages/002.png", png(3, 2));
        put(out, "pages/001.png", png(4, 5));
        put(out, "pages/notes.txt", "not a page".getBytes("UTF-8"));
        put(out, "__MACOSX/pages/._001.png", png(1, 1));
        put(out, ".cover.png", png(1, 1));
        out.close();

        ArchiveFile archive = new ArchiveFile(zip.getAbsolutePath());
        assertTrue(archive.isSupported());
        assertEquals(Arrays.asList("pages/001.png", "pages/002.png"), archive.getEntries());
        assertEquals(2, archive.getCount());

        // Reads the first page straight out of the zip by its entry name and decodes it.
        Bitmap page = FileUtil.loadBitmapFromZip(zip, archive.getEntries().get(0));
        assertNotNull(page);
    }

    @Test
    public void fileThatIsNoArchiveIsNotSupported() throws IOException {
        // The name ends in .zip but the content is plain text, so the result must come from the
        // data and not only from the extension.
        File text = tmp.newFile("readme.zip");
        FileOutputStream out = new FileOutputStream(text);
        out.write("plain text".getBytes("UTF-8"));
        out.close();

        assertFalse(new ArchiveFile(text.getAbsolutePath()).isSupported());
        // An empty file named .pdf is not supported either.
        assertFalse(new ArchiveFile(tmp.newFile("a.pdf").getAbsolutePath()).isSupported());
    }

    @Test
    public void downloadedFolderEpisodeIsSortedByPageNumber() throws IOException {
        File dir = tmp.newFolder("download", "7", "42");
        // Files are written out of order, and one page has two digits. A plain string sort would
        // give 1, 10, 2, so the expected 1, 2, 10 needs numeric ordering.
        for (String name : new String[] {"[3][10.jpg].nornevo", "[3][2.jpg].nornevo", "[3][1.jpg].nornevo"}) {
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            out.write(png(2, 3));
            out.close();
        }
        // A partial .tmp file must be left out of the list of pages.
        new File(dir, "[3][11.jpg].nornevo.tmp").createNewFile();

        // The result holds paths, so the test compares only the file names.
        String[] pages = EpisodeSearchThread.listSortedEpisodes(dir.getAbsolutePath());
        List<String> names = new ArrayList<String>();
        for (String page : pages) {
            names.add(new File(page).getName());
        }
        assertEquals(Arrays.asList("[3][1.jpg].nornevo", "[3][2.jpg].nornevo", "[3][10.jpg].nornevo"), names);
        // The first sorted path must decode as an image, even though the file has a .nornevo name.
        assertNotNull(FileUtil.loadBitmap(pages[0]));
    }

    @Test
    public void pagesWithoutANumberComeAfterTheNumberedOnes() throws IOException {
        File dir = tmp.newFolder("local");
        // cover.jpg has no bracketed page number, so it must sort after all numbered pages.
        for (String name : new String[] {"[3][10.jpg].nornevo", "cover.jpg", "[3][2.jpg].nornevo", "[3][1.jpg].nornevo"}) {
            new File(dir, name).createNewFile();
        }
        List<String> names = new ArrayList<String>();
        for (String page : EpisodeSearchThread.listSortedEpisodes(dir.getAbsolutePath())) {
            names.add(new File(page).getName());
        }
        assertEquals(Arrays.asList("[3][1.jpg].nornevo", "[3][2.jpg].nornevo", "[3][10.jpg].nornevo", "cover.jpg"), names);
    }

    @Test
    public void upperCaseZipOpensInATurkishLocale() throws IOException {
        // In a Turkish locale, lowercasing 'I' gives a dotless 'ı', so "ZIP" lowercased that way
        // no longer equals "zip". The finally block puts the old default locale back for the tests
        // that follow.
        Locale saved = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            File zip = tmp.newFile("VOL1.ZIP");
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
            put(out, "001.png", png(2, 2));
            out.close();

            ArchiveFile archive = new ArchiveFile(zip.getAbsolutePath());
            assertTrue(archive.isSupported());
            assertEquals(1, archive.getCount());
            assertTrue(AppConstants.isZipFile(zip.getAbsolutePath()));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void sevenZipEpisodeIsExtractedByP7Zip() throws IOException {
        File archive = tmp.newFile("vol2.7z");
        FileOutputStream copy = new FileOutputStream(archive);
        // Writes the decoded 7z bytes to a .7z file for P7Zip to open.
        copy.write(Base64.getDecoder().decode(EPISODE_7Z));
        copy.close();

        // P7Zip is given an Activity, so the test builds a plain one.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        P7Zip p7zip = new P7Zip(activity, null, archive);
        // Five entries, as the constant's comment lists: two folders and three files.
        assertEquals(5, p7zip.entries().size());
        // The archive holds no nested archives.
        assertFalse(p7zip.containSubPack());

        // Only the two real pages should come back, not the PNG inside __MACOSX. Each returned
        // path must be a file on disk.
        List<String> pages = p7zip.getPicsWithSubPackage2();
        List<String> names = new ArrayList<String>();
        for (String page : pages) {
            assertTrue(new File(page).isFile());
            names.add(new File(page).getName());
        }
        // The test doesn't fix the order of the returned pages, so the names are sorted before
        // comparing.
        java.util.Collections.sort(names);
        assertEquals(Arrays.asList("01.png", "02.png"), names);
        assertNotNull(FileUtil.loadBitmap(pages.get(0)));
    }

    /**
     * A 7z archive (made with the 7z tool, LZMA2) holding vol2/, vol2/__MACOSX/, vol2/01.png,
     * vol2/02.png and vol2/__MACOSX/01.png: small PNG pages in a folder.
     */
    private static final String EPISODE_7Z =
            "N3q8ryccAARyJkQtIgEAAAAAAAAjAAAAAAAAAK4G/L/gANkAfl0ARJQFxHon9vfuiY5QkIizqtVQINjAFTRId5QF73uNiQLC" +
            "01ypBy/Uj+RFvLkrkX5nPuZus+SAZXHImTzVFvt7xguPtQm4JIzByr+dxNhYTh12nwBxMuGj2eTfk9iYLwFV5jW2VPCaPsGG" +
            "ft39WQExf2mLz42CRztNKfvopXYAAAAAgTMHrg/VL8l6lmwpH0gdmrW3YqPqHVZHYStxeZpnRZK5cnvjQf90feJj4h0mIY84" +
            "0hSxx+NHXrwzZ3stge8j/nBxfLDiCAfdekIIeGQkDHkzMTZshBs08v4XHs+3c+d1bRV2+epC++yLBqpnk+iT1pY3PVJPuf7/" +
            "rIetDifLlXu+UjzFHH3D4AVo7x0C2iohyFVsJ2FAOgAAABcGgIYBCYCcAAcLAQABIwMBAQVdABAAAAyBCgoBpQtsaAAA";

    /**
     * A null data argument writes an entry with no content, which is how the pages/ directory
     * entry is made.
     */
    private static void put(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        if (data != null) {
            out.write(data);
        }
        out.closeEntry();
    }

    /** A small opaque grey PNG of the given size. */
    private static byte[] png(int width, int height) throws IOException {
        // Each scanline is one filter byte 0 (no filtering) followed by width RGBA pixels: R, G
        // and B are 0x80 and alpha is 0xff. A 3×2 image gives 2 × (1 + 12) = 26 raw bytes.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width * 4; x++) {
                raw.write(x % 4 == 3 ? 0xff : 0x80);
            }
        }
        // IDAT holds the zlib stream that a default Deflater produces. The loop drains it 4096
        // bytes at a time until the stream is finished.
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buf = new byte[4096];
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        // IHDR holds width and height as big-endian ints. The five bytes after them are bit depth
        // 8, colour type 6 (RGBA), and compression, filter and interlace methods 0.
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] {8, 6, 0, 0, 0});

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The fixed 8-byte PNG signature comes before the chunks.
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        // Each chunk is its length, the 4-byte type, the data, then a CRC over type and data only.
        // The cast keeps the low 32 bits of the CRC, which writeInt writes big-endian.
        out.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
