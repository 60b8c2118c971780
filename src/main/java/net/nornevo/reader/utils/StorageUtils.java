/*
 * Finds storage mount points, reports free and total space, and forwards log messages to the app.
 * Volume paths come from one of three sources, each with its own fallback: StorageManager by
 * reflection, the output of the mount command, or /proc/mounts. getExternalSdCardPath combines the
 * reflected volume list with the primary external storage path. The size helpers multiply StatFs
 * block counts by block size. They give -1 for external storage that is not mounted and 0 when a
 * directory cannot be read.
 */
package net.nornevo.reader.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;

public class StorageUtils {
    /**
     * Returned by the external size methods when primary external storage is not mounted.
     */
    private static final int INVALID_SIZE = -1;

    /**
     * 获取外置SD卡路径
     *
     * @return 应该就一条记录或空
     */
    public static String getExternalSdCardPath(Context context) {
        // Picks the first non-USB volume whose path differs from the primary external storage
        // path. If the volume list cannot be read, the primary path itself is returned. The result
        // is null when storage is not mounted or no volume differs from the primary path.
        String[] mountPoints = getVolumePaths(context);
        String sdCardPath = null;
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(android.os.Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            String formattedOut = android.os.Environment
                    .getExternalStorageDirectory().getAbsolutePath();
            if (mountPoints == null) {
                sdCardPath = formattedOut;
            } else {
                for (String aSdPathList : mountPoints) {
                    if (!aSdPathList.equals(formattedOut)) {
                        sdCardPath = aSdPathList;
                        break;
                    }
                }
            }
        }
        return sdCardPath;
    }

    /**
     * 获取 SD Card 的mount point
     */
    @SuppressLint("getMethod")
    public static String[] getVolumePaths(Context context) {
        String[] paths = null;
        StorageManager sm = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        Method getVolumePaths = null;
        try {
            // Every caught exception arises before paths is assigned, so each failure returns
            // null.
            getVolumePaths = sm.getClass()
                    .getMethod("getVolumePaths");
            paths = (String[]) getVolumePaths.invoke(sm);

            List<String> path = new ArrayList<>();

            for (String p : paths) {
                // USB volumes are dropped by a substring check in all-lower or all-upper case
                // only; a path containing "Usb" is kept.
                if (!p.contains("usb") && !p.contains("USB")) {
                    path.add(p);
                }
            }

            String[] pathArray = new String[path.size()];
            return path.toArray(pathArray);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return paths;
        } catch (IllegalAccessException e) {
            return paths;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            e.printStackTrace();
            return paths;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return paths;
        }
    }

    /**
     * Runs the mount command and returns the second space-separated field of each line mentioning
     * fat or fuse. For example, "/dev/fuse /storage/emulated fuse rw 0 0" yields
     * "/storage/emulated". The result is never null: after an I/O error it holds whatever was
     * collected before.
     */
    public static String[] getMountPoints() {
        List<String> mountPoints = new ArrayList<>();
        Process proc = null;
        BufferedReader br = null;

        try {
            String mountPoint = "mount";
            Runtime runtime = Runtime.getRuntime();
            proc = runtime.exec(mountPoint);
            InputStream is = proc.getInputStream();
            InputStreamReader ir = new InputStreamReader(is);
            br = new BufferedReader(ir);

            String line;
            while ((line = br.readLine()) != null) {
                // Secure and asec mounts are skipped before the filesystem test, so they are left
                // out even when they are fat or fuse.
                if (line.contains("secure")
                        || line.contains("asec"))
                    continue;

                if (line.contains("fat")) {
                    String[] pars = line.split(" ");
                    if (pars != null && pars.length > 1)
                        mountPoints.add(pars[1]);
                } else if (line.contains("fuse")) {
                    String[] pars = line.split(" ");
                    if (pars != null && pars.length > 1)
                        mountPoints.add(pars[1]);
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed and the process destroyed whether or not reading failed.
            if (null != br) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != proc) {
                proc.destroy();
            }
        }

        String[] mList = new String[mountPoints.size()];

        return mountPoints.toArray(mList);
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * The block count is widened to long before multiplying, so 1,000,000 available blocks of 4096
     * bytes give 4,096,000,000 without int overflow.
     */
    public static long getDataAvailableBytes() {
        StatFs statFs = new StatFs(getDataDirectoryPath());
        // Retrieve a StatFs object containing filesystem information
        long availableBlocks, blockSize;

        availableBlocks = statFs.getAvailableBlocks();
        blockSize = statFs.getBlockSize();
        return availableBlocks * blockSize;
    }

    public static long getDataTotalBytes() {
        StatFs statFs = new StatFs(getDataDirectoryPath());
        // Retrieve a StatFs object containing filesystem information
        long totalBlocks, blockSize;
        totalBlocks = statFs.getBlockCount();
        blockSize = statFs.getBlockSize();
        return totalBlocks * blockSize;
    }

    /**
     * Returns INVALID_SIZE (-1) when unmounted, so callers must check for a negative value before
     * comparing it with a needed size.
     */
    public static long getExternalAvailableBytes() {
        long l = INVALID_SIZE;
        if (isExternalStorageMounted()) {
            File file = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(file.getPath());
            // Retrieve a StatFs object containing filesystem information
            long blockSize;
            blockSize = statFs.getBlockSize();
            l = blockSize * statFs.getAvailableBlocks();
        }
        return l;
    }

    public static long getExternalTotalBytes() {
        long l = INVALID_SIZE;
        if (isExternalStorageMounted()) {
            File file = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(file.getPath());
            // Retrieve a StatFs object containing filesystem information
            long blockSize;
            blockSize = statFs.getBlockSize();
            l = blockSize * statFs.getBlockCount();
        }
        return l;
    }

    public static String getDataDirectoryPath() {
        return Environment.getDataDirectory().getPath();
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }


    /**
     * Reads /proc/mounts and takes the first line that names both sdcard and .android_secure and
     * has at least five fields. The result is that line's mount path with the /.android_secure
     * suffix removed: "tmpfs /mnt/sdcard/.android_secure tmpfs ro 0 0" gives "/mnt/sdcard".
     */
    public static String findSdCardPath() {
        Process p = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        BufferedReader br = null;
        String sdcard = null;
        try {
            // 读取 /proc/mounts，得到系统中挂载的所有目录
            Runtime runtime = Runtime.getRuntime();
            p = runtime.exec("cat /proc/mounts");
            is = p.getInputStream();
            bis = new BufferedInputStream(is);
            br = new BufferedReader(new InputStreamReader(bis));
            String line;
            boolean bFound = false;

            // 读取命令执行的结果
            while ((line = br.readLine()) != null) {

                Logger2.d("CommonUtil:getSDCardPath", line);

                // 查看此行是否含有sd card
                if (line.contains("sdcard") && line.contains(".android_secure")) {
                    String[] strArray = line.split(" ");
                    if (strArray != null && strArray.length >= 5) {
                        sdcard = strArray[1].replace("/.android_secure", "");
                        bFound = true;
                        break;
                    }
                }
            }

            // 检查命令是否执行失败。
            if (0 != p.waitFor() && 1 == p.exitValue()) {
                // A failed command is only logged; the fallback below still sets a path.
                Logger2.e("CommonUtil:getSDCardPath", "命令执行失败!");
            }

            // The primary external storage path is used when no line matched and also when any
            // exception is caught.
            if (!bFound) {
                sdcard = Environment.getExternalStorageDirectory().getPath();
            }
        } catch (Exception e) {
            Logger2.e("CommonUtil:getSDCardPath", e.toString());
            sdcard = Environment.getExternalStorageDirectory().getPath();
        } finally {
            if (null != bis) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != br) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sdcard;
    }


    /**
     * Returns 0 on any failure, such as a path StatFs cannot read, so 0 can mean a full disk or an
     * error.
     */
    public static long getAvailableBytes(String directory) {
        long byteAvailable = 0;
        try {
            File pathFile = new File(directory);
            // Retrieve a StatFs object containing filesystem information
            StatFs statFs = new StatFs(pathFile.getPath());
            long blockSize;
            blockSize = statFs.getBlockSize();
            byteAvailable = blockSize * statFs.getAvailableBlocks();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return byteAvailable;
    }

    /**
     * These wrappers log at the level named in the app call below, not in their own names; logInfo
     * writes through logError and logWarn through logDebug.
     */
    public static void logDebug(String message) {
        ComicKongApp.getInstance().logTrace(message);
    }

    public static void logInfo(String message) {
        ComicKongApp.getInstance().logError(message);
    }

    public static void logError(String message, Throwable throwable) {
        ComicKongApp.getInstance().logErrorWithException(message, throwable);
    }

    public static void logWarn(String message) {
        ComicKongApp.getInstance().logDebug(message);
    }
}
