/*
 * Stand-in for net.kervala.comicsreader.RarFile (ComicsReader's RAR reader over the native
 * libunrar-jni, not published anywhere). Only the members the app calls: open a RAR file and decode
 * one entry's image, sampled down to about the asked size. The archive is read with junrar
 * (com.github.junrar), in Java.
 */
package net.kervala.comicsreader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class RarFile {
	private final File file;

	public RarFile(String path) throws IOException {
		if (path == null || !new File(path).isFile()) {
			throw new IOException("no such RAR file: " + path);
		}
		file = new File(path);
	}

	/**
	 * Decodes the entry named entry (as listed by getFileNameString or, for unicode names,
	 * getFileNameW); returns null when it is missing, unreadable or no image.
	 */
	public Bitmap getBitmap(String entry, int width, int height) {
		byte[] data;
		try {
			data = getData(entry);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (data == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int sample = 1;
		if (width > 0 && height > 0) {
			while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	private byte[] getData(String entry) throws IOException {
		Archive archive = null;
		try {
			archive = new Archive(file);
			for (FileHeader header : archive.getFileHeaders()) {
				String name = header.isUnicode() ? header.getFileNameW() : header.getFileNameString();
				if (!header.isDirectory() && (entry.equals(name) || entry.equals(header.getFileNameString()))) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					archive.extractFile(header, out);
					return out.toByteArray();
				}
			}
			return null;
		} catch (RarException e) {
			throw new IOException(e);
		} finally {
			if (archive != null) {
				archive.close();
			}
		}
	}
}
