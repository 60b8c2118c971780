/*
 * Two jobs live here. As a thread it gathers files under a root whose names end with one of the
 * caller's extensions and posts them to a Handler. Static helpers count a folder's children and
 * list one directory's image files, ordered by a bracketed number. run posts message 2004, walks
 * the tree through scanDirectory, and unless cancelled posts the collected lists in a ScanResult
 * as message 2005. release then clears the context and handler.
 */
package net.nornevo.reader.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nornevo.reader.utils.AppConstants;
import net.nornevo.reader.utils.Logger2;

/**
 * Walks the directory tree, recursively when asked, and collects files whose names end with one of the given
 * extensions.
 */
@SuppressLint("DefaultLocale")
public class EpisodeSearchThread extends Thread {

    private static final String TAG = EpisodeSearchThread.class.getName();

	/**
	 * Set by cancel on another thread and read by scanDirectory before each entry, so a running
	 * walk stops at the next entry it reaches.
	 */
	volatile boolean cancelled = false;
	
	private File root;
	private Context context;
	private Handler handler;
	private List<FileItem> folders;
	private List<FileItem> files;
	private ArrayList<String> extensions;
	private boolean recursive;

	public EpisodeSearchThread(File directory, Context context, Handler handler, ArrayList<String> extensions, boolean recursive) {
		super("SearchDirectory");
		this.folders = new ArrayList<FileItem>();
		this.files = new ArrayList<FileItem>();
		this.root = directory;
		this.context = context;
		this.handler = handler;
		this.extensions = extensions;
		this.recursive = recursive;
	}
	
	/**
	 * Counts only the direct children of dir and adds to the existing totals without resetting
	 * them, so two calls with the same stats double the counts. mediaCount counts files with an
	 * image extension. An unlistable dir leaves stats unchanged.
	 */
	public static void countEntries(File dir, FolderStats stats) {
        File[] entries = dir.listFiles();
        if(entries == null) {
            return;
        }
        
        for (File entry : entries) {
            if (entry.isDirectory()) {
            	stats.folderCount++;
            } else {
            	stats.fileCount++;
            	String fileName = entry.getName();
            	if (hasSupportedExtension(fileName))
            		stats.mediaCount++;
            }
        }
    }

	/**
	 * Lowercases the name with the default locale and tests it against each image extension as
	 * given, so an entry holding capitals can never match.
	 */
	public static boolean hasSupportedExtension(String filename) {
		boolean hasImageExtension = false;
		for (String extension: AppConstants.IMAGE_EXTENSIONS) {
			if (filename.toLowerCase().endsWith(extension)) {
				hasImageExtension = true;
				break;
			}
		}
		return hasImageExtension;
	}

	/**
	 * Lowercases with Locale.ROOT, so the result does not depend on the device's language.
	 */
	public static boolean hasMediaExtension(String filename) {
		for (String extension: AppConstants.ARCHIVE_EXTENSIONS) {
			if (filename.toLowerCase(Locale.ROOT).endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	private static boolean endsWithAny(String haystack, String[] needles) {
		for (String needle : needles) {
			if (haystack.toLowerCase().endsWith(needle)) {
				return true;
			}
		}
		return false;
	}

    /**
     * Returns the absolute paths of the files in dir that end with an image extension, sorted by
     * bracket number. Returns null for an empty path, a missing or non-directory path, or a
     * listing that fails, and an empty array when nothing matches.
     */
    public static String[] listSortedEpisodes(String dir) {
        if (!TextUtils.isEmpty(dir)) {
            File dirFile = new File(dir);
            if (dirFile.exists() && dirFile.isDirectory()) {
                File[] episodes = dirFile.listFiles();
                if (null != episodes) {
                    List<String> gallery = new ArrayList<String>();
                    for (File f : episodes) {
                        if (!f.isDirectory() && (endsWithAny(f.getName(), AppConstants.IMAGE_EXTENSIONS))) {
                            gallery.add(f.getAbsolutePath());
                        }
                    }
                    Logger2.log(TAG, "LocalEpisodeCursor ScanDirectory sort start");
                    // Orders by the number that follows the last '[' in the file name
                    Collections.sort(gallery, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareNames((String) o1, (String) o2);
                        }

                        public int compareNames(String lhs, String rhs) {
                            Pattern r = Pattern.compile("\\d+");
                            Pattern r2 = Pattern.compile("\\d+");
                            String lhsFile = FileManagerActivity.getFileName(lhs);
                            String rhsFile = FileManagerActivity.getFileName(rhs);
                            Matcher mLhs = r.matcher(lhsFile);
                            Matcher mRhs = r2.matcher(rhsFile);
                            // The digit search starts just after the last '['. With no '[',
                            // lastIndexOf gives -1, so the search starts at 0 and finds the first
                            // digit run anywhere: "Ep[12].jpg" yields 12, "Vol3[7].png" yields 7,
                            // and "page10.jpg" yields 10.
                            boolean lhsNum = mLhs.find(lhsFile.lastIndexOf("[") + 1);
                            boolean rhsNum = mRhs.find(rhsFile.lastIndexOf("[") + 1);
                            if (lhsNum && rhsNum) {
                                if (mLhs.group() != null && mLhs.group().length() != 0) {
                                    if (mRhs.group() != null && mRhs.group().length() != 0) {
                                        // Compares the numbers as values, so "[9]" comes before
                                        // "[10]", which a string comparison would reverse.
                                        return Long.compare(Long.parseLong(mLhs.group()), Long.parseLong(mRhs.group()));
                                    }
                                    return 0;
                                }
                                return 0;
                            }
                            // A name with a number sorts before one without. Two names without
                            // numbers compare equal, and because Collections.sort is stable they
                            // keep their listing order.
                            if (lhsNum != rhsNum) {
                                return lhsNum ? -1 : 1;
                            }
                            return 0;
                        }
                    });
                    Logger2.log(TAG, "LocalEpisodeCursor ScanDirectory sort end");
                    return gallery.toArray(new String[gallery.size()]);
                }
            }
        }

        return null;
    }

	/** Sorts files newest first */
	class ModifiedTimeComparator implements Comparator
	{
	    @Override
	    public int compare(Object arg0, Object arg1) {
	        // A larger lastModified means newer. A negative diff means arg0 is older, so it
	        // returns 1 to place it after arg1.
	        long diff = ((File)arg0).lastModified() - ((File)arg1).lastModified();
	        if ( diff < 0 ) {
	            return 1;
	        }

	        if ( diff > 0 ) {
	            return -1;
	        }
	        
	        return 0;
	    }
	}

	public synchronized void cancel() {
		this.cancelled = true;
	}

	private void release() {
		context = null;
		handler = null;
	}

	@Override
	public void run() {
		// Returns without posting anything if it runs after release has cleared the references.
		if (context == null || handler == null) {
			return;
		}
		handler.obtainMessage(2004).sendToTarget();
		
		scanDirectory(root);

		if (!cancelled) {
			FileManagerActivity.ScanResult result = new FileManagerActivity.ScanResult();
			result.folders = folders;
			result.files = files;
			handler.obtainMessage(2005, result).sendToTarget();
		}
		release();
	}
	
	/**
	 * Walks depth-first. Entries are sorted newest first, so a directory's files are added by
	 * recency, and a subdirectory's matches are inserted where that subdirectory falls in the
	 * order. Subdirectories are entered only when recursive is set, and only files are added.
	 */
	private void scanDirectory(File dir) {
		if (cancelled) {
			Logger2.log(TAG, "Scan aborted");
        	release();
        	return;
        }
        File[] entries = dir.listFiles();
        // listFiles gives null for an unreadable or non-directory path, and that branch is skipped
        // silently.
        if(entries == null) {
            return;
        }
        
        Arrays.sort(entries, new ModifiedTimeComparator());
        
        for (File entry : entries) {
        	if (cancelled) {
            	release();
            	return;
            }
        	
            if (entry.isDirectory()) {
                if (recursive) {
                    scanDirectory(entry);
                }
            } else {
            	boolean accepted = hasAcceptedExtension(entry.getName());
                if (accepted) {
                    files.add(FileItem.createZipItem(context, entry));
                }
            }
        }
    }

	/**
	 * The lowercased name is tested against each caller extension as given. "A.CBZ" becomes
	 * "a.cbz", which matches either ".cbz" or "cbz".
	 */
	private boolean hasAcceptedExtension(String filename) {
		for (String extension: extensions) {
			if (filename.toLowerCase(Locale.ROOT).endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

}
