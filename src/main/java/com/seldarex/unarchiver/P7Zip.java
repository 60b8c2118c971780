/*
 * Lists and extracts one archive file through the native p7zip-jni library. The constructors
 * record the archive path and a per-archive default folder under the temp dir. entries() reads the
 * listing once and caches it. Each extract method builds -o and -aoa switches and calls
 * nativeExecute in extract mode with a fresh ProgressDialog2. getPassword blocks its calling
 * thread while a dialog on the UI thread fills the shared volatile password fields.
 * getPicsWithSubPackage2 chains these steps: it extracts everything, extracts nested archives one
 * level deep and collects the image paths.
 */
package com.seldarex.unarchiver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Toast;

import com.seldarex.arcfilemanager.FileManagerFragment;
import com.seldarex.arcfilemanager.entity.ArchiveDetails;
import com.seldarex.arcfilemanager.entity.FileInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.utils.AppConstants;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.HashUtils;

public class P7Zip {

    public static final String TAG = P7Zip.class.getSimpleName();
    public static final long THREAD_SLEEP_TIME = 200;
    /**
     * Mode codes for nativeExecute; the extract methods here pass only UPDATE_OPTION_EXTRACT.
     */
    public static final int UPDATE_OPTION_ADD = 0;
    public static final int UPDATE_OPTION_UPDATE = 1;
    public static final int UPDATE_OPTION_DELETE = 2;
    public static final int UPDATE_OPTION_EXTRACT = 3;

    public static final int UPDATE_OPTION_EXTRACT2 = 4;
    /**
     * Set only when the static block loads the library; the listing and extract paths check it and
     * quietly do nothing when it is false, so entries() then returns an empty list.
     */
    protected static boolean sLoaded = false;
    private boolean cancelExtract = false;
    private String mName;
    /**
     * Directory part of the archive path, set by open().
     */
    private String mDestFolder;
    /**
     * A list of the entries in this archive.
     */
    private ArrayList<FileInfo> mEntries;
    private ArchiveDetails arcDetails;
    private ProgressDialog2 progressDialog;
    /**
     * Written by the dialog buttons on the UI thread and polled by getPassword on another thread,
     * which is why both are volatile; passwordCancelled ends the wait on cancel or when the
     * activity is finishing.
     */
    private volatile String archivePassword;
    private volatile boolean passwordCancelled;
    /**
     * Cast to Activity wherever UI work is posted, so it must be an Activity or those calls throw
     * ClassCastException.
     */
    private Context context;
    /**
     * Stays empty until open() builds it successfully; the no-argument-path constructor never sets
     * it.
     */
    private String mDefaultExtractPath = "";
    private FileManagerFragment fragment;
    /**
     * Shared accumulator for the recursive listAllFile; it must be cleared with resetListFile
     * before each walk, or files from the previous walk remain.
     */
    private java.util.List<File> desFiles = new ArrayList<File>();

    static {
        // A missing library is only logged, and sLoaded stays false.
        try {
            System.loadLibrary("p7zip-jni");
            sLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }


    }

    /**
     * Constructor with file
     *
     * @param f the file to parse
     * @throws IOException if the file is null or cannot be opened
     */
    public P7Zip(Context context1, FileManagerFragment fragment1, File f) throws IOException {
        this.context = context1;
        this.fragment = fragment1;
        if (f != null) {
            // open() returns false only when building the extract folder throws, and that becomes
            // an IOException here.
            if (!open(f.getAbsolutePath())) {
                throw new IOException();
            }
        } else
            throw new IOException();

    }

    /**
     * Constructor with file name
     *
     * @param n the name of the file to parse
     * @throws IOException if the name is null
     */
    public P7Zip(Context context1, FileManagerFragment fragment1, String n) throws IOException {
        this.context = context1;
        this.fragment = fragment1;
        // The result of open() is not checked here: only a null name throws, and a failed folder
        // setup leaves mDefaultExtractPath empty.
        open(n);
    }

    /**
     * Default constructor, uninitialized.
     */
    public P7Zip(Context context1, FileManagerFragment fragment1) {
        this.context = context1;
        this.fragment = fragment1;
    }

    /**
     * Open a new file.
     */
    private boolean open(String n) throws IOException {
        boolean isOpened = false;

        if (n == null)
            throw new IOException();

        // Clearing the cache makes the next entries() call read this archive afresh.
        mEntries = null;
        mName = n;

        // Example: /sdcard/a/b.zip gives /sdcard/a; a name with no '/' makes lastIndexOf return -1
        // and substring throw StringIndexOutOfBoundsException.
        mDestFolder = n.substring(0, n.lastIndexOf('/'));
        try {
            // The folder is the temp dir joined with HashUtils.hash of the full path; if anything
            // throws, the field keeps its old value and open() returns false.
            mDefaultExtractPath = FileUtil.getTempDir().getAbsolutePath() + File.separator
                    + HashUtils.hash(n);
            isOpened = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isOpened;
    }

    public void arcInfoCallback(long uncompressedSize, long compressedSize,
                                int compressionRatio, int encrypted, String method) {
        // Stores the details, then compares the temp dir's usable space with the uncompressed
        // size. On a shortfall it shows a toast and finishes the activity on the UI thread.
        arcDetails = new ArchiveDetails(uncompressedSize, compressedSize, compressionRatio, encrypted, method);
        // check free space in SD card
        long freeSpace = FileUtil.getTempDir().getUsableSpace();
        // Example: 500 MB free against 800 MB uncompressed triggers the warning; a reading of 0
        // never does.
        if (freeSpace != 0 && freeSpace < uncompressedSize) {
            ((Activity) context).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(context, "SDCard is full", Toast.LENGTH_LONG)
                            .show();
                    ((Activity) context).finish();
                }
            });
        }
    }

    /**
     * Return the entries in the archive.
     *
     * @return List of entries within the bundle
     */
    public ArrayList<FileInfo> entries() {
        // An empty result is cached too, so a failed or unloaded listing is not retried on later
        // calls.
        if (mEntries != null)
            return mEntries;
        else
            mEntries = new ArrayList<FileInfo>();

        if (sLoaded) {
            List<FileInfo> list = nativeGetEntries(mName);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    FileInfo fileInfo = list.get(i);
                    // Drops entries with unusable names and names starting with '.' or __MACOSX;
                    // only the start of the full entry name is tested, so dir/.hidden is kept.
                    if (AppUtils.isNullOrNotAvailable(fileInfo.fileName))
                        continue;
                    if (fileInfo.fileName.startsWith(".")) {
                        continue;
                    }
                    if (fileInfo.fileName.startsWith("__MACOSX")) {
                        continue;
                    }
                    mEntries.add(fileInfo);
                }
            }
        }

        return mEntries;
    }

    /**
     * Method to extract all files from the compressed archive.
     *
     * @param files  - list of files to be extracted, may be a string containing wildcards
     * @param xflags - x command include paths
     */
    private void extractAll(String[] files, String[] xflags) {
        // Each run gets a new ProgressDialog2, which is handed to the native call; with a
        // password-check listener set, the dialog is switched to that mode first.
        if (sLoaded) {
            progressDialog = new ProgressDialog2(this.context, this.fragment, UPDATE_OPTION_EXTRACT, false);
            if (mOnPasswordCheckListener != null) {
                progressDialog.entryPasswordCheckMode(mOnPasswordCheckListener);
            }
            cancelExtract = false;
            // extractAll() and extractAll(String) pass files as null here.
            nativeExecute(progressDialog, mName, UPDATE_OPTION_EXTRACT, xflags, files);
        }
    }

    /**
     * Same steps as the private extractAll; files holds the entry names to extract.
     */
    private void extractSingle(String[] files, String[] xflags) {
        if (sLoaded) {
            progressDialog = new ProgressDialog2(this.context, this.fragment, UPDATE_OPTION_EXTRACT, false);
            if (mOnPasswordCheckListener != null) {
                progressDialog.entryPasswordCheckMode(mOnPasswordCheckListener);
            }
            cancelExtract = false;
            nativeExecute(progressDialog, mName, UPDATE_OPTION_EXTRACT, xflags, files);
        }
    }

    /**
     * Extracts one entry into the default folder, overwriting any existing file. The returned path
     * is only built from strings, so it names nothing if extraction failed or sLoaded is false.
     */
    public String extractSingle(String name) {
        java.util.List<String> list = new ArrayList<String>();
        String dest = mDefaultExtractPath;
        // -o<dir> sets the 7-Zip output directory and -aoa overwrites existing files without
        // prompting.
        list.add("-o" + dest);
        list.add("-aoa");

        String[] xflags;
        String[] files;
        files = new String[1];
        xflags = new String[list.size()];

        files[0] = name;
        for (int i = 0; i < list.size(); i++) {
            xflags[i] = list.get(i);
        }

        // execute the extraction
        extractSingle(files, xflags);

        // Example: default folder /tmp/h and entry dir/a.jpg give /tmp/h/dir/a.jpg.
        return mDefaultExtractPath + File.separator + name;
    }

    public String extractSingle(String name, String dest) {
        List<String> list = new ArrayList<String>();
        // add extract prefix
        list.add("-o" + dest);
        // add overwrite prefix
        list.add("-aoa");

        String[] xflags;
        String[] files;
        files = new String[1];
        xflags = new String[list.size()];

        files[0] = name;
        for (int i = 0; i < list.size(); i++) {
            xflags[i] = list.get(i);
        }

        // execute the extraction
        extractSingle(files, xflags);

        return dest + File.separator + name;
    }


    public String extractAll() {

        java.util.List<String> list = new ArrayList<String>();
        // add extract prefix
        list.add("-o" + mDefaultExtractPath);
        // add overwrite prefix
        list.add("-aoa");

        String[] xflags;

        xflags = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            xflags[i] = list.get(i);
        }

        // execute the extraction
        extractAll(null, xflags);
        return mDefaultExtractPath;
    }

    /**
     * Returns dest as given whatever the outcome, e.g. /x even when sLoaded is false.
     */
    public String extractAll(String dest) {

        java.util.List<String> list = new ArrayList<String>();
        // add extract prefix
        list.add("-o" + dest);
        // add overwrite prefix
        list.add("-aoa");

        String[] xflags;

        xflags = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            xflags[i] = list.get(i);
        }

        // execute the extraction
        extractAll(null, xflags);
        return dest;
    }

    public String getExtractPath() {
        return mDefaultExtractPath;
    }

    /**
     * arcDetails is set only in arcInfoCallback; before that this throws NullPointerException.
     */
    public String getArchiveInfo() {
        return arcDetails.toString();
    }

    public String getDestFolder() {
        return mDestFolder;
    }

    public String getName() {
        return mName;
    }

    /**
     * Example: /sdcard/a/b.zip gives b.zip; a name with no '/' comes back whole, because
     * lastIndexOf returns -1.
     */
    public String getOnlyName() {
        String name = mName.substring(mName.lastIndexOf('/') + 1);
        return name;
    }

    /**
     * With a password-check listener set, it only calls onFileNameEncrypt and returns null.
     * Otherwise it shows the dialog on the UI thread and sleeps in one-second steps until a
     * non-empty password arrives or the dialog is cancelled. It must not run on the UI thread:
     * there the dialog would show at once and the loop would freeze its buttons.
     */
    public String getPassword() {
        String fileName = null;
        if (mOnPasswordCheckListener != null) {
            mOnPasswordCheckListener.onFileNameEncrypt();
        } else {
            // Resetting before the dialog appears keeps an earlier answer from ending this wait at
            // once.
            archivePassword = null;
            passwordCancelled = false;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showGetPasswordDialog();
                }
            });
            // The do-while sleeps at least one second even if the fields are already set.
            do {
                try {
                    Thread.currentThread().sleep(1 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (!passwordCancelled && AppUtils.isNullOrNotAvailable(archivePassword));
            // Empty after a cancel, otherwise the text typed.
            fileName = archivePassword;
        }
        return fileName;
    }

    /**
     * Shows result as a long toast on the UI thread, so any thread may call it.
     */
    public void listErrorCallback(final String result) {
        ((Activity) context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(context, result, Toast.LENGTH_LONG).show();
            }
        });

    }

    // native method declarations
    public static native String nativeGetVersion();

    public static native String nativeSayHello();

    public native ArrayList<FileInfo> nativeGetEntries(String zipName);

    private static native byte[] nativeGetData(String zipName, String entryName);

    private static native void nativeExtractFile(String zipName, String entryName);

    private native void nativeExtractAll(ProgressDialog2 dialog, String zipName, String destFolder, String[] xflags);

    private native void nativeExecute(ProgressDialog2 dialog, String zipName, int mode, String[] xflags, String[] files);

    /**
     * Not cancelable by the back key or an outside touch, so only the two buttons close it.
     */
    public void showGetPasswordDialog() {
        final Dialog d = new Dialog(context, android.R.style.Theme_Holo_Light_Dialog);
        d.setTitle(R.string.enter_password);
        d.setContentView(R.layout.password_dialog_layout);
        d.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        d.setCancelable(false);
        final EditText passwordText = (EditText) d.findViewById(R.id.password_text);
        CheckBox passwordCheck = (CheckBox) d.findViewById(R.id.show_password);
        // Checked shows the text in plain form; unchecked restores masked password input.
        passwordCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordText.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
        View ok = d.findViewById(R.id.dialogButtonOK);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text keeps the dialog open; the field is still written, but an empty value
                // does not end getPassword's wait.
                archivePassword = passwordText.getText().toString();
                if (archivePassword == null || archivePassword.length() == 0) {
                    Toast.makeText(context, R.string.enter_password, Toast.LENGTH_LONG).show();
                } else {
                    d.dismiss();
                }
            }
        });
        View cancel = d.findViewById(R.id.dialogButtonCancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The empty password and the cancelled flag release getPassword, and the activity
                // is closed as well.
                archivePassword = "";
                passwordCancelled = true;
                d.dismiss();
                ((Activity) context).finish();
            }
        });
        // A finishing activity cannot show the dialog, so the cancel state is set directly to free
        // the waiting thread.
        if (!((Activity) context).isFinishing()) {
            d.show();
        } else {
            archivePassword = "";
            passwordCancelled = true;
        }

    }

    /**
     * Returns null when the archive lists no entries. Otherwise it extracts all entries into the
     * default folder and then extracts each nested archive beside itself. Finally it walks the
     * folder again and keeps image paths that are neither under __MACOSX nor dot-named. Archives
     * found inside nested archives are not opened.
     */
    public List<String> getPicsWithSubPackage2() {
        List<String> picStreamList = null;
        if (entries().size() == 0) {
            return picStreamList;
        } else {
            extractAll();
            resetListFile();
            List<File> list = listAllFile(new File(this.mDefaultExtractPath));
            if (list == null) {
                return picStreamList;
            } else {
                for (int i = 0; i < list.size(); i++) {
                    File f = list.get(i);
                    if (AppConstants.isZipFile(f.getAbsolutePath())) {
                        P7Zip zip = null;
                        try {
                            // A nested archive that fails to open or lists no entries is skipped.
                            zip = new P7Zip(context, null, f);
                        } catch (IOException e) {
                            e.printStackTrace();
                            continue;
                        }
                        if (zip.entries().size() == 0)
                            continue;
                        // Example: /t/h/inner.zip extracts into /t/h/inner; the archive file stays
                        // and is walked again below, where the image check decides whether it is
                        // kept.
                        int l = f.getAbsolutePath().lastIndexOf(".");
                        String substring = f.getAbsolutePath().substring(0, l);
                        zip.extractAll(substring);
                    }
                }
                // The first walk still sits in desFiles; without this clear every file would be
                // listed twice.
                resetListFile();
                List<File> desFiles2 = listAllFile(new File(this.mDefaultExtractPath));
                if (desFiles2 == null) {
                    return picStreamList;
                } else {
                    picStreamList = new ArrayList<String>();
                    for (int i = 0; i < desFiles2.size(); i++) {
                        File file = desFiles2.get(i);
                        // __MACOSX is matched anywhere in the path, while the leading dot is
                        // tested on the base name only.
                        if (AppConstants.isNornevoImageFile(file.getAbsolutePath())
                                && !file.getAbsolutePath().contains(java.io.File.separator + "__MACOSX")
                                && !file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(java.io.File.separator) + 1).startsWith(".")) {
                            picStreamList.add(file.getAbsolutePath());
                        }
                    }
                }
            }
        }
        return picStreamList;
    }

    /**
     * Depth-first walk that adds every non-directory to desFiles and returns that same shared
     * list; a folder whose listFiles returns null is skipped.
     */
    private java.util.List<File> listAllFile(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (f.isDirectory())
                    listAllFile(f);
                else
                    desFiles.add(f);
            }
        }

        return desFiles;
    }

    private void resetListFile() {
        desFiles.clear();
    }

    /**
     * Test-extracts only the first listed entry into the default folder; an archive with no
     * entries does nothing.
     */
    public void entryPasswordCheckMode() {
        ArrayList<FileInfo> list = entries();
        if (list != null && list.size() != 0) {
            String name = list.get(0).fileName;
            extractSingle(name);
        }
    }

    /**
     * Checks entry names with AppConstants.isZipFile and stops at the first match.
     */
    public boolean containSubPack() {
        boolean containSubPack = false;
        ArrayList<FileInfo> localFileInfos = entries();
        if (localFileInfos != null) {
            for (int i = 0; i < localFileInfos.size(); i++) {
                if (AppConstants.isZipFile(localFileInfos.get(i).fileName)) {
                    containSubPack = true;
                    break;
                }
            }
        }
        return containSubPack;
    }

    /**
     * When set, each extraction puts its ProgressDialog2 in password-check mode, and getPassword
     * notifies this listener instead of prompting; quitPasswordCheckMode clears it.
     */
    public OnPasswordCheckListener mOnPasswordCheckListener;

    public void setOnPasswordCheckListener(
            OnPasswordCheckListener mOnPasswordCheckListener) {
        this.mOnPasswordCheckListener = mOnPasswordCheckListener;
    }

    public void quitPasswordCheckMode() {
        mOnPasswordCheckListener = null;
    }

    /**
     * getPassword calls onFileNameEncrypt; the listener is also handed to
     * ProgressDialog2.entryPasswordCheckMode.
     */
    public interface OnPasswordCheckListener {
        void onNoEncrypt();

        void onFileEncrypt();

        void onFileNameEncrypt();
    }
}
