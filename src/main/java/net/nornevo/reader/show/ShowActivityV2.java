/*
 * Runs the full-screen comic reader: it works out what the caller asked it to open, picks file,
 * zip, rar or episode mode, and hands the pages to a ReaderController that shows them either in a
 * paging view (portrait) or a scroll view (landscape). Taps are routed by screen region: the
 * center toggles the overlay bars, and the left and right halves post messages to a Handler. The
 * bars auto-hide through a CountDownTimer and share the barsVisible flag with the fullscreen
 * window flag. Orientation, slide direction and divide mode live in static AppConfig fields and
 * are written back through Settings2. The activity finishes itself in onStop.
 */
package net.nornevo.reader.show;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.a.b_2;

import net.nornevo.reader.R;
import net.nornevo.reader.common.AppConfig;
import net.nornevo.reader.common.NetworkUtils;
import net.nornevo.reader.common.Settings2;
import net.nornevo.reader.common.StoragePaths;
import net.nornevo.reader.db.BookDatabase;
import net.nornevo.reader.db.BookRecord;
import net.nornevo.reader.file.FolderScanner;
import net.nornevo.reader.image.BookImageLoader;
import net.nornevo.reader.image.CacheOptions;
import net.nornevo.reader.image.DiskCacheFactory;
import net.nornevo.reader.image.ImageLoader;
import net.nornevo.reader.model.EpisodeData;

import java.io.File;
import java.util.ArrayList;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.ui.RoundProgressBar;

public class ShowActivityV2 extends FragmentActivity {

    private Button bookInfoButton;
    TextView indexInfo;
    private ImageButton btnRotate;
    private ImageButton btnSlideDirection;
    private ImageButton btnDivide;
    private ImageButton btnAddBookmark;
    private ImageButton btnLight;
    private ImageButton btnBack;
    private ImageButton btnShare;

    private RelativeLayout progressBarLayout;
    private LinearLayout settingBar;
    private RelativeLayout infoBar;
    private RelativeLayout topLayout;
    private SeekBar brightnessSeekBar;
    private PopupWindow brightnessPopup;
    private PopupWindow bookmarkPopup;
    private CountDownTimer autoHideTimer;
    private SeekBar pageSeekBar;
    TextView bookmarkInfo;
    EditText shareText;
    ProgressBar picProgress;
    RoundProgressBar downloadProgress;
    ImageView pagePrompt;

    ListView bookmarkList;
    /**
     * Raw list filled for the bookmark popup; created in initBookInfoAndBookmarks together with
     * bookmarkList.
     */
    ArrayList bookmarks;

    String bookTitle = "Reader";

    /**
     *
     * 记录图片放大和移动的状态
     *
     */
    float offsetX = 0.0F;
    float scale = 1.0F;

    /**
     * Starts at -1 and is only given a FLAG_* value by getModeAndData or checkBookPath, so code
     * running before those sees no mode.
     */
    public int mode = -1;

    /**
     * Static copies of the display size taken in readScreenSize; the tap-region tests use them, so
     * they are only correct after a layout switch has called readScreenSize.
     */
    public static int screenWidth;
    public static int screenHeight;

    private Handler callerHandler;
    private ImageLoader imageLoader;

    /**
     * Episode content set from outside this class; initNetAdapter reads its pages list.
     */
    public EpisodeData bookData = null;

    ReaderController reader;

    /**
     * Copied from the intent extras; when true, the "pageIndex" extra overrides the page saved in
     * the book record.
     */
    boolean withPageIndex = false;
    int pageIndex = -1;

    String bookPath;
    int episodeId;

    /**
     * Stays 0 in the code shown here.
     */
    int lastPage = 0;

    /**
     * Boxed flag that is null until initViews sets it to false; toggleBars unboxes it, so it must
     * not be called before initViews.
     */
    Boolean barsVisible;

    private MyViewPager viewPager;
    private MyScrollView scrollView;
    private HorizontalScrollView horizontalScrollView;
    private b_2 weiboSdk;

    /**
     * Static, so the instance created in shareToWeibo outlives this activity and is shared by
     * every instance of it.
     */
    public static com.a.a.a.a_2 weiboApi;
    public static boolean episodeMode = false;

    protected static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
    protected static final String REDIRECT_URL = "http://reader.example";
    Settings2 settings;

    AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);

    /**
     * Switches to the other orientation: a screen that is currently wider than it is tall goes to
     * portrait, and otherwise it goes to landscape. For example, 1920x1080 leads to
     * setPortraitLayout.
     */
    final void adjustOrientation() {
        if (AppConfig.screenWidth > AppConfig.screenHeight) {
            setPortraitLayout();
        } else {
            setLandscapeLayout();
        }
    }

    /**
     * Does the same steps as enterPortrait. The matching landscape method also redraws the current
     * page, and this one does not.
     */
    private void setPortraitLayout() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AppConfig.landscape = false;
        updateRotateIcon();
        readScreenSize();

        startPagingMode();

        settings.setLandscape(AppConfig.landscape);

        btnDivide.setVisibility(View.VISIBLE);
        btnSlideDirection.setVisibility(View.VISIBLE);
    }

    /**
     * Like enterLandscape, but it also calls reader.showCurrentPage so the scroll view shows the
     * page being read.
     */
    private void setLandscapeLayout() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        AppConfig.landscape = true;
        readScreenSize();
        updateRotateIcon();
        startScrollMode();

        reader.showCurrentPage();

        settings.setLandscape(AppConfig.landscape);

        btnDivide.setVisibility(View.GONE);
        btnSlideDirection.setVisibility(View.GONE);
    }

    /**
     * Used by initReader when the saved orientation is landscape. Divide and slide direction only
     * apply to the portrait pager, so their buttons are removed from the layout with GONE.
     */
    final void enterLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        AppConfig.landscape = true;
        readScreenSize();
        updateRotateIcon();
        startScrollMode();

        settings.setLandscape(AppConfig.landscape);

        btnDivide.setVisibility(View.GONE);
        btnSlideDirection.setVisibility(View.GONE);
    }

    /**
     * Portrait counterpart of enterLandscape: it switches the reader to the pager and shows the
     * divide and slide-direction buttons again.
     */
    final void enterPortrait() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        AppConfig.landscape = false;
        updateRotateIcon();
        readScreenSize();
        startPagingMode();

        settings.setLandscape(AppConfig.landscape);

        btnDivide.setVisibility(View.VISIBLE);
        btnSlideDirection.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the static fields on this class and on AppConfig in step, since the tap tests read one
     * pair and initImageLoader and the share dialog read the other.
     */
    private void readScreenSize() {
        screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();

        AppConfig.screenHeight = screenHeight;
        AppConfig.screenWidth = screenWidth;
    }

    /**
     * Sets only the FLAG_FULLSCREEN bit in the window attributes, leaving the other layout flags
     * that initViews added in place.
     */
    private void enterFullscreen() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
    }

    /**
     * Clears only the fullscreen bit with AND-NOT, so the status bar shows while the bars are up.
     */
    private void exitFullscreen() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
    }

    /**
     * Each time the panel opens, the seek bar is reloaded from the current system brightness, so
     * changes made outside the app show up. If the setting is missing, the default 1000 gives
     * progress 980.
     */
    final void toggleBrightnessPanel() {
        if (brightnessPopup.isShowing()) {
            brightnessPopup.dismiss();
        } else {
            int br = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 1000);
            brightnessSeekBar.setProgress(br - 20);
            brightnessPopup.showAtLocation(findViewById(R.id.lay_show_top), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Releases the reader's resources. It is skipped when initReader never created the reader.
     */
    private void pauseReader() {
        if (reader != null) {
            reader.release();
        }
    }

    /**
     * Picks the LoadBookTask constructor by mode: episode mode passes the numeric episodeId and
     * every other mode passes the book path.
     */
    private void startBookLoadTask() {
        if (mode != FLAG_EPISODE_MODE) {
            new LoadBookTask(this, this, bookPath)
            .execute();
        } else {
            new LoadBookTask(this, this, episodeId)
            .execute();
        }
    }

    /**
     * Shows the matching toast, returns the code to the caller as the activity result, and
     * finishes. A code with no toast case, such as 5, only sets the result.
     */
    private void returnToCallerPage(int errorCode) {
        ComicKongApp.log("ShowActivityV2 returnToCallerPage code is: " + errorCode);
        showErrorToast(errorCode);
        setResult(errorCode);
        finish();
    }

    /**
     * The order of checks matters. While the bottom bar is up, any tap only toggles the bars.
     * Otherwise the center area is tested before the halves, so a center tap never turns a page.
     * Messages 2015 and 2016 carry reader.currentPage as arg1.
     */
    final void handleTouch(int x, int y, Handler p) {
        if (progressBarLayout.isShown()) {
            toggleBars();
            return;
        }

        if (isInCenterArea(x, y)) {
            toggleBars();
        } else if (isRightHalf(x, y)) {
            p.sendMessage(p.obtainMessage(2016, reader.currentPage, 0));
        } else if (isLeftHalf(x, y)) {
            p.sendMessage(p.obtainMessage(2015, reader.currentPage, 0));
        }
    }

    /**
     * Duration and tick interval are both p, so the timer fires once after p ms. The first call
     * builds an AutoHideTimer, and each later call cancels the old timer and builds an
     * AutoHideTimerWithPage instead.
     */
    private void startAutoHideTimer(long p) {
        if (autoHideTimer != null) {
            autoHideTimer.cancel();
            autoHideTimer = new AutoHideTimerWithPage(this, p, p);
            autoHideTimer.start();
        } else {
            autoHideTimer = new AutoHideTimer(this, p, p);
            autoHideTimer.start();
        }
    }

    /**
     * Reads the intent extras. Episodes are loaded asynchronously by loadEpisode. For file books
     * the saved page is looked up first, and the storage type is only decided afterwards by
     * checkBookPath, which sets mode for the switch below.
     */
    private void getModeAndData(Bundle extras) {
        ComicKongApp.log("ShowActivityV2 in getModeAndData ");
        int pageToRead = -1;

        ComicKongApp.log("ShowActivityV2 in getModeAndData,mode is: " + extras.getInt("type"));

        if (extras.getInt("type") == FLAG_EPISODE_MODE) {
            mode = FLAG_EPISODE_MODE;
            episodeId = extras.getInt("epID");
            bookTitle = extras.getString("epName");

            // The index is only stored here for episodes, while file books apply it at once below.
            withPageIndex = extras.getBoolean("withPageIndex");
            pageIndex = extras.getInt("pageIndex");

            loadEpisode(episodeId);
        } else {
            episodeMode = false;
            bookPath = extras.getString("fileName");
            withPageIndex = extras.getBoolean("withPageIndex");

            // mode is not the episode flag at this point, so the record is looked up by bookPath.
            BookRecord record = loadBookRecord();
            if (record != null) {
                bookTitle = record.title;

                // An explicit pageIndex extra wins over record.lastPage, and negative values are
                // clamped to 0. With no record, pageToRead stays -1.
                if (withPageIndex) {
                    pageToRead = extras.getInt("pageIndex");
                } else {
                    pageToRead = record.lastPage;
                }

                if (pageToRead < 0) {
                    pageToRead = 0;
                }
            }

            // The page is set before reader.load so the reader starts from the saved position.
            reader.currentPage = pageToRead;

            //check if path is valid
            checkBookPath(bookPath);

            ComicKongApp.log("ShowActivityV2 getModeAndData ,mBookPath is: " + bookPath
                    + " mode is:" + mode);

            switch (mode) {
                case FLAG_FILE_MODE:
                    // A null result means the folder could not be listed, and an empty array means
                    // it holds no images. Each case has its own error code.
                    String[] pathList = FolderScanner.listImages(bookPath);

                    if (pathList == null) {
                        returnToCallerPage(NO_PICTURE_EXIST);
                        return;
                    }

                    if (pathList.length == 0) {
                        returnToCallerPage(NO_PICTURE_IN_FOLDER);
                    }
                    reader.load(mode, pathList);

                    break;
                case FLAG_ZIP_MODE:
                    ComicKongApp.log("in function getModeAndData,get path: " + bookPath);

                    if (bookPath == null) {
                        finish();
                    }
                    // The zip loader reports its outcome as a return code, which is compared with
                    // the same error constants used by showErrorToast.
                    int rtCode = reader.load(mode, bookPath);

                    if (rtCode == NO_PICTURE_EXIST) {
                        returnToCallerPage(NO_PICTURE_EXIST);
                    }

                    if (rtCode == NO_PICTURE_IN_PACK) {
                        returnToCallerPage(NO_PICTURE_IN_PACK);
                    }

                    break;
                case FLAG_RAR_MODE:
                    ComicKongApp.log("ShowActivityV2path is: " + bookPath);
                    int rtRarCode = reader.load(mode, bookPath);
                    if (rtRarCode == NO_PICTURE_IN_PACK) {
                        returnToCallerPage(NO_PICTURE_IN_PACK);
                    }

                    break;
                // Any mode value checkBookPath did not set, such as -1, ends the activity without
                // a result code.
                default:
                    finish();
            }
        }
    }

    /**
     * Decides the mode from the file system: a directory means FILE mode, and a regular file is
     * classified by its extension with case-sensitive endsWith. For example, "a.cbz" is ZIP and
     * "a.cbr" is RAR, while "a.CBZ" matches neither and reports NO_PICTURE_IN_FOLDER.
     */
    private void checkBookPath(String path) {
        if (path == null || path.length() <= 0) {
            returnToCallerPage(NO_PICTURE_EXIST);
            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            returnToCallerPage(NO_PICTURE_EXIST);
        }

        if (file.isDirectory()) {
            mode = FLAG_FILE_MODE;
        } else if (file.isFile()) {
            if (path.endsWith("zip") || path.endsWith("cbz")) {
                mode = FLAG_ZIP_MODE;
            } else if (path.endsWith("rar") || path.endsWith("cbr")) {
                mode = FLAG_RAR_MODE;
            } else {
                returnToCallerPage(NO_PICTURE_IN_FOLDER);
            }
        }
    }

    /**
     * Ignores a null or empty source and negative indexes. Otherwise it starts a LoadPageTask that
     * writes into the download directory from StoragePaths.
     */
    private void loadPageFromSource(String source, int pageIdx) {
        ComicKongApp.log("ShowActivityV2 source is:" + source + " pageIndex is:" + pageIdx);
        if (source == null || source.length() < 1 || pageIdx < 0) {
            return;
        }

        String targetDir = StoragePaths.getDownloadDir();

        new LoadPageTask(this, source, pageIdx, targetDir)
        .execute();
    }

    /**
     * The center area is the middle half of each axis, with strict bounds. For a 1080x1920 screen,
     * x must be in (270, 810) and y in (480, 1440).
     */
    private boolean isInCenterArea(int x, int y) {
        int startX = screenWidth / 2 - screenWidth / 2 / 2;
        int endX = screenWidth / 2 + screenWidth / 2 / 2;

        int startY = screenHeight / 2 - screenHeight / 2 / 2;
        int endY = screenHeight / 2 + screenHeight / 2 / 2;

        return x > startX && x < endX && y > startY && y < endY;
    }

    private void showErrorToast(int errorCode) {
        switch (errorCode) {
            case NO_PICTURE_EXIST:
                Toast.makeText(getApplicationContext(), R.string.parse_failed, Toast.LENGTH_LONG).show();
                break;
            case NO_PICTURE_IN_FOLDER:
                Toast.makeText(getApplicationContext(), R.string.no_pic_in_folder, Toast.LENGTH_LONG).show();
                break;
            case NO_PICTURE_IN_PACK:
                Toast.makeText(getApplicationContext(), R.string.no_pic_in_pack, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Strictly greater than half the width, so with isLeftHalf a tap exactly on the midline falls
     * in neither half.
     */
    private boolean isRightHalf(int x, int y) {
        return x > screenWidth / 2;
    }

    /**
     * Non-positive ids end the activity with result code 5.
     */
    private void loadEpisode(int epId) {
        if (epId <= 0) {
            returnToCallerPage(5);
            return;
        }
        // This flag is static; getModeAndData sets it back to false for file books. While it is
        // set, onStop skips startBookLoadTask.
        episodeMode= true;
        new LoadEpisodeTask(this, epId)
        .execute();
    }

    private boolean isLeftHalf(int x, int y) {
        return x < screenWidth / 2;
    }

    /**
     * Refreshes the page label and seek bar only while the bottom bar is showing, since showBars
     * refreshes them when the bar appears. It reads reader.currentPage rather than curPos.
     */
    final void onPageChanged(int curPos) {
        com.umeng.a.a_2.a(getApplicationContext(), "pageView");

        if (progressBarLayout.isShown()) {
            indexInfo.setText(getString(R.string.index_info, reader.currentPage + 1, reader.getPageCount()));
            pageSeekBar.setProgress(reader.currentPage);
        }
    }

    /**
     * The order of setup matters. settings is read for the page prompt, and the rotate, divide and
     * slide buttons must exist before initReader, because its orientation switch updates them. The
     * book info and seek bar setup reads the reader, so it runs last.
     */
    private void initViews() {
        settings = Settings2.getInstance(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        barsVisible = false;
        picProgress = (ProgressBar) findViewById(R.id.progress_pic);
        btnRotate = (ImageButton) findViewById(R.id.btn_screen_rotate);
        btnSlideDirection = (ImageButton) findViewById(R.id.btn_slide_direction);

        updateSlideDirectionIcon();

        btnSlideDirection.setOnClickListener(new SlideDirectionClickListener(this));

        btnDivide = (ImageButton) findViewById(R.id.btn_divide);

        updateDivideIcon();

        btnDivide.setOnClickListener(new DivideClickListener(this));

        progressBarLayout = (RelativeLayout) findViewById(R.id.lay_progress_bar);

        pagePrompt = (ImageView) findViewById(R.id.page_prompt);

        // The page prompt is shown on one launch only: the flag is cleared as soon as it is
        // displayed.
        if (settings.shouldShowPagePrompt()) {
            pagePrompt.setVisibility(View.VISIBLE);
            settings.setShowPagePrompt(false);
        }

        pagePrompt.setClickable(true);
        pagePrompt.setFocusable(true);
        pagePrompt.setOnClickListener(new PagePromptClickListener(this));

        settingBar = (LinearLayout) findViewById(R.id.lay_setting_bar);
        infoBar = (RelativeLayout) findViewById(R.id.lay_info_bar);
        topLayout = (RelativeLayout) findViewById(R.id.lay_show_top);
        topLayout.setFocusableInTouchMode(true);
        topLayout.setOnKeyListener(new TopKeyListener(this));
        downloadProgress = (RoundProgressBar) findViewById(R.id.progress_download);

        btnRotate.setOnClickListener(new RotateClickListener(this));

        btnBack = (ImageButton) findViewById(R.id.btn_show_back);
        btnBack.setOnClickListener(new BackClickListener(this));

        btnShare = (ImageButton) findViewById(R.id.btn_share);
        btnShare.setOnClickListener(new ShareClickListener(this));

        btnAddBookmark = (ImageButton) settingBar.findViewById(R.id.btn_add_bookmark);
        btnAddBookmark.setOnClickListener(new AddBookmarkClickListener(this));

        btnLight = (ImageButton) settingBar.findViewById(R.id.btn_light);
        btnLight.setOnClickListener(new LightClickListener(this));

        // 初始化亮度面板
        if (brightnessPopup == null) {
            final LayoutInflater inflater = (LayoutInflater) this.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            final View layout = inflater.inflate(R.layout.brightness_setting, null);

            brightnessPopup = new PopupWindow(layout,
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            brightnessPopup.setFocusable(true);
            brightnessPopup.setOutsideTouchable(true);

            // A background drawable is set so the popup can be dismissed by touches outside it and
            // by back.
            brightnessPopup.setBackgroundDrawable(new BitmapDrawable());

            brightnessSeekBar = (SeekBar) layout.findViewById(R.id.seekbar_brightness);

            brightnessSeekBar.setMax(1000);

            int defaultBrightness = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 1000);
            brightnessSeekBar.setProgress(defaultBrightness - 20);

            brightnessSeekBar.setOnSeekBarChangeListener(new BrightnessSeekListener(this));
        }

        initReader();

        // In episode mode the pages are not loaded yet, so the book info, bookmark popup, index
        // label and page seek bar are not set up here. showBars and onPageChanged use indexInfo
        // and pageSeekBar, which are only assigned in this method.
        if (mode != FLAG_EPISODE_MODE) {
            initBookInfoAndBookmarks();
        }
    }

    /**
     * Needs an initialized reader, because the label and seek bar are sized from
     * reader.getPageCount and positioned at reader.currentPage.
     */
    final void initBookInfoAndBookmarks() {
        bookInfoButton = (Button) findViewById(R.id.txt_book_info);

        if (bookTitle != null) {
            bookInfoButton.setText(bookTitle);
        }
        bookInfoButton.setOnClickListener(new BookInfoClickListener(this));

        // 初始化书签弹出面板
        if (bookmarkPopup == null) {
            final LayoutInflater inflater = (LayoutInflater) this.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            final View layout = inflater.inflate(R.layout.book_mark_selector, null);

            bookmarkPopup = new PopupWindow(layout,
                    bookInfoButton.getWidth(), 320);

            bookmarkPopup.setFocusable(true);
            bookmarkPopup.setOutsideTouchable(true);

            bookmarkPopup.setBackgroundDrawable(new BitmapDrawable());

            bookmarkList = (ListView) layout.findViewById(R.id.bookmark_select_list);
            bookmarks = new ArrayList();

            bookmarkInfo = (TextView) layout.findViewById(R.id.bookmark_info);
        }

        indexInfo = (TextView) findViewById(R.id.txt_index_info);
        // The label is 1-based while the seek bar is 0-based, so with 20 pages the bar runs 0..19
        // and page 0 reads as 1 of 20.
        indexInfo.setText(getString(R.string.index_info, reader.currentPage + 1, reader.getPageCount()));

        pageSeekBar = (SeekBar) findViewById(R.id.seekbar_page);
        pageSeekBar.setMax(reader.getPageCount() - 1);
        pageSeekBar.setProgress(reader.currentPage);

        pageSeekBar.setOnSeekBarChangeListener(new PageSeekListener(this));
    }

    private void refreshPage() {
        reader.refresh();
    }

    private void updateSlideDirectionIcon() {
        if (AppConfig.slideToRight) {
            btnSlideDirection.setImageResource(R.drawable.btn_slide_direction_right);
        } else {
            btnSlideDirection.setImageResource(R.drawable.btn_slide_direction_left);
        }
    }

    /**
     * Only acts in portrait. Values 0, 1 and 2 select the no, auto and force icons, and any other
     * value leaves the icon unchanged.
     */
    private void updateDivideIcon() {
        //divide only supported in portrait mode
        if (!AppConfig.landscape) {
            btnDivide.setVisibility(View.VISIBLE);
            switch (AppConfig.divMode) {
                case 0:
                    btnDivide.setImageResource(R.drawable.btn_no_div);
                    break;
                case 1:
                    btnDivide.setImageResource(R.drawable.btn_auto_div);
                    break;
                case 2:
                    btnDivide.setImageResource(R.drawable.btn_force_div);
                    break;
            }
        }
    }

    /**
     * The width is set again before showing because the button's width can be 0 when the popup is
     * built before layout. Bookmarks are reloaded on both open and close.
     */
    final void toggleBookmarkPopup() {
        if (bookmarkPopup.isShowing()) {
            bookmarkInfo.setVisibility(View.GONE);
            bookmarkPopup.dismiss();
        } else {
            bookmarkPopup.setWidth(bookInfoButton.getWidth());
            bookmarkPopup.showAsDropDown(bookInfoButton);
        }

        loadBookmarks();
    }

    private void loadBookmarks() {
        new LoadBookmarksTask(this, this, bookPath)
        .execute();
    }

    /**
     * Only offered once the current page's image has loaded. The preview and text box are each
     * half the screen width minus 10 px, with the image height scaled to keep its aspect ratio.
     * For example, a 720 px screen and an 800x1200 bitmap give 350x525.
     */
    private void showShareWeiboDialog() {
        ComicKongApp.log("ShowActivityV2   in showShareWeiboDialog");

        if (!hasCurrentPageImage()) {

            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.prompt_share_pic_failed_load), Toast.LENGTH_LONG).show();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout penLay = (LinearLayout) inflater.inflate(
                    R.layout.comment_sina_weibo_lay, null);
            builder.setView(penLay);
            Bitmap currentBmp = reader.getBitmap(reader.currentPage);
            shareText = (EditText) penLay.findViewById(R.id.txt_share);
            ImageView img = (ImageView) penLay.findViewById(R.id.img_share);
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) img.getLayoutParams();

            int imgWidth = AppConfig.screenWidth / 2 - 10;
            int imgHeight = currentBmp.getHeight() * imgWidth / currentBmp.getWidth();

            ComicKongApp.log("ShowActivityV2   in showShareWeiboDialog ,currentBmp.getHeight(): "
                    + currentBmp.getHeight() + " currentBmp.getWidth(): " + currentBmp.getWidth() +
                    " linearParams.width: " + linearParams.width
                    + " imgHeight: " + imgHeight + " imgWidth: " + imgWidth);

            linearParams.height = imgHeight;
            linearParams.width = imgWidth;
            img.setLayoutParams(linearParams);
            img.setImageBitmap(currentBmp);

            String content = getResources().getString(R.string.share_to_weibo_content,
                    bookInfoButton.getText().toString()
                    );
            shareText.setText(content);
            LinearLayout.LayoutParams shareParams = (LinearLayout.LayoutParams) shareText.getLayoutParams();
            shareParams.height = imgHeight;
            shareParams.width = imgWidth;
            shareText.setLayoutParams(shareParams);
            // Puts the cursor after the prefilled text so the user can keep typing.
            shareText.setSelection(shareText.length());
            builder.setPositiveButton(
                    getApplicationContext().getResources().getString(R.string.share_to_weibo),
                    new ShareConfirmListener(this, currentBmp));
            builder.setNegativeButton(
                    getApplicationContext().getResources().getString(R.string.btn_cancel),
                    new ShareCancelListener(this));

            builder.show();
        }
    }

    /**
     * Checks the loaded flag of the current page in whichever adapter is active: the scroll-mode
     * adapter in landscape and the pager adapter in portrait. reader.currentPage must be a valid
     * index into that list.
     */
    private boolean hasCurrentPageImage() {
        boolean origSizeLoaded = false;

        //scroll mode
        if (AppConfig.landscape) {
            PageInfo pi = (PageInfo) reader.scrollMode.adapter.pages.get(reader.currentPage);
            origSizeLoaded = pi.loaded;
        } else {
            PageInfo pi = (PageInfo) ((ComicPagerAdapter) reader.pager.getAdapter()).pages.get(reader.currentPage);
            origSizeLoaded = pi.loaded;
        }
        return origSizeLoaded;
    }

    /**
     * Both scrolling views are linked before the controller is built. The intent must carry
     * extras, including the caller's Handler under "handler". For file books, the saved
     * orientation is applied and the page shown right after loading, while episodes wait for their
     * own load.
     */
    private void initReader() {
        MyTopLay lay = (MyTopLay) findViewById(R.id.lay_show_top);
        scrollView = (MyScrollView) findViewById(R.id.vsv);
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.hsv);
        LinearLayout innerLay = (LinearLayout) findViewById(R.id.lay_scroll);

        scrollView.setChild(horizontalScrollView);
        scrollView.setChildLay(innerLay);

        viewPager = (MyViewPager) findViewById(R.id.my_gallery);
        reader = new ReaderController(this, pageHandler, scrollView, viewPager);

        final Bundle extras = getIntent().getExtras();
        callerHandler = (Handler) extras.get("handler");

        getModeAndData(extras);

        if (mode != FLAG_EPISODE_MODE) {
            reader.init();

            if (AppConfig.landscape) {
                enterLandscape();
            } else {
                enterPortrait();
            }

            reader.showCurrentPage();
        }
    }

    private void startScrollMode() {
        reader.toScrollMode();
    }

    private void startPagingMode() {
        reader.toPagingMode();
    }

    /**
     * Opens the database for reading and closes it before returning. The key is the episode id as
     * text in episode mode and the book path otherwise. The result is null when no record matches.
     */
    final BookRecord loadBookRecord() {
        BookDatabase db = new BookDatabase(this);
        db.open('r');

        BookRecord record;

        if (mode == FLAG_EPISODE_MODE) {
            record = db.findBook(Integer.toString(episodeId));
        } else {
            record = db.findBook(bookPath);
        }
        db.close();

        return record;
    }

    final void toggleBars() {
        ComicKongApp.log("ShowActivityV2  in showBars");
        if (barsVisible) {
            hideBars();
        } else {
            showBars();
        }
    }

    /**
     * Restarts the auto-hide countdown, leaves fullscreen, refreshes the index label and seek bar,
     * and then slides in the bottom, side and top bars.
     */
    private void showBars() {
        if (!barsVisible) {
            cancelAutoHideTimer();
            startAutoHideTimer(SHOW_TIME);

            exitFullscreen();

            indexInfo.setText(getString(R.string.index_info, reader.currentPage + 1, reader.getPageCount()));
            pageSeekBar.setMax(reader.getPageCount() - 1);
            pageSeekBar.setProgress(reader.currentPage);

            progressBarLayout.startAnimation(AnimationUtils.loadAnimation(
                    ShowActivityV2.this, R.anim.bottom_menu_show));
            progressBarLayout.setVisibility(View.VISIBLE);

            updateSlideAndDivideIcons();

            settingBar.startAnimation(AnimationUtils.loadAnimation(
                    ShowActivityV2.this, R.anim.menu_right_in));
            settingBar.setVisibility(View.VISIBLE);

            // Pushes the info bar below the status bar: ceil(density * 25) - 3 px. For example,
            // density 2.0 gives 47 and density 1.5 gives 35.
            if (!barsVisible) {
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) infoBar.getLayoutParams();
                param.topMargin = (int) Math.ceil(getResources().getDisplayMetrics().density * 25)
                        - 3;
                infoBar.setLayoutParams(param);
            }

            infoBar.startAnimation(AnimationUtils.loadAnimation(
                    ShowActivityV2.this, R.anim.top_menu_show));
            infoBar.setVisibility(View.VISIBLE);

            barsVisible = true;
        }
    }

    /**
     * Cancels the countdown so it cannot fire after the bars are gone, then goes back to
     * fullscreen. The visibility is set before each hide animation starts.
     */
    final void hideBars() {
        if (barsVisible) {
            cancelAutoHideTimer();
            enterFullscreen();

            progressBarLayout.setVisibility(View.GONE);
            progressBarLayout.startAnimation(AnimationUtils.loadAnimation(
                    ShowActivityV2.this, R.anim.bottom_menu_hide));

            settingBar.setVisibility(View.GONE);
            settingBar.startAnimation(AnimationUtils.loadAnimation(
                    ShowActivityV2.this, R.anim.menu_right_out));

            infoBar.setVisibility(View.GONE);
            infoBar.startAnimation(AnimationUtils.loadAnimation(
                    ShowActivityV2.this, R.anim.top_menu_hide));

            barsVisible = false;
        }
    }

    final void cancelAutoHideTimer() {
        if (autoHideTimer != null) {
            autoHideTimer.cancel();
        }
    }

    private void updateSlideAndDivideIcons() {
        updateSlideDirectionIcon();
        updateDivideIcon();
    }

    /**
     * Unlike showBars and hideBars, this flips each bar on its own isShown state and leaves the
     * auto-hide timer alone.
     */
    final void toggleBarsFromTap() {
        if (barsVisible) {
            enterFullscreen();
        } else {
            exitFullscreen();
        }
        barsVisible = !barsVisible;
        if (progressBarLayout.isShown()) {
            progressBarLayout.setVisibility(View.GONE);
        } else {
            indexInfo.setText(getString(R.string.index_info, reader.currentPage + 1, reader.getPageCount()));
            pageSeekBar.setMax(reader.getPageCount() - 1);
            pageSeekBar.setProgress(reader.currentPage);
            progressBarLayout.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.bottom_menu_show));
            progressBarLayout.setVisibility(View.VISIBLE);
        }

        if (settingBar.isShown()) {
            settingBar.setVisibility(View.GONE);
        } else {
            settingBar.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.menu_right_in));
            settingBar.setVisibility(View.VISIBLE);
        }

        if (infoBar.isShown()) {
            infoBar.setVisibility(View.GONE);
        } else {
            // barsVisible has already been flipped, so true here means the bars are being shown
            // and the status bar is back.
            if (barsVisible) {
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) infoBar.getLayoutParams();
                param.topMargin = (int) Math.ceil(getResources().getDisplayMetrics().density * 25)
                        - 3;
                infoBar.setLayoutParams(param);
            }

            infoBar.startAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.top_menu_show));
            infoBar.setVisibility(View.VISIBLE);
        }
    }

    private void updateRotateIcon() {
        if (AppConfig.landscape) {
            btnRotate.setImageResource(R.drawable.btn_portscreen);
        } else {
            btnRotate.setImageResource(R.drawable.btn_landscreen);
        }
    }

    /**
     * 切换翻页方向
     */
    protected void toggleSlideDirection() {
        // Flips AppConfig.slideToRight, updates the icon and shows a centered toast. Split pages
        // are only rebuilt when a divide mode is active.
        if (AppConfig.slideToRight) {
            AppConfig.slideToRight = false;
            settings.setSlideToRight(AppConfig.slideToRight);
            btnSlideDirection.setImageResource(R.drawable.btn_slide_direction_left);
            Toast toast3 = Toast.makeText(getApplicationContext(), R.string.prompt_change_to_right_nail,
                    Toast.LENGTH_SHORT);
            toast3.setGravity(Gravity.CENTER, 0, 0);
            toast3.show();
        } else {
            AppConfig.slideToRight = true;
            settings.setSlideToRight(AppConfig.defaultSlideToRight);
            btnSlideDirection.setImageResource(R.drawable.btn_slide_direction_right);
            Toast toast4 = Toast.makeText(getApplicationContext(), R.string.prompt_change_to_lef_nail,
                    Toast.LENGTH_SHORT);
            toast4.setGravity(Gravity.CENTER, 0, 0);
            toast4.show();
        }

        if (AppConfig.divMode != 0) {
            reader.onDirectionChanged();
        }
    }

    /**
     * 切换分割模式：不分割，自动分割，强制分割
     */
    protected void cycleDivideMode() {
        // Cycles 0, 1, 2, then back to 0, saving the new value in settings each time. The page is
        // redrawn even if divMode held another value and was left unchanged.
        switch(AppConfig.divMode) {
            case 0: // currentDivMode == 0 means nodiv, so we should turn to autodiv
                AppConfig.divMode = 1;
                settings.setDivMode(AppConfig.divMode);
                btnDivide.setImageResource(R.drawable.btn_auto_div);
                Toast toast5 = Toast.makeText(getApplicationContext(), R.string.prompt_auto_div_mode,
                        Toast.LENGTH_SHORT);
                toast5.setGravity(Gravity.CENTER, 0, 0);
                toast5.show();
                break;
            case 1: // currentDivMode == 1 means autodiv, so we should turn to force div
                AppConfig.divMode = 2;
                settings.setDivMode(AppConfig.divMode);
                btnDivide.setImageResource(R.drawable.btn_force_div);
                Toast toast6 = Toast.makeText(getApplicationContext(), R.string.prompt_force_div_mode,
                        Toast.LENGTH_SHORT);
                toast6.setGravity(Gravity.CENTER, 0, 0);
                toast6.show();
                break;
            case 2: // currentDivMode == 2 means force div, so we should turn to no div
                AppConfig.divMode = 0;
                settings.setDivMode(AppConfig.divMode);
                btnDivide.setImageResource(R.drawable.btn_no_div);
                Toast toast2 = Toast.makeText(getApplicationContext(), R.string.prompt_no_div_mode,
                        Toast.LENGTH_SHORT);
                toast2.setGravity(Gravity.CENTER, 0, 0);
                toast2.show();
                break;
        }
        refreshPage();
    }

    /**
     * Requires a network connection. Without a session, login runs through WeiboAuthCallback.
     * Otherwise the share dialog opens directly.
     */
    protected void shareToWeibo() {
        ComicKongApp.log("ShowActivityV2 in shareToWeibo");

        if (!NetworkUtils.isConnected(ShowActivityV2.this)) {
            Toast.makeText(ShowActivityV2.this, R.string.no_netlink, Toast.LENGTH_SHORT).show();
        } else {
            weiboApi = net.a.a.a.a.a_2.b(getApplicationContext());
            if (!weiboApi.a()) { // 如果没有登录，请先登录
                weiboSdk = b_2.a(APP_KEY, REDIRECT_URL);
                weiboSdk.a(ShowActivityV2.this, new WeiboAuthCallback(this));
            } else { // 如果已经登录
                showShareWeiboDialog();
            }
        }
    }

    /**
     * Needs bookData to be set, and passes the current imageLoader to the reader. initImageLoader
     * must therefore have run for the reader to get a non-null loader.
     */
    public void initNetAdapter() {
        if (bookData.pages == null) {
            returnToCallerPage(NO_PICTURE_EXIST);
            return;
        }

        if (bookData.pages.size() == 0) {
            returnToCallerPage(NO_PICTURE_IN_FOLDER);
        }

        ComicKongApp.log("ShowActivityV2 initNetAdapter ");

        reader.load(mode, bookData, imageLoader);
        reader.initNet();
    }

    /**
     * The loader is sized by the longer screen side, so 1080x1920 gives 1920. The disk cache it is
     * given is built with caching disabled.
     */
    public void initImageLoader() {
        int maxDimension = (AppConfig.screenHeight > AppConfig.screenWidth) ?
                AppConfig.screenHeight : AppConfig
                .screenWidth;

        imageLoader = new BookImageLoader(this, maxDimension);
        CacheOptions options = new CacheOptions("http");
        options.cacheEnabled = false;
        imageLoader.configure(DiskCacheFactory.create(this, options));
        imageLoader.configure(AppConfig.imageLoaderConfig);
        imageLoader.configure(false);
    }

    /**
     * CountDownTimer.start counts the full duration again from now, so each call pushes the
     * auto-hide back. Nothing happens before the first startAutoHideTimer call.
     */
    protected void restartAutoHideTimer() {
        if (autoHideTimer != null) {
            autoHideTimer.cancel();
            autoHideTimer.start();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (this.getResources().getConfiguration().orientation != Configuration
                .ORIENTATION_LANDSCAPE) {
            int i = this.getResources().getConfiguration().orientation;
        }
    }

    /**
     * Every stop ends the activity, so coming back creates it again. For file books a LoadBookTask
     * is started first, and episodes skip it through the static episodeMode flag.
     */
    @Override
    protected void onStop() {
        stopped = true;
        if (!episodeMode) {
            startBookLoadTask();
        }
        pauseReader();
        super.onStop();
        finish();
    }

    /**
     * requestWindowFeature has to come before setContentView. The window starts in fullscreen,
     * which matches barsVisible starting false in initViews.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ComicKongApp.log("ShowActivityV2  in onCreate --------------------");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.gallery_page_1);

        initViews();
    }

    /**
     * Pauses image loading while the activity is in the background, and onResume resumes it.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (imageLoader != null) {
            imageLoader.setPaused(true);
        }

        com.umeng.a.a_2.a(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        stopped = false;

        if (imageLoader != null) {
            imageLoader.setPaused(false);
        }

        ComicKongApp.log("ShowActivityV2 onResume ");

        com.umeng.a.a_2.b(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Field initializers run before onCreate, so this handler already exists when initReader
     * passes it to ReaderController.
     */
    Handler pageHandler = new PageHandler(this);

    /**
     * Mode values: 3 is not used, and episode mode is 4.
     */
    public static final int FLAG_FILE_MODE = 0;
    public static final int FLAG_ZIP_MODE = 1;
    public static final int FLAG_RAR_MODE = 2;
    public static final int FLAG_EPISODE_MODE = 4;

    //error type
    public static final int NO_PICTURE_EXIST = 1;
    public static final int NO_PICTURE_IN_FOLDER = 2;
    public static final int NO_PICTURE_IN_PACK = 3;

    /**
     * Milliseconds the bars stay up before the auto-hide timer fires.
     */
    private static final int SHOW_TIME = 4000;

    /**
     * Set in onStop and cleared in onResume.
     */
    boolean stopped = false;
}
