/*
 * Downloads queued comic episodes page by page in a foreground IntentService, on its worker
 * thread. onHandleIntent picks the next episode from DownloadTaskDao, checks free space and calls
 * downloadEpisode. That method gets the slide list JSON from SlideDao or the API, then walks pages
 * from the saved progress through downloadPage, fetchPageStream and onPageDownloaded. Each page is
 * written to a .tmp file, resumed with a Range request and renamed once complete; the last page
 * leads to onEpisodeFinished, which stores the episode path and marks it done. The volatile
 * stopped flag, set in onDestroy, and the episode's status and interrupt values in the database
 * are checked again between steps, so any of them ends the work early.
 */
package net.nornevo.reader.download;

import android.accounts.NetworkErrorException;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.toolbox.f;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.ComicApi;
import net.nornevo.reader.api.result.Slide;
import net.nornevo.reader.api.result.SlideInfo;
import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.database.AntiOrderDb;
import net.nornevo.reader.database.DownloadTaskDao;
import net.nornevo.reader.database.EpisodeTable;
import net.nornevo.reader.database.MetaComicDao;
import net.nornevo.reader.database.ResBookTable;
import net.nornevo.reader.database.SlideDao;
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.model.Slides;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.NetworkUtils;
import net.nornevo.reader.utils.StorageUtils;
import net.nornevo.reader.utils.StringUtils;
import net.nornevo.reader.utils.io.IoUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class DownloadService extends IntentService {

    /**
     * Connect-timeout unit per attempt, multiplied by retryTimes in configureConnection.
     */
    public static final int CONNECT_TIMEOUT_BASE_MS = 2500;
    public static final int READ_TIMEOUT_MS = 60 * 1000;
    /**
     * A page gets up to three fetch attempts: retryTimes goes 1, 2, 3, and the next call sees 3 >
     * 2 and gives up on the page.
     */
    public static final int MAX_RETRY_COUNT = 2;
    private static final String TMP_SUFFIX = ".tmp";
    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Written by onDestroy on the main thread and read by the worker thread running
     * onHandleIntent, hence volatile.
     */
    private volatile boolean stopped;
    /**
     * Static and public, so it outlives and is visible beyond this instance. It is reset to null
     * at the start of each onHandleIntent and used there to keep taking episodes of the same
     * comic.
     */
    public static DownloadEpisode currentEpisode = null;
    /**
     * Counts pages of the current episode that were replaced by the error page. It is reset when a
     * page loop starts and when an episode finishes.
     */
    private int failedPageCount = 0;
    /**
     * Attempt counter for the page being fetched. It is reset to 0 before each page and also
     * scales the connect timeout.
     */
    private int retryTimes = 0;

    public DownloadService() {
        super(TAG);
    }

    /**
     * Root of all downloads: each comic gets <root><cartoonId>/ and each episode a subfolder named
     * by episodeId.
     */
    public static String getDownloadDirectory() {
        return AppUtils.getCacheDir(ComicKongApp.getInstance()) + "/download/";
    }

    @Override
    public void onCreate() {
        Logger2.logDebug(TAG, "onCreate " + hashCode());
        // Called before super.onCreate so the service is in the foreground from creation;
        // onDestroy removes the notification again.
        showForegroundNotification();
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Logger2.logDebug(TAG, "onStart startId=" + startId);
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.logDebug(TAG, "onStartCommand startId=" + startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Logger2.logDebug(TAG, "onDestroy " + hashCode());
        // Setting stopped makes the worker loop and the page, stream and save steps return at
        // their next check. A read in progress ends only after its current chunk.
        stopped = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger2.logDebug(TAG, "onBind");
        return super.onBind(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger2.logDebug(TAG, "onHandleIntent");
        currentEpisode = null;
        // Each pass handles one episode, and exceptions are caught per pass so one failing episode
        // does not end the loop.
        while (!stopped) {
            // An episode already marked as downloading takes priority over waiting ones.
            DownloadEpisode episode = DownloadTaskDao.getDownloadingEpisode(this);
            try {
                if (episode == null) {
                    DownloadEpisode tmpNextEpisode = null;
                    // After an episode, the next waiting episode of the same comic is taken, in
                    // the order given by that comic's reverse flag.
                    if (currentEpisode != null) {
                        boolean isReverse = AntiOrderDb.isReverse(this, currentEpisode.cartoonId, currentEpisode.resId);
                        tmpNextEpisode = DownloadTaskDao.takeNextWaitingEpisode(this, currentEpisode.cartoonId, isReverse);
                    }
                    if (tmpNextEpisode == null) {
                        // Otherwise any waiting episode names the comic, and the next waiting one
                        // of that comic in its order is taken. That can differ from the episode
                        // returned here.
                        tmpNextEpisode = DownloadTaskDao.getWaitingEpisode(this);
                        if (tmpNextEpisode != null) {
                            boolean isReverse = AntiOrderDb.isReverse(this, tmpNextEpisode.cartoonId, tmpNextEpisode.resId);
                            tmpNextEpisode = DownloadTaskDao.takeNextWaitingEpisode(this, tmpNextEpisode.cartoonId, isReverse);
                        }
                    }
                    if (tmpNextEpisode == null) {
                        // With nothing left to download, this intent ends; the IntentService stops
                        // itself once its queue is empty.
                        return;
                    }
                    currentEpisode = tmpNextEpisode;
                } else {
                    currentEpisode = episode;
                }
                if (currentEpisode == null) {
                    continue;
                }
                long free = StorageUtils.getAvailableBytes(DownloadService.getDownloadDirectory());
                // Downloading goes on with 200 MB or more free, and a reading of exactly 0 is also
                // let through. Example: with 150 MB free, every active episode is stopped and the
                // service ends.
                if (free == 0 || free >= 200 * 1024 * 1024) {
                    downloadEpisode(currentEpisode);
                } else {
                    DownloadTaskDao.stopAllActiveEpisodes(this);
                    // The disk-full message is shown directly when the app is in the foreground;
                    // otherwise it is sent as a broadcast.
                    if (AppUtils.isAppInForeground(this.getApplicationContext())) {
                        AppUtils.showDiskFullNotification(this.getApplicationContext());
                    } else {
                        this.sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_DISK_FULL"));
                    }
                    stopSelf();
                    return;
                }
            } catch (Exception e) {
                if (!stopped) {
                    // An IOException while Wi-Fi is not connected stops all active episodes and
                    // the service. Any other failure only marks the current episode interrupted,
                    // and the loop goes on.
                    if (e instanceof IOException) {
                        Logger2.logError("IOException", e.getMessage());
                        if (!NetworkUtils.isWifiConnected(this)) {
                            DownloadTaskDao.stopAllActiveEpisodes(this);
                            Toast.makeText(this, getString(R.string.comic_detail_dialog_msg), Toast.LENGTH_SHORT).show();
                            stopSelf();
                            return;
                        }
                    }
                    if (currentEpisode != null) {
                        e.printStackTrace();
                        DownloadTaskDao.markEpisodeInterrupted(this, currentEpisode.episodeId);
                    }
                } else { // 取消下载，关闭服务后将不再进行循环操作
                    e.printStackTrace();
                    Logger2.logError(TAG, "stop from Exception");
                    return;
                }
            }
        }
        if (stopped) { // 取消下载，结束循环操作
            Logger2.logError(TAG, "stop from onHandleIntent");
        }
    }

    /**
     * Returns early on a stop, a non-200 response for the slide list, a full disk, or a status
     * change. A parse or page error propagates to onHandleIntent.
     */
    private void downloadEpisode(DownloadEpisode episode) throws Exception {
        if (episode == null)
            return;
        if (stopped) { // 取消下载，结束循环操作
            Logger2.logError(TAG, "stop from startDownloadEpisode 1");
            return;
        }
        Slides slides = SlideDao.getSlides(this, episode.episodeId);
        String jsonString = null;
        // 找缓存
        if (slides != null) {
            jsonString = slides.slidesJson;
        }
        // 找不到再网络获取
        else {
            Logger2.logError("connection-start", AppUtils.getCurrentTime());
            StringBuilder sb = new StringBuilder();
            sb.append(ApiConfig.SCHEME);
            sb.append(ApiConfig.BASE_HOST);
            sb.append("/").append(ApiConfig.API_PATH);
            sb.append("/resources/");
            sb.append(episode.resId);
            sb.append("/episodes/");
            sb.append(String.valueOf(episode.episodeId));
            sb.append("/slides/").append("?format=json");
            String getPicLinkUrl = sb.toString();
            Logger2.logError(TAG, getPicLinkUrl);
            String startUrl = getPicLinkUrl.split("//")[1];
            String[] arr = startUrl.split("/");
            String hostname = arr[0];
            String hostnameTmp = hostname.split(":")[0];
            hostname = hostnameTmp;
            // For a non-empty host that f.d rejects, the host in the URL is replaced by the value
            // of f.a when that is non-empty. The Host header below still carries the name.
            if (!TextUtils.isEmpty(hostname) && !f.d(hostname)) {
                String ip = f.a(hostname);
                StorageUtils.logDebug("hostname===>" + hostname + " finally got ip from dnscache is====> " + ip + " and download url is ====>  " + getPicLinkUrl);

                if (!TextUtils.isEmpty(ip)) {
                    getPicLinkUrl = getPicLinkUrl.replace(hostname, ip);
                }
            }

            Logger2.logDebug("devuser", "下载url＝＝＝＝＝" + getPicLinkUrl);

            HttpGet getRequest = new HttpGet(getPicLinkUrl);
            Map<String, String> requestHeadersMap = new HashMap<String, String>();
            String userAgent = ApiConfig.getUserAgent(this);
            getRequest.setHeader("User-Agent", userAgent);
            getRequest.setHeader("Host", hostname);
            HttpParams mHttpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(mHttpParams, 15000);
            HttpConnectionParams.setSoTimeout(mHttpParams, 15000);
            HttpClient mHttpClient = ApiConfig.createHttpClient(this);
            HttpResponse response = mHttpClient.execute(getRequest);
            Logger2.logError("connection-end", AppUtils.getCurrentTime());
            int statusCode = response.getStatusLine().getStatusCode();
            // Only status 200 continues. Any other status marks the episode interrupted and
            // returns without throwing, so onHandleIntent moves on to the next pass.
            if (statusCode == 200) {

            } else {
                Logger2.logDebug(TAG, "status code = " + statusCode);
                DownloadTaskDao.markEpisodeInterrupted(this, episode.episodeId);
                return;
            }
            jsonString = EntityUtils.toString(response.getEntity());
            Logger2.logError("connection-getJSON", AppUtils.getCurrentTime());
            if (slides == null) {
                slides = new Slides();
            }
            slides.comicID = episode.cartoonId;
            slides.resID = episode.resId;
            slides.episodeID = episode.episodeId;
            slides.slidesJson = jsonString;
            SlideDao.saveSlides(this, slides);
        }

        // The JSON is parsed on every run, whether it came from the cache or the network. A parse
        // error reaches onHandleIntent, which marks the episode interrupted.
        SlideInfo slideInfo = ComicKongApp.getInstance().getObjectMapper().readValue(jsonString, SlideInfo.class);
        slides = SlideDao.getSlides(this, episode.episodeId);
        // Stores the list again if it cannot be read back from SlideDao.
        if (slides == null) {
            saveSlides(episode, jsonString);
        }

        final boolean isReverse = AntiOrderDb.isReverse(this, episode.cartoonId, episode.resId);
        // Used only for prefetching. If the next waiting episode in order has no cached slide
        // list, it is requested asynchronously and saved on success, so that episode's own run can
        // skip the network; errors are ignored.
        final DownloadEpisode waitingEpisode = DownloadTaskDao.peekNextWaitingEpisode(this, episode.cartoonId, isReverse);
        if (waitingEpisode != null) {
            Slides tmpSlides = SlideDao.getSlides(this, waitingEpisode.episodeId);
            if (tmpSlides == null) {
                ComicApi.StringCallback callback = new ComicApi.StringCallback() {
                    @Override
                    public void onError(String error) {

                    }

                    @Override
                    public void onSuccess(String json) {
                        if (!TextUtils.isEmpty(json)) {
                            saveSlides(waitingEpisode, json);
                        }
                    }
                };
                ComicApi.loadSlides(callback, waitingEpisode.resId, waitingEpisode.episodeId);
            }
        }

        if (stopped) {// 取消下载，结束循环操作
            Logger2.logError(TAG, "stop from startDownloadEpisode 2");
            return;
        }

        String hash = getEpisodeDirectory(episode);
        ensureDirectory(hash);
        // 更新漫画路径到数据库
        int currentEpisodePage = episode.currLength > 0 ? episode.currLength : 0;
        MetaComicDao.updateSourceAndType(this, episode.cartoonId, getDownloadDirectory() + episode.cartoonId + File.separator,
                5);
        // Progress equal to pageCount means every page is already saved, so the episode is only
        // marked done. Example: currLength 0 with pageCount 0 also takes this path.
        if (currentEpisodePage != episode.pageCount) {
            failedPageCount = 0;
            for (int i = currentEpisodePage; i < episode.pageCount; i++) {
                if (stopped) {// 取消下载，结束循环操作
                    Logger2.logError(TAG, "stop from startDownloadEpisode 3 page = " + (i + 1));
                    return;
                }
                long free = StorageUtils.getAvailableBytes(DownloadService.getDownloadDirectory());
                // Free space is checked again before every page, with the same 200 MB rule as in
                // onHandleIntent.
                if (free == 0 || free >= 200 * 1024 * 1024) {

                } else {
                    DownloadTaskDao.stopAllActiveEpisodes(this);
                    if (AppUtils.isAppInForeground(this.getApplicationContext())) {
                        AppUtils.showDiskFullNotification(this.getApplicationContext());
                    } else {
                        this.sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_DISK_FULL"));
                    }
                    stopSelf();
                    return;
                }
                // A status other than downloading, or a set interrupt flag, ends the loop without
                // marking anything further.
                if (DownloadEpisode.DownloadStatus.DOWNING.getValue() != DownloadTaskDao.getDownStatus(this, episode.episodeId)) {
                    Logger2.logDebug(TAG, "第" + (i + 1) + "中断1=====" + AppUtils.getCurrentTime());
                    break;
                }
                if (DownloadEpisode.DownloadInterrupt.INTERRUPT.getValue() == DownloadTaskDao.getInterrupt(this, episode.episodeId)) {
                    Logger2.logDebug(TAG, "第" + (i + 1) + "中断2=====" + AppUtils.getCurrentTime());
                    break;
                }
                Logger2.logDebug(TAG, "第" + (i + 1) + "张图开始时间=====" + AppUtils.getCurrentTime());
                retryTimes = 0;
                // Index i must exist in the parsed slide list. The page URL is the list prefix
                // plus the slide's own URL.
                Slide slide = slideInfo.getSlides().get(i);
                downloadPage(slideInfo.getHeaders(), episode, hash, slide.getSid(), slideInfo.getPrefix() + slide.getSlide_url(), i);
            }
            // A completed episode is finished through onEpisodeFinished on its last page, not
            // here. After the loop only a non-positive pageCount marks it interrupted; example:
            // currLength 3 with pageCount 0 runs no page and lands here.
            if (episode.pageCount > 0) {

            } else {
                DownloadTaskDao.markEpisodeInterrupted(this, episode.episodeId);
            }
        } else {
            DownloadTaskDao.markEpisodeDone(this, episode.episodeId);
        }
    }

    /**
     * Builds a fresh Slides row for the given episode; it is also called from the prefetch
     * callback.
     */
    private void saveSlides(DownloadEpisode episode, String jsonString) {
        Slides slides = new Slides();
        slides.comicID = episode.cartoonId;
        slides.resID = episode.resId;
        slides.episodeID = episode.episodeId;
        slides.slidesJson = jsonString;
        Logger2.logDebug(TAG, slides.toString());
        SlideDao.saveSlides(this, slides);
    }

    private void ensureDirectory(String fileName) {
        File dirFile = new File(fileName);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            dirFile.mkdirs();
        }
    }

    /**
     * Fetches one page with recursive retries: each call raises retryTimes before its attempt, and
     * any exception makes it call itself. Starting from 0, attempts run at 1, 2 and 3, and the
     * fourth call hands the page to handlePageFailure. A clean return, including one caused by a
     * stop or an interrupt, ends it without a retry.
     */
    private void downloadPage(Map<String, String> headers, DownloadEpisode episode, String hash, int sceneId, String pageUrl, int currentPageIndex) throws Exception {
        if (stopped) {
            Logger2.logError(TAG, "stop from downloadImage");
            return;
        }
        // A slide with no URL or with sceneId 0 is skipped: nothing is written and progress is not
        // advanced for it.
        if (TextUtils.isEmpty(pageUrl) || sceneId == 0) {
            Logger2.logError(TAG, "run 1, retryTimes = " + retryTimes);
            return;
        }
        // The final name is the same for every attempt at a page, so the .tmp beside it survives
        // between attempts and runs and can be resumed.
        String sdCardPage = buildPageFileName(hash, sceneId, pageUrl, episode);
        File tmpCacheFile = new File(sdCardPage + TMP_SUFFIX);
        if (retryTimes > MAX_RETRY_COUNT) {
            Logger2.logError(TAG, "run 2, retryTimes = " + retryTimes);
            handlePageFailure(tmpCacheFile, sdCardPage, currentPageIndex, episode);
        } else {
            retryTimes++;
            try {
                Logger2.logError(TAG, "run 3, retryTimes = " + retryTimes);
                fetchPageStream(sdCardPage, tmpCacheFile, headers, episode, pageUrl, currentPageIndex);
            } catch (InterruptedIOException e) {
                Logger2.logError(TAG, "run 4, retryTimes = " + retryTimes);
                e.printStackTrace();
                downloadPage(headers, episode, hash, sceneId, pageUrl, currentPageIndex);
                Logger2.logError(TAG, "run 7, retryTimes = " + retryTimes);
            } catch (UnknownHostException e) {
                Logger2.logError(TAG, "run 5, retryTimes = " + retryTimes);
                e.printStackTrace();
                downloadPage(headers, episode, hash, sceneId, pageUrl, currentPageIndex);
                Logger2.logError(TAG, "run 7, retryTimes = " + retryTimes);
            } catch (Exception e) {
                Logger2.logError(TAG, "run 6, retryTimes = " + retryTimes);
                e.printStackTrace();
                downloadPage(headers, episode, hash, sceneId, pageUrl, currentPageIndex);
                Logger2.logError(TAG, "run 7, retryTimes = " + retryTimes);
            }
        }
    }

    /**
     * Streams one page into its .tmp file, resuming a partial file when the server answers with a
     * partial response. It commits the page through onPageDownloaded only when the stream ends
     * without a stop or an interrupt.
     */
    private void fetchPageStream(String sdCardPage, File tmpCacheFile, Map<String, String> headers, DownloadEpisode episode, String pageUrl, int currentPageIndex) throws Exception {
        if (isEpisodeInterrupted(episode.episodeId)) {
            return;
        }
        if (stopped) { // 取消下载，结束循环操作
            Logger2.logError(TAG, "stop from down");
            return;
        }
        Logger2.logError("Connection-ready", "" + System.currentTimeMillis());
        Logger2.logDebug(TAG, "进入down函数开始时间=====" + AppUtils.getCurrentTime());
        File cacheFile = new File(sdCardPage);
        IoUtils.prepare();

        boolean downTmp = false;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        CacheFileWriter fileWriter = null;
        // A non-empty .tmp left by an earlier attempt marks this request as a resume.
        if (tmpCacheFile.exists() && tmpCacheFile.length() > 0L) {
            downTmp = true;
        }

        try {
            Logger2.logError("connection-start", AppUtils.getCurrentTime());
            String encodedPageUrl = IoUtils.encodeUrl(pageUrl, "utf-8");
            URL url = new URL(encodedPageUrl);

            Logger2.logDebug("url", "" + encodedPageUrl);
            connection = (HttpURLConnection) url.openConnection();

            configureConnection(connection);
            // Headers from the slide list are sent with every page request.
            Iterator<String> headerNames = headers.keySet().iterator();

            while (headerNames.hasNext()) {
                String headerName = headerNames.next();
                connection.setRequestProperty(headerName, headers.get(headerName));
            }

            long downloadedLength;
            // Example: a 5000-byte .tmp sends 'Range: bytes=5000-'. Calling getContentLength here
            // already sends the request, so every header must be set before it. A length of 0 or
            // unknown drops the resume, and the file is rewritten from the start.
            if (downTmp) {
                // 断点续传：请求剩余部分
                downloadedLength = tmpCacheFile.length();
                String rangeHeader = "bytes=" + downloadedLength + "-";
                connection.setRequestProperty("Range", rangeHeader);
                if (connection.getContentLength() <= 0) {
                    downTmp = false;
                }
            }

            Logger2.logError("connection-setting", AppUtils.getCurrentTime());
            int responseCode = connection.getResponseCode();
            Logger2.logError("connection-end", AppUtils.getCurrentTime());
            // Only 200, 201 and 206 are accepted. Any other code throws NetworkErrorException,
            // which downloadPage retries.
            if (responseCode != 200 && responseCode != 201 && responseCode != 206) {
                throw new NetworkErrorException("Error responseCode=" + responseCode);
            }
            // A 200 response carries the whole file, so a pending resume is dropped and the .tmp
            // is overwritten. With 201 or 206 the resume choice stands.
            if (responseCode == 200) {
                downTmp = false;
            }

            inputStream = connection.getInputStream();
            bufferedInputStream = new BufferedInputStream(inputStream);
            fileWriter = new CacheFileWriter(downTmp, tmpCacheFile);
            Logger2.logDebug(TAG, "数据流开始=====" + AppUtils.getCurrentTime());

            byte[] buff = new byte[2048];
            int readLen;

            // Each 2048-byte chunk is written before the interrupt and stop checks. On an early
            // return the finally block closes the writer, which flushes buffered bytes and leaves
            // the partial .tmp for a later resume.
            while ((readLen = bufferedInputStream.read(buff)) > 0) {

                fileWriter.write(buff, 0, readLen);
                if (isEpisodeInterrupted(episode.episodeId)) {
                    return;
                }
                if (stopped) { // 取消下载，结束循环操作
                    Logger2.logError(TAG, "stop from down buffer read");
                    return;
                }
            }

            Logger2.logDebug(TAG, "数据流结束=====" + AppUtils.getCurrentTime());
            // Only the buffered stream needs flushing; the random-access path writes straight
            // through.
            fileWriter.flush();
            onPageDownloaded(tmpCacheFile, cacheFile, currentPageIndex, episode);
            Logger2.logDebug(TAG, "===================================================");
        } finally {
            // Runs on every exit, including early returns and exceptions: it closes the streams
            // and the writer, then disconnects.
            IoUtils.closeQuietly(new Closeable[] { inputStream, bufferedInputStream, fileWriter });

            if (connection != null) {
                connection.disconnect();
            }

        }

    }

    /**
     * Any value other than UN_INTERRUPT counts as interrupted.
     */
    private boolean isEpisodeInterrupted(int episodeId) {
        return DownloadTaskDao.getInterrupt(this, episodeId) != DownloadEpisode.DownloadInterrupt.UN_INTERRUPT.getValue();
    }

    /**
     * Example: attempt 1 gets 2500 ms, attempt 2 gets 2500*2*2 = 10000 ms, and attempt 3 gets
     * 15000 ms. The read timeout stays at 60 s.
     */
    private void configureConnection(HttpURLConnection connection) {
        int timeOut = CONNECT_TIMEOUT_BASE_MS * retryTimes;
        if (retryTimes > 1) {
            timeOut *= 2;
        }
        connection.setConnectTimeout(timeOut);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setDoInput(true);
    }

    /**
     * Example: site 3, sceneId 77 and a URL ending in 'a.jpg' give '[3][77.jpg].nornevo' in the
     * episode folder. The extension runs from the last dot of the whole URL, and a URL without a
     * dot makes substring throw.
     */
    private String buildPageFileName(String hash, int sceneId, String pageUrl, DownloadEpisode episode) {
        int webSiteId = ResBookTable.getSiteId(this, episode.cartoonId);
        String extention = pageUrl.substring(pageUrl.lastIndexOf("."), pageUrl.length());
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(webSiteId).append("]");
        sb.append("[");
        sb.append(sceneId);
        sb.append(extention);
        sb.append("].nornevo");
        String sPicName = sb.toString();
        Logger2.logDebug(TAG, "sPicName=" + sPicName + ";EpisodeId:" + episode.episodeId);
        return hash + sPicName;
    }

    /**
     * While fewer than three pages have failed, the page is replaced by the bundled error image
     * and the episode goes on; the fourth failed page interrupts it. A failed last page still
     * completes the episode, which resets the count before setFaultNum stores it.
     */
    private void handlePageFailure(File tmpCacheFile, String sdCardPage, int currentPageIndex, DownloadEpisode episode) {
        if (failedPageCount < 3) {
            if (tmpCacheFile.exists()) {
                tmpCacheFile.delete();
            }
            writeErrorPageTo(sdCardPage);
            if (currentPageIndex == episode.pageCount - 1) {
                onEpisodeFinished(episode);
            } else {
                failedPageCount ++;
            }
            DownloadTaskDao.setFaultNum(this, episode.episodeId, failedPageCount);
        } else {
            DownloadTaskDao.markEpisodeInterrupted(this, episode.episodeId);
        }
    }

    /**
     * Returns true when the file already exists, without overwriting it, or when the raw errorpage
     * resource has been fully copied. Any exception gives false.
     */
    public boolean writeErrorPageTo(String filePath) {
        boolean result = false;
        InputStream inputStream = null;
        FileOutputStream fos = null;
        try {
            File f = new File(filePath);
            if (f.exists()) {
                result = true;
            } else {
                inputStream = getResources().openRawResource(R.raw.errorpage);
                fos = new FileOutputStream(f);
                byte[] buffer = new byte[2048];
                int readLen;
                while ((readLen = inputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, readLen);
                }
                result = true;
            }
        } catch (Exception e) {
            result = false;
        } finally {
            IoUtils.closeQuietly(inputStream, fos);
        }
        return result;
    }

    /**
     * The rename is the commit point; before it the page exists only as .tmp.
     */
    private void onPageDownloaded(File tmpCacheFile, File cacheFile, int currentPageIndex, DownloadEpisode episode) {
        // Checks again after the stream, since an interrupt or stop during the last chunk would
        // otherwise still commit the page.
        if (DownloadEpisode.DownloadInterrupt.UN_INTERRUPT.getValue() != DownloadTaskDao.getInterrupt(this, episode.episodeId)) {
            return;
        }
        if (stopped) { // 取消下载，结束循环操作
            Logger2.logError(TAG, "stop from saveSuccess");
            return;
        }
        // If the rename fails, only a log line is written and progress is not advanced.
        if (!tmpCacheFile.renameTo(cacheFile)) {
            Logger2.logError(TAG, "tmpCacheFile.renameTo(cacheFile)=false");
        } else {
            Logger2.logDebug(TAG, "cacheFile size = "+ (cacheFile.length() / 1024) + "kb");
            // Progress is stored as the count of saved pages, so after index 4 it is 5. For the
            // last page, onEpisodeFinished stores pageCount instead.
            int realSectionCurrLength = currentPageIndex + 1;
            if (realSectionCurrLength != episode.pageCount) {
                DownloadTaskDao.setSectionCurrLength(this, episode.episodeId, realSectionCurrLength);
            }
            if (currentPageIndex == episode.pageCount - 1) {
                onEpisodeFinished(episode);
            }
            if (currentPageIndex == 0) {
                // 更新首页路径到数据库
                EpisodeTable.updateEpisodeFirstPage(this, cacheFile.getAbsolutePath(), episode.episodeId);
            }
        }
    }

    /**
     * Drops the cached slide list, resets failedPageCount, then passes the folder to
     * FileUtil.zipEpisode. The episode source becomes the returned path or, when that is empty,
     * the page folder. Progress is set to pageCount and the episode is marked done before the
     * finish broadcast carrying the comic id.
     */
    private void onEpisodeFinished(DownloadEpisode episode) {
        // 下载完毕
        String hash = getEpisodeDirectory(episode);
        SlideDao.deleteSlides(this, episode.episodeId);
        failedPageCount = 0;
        String zipPath = FileUtil.zipEpisode(hash, episode);
        if (!StringUtils.isEmptyValue(zipPath)) {
            // 更新章节路径到数据库
            EpisodeTable.updateEpisodeSource(this, zipPath, episode.episodeId);
        } else {
            // 更新章节路径到数据库
            EpisodeTable.updateEpisodeSource(this, hash, episode.episodeId);
        }
        DownloadTaskDao.setSectionCurrLength(this, episode.episodeId, episode.pageCount);
        DownloadTaskDao.markEpisodeDone(this, episode.episodeId);
        Intent intent = new Intent("net.nornevo.reader.ACTION_DOWNLOAD_EPISODE_FINISHED");
        intent.putExtra("comicId", episode.cartoonId);
        sendBroadcast(intent);
    }

    /**
     * Example: cartoonId 12 and episodeId 345 give '<root>12/345/'. Only the comic folder is
     * created here; downloadEpisode creates the episode folder.
     */
    private String getEpisodeDirectory(DownloadEpisode episode) {
        String comicHash = getDownloadDirectory() + episode.cartoonId + File.separator;
        ensureDirectory(comicHash);
        String episodeHash = comicHash + episode.episodeId + File.separator;
        return episodeHash;
    }

    /**
     * Writes a page's .tmp either by appending after its current end, for a resume, or by
     * truncating it and writing through a buffered stream.
     */
    class CacheFileWriter implements Closeable {
        private RandomAccessFile randomAccessFile = null;
        private BufferedOutputStream bufferedOutputStream = null;
        private boolean append = false;

        public CacheFileWriter(boolean _append, File file) throws IOException {
            super();
            append = _append;
            if (append) {
                randomAccessFile = new RandomAccessFile(file, "rw");
                // Seeking to the current length places new bytes right after the part already
                // saved.
                randomAccessFile.seek(file.length());
            } else {
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file), 2048);
            }
        }

        public void flush() {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A flush failure becomes an unchecked exception, which downloadPage still
                    // catches and retries.
                    throw new RuntimeException(e);
                }
            }
        }

        public void write(byte[] buffer, int offset, int count) throws IOException {
            if (append) {
                randomAccessFile.write(buffer, offset, count);
            } else {
                bufferedOutputStream.write(buffer, offset, count);
            }
        }

        /**
         * Closes whichever of the two outputs was opened.
         */
        @Override
        public void close() throws IOException {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
            if (bufferedOutputStream != null) {
                bufferedOutputStream.close();
            }
        }

    }

    /**
     * Builds the notification shown while the service runs and makes the service foreground under
     * notification id 1.
     */
    private void showForegroundNotification() {
        // 点击通知后打开的页
        Intent notificationIntent = new Intent(this, DownloadService.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // 通知的图标、文字、时间等信息
        Notification notification = new Notification.Builder(this)
            .setAutoCancel(true)
            .setContentTitle("Foreground Service")
            .setContentText("Foreground Service Started.")
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_launcher)
            .setWhen(System.currentTimeMillis())
            .getNotification();

        // 启动前台服务
        startForeground(1, notification);
    }

}
