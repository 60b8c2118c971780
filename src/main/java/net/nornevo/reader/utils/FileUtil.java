/*
 * Static helpers for file locations, bitmap loading and zip archives in the reader app. Cache,
 * download, temp and cover locations go to external storage when the app reports a mounted SD
 * card, and to internal storage otherwise. Bitmaps are decoded from paths, raw resources and zip
 * entries, often with power-of-two subsampling to bound memory, and saved as PNG. Copy, write and
 * delete helpers work on files and directory trees. The zip helpers pack an episode or diagnostic
 * folder into one archive and pull the first nested .zip out of an archive. Most I/O helpers print
 * exceptions and return null or false instead of throwing, so callers must check the result.
 */
package net.nornevo.reader.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.database.MetaComicDao;
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.utils.io.IoUtils;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

public class FileUtil {

    /**
     * Maps an arbitrary key, such as a URL, to a file in getCacheDir2 named by its hash; if
     * HashUtils yields an empty string the raw key becomes the file name. Only the path is built,
     * nothing is created on disk.
     */
    public static File getCacheFile(String key) {
        String cacheKey = HashUtils.hash(key);
        if (TextUtils.isEmpty(cacheKey)) {
            cacheKey = key;
        }
        return new File(getCacheDir2(), cacheKey);
    }

    /**
     * Reports the cache size in megabytes, or 0 when the directory is null, unreadable or empty.
     * Only top-level entries are summed, so a subdirectory adds just its own File.length, not its
     * contents.
     */
    public static float getCacheSize() {
        float cacheSize = 0;
        File cacheDir = getCacheDir2();
        if (cacheDir != null) {
            File[] files = cacheDir.listFiles();
            if (files != null && files.length >= 1) {
                for (int i = 0; i < files.length; i++) {
                    cacheSize += files[i].length();
                }
                // Truncates to two decimals rather than rounding: 1,500,000 bytes is 1.4305 MB,
                // times 100 gives 143 after the int cast, and dividing by 100 gives 1.43.
                cacheSize = ((int) ((cacheSize / 1024f / 1024) * 100)) / 100f;
            }
        }
        return cacheSize;
    }

    /**
     * Removes only top-level entries, and File.delete fails on a non-empty subdirectory, so such
     * folders survive. Nothing is deleted when the directory is null or not writable.
     */
    public static void clearCache() {
        File cacheDir = getCacheDir2();
        if (cacheDir != null && cacheDir.isDirectory() && cacheDir.canWrite()) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
    }

    /** Return local file path for caching */
    public static File getCacheDir2() {
        File cacheDir;
        if (ComicKongApp.getInstance().isSdCardMounted()) {
            // getExternalCacheDir exists from API level 8. Older devices get the same conventional
            // path built by hand under the external storage root. On newer devices the platform
            // call may return null when storage is unavailable, which is why getCacheSize and
            // clearCache check for null.
            if (Build.VERSION.SDK_INT >= 8) {
                cacheDir = ComicKongApp.getInstance().getExternalCacheDir();
            } else {
                String extend_path = "/Android/data/" + ComicKongApp.getInstance().getPackageName() + "/cache/";
                cacheDir = new File(Environment.getExternalStorageDirectory().getPath() + extend_path);
            }
        } else {
            cacheDir = ComicKongApp.getInstance().getCacheDir();
        }
        return cacheDir;
    }

    /**
     * Returns the app's external Downloads files directory, falling back to a "download" folder
     * under internal files when external storage is unmounted or the platform returns null. The
     * directory is not created here.
     */
    public static File getDownloadDir() {
        File file;
        if (ComicKongApp.getInstance().isSdCardMounted()) {
            file = ComicKongApp.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (file == null) {
                file = new File(ComicKongApp.getInstance().getFilesDir().getAbsolutePath() + File.separator + "download/");
            }
        } else {
            file = new File(ComicKongApp.getInstance().getFilesDir().getAbsolutePath() + File.separator + "download/");
        }
        return file;
    }

    /**
     * Same storage choice as getCacheDir2, but under a "temp" folder of the files area. The
     * external branch has no null fallback, so a null from getExternalFilesDir reaches the caller.
     */
    public static File getTempDir() {
        File tempDir;
        if (ComicKongApp.getInstance().isSdCardMounted()) {
            if (Build.VERSION.SDK_INT >= 8) {
                tempDir = ComicKongApp.getInstance().getExternalFilesDir("temp");
            } else {
                String extend_path = "/Android/data/" + ComicKongApp.getInstance().getPackageName() + "/temp/";
                tempDir = new File(Environment.getExternalStorageDirectory().getPath() + extend_path);
            }
        } else {
            tempDir = new File(ComicKongApp.getInstance().getFilesDir().getAbsolutePath() + File.separator + "temp/");
        }
        return tempDir;
    }

    /**
     * Builds the path of "defaultFile.png" inside a "cover" folder, using the same external or
     * internal choice as getTempDir. The file is neither created nor checked for existence.
     */
    public static File getDefaultCoverFile() {
        File result;
        if (ComicKongApp.getInstance().isSdCardMounted()) {
            if (Build.VERSION.SDK_INT >= 8) {
                result = new File(ComicKongApp.getInstance().getExternalFilesDir("cover"),
                        "defaultFile.png");
            } else {
                String fileName = "defaultFile.png";
                String extend_path = "/Android/data/" + ComicKongApp.getInstance().getPackageName() + "/cover/";
                result = new File(Environment.getExternalStorageDirectory().getPath() + extend_path,
                        fileName);
            }
        } else {
            String fileName = "defaultFile.png";
            result = new File(ComicKongApp.getInstance().getFilesDir().getAbsolutePath() + File.separator
                    + "cover/", fileName);
        }
        return result;
    }

    /**
     * Empties Volley's request queue cache only when it is a disk-backed cache. Any other cache
     * type, or none, is left alone.
     */
    public static void clearImageCache() {
        com.android.volley.Cache requestQueueCache = ComicKongApp.getInstance().getRequestQueue().getCache();
        if (requestQueueCache != null
                && requestQueueCache instanceof com.android.volley.toolbox.DiskBasedCache) {
            requestQueueCache.clear();
        }
    }

    /** Largest power of two that keeps the image at least the wanted size (as Volley's ImageRequest computes it). */
    private static int findBestSampleSize(int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        // The smaller of the two shrink factors decides, so neither side falls below its target.
        // For 2000x3000 into 480x800 the factors are 4.17 and 3.75, so ratio is 3.75. n doubles
        // from 1 to 2, stops because 4 exceeds 3.75, and 2 is returned. Desired sizes must be
        // non-zero; loadSampledBitmap guards this.
        double ratio = Math.min((double) actualWidth / desiredWidth, (double) actualHeight / desiredHeight);
        float n = 1.0f;
        while ((n * 2) <= ratio) {
            n *= 2;
        }
        return (int) n;
    }

    /** Load sampled bitmap into memory */
    public static Bitmap loadSampledBitmap(String path, int width, int height) {
        // Decodes the file in two passes, first reading only its dimensions and then decoding with
        // a sample size fitted to width and height. Returns null for an empty path, a missing file
        // (which is logged) or a decode failure.
        Bitmap out = null;
        Bitmap b = null;
        if (TextUtils.isEmpty(path)) {
            return out;
        } else {
            File file = new File(path);
            if (!file.exists()) {
                Logger2.e("FileUtil", path + " is not exist");
                return out;
            }
        }
        //first estimate image dimensions
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds set, BitmapFactory fills outWidth and outHeight and normally
        // returns null, so b is recycled later only if a bitmap was really produced.
        opts.inJustDecodeBounds = true;
        b = BitmapFactory.decodeFile(path, opts);
        int bmpWidth = opts.outWidth;
        int bmpHeight = opts.outHeight;
        //then compute subsample size
        int maxNumOfPixels;
        // A zero width or height means no target, so the image is decoded at full size. Despite
        // its name, maxNumOfPixels holds the sample size.
        if (width == 0 || height == 0) {
            maxNumOfPixels = 1;
        } else {
            maxNumOfPixels = findBestSampleSize(bmpWidth, bmpHeight, width, height);
        }
        opts.inSampleSize = maxNumOfPixels;
        opts.inDither = false;
        // RGB_565 uses two bytes per pixel instead of four, halving memory at the cost of alpha
        // and some colour depth.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inJustDecodeBounds = false;
        FileInputStream is = null;
        try {
            is = new FileInputStream(path);
            // Decoding goes through the open descriptor of a fresh stream, which is closed in
            // finally whether or not decoding succeeds.
            out = BitmapFactory.decodeFileDescriptor(is.getFD(), null, opts);
            if (b != null) {
                b.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(is);
        }
        return out;
    }

    /** Load bitmap into memory */
    public static Bitmap loadBitmap(String path) {
        // Reads the whole file into memory, then decodes it at full resolution in RGB_565. Returns
        // null for an empty path, a missing file, a read error, or data BitmapFactory cannot
        // decode.
        Bitmap out = null;
        ByteArrayOutputStream barray = null;
        FileInputStream is = null;

        if (TextUtils.isEmpty(path)) {
            return out;
        } else {
            File f = new File(path);
            if (!f.exists()) {
                return out;
            }
        }

        try {
            is = new FileInputStream(path);
            // Copies in 1000-byte chunks into a growing byte array, so peak memory holds the
            // encoded file plus the decoded bitmap.
            byte[] buffer = new byte[1000];
            int length = 0;

            barray = new ByteArrayOutputStream(1000);
            while ((length = is.read(buffer)) != -1) {
                barray.write(buffer, 0, length);
            }
            byte[] imageArray = barray.toByteArray();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            out = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length,
                    opts);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(is, barray);
        }

        return out;
    }

    /** Save bitmap to file path */
    public static boolean saveBitmap(Bitmap b, File file) {
        // Writes the bitmap as PNG, replacing any existing file. PNG is lossless, so the quality
        // value of 100 is ignored by the encoder. Returns false when opening or writing throws,
        // for example when the parent directory does not exist or b is null.
        boolean ret = true;
        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.PNG, 100, fs);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        } finally {
            IoUtils.closeQuietly(fs);
        }
        return ret;
    }

    /**
     * Reads a raw resource in one read into a buffer sized by available() and decodes it as UTF-8.
     * Returns null if opening or reading fails.
     */
    public static String readRawResource(Context context, int resourceId) {
        String result = null;
        InputStream inStream = null;
        try {
            byte[] buffer;
            inStream = context.getResources().openRawResource(resourceId);
            buffer = new byte[inStream.available()];
            inStream.read(buffer);
            result = new String(buffer, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(inStream);
        }
        return result;
    }

    /**
     * Deletes depth-first because File.delete removes only empty directories, so children must go
     * before their parent. A path that is neither a file nor a directory, such as a missing one,
     * is ignored.
     */
    public static void deleteFile(File f) {
        if (f.isFile()) {
            f.delete();
        } else if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files == null || files.length == 0) {
                f.delete();
                return;
            }
            for (int i = 0; i < files.length; i++) {
                deleteFile(files[i]);
            }
            f.delete();
        }
    }

    /**
     * Input stream whose skip keeps calling the wrapped stream until n bytes are skipped or a call
     * skips nothing, as can happen at end of stream. The returned total may be less than n. The
     * constructor is protected, so instances come from this package or subclasses.
     */
    public static class SkipFullyInputStream extends FilterInputStream {
        protected SkipFullyInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalSkipped = 0;
            while (totalSkipped < n) {
                long skipped = in.skip(n - totalSkipped);
                if (skipped == 0) break;
                totalSkipped += skipped;
            }
            return totalSkipped;
        }
    }

    /**
     * Copies one file byte for byte in 1444-byte chunks, overwriting newPath. If oldPath does not
     * exist nothing happens, and errors such as a missing target directory are only printed.
     */
    public static void copyFile(String oldPath, String newPath) {
        InputStream inStream = null;
        FileOutputStream fs = null;
        try {
            int byteread = 0;
            File oldFile = new File(oldPath);
            if (oldFile.exists()) { //文件存在时
                inStream = new FileInputStream(oldPath); //读入原文件
                fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                while ((byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(inStream, fs);
        }
    }

    //复制整个文件夹的内容
    public static void copyDirectory(String oldPath, String newPath) {
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            File dir = new File(newPath);
            dir.mkdirs();

            String[] file = new File(oldPath).list();

            if (file != null) {
                for (int i = 0; i < file.length; i++) {
                    File temp;
                    // Joins names without doubling the separator: "/a/" and "/a" with child "x"
                    // both give "/a/x".
                    if (oldPath.endsWith(File.separator)) {
                        temp = new File(oldPath + file[i]);
                    } else {
                        temp = new File(oldPath + File.separator + file[i]);
                    }

                    if (temp.isFile()) {
                        input = new FileInputStream(temp);
                        output = new FileOutputStream(newPath + "/" + temp.getName().toString());
                        byte[] b = new byte[1024 * 5];
                        int len;
                        while ((len = input.read(b)) != -1) {
                            output.write(b, 0, len);
                        }
                        output.flush();
                        output.close();
                        input.close();
                    }
                    if (temp.isDirectory()) {//如果是子文件夹
                        copyDirectory(oldPath + "/" + file[i], newPath + "/" + file[i]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(input, output);
        }
    }

    public static File writeStringToFile(String response, String fullname) {
        // Returns null for a null or empty string without touching the disk. Otherwise the bytes
        // use the platform default charset.
        return TextUtils.isEmpty(response) ? null : writeBytesToFile(response.getBytes(), fullname);
    }

    /**
     * Writes the bytes to fullname, replacing any existing file, and returns that File, or null if
     * opening or writing throws.
     */
    public static File writeBytesToFile(byte[] bytes, String fullname) {
        File file = null;
        BufferedOutputStream bos = null;
        try {
            file = new File(fullname);
            FileOutputStream fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
            bos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * Decodes one entry of the archive at full size, reading names as UTF-8 through Commons
     * Compress. Being static synchronized, calls from different threads run one at a time on the
     * class lock. Returns null when the archive is missing, or when opening, lookup or decoding
     * fails.
     */
    public static synchronized Bitmap loadBitmapFromZip(File zipFile,
            String path) {
        Bitmap bitmap = null;
        if (zipFile != null && zipFile.exists()) {
            org.apache.commons.compress.archivers.zip.ZipFile isZipFile = null;
            InputStream input = null;

            try {
                isZipFile = new org.apache.commons.compress.archivers.zip.ZipFile(zipFile, "UTF-8");
                ZipArchiveEntry entry = isZipFile.getEntry(path);
                input = isZipFile.getInputStream(entry);
                bitmap = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(isZipFile);
                IoUtils.closeQuietly(input);
            }
        }

        return bitmap;
    }

    /**
     * Reads one entry of a zip, using java.util.zip, as a string. Bytes are copied one at a time
     * and turned to text with the platform default charset. Returns null on any failure, including
     * a missing entry.
     */
    public static String readTextFromZip(File zipFile, String path) {
        ByteArrayOutputStream output = null;
        InputStream is = null;
        ZipFile zip = null;
        String text = null;
        try {
            zip = new ZipFile(zipFile);
            ZipEntry entry = zip.getEntry(path);
            is = zip.getInputStream(entry);
            int b;
            output = new ByteArrayOutputStream();
            while ((b = is.read()) != -1) {
                output.write(b);
            }
            text = output.toString();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
                if (output != null) {
                    output.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return text;
    }

    /**
     * Names the file by the raw URL or by its hash. When the card is mounted the file goes under
     * the external files area's "Cache" folder, not getCacheDir2, so clearCache and getCacheSize
     * do not reach it. Without a card both share the internal cache directory.
     */
    public static File getNamedCacheFile(String url, boolean needHash) {
        File cacheFile;
        String key = url;
        if (needHash) {
            key = HashUtils.hash(url);
        }

        if (ComicKongApp.getInstance().isSdCardMounted()) {
            cacheFile = new File(ComicKongApp.getInstance().getExternalFilesDir("Cache"), key);
        } else {
            cacheFile = new File(ComicKongApp.getInstance().getCacheDir(), key);
        }
        return cacheFile;
    }

    /**
     * Checks only the name. The suffix must be all lower or all upper case, so "a.Zip" is
     * rejected, as are null and blank names.
     */
    public static boolean isZipFile(String file) {
        return file != null
                && !("".equals(file.trim()))
                && (file.endsWith(".ZIP") || file.endsWith(".zip"));
    }

    /**
     * Packs the top-level files of an episode folder into a flat archive beside that folder. The
     * name comes from the comic name, or the cartoon id when that is empty, plus the episode name
     * and the user id in brackets. Returns the archive path, or null when the path is null, the
     * folder is missing or empty, or writing fails.
     */
    public static String zipEpisode(String episodePath, DownloadEpisode episode) {
        String zipName = null;
        if (episodePath == null) {
            return zipName;
        }

        ZipArchiveOutputStream out = null;
        File srcFile = new File(episodePath);
        if (!srcFile.exists()) {
            return zipName;
        }

        String comicName = MetaComicDao.getComicInfo(
                ComicKongApp.getInstance(), episode.cartoonId).name;
        String userId = AccountUtils.getUserIdString();

        // Keeps the parent path with its trailing separator. For "/d/dl/123/ep1", comic "Foo",
        // episode "Ch1" and user 42, folderDir is "/d/dl/123/" and zipName is
        // "/d/dl/123/FooCh1[42].zip".
        String folderDir = srcFile.getAbsolutePath()
                .substring(
                        0,
                        srcFile.getAbsolutePath().lastIndexOf(
                                File.separator) + 1);
        zipName = folderDir
                + (StringUtils.isEmptyValue(comicName) ? episode.cartoonId
                        : comicName) + episode.episodeName + "["
                + userId + "]" + ".zip";

        File[] files = srcFile.listFiles();
        if (files == null || files.length <= 0 || !isZipFile(zipName)) {
            return null;
        }
        try {
            File zipFile = new File(zipName);
            out = new ZipArchiveOutputStream(zipFile);
            // Zip64 extensions are written only when an entry's size or the entry count exceeds
            // the classic zip limits.
            out.setUseZip64(Zip64Mode.AsNeeded);
            for (int i = 0; i < files.length; i++) {
                File entryfile = files[i];
                if (entryfile == null) {
                    continue;
                }
                // Entries are named by the bare file name, so the archive holds no folder
                // structure. A file that fails to copy is printed and the loop moves on to the
                // next file.
                ZipArchiveEntry entry = new ZipArchiveEntry(entryfile,
                        entryfile.getName());
                out.putArchiveEntry(entry);

                FileInputStream input = null;
                try {
                    input = new FileInputStream(entryfile);
                    IOUtils.copy(input, out);
                    out.closeArchiveEntry();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    IoUtils.closeQuietly(input);
                }
            }
            out.finish();

            //sort the folder's files by the number after the last '['
            File[] tempfileList = srcFile.listFiles();
            if (tempfileList.length > 1) {
                // The comparator takes the digits after the last '[' in each name. If either name
                // has no '[', the two compare as equal.
                Arrays.sort(tempfileList, new Comparator() {
                    @Override
                    public int compare(Object obj1, Object obj2) {
                        return a((File) obj1, (File) obj2);
                    }

                    public int a(File file1, File file2) {
                        String filename1 = file1.getName();
                        String filename2 = file2.getName();
                        // The digit search starts at the last '[', so "p[12].jpg" yields 12 and
                        // "a1[3]x" yields 3. Numbers outside int range make Integer.valueOf throw.
                        Pattern pattern = Pattern.compile("\\d+");
                        Pattern pattern2 = Pattern.compile("\\d+");
                        Matcher matcher = pattern.matcher(filename1);
                        final Matcher matcher2 = pattern2.matcher(filename2);
                        if (filename1.lastIndexOf("[") >= 0 && filename2.lastIndexOf("[") >= 0
                                && matcher.find(filename1.lastIndexOf("[")) && matcher2.find(filename2.lastIndexOf("["))) {
                            if (matcher.group() != null && matcher.group().length() != 0 && matcher2.group() != null && matcher2.group().length() != 0) {
                                return Integer.valueOf(matcher.group()) > Integer.valueOf(matcher2.group()) ? 1 : -1;
                            }
                        }
                        return 0;
                    }
                });
            }

            srcFile.delete();
        } catch (Exception e) {
            zipName = null;
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(out);
        }
        return zipName;
    }

    /**
     * Zips every file in the folder whose name lacks ".zip" into one archive. The name is appended
     * directly to episodePath, so the path should end with a separator: "/d/logs/" with user 42
     * gives "/d/logs/NornevoDiag-42.zip". A user id of "0" gets a random UUID instead, so each
     * call makes a new archive.
     */
    public static String createDiagnosticZip(String episodePath) {
        String zipName = null;
        if (episodePath == null) {
            return zipName;
        }

        ZipArchiveOutputStream out = null;
        File srcFile = new File(episodePath);
        // Returns early only when the path neither exists nor is a directory.
        if (!srcFile.exists() && !srcFile.isDirectory()) {
            return zipName;
        }

        String userId = AccountUtils.getUserIdString();
        if (userId.equalsIgnoreCase("0")) {
            zipName = episodePath + "NornevoDiag-" + UUID.randomUUID().toString()
                    + ".zip";
        } else {
            zipName = episodePath + "NornevoDiag-" + userId + ".zip";
        }

        File[] files = srcFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Excludes any name containing ".zip" anywhere, which keeps the archive being
                // written and earlier archives out of it.
                if (!file.getName().contains(".zip")) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        if (files == null || files.length <= 0 || !isZipFile(zipName)) {
            return null;
        }
        try {
            File zipFile = new File(zipName);
            out = new ZipArchiveOutputStream(zipFile);
            out.setUseZip64(Zip64Mode.AsNeeded);
            for (int i = 0; i < files.length; i++) {
                File entryfile = files[i];
                if (entryfile == null) {
                    continue;
                }
                ZipArchiveEntry entry = new ZipArchiveEntry(entryfile,
                        entryfile.getName());
                out.putArchiveEntry(entry);

                FileInputStream input = null;
                try {
                    input = new FileInputStream(entryfile);
                    IOUtils.copy(input, out);
                    out.closeArchiveEntry();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    IoUtils.closeQuietly(input);
                }
            }
            out.finish();
        } catch (Exception e) {
            zipName = null;
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(out);
        }
        return zipName;
    }

    /**
     * Deletes a file or a whole tree depth-first, doing nothing for a missing path. A directory
     * whose listing fails is still attempted with delete.
     */
    public static void deleteRecursively(File entryPath) {
        if (entryPath.exists()) {
            if (entryPath.isDirectory()) {
                File[] entries = entryPath.listFiles();
                if (entries != null) {
                    for (int i = 0; i < entries.length; i++) {
                        deleteRecursively(entries[i]);
                    }
                }
            }
            entryPath.delete();
        }
    }

    /**
     * Finds the first entry whose name ends in ".zip" or ".ZIP" and copies it next to the outer
     * archive, replacing any existing file, then returns its path. Returns null when the path is
     * null or missing, no such entry exists, or an I/O error occurs.
     */
    public static String extractFirstZipEntry(String path) {
        File file = null;

        if(path == null)
            return null;

        file = new File(path);
        if(!file.exists())
            return null;

        org.apache.commons.compress.archivers.zip.ZipFile zipFile = null;
        ZipArchiveEntry entry;
        Enumeration<ZipArchiveEntry> enumerations;
        String v_file_name;

        try {
            zipFile = new org.apache.commons.compress.archivers.zip.ZipFile(file);
            enumerations = zipFile.getEntries();

            if(enumerations == null)
                return null;

            while(enumerations.hasMoreElements()){
                entry = enumerations.nextElement();
                v_file_name = entry.getName();

                if(isZipFile(v_file_name)){
                    // Entry names may contain folders, so "sub/in.zip" inside "/d/a.zip" is
                    // written to "/d/sub/in.zip"; Commons IO creates the missing parent folders.
                    path = file.getParent() + File.separator + v_file_name;

                    File zipEntryFile = new File(path);
                    // Skips entries such as "../x.zip" whose resolved path leaves the outer
                    // archive's folder, so no file is written outside it.
                    if (!isInsideDirectory(file.getAbsoluteFile().getParentFile(), zipEntryFile))
                        continue;

                    // delete it if it exists
                    if(zipEntryFile.exists())
                        zipEntryFile.delete();

                    org.apache.commons.io.FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), zipEntryFile);
                    return path;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IoUtils.closeQuietly(zipFile);
        }

        return null;
    }

    /**
     * Compares canonical paths, with ".." and symbolic links resolved. The trailing separator
     * stops a sibling such as "/data/app2/x" from matching base "/data/app". A null dir, as for a
     * file with no parent, counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File target) throws IOException {
        if (dir == null) {
            return false;
        }
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return target.getCanonicalPath().startsWith(base);
    }

    /**
    * Given unscaled dimensions of an image, a target width and a target height(target bounds),
    * computes a power-of-two sample size, starting at 1.
    */
    public static int calculateInSampleSize(BitmapFactory.Options options, int maxBoundsW, int maxBoundsH) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > maxBoundsH || width > maxBoundsW) {
            int halfHeight = height/2;
            int halfWidth = width/2;

            while ((halfHeight/inSampleSize) > maxBoundsH && (halfWidth/inSampleSize) > maxBoundsW) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Load bitmap from resource id and scale it to max size specified by maxWidth and maxHeight.
     * If either of maxWidth or maxHeight is not positive , do not scale the output bitmap.
     *
     * @param res the resources object containing the image data,
     *            usually obtained through {@link Context#getResources()}.
     * @param id resource id of the image data.
     * @param maxWidth desired max width of output bitmap.
     * @param maxHeight desired max height of output bitmap.
     * @param crop if true, crop the output bitmap with the ration of (maxWidth x maxHeight).
     * @return the output bitmap.
     */
    public static Bitmap loadScaledResourceBitmap(
            Resources res, int id, int maxWidth, int maxHeight, boolean crop) {
        // Get width and height of original bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, id, options);

        // Compute the sample size of output bitmap
        if (maxWidth > 0 && maxHeight > 0) {
            options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
        } else {
            options.inSampleSize = 1;
        }

        // Scale the output bitmap
        options.inJustDecodeBounds = false;
        // After this full decode, options.outWidth and outHeight hold the size of the sampled
        // output bitmap, which the crop below relies on.
        Bitmap bitMap = BitmapFactory.decodeResource(res, id, options);

        // Crop the output bitmap(it's already re-scaled) if needed
        if (bitMap != null && crop && maxWidth > 0 && maxHeight > 0) {
            // The ratio to be cropped
            final float ratio = (float)maxHeight/(float)maxWidth;
            int x = 0, y = 0, cropWidth, cropHeight;

            // Truncate its width or height
            if (ratio > (float)options.outHeight/(float)options.outWidth) {
                cropHeight = options.outHeight;
                cropWidth = (int)(cropHeight/ratio);
            } else {
                cropWidth = options.outWidth;
                cropHeight = (int)(cropWidth*ratio);
            }

            bitMap = Bitmap.createBitmap(bitMap, x, y, cropWidth, cropHeight);
        }

        return bitMap;
    }
}
