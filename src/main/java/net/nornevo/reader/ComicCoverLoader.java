/*
 * Builds a small PNG cover thumbnail for a comic stored as a folder of images, a zip archive or a
 * rar archive, and writes it to the app cache. A caller first calls setSource, which records the
 * source type and fills the shared page list. Then generateCover picks a path by that type,
 * decodes one image at a reduced sample size, crops it toward portrait proportions and saves it as
 * cover/<key>.png. The single shared instance keeps this state between those two calls, so each
 * generateCover uses whatever source was set last.
 */
package net.nornevo.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.nornevo.reader.file.archive.ArchiveFile;
import net.nornevo.reader.utils.io.IoUtils;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.AppConstants;
import net.kervala.comicsreader.RarFile;

@SuppressLint("DefaultLocale")
public class ComicCoverLoader {
	static final int bufferSize = 1024 * 2;

	private LinkedList<String> pagePaths = null;
	
	private String archivePath = null;
	private int sourceType = 0;
	private ArrayList<String> extensions ;
	private ArchiveFile archive;
	
	private static volatile ComicCoverLoader instance = null;
	
	public static ComicCoverLoader getInstance() {
		if (instance == null) {
			instance = new ComicCoverLoader();
		}
		return instance;
	}

	/**
	 * Returns the smaller of the two ratios, truncated, so the decoded image stays at least as
	 * large as the target in one dimension. For 2000x1200 to 180x240, the ratios are 11.1 and 5,
	 * giving 5. A source smaller than the target gives 0, which BitmapFactory treats like 1.
	 */
	public static int computeSampleSize(int srcWidth, int srcHeight,
			int dstWidth, int dstHeight) {
		final float widthRatio = (float) srcWidth / dstWidth;
		final float heightRatio = (float) srcHeight / dstHeight;
		return widthRatio > heightRatio ? (int) heightRatio : (int) widthRatio;
	}

	private static boolean ensureDirectory(final String path) {
		File file = new File(path);
		if (file.exists() || (file != null && file.mkdirs())) {
			return true;
		}
		return false;
	}

	/**
	 * Any existing file at the path is overwritten. A false result from compress becomes an
	 * IOException, and the stream is closed on every path.
	 */
	public static void saveBitmapAsPng(Bitmap bitmap, String filepath)
			throws IOException {
		File file = new File(filepath);
		file.createNewFile();
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(file);
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
				throw new IOException("PNG write failed: " + filepath);
			}
			os.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} finally {
			IoUtils.closeQuietly(os);
		}
	}

	private ComicCoverLoader() {
		pagePaths = new LinkedList<String>();
		extensions =  new ArrayList<String>();
		extensions.addAll(Arrays.asList(AppConstants.IMAGE_EXTENSIONS));
	}

	public int getPageCount() {
		return sourceType != 4 ? pagePaths.size() : 0;
	}

	/**
	 * For a directory, only its top-level files with image extensions become pages, in listFiles
	 * order. For a file, pages are the archive entries, and only when the archive is supported and
	 * non-empty; otherwise the list stays empty.
	 */
	public void setSource(int sourceType, File archiveFile) {
		if(pagePaths == null){
			pagePaths = new LinkedList<String>();
		}else{
			pagePaths.clear();
		}
		
		this.sourceType = sourceType;
		if (archiveFile.isDirectory()) {
			File[] files = archiveFile.listFiles();
			if (files != null) {
				for (File file : files) {
					if (!file.isDirectory() && isSupportedImage(file.getName())) {
						pagePaths.add(file.getAbsolutePath());
					}
				}
			}
		} else {
			archivePath = archiveFile.getAbsolutePath();
			archive=new ArchiveFile(archivePath);
			if(archive.isSupported()&&archive.getCount()>0){
				if(pagePaths!=null){
					pagePaths.clear();
					pagePaths.addAll(archive.getEntries());
				}
			}
		}
	}

	private boolean isSupportedImage(String name) {
		if (name.startsWith(".") || name.startsWith("__MACOSX"))
			return false;
		String[] supportedExtensions = AppConstants.IMAGE_EXTENSIONS;
		for (String ext : supportedExtensions) {
			// Only the name is lowercased, so the listed extensions match only in the case they
			// are written in.
			if (name.toLowerCase().endsWith(ext))
				return true;
		}
		return false;
	}

	/**
	 * Ratio of screen pixel area to bitmap pixel area. For a 1080x1920 screen and a 2000x3000
	 * bitmap, this is 2073600/6000000 ≈ 0.35.
	 */
	private float computeScaleRatio(Bitmap bitmap) {
		float standPx = AppConstants.screenWidth*AppConstants.screenHeight;
		return standPx/(bitmap.getWidth()*bitmap.getHeight());
	}

	/**
	 * Sources 0, 1 and 2 are handled; any other type returns null. Any exception, including from
	 * an empty page list, is logged and gives null.
	 */
	public String generateCover(Context context, String comicKey){
		String result = null;
		try {
			switch (sourceType) {
			case 0:
				result = generateCoverFromImage(context, comicKey);
				break;
			case 1:
				result = generateCoverFromZip(context, comicKey);
				break;
			case 2:
				result = generateCoverFromRar(context, comicKey);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	private String generateCoverFromRar(Context context, String comicKey){
		RarFile rar=null;
		String imagePath = pagePaths.get(0);
		try{
			rar=new RarFile(archive.path);
		}catch(IOException e){
			e.printStackTrace();
			return null;
		}
		// The cover comes from the first page path, at the same 180x240 target as the other
		// sources.
		Bitmap bitmap = rar.getBitmap(imagePath, 180, 240);
		
		if(bitmap==null){
			return null;
		}
		return saveCover(context, bitmap, comicKey);
	}
	private String generateCoverFromZip(Context context, String comicKey) {
		ZipFile file = null;
		try {
			file = new ZipFile(archivePath);
			Enumeration<? extends ZipEntry> entries = file.entries();
			ZipEntry imageEntry = null;
			String imagePath="";
			boolean isSupported;
			// Scans the zip entries in their own order, not pagePaths, and stops at the first file
			// entry that is not hidden or under __MACOSX and has an image extension.
			while (true) {
				// no supported image found in the archive
				if (!entries.hasMoreElements()) {
					// Clearing the name makes the check after the loop return null when no image
					// entry exists.
					imagePath = "";
					break;
				}
				ZipEntry entry = entries.nextElement();
				imagePath = entry.getName();
				if(!entry.isDirectory()){
					if (imagePath.startsWith(".") || imagePath.startsWith("__MACOSX")){
						isSupported=false;
					}else{
						isSupported=false;
						String[] supportedExtensions = AppConstants.IMAGE_EXTENSIONS;
						for (String ext : supportedExtensions) {
							if (imagePath.toLowerCase().endsWith(ext)){
								isSupported=true;
								break;
							}
						}
					}
					if(isSupported){
						if(!AppUtils.isNullOrNotAvailable(imagePath)){
							break;
						}
					}
				}
			}
			if(AppUtils.isNullOrNotAvailable(imagePath)){
				return null;
			}
			imageEntry = file.getEntry(imagePath);
			
			InputStream is = file.getInputStream(imageEntry);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Bitmap bmOrg = BitmapFactory.decodeStream(is, null, options);
			int outWidth = options.outWidth;
			int outHeight = options.outHeight;
			is.close();

			is = file.getInputStream(imageEntry);
			options = new BitmapFactory.Options();
			options.inSampleSize = computeSampleSize(outWidth, outHeight, 180, 240);
			bmOrg = BitmapFactory.decodeStream(is, null, options);
			is.close();
			
			if(bmOrg==null){
				return null;
			}
		
			is.close();
			return saveCover(context, bmOrg, comicKey);
		
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private String generateCoverFromImage(Context context, String comicKey) {
		String imagePath = pagePaths.get(0);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		// Reusing the same options object keeps the bounds read by the first pass, so bounds must
		// be read before the sample size is set.
		options.inJustDecodeBounds = false;
		options.inSampleSize = computeSampleSize(options.outWidth,
				options.outHeight, 180, 240);
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		if (bitmap == null)
			return null;
		
		final float scaleRatio = computeScaleRatio(bitmap);
		// Shrinks both sides by the square root so the pixel area roughly matches the screen:
		// 2000x3000 at ratio 0.35 becomes about 1176x1764.
		if (scaleRatio < 0.9) {
			Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap,
					(int) (bitmap.getWidth() * Math.sqrt(scaleRatio)),
					(int) (bitmap.getHeight() * Math.sqrt(scaleRatio)), true);
			bitmap.recycle();
			bitmap = scaleBitmap;
		}
		return saveCover(context, bitmap, comicKey);
		
	}

	private String saveCover(Context context, Bitmap bitmap,
			String comicKey) {

		final String cachePath = AppUtils.getCacheDir(context) + "/cover";
		if (ensureDirectory(cachePath)) {
			String coverFilepath = cachePath + "/" + comicKey + ".png";
			bitmap = cropToCover(bitmap);
			try {
				saveBitmapAsPng(bitmap, coverFilepath);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			return coverFilepath;
		}
		return null;
	}

	/**
	 * Bitmaps with width/height from 0.5 to 1 are kept as they are. Wider ones keep the top-left
	 * region at 3:4, so 400x200 becomes 150x200. Ones taller than 2:1 keep the top 1.33 × width,
	 * so 100x300 becomes 100x133. The original is recycled once cropped.
	 */
	private Bitmap cropToCover(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		if (width > 0 && height > 0) {
			float ratio = (float) width / height;
			if (!(ratio <= 1. && ratio >= .5)) {
				Bitmap cropped = null;
				if (ratio > 1.) {
					// crop width
					cropped = Bitmap.createBitmap(bitmap, 0, 0,(int) (bitmap.getHeight() * .75), bitmap.getHeight());
					bitmap.recycle();
				}

				if (ratio < .5) {
					// crop height
					cropped = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), (int) (bitmap.getWidth() * 1.33));
					bitmap.recycle();
				}
				bitmap = cropped;
			}
		}
		return bitmap;
	}
}
