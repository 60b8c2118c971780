/*
 * Lists the direct entries of one directory on its own thread and sends the result to a Handler.
 * run posts message 2002, then makes a folder item for each subdirectory and a zip-type item for
 * each file whose extension is in the archive list. Unless cancelled, it posts the two lists in a
 * ScanResult as message 2003. cancel may be called from another thread. The volatile flag is
 * checked before the work, for each entry, and before the result is sent, and release clears the
 * context and handler on every exit.
 */
package net.nornevo.reader.file;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.utils.AppConstants;

public class DirectoryScanner extends Thread {
	volatile boolean cancelled = false;
	private File directory;
	private Context context;
	private Handler handler;

	DirectoryScanner(File directory, Context context, Handler handler) {
		super("Directory Scanner");
		this.directory = directory;
		this.context = context;
		this.handler = handler;
	}

	public synchronized void cancel() {
		cancelled = true;
	}

	private void release() {
		context = null;
		handler = null;
	}

	@Override
	public void run() {
		if (cancelled) {
			release();
			return;
		}

		handler.obtainMessage(2002).sendToTarget();

		File[] files = directory.listFiles();

		List<FileItem> folders = new ArrayList<FileItem>();
		List<FileItem> files1 = new ArrayList<FileItem>();

		if (files != null) {
			for (File file : files) {
				if (cancelled) {
					release();
					return;
				}
				// An entry that throws while its item is built is logged and skipped, so one bad
				// entry does not end the scan.
				try {
					if (file.isDirectory()) {
						folders.add(FileItem
								.createDirectoryItem(context, file));
					} else if (hasMediaExtension(file.getName())) {
						files1.add(FileItem.createZipItem(context, file));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (!cancelled) {
			try {
				FileManagerActivity.ScanResult result = new FileManagerActivity.ScanResult();
				result.folders = folders;
				result.files = files1;

				Message msg = handler
						.obtainMessage(2003);
				msg.obj = result;
				msg.sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		release();
	}

	/**
	 * Takes the text after the last dot and compares it with each archive extension, ignoring
	 * case. For example "vol.2.CBZ" gives "CBZ".
	 */
	private boolean hasMediaExtension(String filename) {
		for (String extension : AppConstants.ARCHIVE_EXTENSIONS) {
			String fileExtension = "";
			int i = filename.lastIndexOf(".");
			if (i != -1) {
				fileExtension = filename.substring(i + 1, filename.length());
			}
			if (fileExtension.equalsIgnoreCase(extension)) {
				return true;
			}
		}
		return false;
	}
}
