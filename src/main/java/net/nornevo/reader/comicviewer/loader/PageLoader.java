/*
 * Maps between reading-direction page indices and pager display indices, and loads page bitmaps
 * for a Reader, which owns the pager, the per-page pendingRequests list and the loadedPages map.
 * resetPages must run first: it cancels pending requests, sizes pendingRequests to one slot per
 * page, stores the page count and direction, and sets up the pager. loadPage picks a source by
 * episode source type. Online pages come through PageImageLoader with headers, downloaded pages
 * from a zip or image files, and uploaded pages from archives. Each bitmap goes through
 * deliverBitmap to the listener. applyDefaultScale sets PhotoView zoom limits once its drawable is
 * known.
 */
package net.nornevo.reader.comicviewer.loader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.api.result.Slide;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.comicviewer.b.PageLoadListener;
import net.nornevo.reader.comicviewer.b.PageProgressListener;
import net.nornevo.reader.comicviewer.c.PageBitmaps;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.io.IoUtils;
import net.kervala.comicsreader.RarFile;

import uk.co.senab.photoview.PhotoView;

public class PageLoader {
	private Reader reader;
	private int readingDirection;
	/**
	 * Page count from the last resetPages; index conversion depends on it.
	 */
	public int pageCount;

	public PageLoader(Reader reader) {
		this.reader = reader;
	}

	public void resetPages(int pages, int directionalIndex, int numForwardExtraPages, boolean forceBeginningPage, int readingDirection) {
		// Every live request is cancelled before the list is discarded.
		for (int i = 0; i < reader.pendingRequests.size(); i++) {
			ImageLoader.ImageContainer old = reader.pendingRequests.get(i);
			if (old != null) {
				old.cancelRequest();
			}
		}
		reader.pendingRequests.clear();
		// Fills every slot with null so loadPage can call set(index, ...) for any page index.
		for (int i = 0; i < pages; i++) {
			reader.pendingRequests.add(null);
		}
		pageCount = pages;
		this.readingDirection = readingDirection;

		reader.clearPager();
		reader.pager.setup(pages, toDisplayIndex(directionalIndex),
				numForwardExtraPages, forceBeginningPage, this.readingDirection);
	}

	public void goToPage(int directionalIndex, boolean isUserInitiated) {
		int displayIndex = reader.pager.getCurrentItem();
		reader.clearPager();

		reader.pager.setup(pageCount, displayIndex, directionalIndex, isUserInitiated, readingDirection);
	}

	public void seekTo(int readingDirection, int directionalIndex, boolean isUserInteracting) {
		// Mirrors the current item because the direction may flip: with 10 pages, item 2 becomes
		// 7.
		int displayIndex = (pageCount - 1) - reader.pager.getCurrentItem();
		reader.clearPager();
		this.readingDirection = readingDirection;
		reader.pager.setup(pageCount, displayIndex, directionalIndex, isUserInteracting, this.readingDirection);
	}

	public boolean canGoForward() {
		return reader.pager.nextPage();
	}

	public boolean canGoBack() {
		return reader.pager.previousPage();
	}

	public void goToPageInstant(int directionalPage) {
		reader.pager.setCurrentItem(directionalPage, false);
	}

	// 阅读方向为 0 时页码倒序
	public int toDisplayIndex(int directionalIndex) {
		// Direction 0 reverses the order: with 10 pages, 0 maps to 9 and 9 to 0; any other
		// direction leaves the index unchanged.
		return readingDirection == 0 ? (pageCount - 1) - directionalIndex : directionalIndex;
	}

	public int toDataIndex(int displayIndex) {
		// The mapping is its own inverse, so the same formula converts both ways: with 10 pages, 9
		// becomes 0 and back to 9.
		return toDisplayIndex(displayIndex);
	}

	/**
	 * Synchronized so loads on this instance run one at a time; local sources decode on the
	 * calling thread.
	 */
	public synchronized void loadPage(final PageLoadListener listener, int index,
									  final PageProgressListener aClient) {
		index = toDataIndex(index);
		if (reader.episode.getSourceType() == SourceType.ONLINE) {
			// Without slide info nothing is loaded and the listener is never called.
			if (reader.slideInfo == null) {
				return;
			}
			String pageUrl = null;
			if (reader.slideInfo.getSlides() != null
					&& reader.slideInfo.getSlides().size() > 0
					&& index < reader.slideInfo.getSlides()
					.size()) {
				// The URL is the prefix plus the slide's URL, then encoded; if encoding throws,
				// the unencoded URL is used.
				pageUrl = reader.slideInfo.getPrefix()
						+ ((Slide) reader.slideInfo.getSlides()
						.get(index)).getSlide_url();
				try {
					pageUrl = IoUtils.encodeUrl(pageUrl,"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if (pageUrl == null) {
				return;
			}

			// Marks the page's display index as loaded before the request completes.
			reader.loadedPages.put(toDisplayIndex(index), true);
			if (reader.slideInfo.getHeaders() != null) {
				ImageLoader.ImageContainer newRequest = PageImageLoader.getInstance()
						.get(pageUrl,
								new ImageLoader.ImageListener() {
									@Override
									public void onErrorResponse(
											VolleyError error) {
										listener.onPageLoaded(null);
									}

									@Override
									public void onResponse(
											ImageLoader.ImageContainer response,
											boolean isImmediate) {
										// Nothing is delivered while the reader is finishing, and
										// nothing when the response bitmap is null.
										if (!reader.isFinishing()) {
											Logger2.e("mBackHandler", "11++++++++++++++++++++++++++++++++++++++++");
											Bitmap bmp = response.getBitmap();
											if (bmp != null) {
												if (!bmp.isRecycled()) {

													deliverBitmap(response.getBitmap(), listener);
													Logger2.e("mBackHandler", "12++++++++++++++++++++++++++++++++++++++++");
												} else {
													listener.onPageLoaded(null);
												}
											}
										}
									}
								},
								aClient, reader.slideInfo.getHeaders());
				// 取消距离当前页超过两页的请求
				for (int i = 0; i < reader.pendingRequests
						.size(); i++) {
					if ((i > index + 2)
							|| (i < index - 2)) {
						ImageLoader.ImageContainer old = reader.pendingRequests
								.get(i);
						if (old != null) {
							old.cancelRequest();
							reader.pendingRequests
							.set(i, null);
						}
					}
				}
				// The new request is stored after pruning so the loop above cannot cancel it.
				reader.pendingRequests.set(index, newRequest);
			}
		} else if (reader.episode.getSourceType() == SourceType.DOWN) {
			// A zip archive is recognised by ".zip" appearing anywhere in the path.
			if (reader.episode.localPath.contains(".zip")) {
				if (reader.pageNames == null || index >= reader.pageNames.size()) {
					return;
				}
				// Progress is reported as 30 before the decode and 100 after it.
				aClient.onProgress(30);
				String pageName = reader.pageNames.get(index);
				Bitmap bitmap = FileUtil.loadBitmapFromZip(new File(reader.episode.localPath), pageName);
				aClient.onProgress(100);
				deliverBitmap(bitmap, listener);
			} else {
				if (reader.pictureNames == null
						|| index >= reader.pictureNames.length) {
					return;
				}
				aClient.onProgress(30);
				Bitmap bitmap = FileUtil.loadBitmap(reader.pictureNames[index]);
				aClient.onProgress(100);
				deliverBitmap(bitmap, listener);
			}
		} else if (reader.episode.getSourceType() == SourceType.UPLOAD) {
			Bitmap bitmap = null;
			aClient.onProgress(30);
			// 本地漫画，从压缩包中读取，先分为两种，一种是CBR,一种CBZ
			int mScreenWidth = reader.getScreenWidth();
			int mScreenHeight = reader.getScreenHeight();
			// Decode targets are three times the screen size; a 1080x1920 screen gives 3240x5760.
			int targetWidth = 3 * mScreenWidth;
			int targetHeight = 3 * mScreenHeight;
			if (reader.archiveType == 2) {
				bitmap = FileUtil.loadSampledBitmap(
						reader.pageNames.get(index),
						targetWidth, targetHeight);
			} else if (reader.archiveType == 1) {
				if (reader.loadMode == 1) {
					bitmap = FileUtil.loadBitmapFromZip(new File(reader.episode.localPath), reader.pageNames.get(index));
				} else if (reader.loadMode == 2) {

					try {
						bitmap = new RarFile(reader.episode.localPath).getBitmap(reader.pageNames.get(index),
								targetWidth, targetHeight);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// When the RAR decode yields null the listener receives null here, and
					// deliverBitmap then adds nothing for that null.
					if (bitmap == null && listener != null) {
						listener.onPageLoaded(null);
					}
				}
			}
			aClient.onProgress(100);
			deliverBitmap(bitmap, listener);
		}
	}

	/**
	 * 将图片转换后交给监听器显示
	 * 
	 * @param b
	 *            要处理的图片
	 * @param listener
	 *            接收结果的监听器
	 */
	private void deliverBitmap(Bitmap b, PageLoadListener listener) {
		if (b != null) {
			PageBitmaps bitmaps = createPageImage(b,
					reader.getScreenWidth(), reader.getScreenHeight());
			if (listener != null && bitmaps != null) {
				listener.onPageLoaded(bitmaps);
			}
		}
	}

	/**
	 * 将Bitmap对象转换为要在画面上显示的对象
	 * 
	 * @param source
	 * @param screenWidth
	 * @param screenHeight
	 * @return 转换后的对象，source 为 null 时返回 null
	 */
	private PageBitmaps createPageImage(Bitmap source, int screenWidth,
			int screenHeight) {
		if (source == null) {
			return null;
		}
		Bitmap edit = source;
		// The width is halved before the aspect test.
		int width = edit.getWidth() / 2;
		int height = edit.getHeight();
		// loaded is true when half the width divided by the height falls between 0.6 and 0.8:
		// 1400x1000 gives 700/1000 = 0.7, so true. The source is kept unchanged as fullImage.
		boolean loaded = width / (float) height >= 0.6
				&& width / (float) height <= 0.8;
		PageBitmaps bitmaps = new PageBitmaps();
		bitmaps.loaded = loaded;
		bitmaps.fullImage = edit;
		return bitmaps;
	}

	public void applyDefaultScale(final PhotoView photoView) {
		if (photoView != null) {
			// Posted so it runs after pending work on the view's queue, when the drawable's bounds
			// are available.
			photoView.post(new Runnable() {

				public void run() {
					Drawable drawable = photoView.getDrawable();
					if (drawable != null) {

						int dwidth = drawable.getBounds().width();
						int dheight = drawable.getBounds().height();

						// Trace with a 1080x1920 screen and a 540x1920 drawable: the larger ratio
						// is max(0.5, 1) = 1. The two recomputed values are 1080/540 = 2 and
						// 1920/1920 = 1, so medium scale is 2 and maximum scale is 4.
						float scale = (float) dwidth / reader.getScreenWidth();
						float scale2 = (float) dheight
								/ reader.getScreenHeight();

						scale = scale > scale2 ? scale : scale2;

						scale2 = reader.getScreenWidth() / (dwidth / scale);
						scale = reader.getScreenHeight() / (dheight / scale);
						scale = scale2 > scale ? scale2 : scale;

						// Medium scale is never below 1, and the maximum is always twice the
						// medium.
						if (scale < 1) {
							scale = 1;
						}
						scale2 = scale * 2;
						photoView.setMaximumScale(scale2);
						// The medium scale is applied only when it exceeds the view's current
						// minimum scale.
						if (scale > photoView.getMinimumScale()) {
							photoView.setMediumScale(scale);
						}
					}
				}
			});
		}
	}
}
