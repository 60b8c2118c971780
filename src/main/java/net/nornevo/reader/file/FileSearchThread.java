/*
 * Walks every subdirectory under a root on its own thread and collects a zip-type item for each
 * file whose name ends with one of its own archive extensions. run posts message 2002, scans, and
 * unless cancelled posts the lists in a ScanResult as message 2003. These are the same codes
 * DirectoryScanner uses, so one handler can take either. cancel sets the volatile flag and logs,
 * scanDirectory stops at the next entry, and release clears the context and handler.
 */
package net.nornevo.reader.file;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.utils.Logger2;

public class FileSearchThread extends Thread {
	
	private static final String TAG = FileSearchThread.class.getName();

	private static String[] ARCHIVE_EXTENSIONS = { "zip", "rar" };
	
	volatile boolean cancelled = false;
	
	private File root;
	private Context context;
	private Handler handler;
	private List<FileItem> folders;
	private List<FileItem> files;

	FileSearchThread(File directory, Context context, Handler handler) {
		super("SearchDirectory");
		this.folders = new ArrayList<FileItem>();
		this.files = new ArrayList<FileItem>();
		this.root = directory;
		this.context = context;
		this.handler = handler;
	}

	public synchronized void cancel() {
		this.cancelled = true;
		Logger2.log(TAG, "Request stop search");
	}

	private void release() {
		context = null;
		handler = null;
	}

	@Override
	public void run() {
		Logger2.log(TAG, "Scanning directory " + root.getName());
		// Returns without posting anything if run after release.
		if (context == null || handler == null) {
			return;
		}
		handler.obtainMessage(2002).sendToTarget();
		
		scanDirectory(root);

		if (!cancelled) {
			Logger2.log(TAG, "Sending data back to main thread, total results="
					+ (folders.size() + files.size()));
			FileManagerActivity.ScanResult result = new FileManagerActivity.ScanResult();
			result.folders = folders;
			result.files = files;
			Message msg = handler.obtainMessage(2003);
			msg.obj = result;
			msg.sendToTarget();
		}
		release();
	}
	
	/**
	 * Recursion has no depth limit and enters every subdirectory, checking the flag on entry and
	 * before each child.
	 */
	private void scanDirectory(File dir) {
		if (cancelled) {
			Logger2.log(TAG, "Scan aborted");
        	release();
        	return;
        }
        File[] entries = dir.listFiles();
        if(entries == null) {
            return;
        }
        for (File entry : entries) {
        	if (cancelled) {
            	release();
            	return;
            }
        	
            if (entry.isDirectory()) {
                scanDirectory(entry);
            } else {
            	boolean accepted = hasArchiveExtension(entry.getName());
                if (accepted) {
                    files.add(FileItem.createZipItem(context, entry));
                }
            }
        }
    }

	/**
	 * The test is case-sensitive and needs no dot: "book.zip" matches, and "book.ZIP" does not.
	 */
	private boolean hasArchiveExtension(String filename) {
		for (String extension : ARCHIVE_EXTENSIONS) {
			if (filename.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

}
