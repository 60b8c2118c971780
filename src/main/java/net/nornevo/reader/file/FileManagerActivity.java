/*
 * Browses device storage folders in a list so the user can open comic archives in the reader, view
 * folder or archive statistics, and import archives into the comic library one at a time or in a
 * multi-select mode. Navigation goes through navigateTo, which records the previous directory,
 * starts a DirectoryScanner on currentDir and leaves select mode. Scanner and info results come
 * back as messages on the activity's Handler; showScanResult rebuilds items from folders then
 * files and installs a fresh adapter. Imports run in ImportTask, which skips sources already
 * stored, saves a Comic with a generated or default cover, and broadcasts two actions when
 * anything was saved. Scan and search threads are created under scanLock and cancelled before each
 * new scan and in onDestroy.
 */
package net.nornevo.reader.file;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.nornevo.reader.ComicCoverLoader;
import net.nornevo.reader.R;
import net.nornevo.reader.ThemeActivity;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.database.ComicQueries;
import net.nornevo.reader.database.MetaComicDao;
import net.nornevo.reader.file.archive.ArchiveFile;
import net.nornevo.reader.model.Comic;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.ui.PageTipView;
import net.nornevo.reader.utils.AppConstants;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.StorageUtils;

/**
 * The popup layout and the info dialog layout are both inflated with a null parent, which this
 * annotation silences lint about.
 */
@SuppressLint("InflateParams")
public class FileManagerActivity extends ThemeActivity implements OnClickListener{

    private TextView emptyText;
    /**
     * Backing list handed to every adapter: folders first, then files. It is rebuilt under
     * listLock in showScanResult and emptied by clearList.
     */
    private ArrayList<FileItem> items = new ArrayList<FileItem>();
    /**
     * Assigned the ScanResult's own list objects, so the clear() calls in stopAll and stopScanner
     * empty those lists too.
     */
    private List<FileItem> folders = new ArrayList<FileItem>();
    private List<FileItem> files = new ArrayList<FileItem>();
    private Context context;
    private Button pathButton; // 浏览路径
    private TextView upLevelButton; // 返回上级目录
    private ListView fileList;
    private FileListAdapter adapter = null;
    /**
     * Set by startSearch and cancelled and nulled by stopAll, both while holding scanLock.
     */
    private EpisodeSearchThread searcher = null;
    private PageTipView tipView;
    private ViewAnimator viewAnimator;


    private String currentPath; // 当前路径
    /**
     * initPaths replaces this before its first navigateTo, so that call finds the directory equal
     * and leaves lastFile null.
     */
    private File currentDir = new File(""); // 当前目录
    /**
     * Written by navigateTo just before currentDir changes; showScanResult passes it to selectFile
     * to scroll back to the folder just left.
     */
    private File lastFile; // 上一次操作的文件夹
    /**
     * Set by the long-click listener. The dialog actions read this field rather than the row, so
     * they act on the most recently long-pressed entry.
     */
    private File longClickedFile = new File(""); // 长按点击的文件
    /**
     * Static, so it is one lock for every instance of this activity.
     */
    private static final Object scanLock = new Object(); // 扫描锁
    private DirectoryScanner scanner; // 扫描器

    /**
     * Only 250 and 251 are ever assigned. Item taps toggle selection in 251 and navigate or open
     * in 250, and long presses are ignored in 251.
     */
    private int mode = 250; // 当前列表模式，250 普通，251 选择

    private View multiSelectPanel; // 批量操作面板
    private TextView multiSelectButton; // 选择状态按钮
    private TextView importButton; // 导入按钮

    private View folderView; // 文件夹区域
    private static final String EXT_ZIP = "zip";
    private static final String EXT_CBZ = "cbz";
    private static final String EXT_RAR = "rar";
    private static final String EXT_CBR = "cbr";

    /**
     * Returns the text after the last '/', or the whole string if there is none.
     * "/sdcard/nornevo/a.cbz" gives "a.cbz", and "a.cbz" stays "a.cbz".
     */
    public static String getFileName(String pathandname) {
        int start = pathandname.lastIndexOf("/");
        return pathandname.substring(start + 1);
    }

    /**
     * Posted with runOnUiThread from refreshList, so notifyDataSetChanged runs on the UI thread
     * even when clearList is reached from another thread.
     */
    private Runnable refreshRunnable = new Runnable() {
        public void run() {
                adapter.notifyDataSetChanged();
        }
    };

    private Object listLock = new Object();

    /**
     * Created lazily by showScanDialog and set back to null by dismissScanDialog, so the next show
     * builds a fresh dialog and cancel listener.
     */
    private ProgressDialog scanDialog = null;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2003:
                    if (msg.obj != null) {
                        // A message without an obj is ignored; otherwise the obj must be a
                        // ScanResult or the cast throws.
                        showScanResult((ScanResult) msg.obj);
                    }
                    break;
                case 2004:
                    showScanDialog();
                    break;
                // Besides showing the result, this case dismisses the progress dialog first and
                // then switches the list into select mode.
                case 2005:
                    dismissScanDialog();
                    if (msg.obj != null) {
                        showScanResult((ScanResult) msg.obj);
                        enterSelectMode();
                    }
                    break;
                // Sent by InfoThread.sendResult. There is no break, so control falls into default,
                // which only breaks.
                case 2012 :
                    showFileInfo((FolderStats)msg.obj);
                default:
                    break;
            }
        }
    };

    /**
     * Starts a new thread per call. The result comes back as message 2012 on the given handler;
     * the activity passes its own handler so showFileInfo runs on the UI thread.
     */
    private static void loadInfo(final String path, final Handler handler){
        // 直接开启线程去加载文件中的信息
        new InfoThread(path, handler).start();

    }

    /**
     * Fills one FolderStats per run. Each branch of run that returns normally sends exactly one
     * message.
     */
    private static class InfoThread extends Thread{

        private String path;
        private Handler handler;

        public InfoThread(String path, Handler handler) {
            this.path = path;
            this.handler = handler;
        }

        @Override
        public void run(){
            FolderStats info = new FolderStats();
            // position is set to 1 for an empty path and 2 for a path that does not exist;
            // showFileInfo treats any position above zero as a failure and shows a toast.
            if (TextUtils.isEmpty(path)){
                info.position =1;
                sendResult(info);
            } else {
                info.label = FileManagerActivity.getFileName(path);
                File file = new File(path);
                if (!file.exists()){
                    info.position = 2;
                    sendResult(info);
                    return;
                }
                // rank tells showFileInfo what to show: 1 for a directory with counts from
                // EpisodeSearchThread.countEntries, 2 for a file with a media extension and its
                // entry count, 0 for any other file.
                if (file.isDirectory()){
                    File f = new File(path);
                    info.rank = 1;
                    EpisodeSearchThread.countEntries(f, info);
                    sendResult(info);
                } else {
                    info.rank = 0;
                    info.totalSize = fileSize(file);
                    if (EpisodeSearchThread.hasMediaExtension(path)) {
                        info.rank = 2;
                        ArchiveFile zipFile = new ArchiveFile(path);
                        // The boolean result is not checked, so getCount runs whether or not the
                        // archive is reported as supported.
                        zipFile.isSupported();
                        info.fileCount = zipFile.getCount();
                    }
                    sendResult(info);
                }
            }

        }

        private long fileSize(File file){
            return file.length();
        }

        private void sendResult(FolderStats info){
            // Packs the stats as obj into a message with what 2012 and queues it on the handler's
            // thread.
            handler.obtainMessage(2012, info).sendToTarget();
        }

    }

    // Adapter点击事件
    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FileListAdapter adapter = (FileListAdapter) parent.getAdapter();
            if (adapter != null) {
                String path = ((FileItem) adapter.getItem(position)).getPath();
                File newSave = new File(path);
                if (mode == 251) {
                    adapter.toggleItem(position);
                    updateImportButton();
                } else {
                    if (newSave != null) {
                        if (newSave.isDirectory()) {
                            navigateTo(newSave);
                        } else if(AppConstants.isZipFile(path) || AppConstants.isArchiveFile(path)){
                            openFile(newSave);
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for adapters, dialogs and ImportTask, which all need a Context.
        context = this;
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_file_manager);
        // Views must exist before initPaths, which tags and enables the storage buttons and may
        // call navigateTo, which touches the list.
        initViews();
        initPaths();
        applyTheme();
    }

    private void initViews() {
        emptyText = (TextView) findViewById(R.id.empty_text);
        pathButton = (Button) findViewById(R.id.btn_fl_path);
        pathButton.setOnClickListener(this);
        upLevelButton = (TextView) findViewById(R.id.btn_fl_uplevel);
        upLevelButton.setOnClickListener(this);
        fileList = (ListView) findViewById(R.id.file_list);

        // Binds the still empty items list so the ListView has an adapter before the first scan
        // result arrives.
        initAdapter();
        multiSelectPanel = findViewById(R.id.multi_select_panel);
        folderView = findViewById(R.id.show_folder_view);
        multiSelectButton = (TextView) findViewById(R.id.btn_multi_select);
        multiSelectButton.setOnClickListener(this);
        importButton = (TextView) findViewById(R.id.btn_into_lib);
        importButton.setOnClickListener(this);
        // Shown while the path popup is open and hidden again by the popup's dismiss listener.
        fileListShadow = (View)findViewById(R.id.file_list_shadow_view);
        tipView = (PageTipView)findViewById(R.id.file_manager_tip);
        // 目录的两个按钮
        insideButton = findViewById(R.id.btn_inside);
        insideButton.setOnClickListener(this);
        sdcardButton = findViewById(R.id.btn_sdcard);
        sdcardButton.setOnClickListener(this);

        // Child 0 holds the list and child 1 the empty state; showScanResult switches between
        // them.
        viewAnimator = (ViewAnimator)findViewById(R.id.file_show_if_empty);
    }

    private View insideButton;
    private View sdcardButton;
    /**
     * Picks the start folder on primary external storage and tags both storage buttons with the
     * folder each should open.
     */
    private void initPaths(){
        // inside
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            // init scan path;
            String defaultPath = path + File.separator + "nornevo";
            // Falls back to the storage root, e.g. "/storage/emulated/0/nornevo" missing means the
            // list starts at "/storage/emulated/0".
            if (!new File(defaultPath).exists()){
                defaultPath = path;
            }
            currentPath = defaultPath;
            currentDir = new File(defaultPath);
            navigateTo(currentDir);

            // onClick reads this tag back as the path to open when the internal button is tapped.
            insideButton.setTag(defaultPath);
            insideButton.setSelected(true);
        } else {
            // Without mounted storage no initial navigateTo runs, and currentDir stays the
            // empty-path File.
            insideButton.setEnabled(false);
        }

        // sd card
        String basePath = StorageUtils.getExternalSdCardPath(this);
        // An empty or null path from StorageUtils means no removable card was found, and the
        // button is disabled.
        if (!TextUtils.isEmpty(basePath)) {
            // Folders are tried in this order: <card>/nornevo, then
            // <card>/Android/data/net.nornevo.reader/nornevo, then /mnt/sdcard/nornevo. Each is
            // created if absent, and the first that exists or can be made wins. If all three fail,
            // the SD card button is disabled.
            String appPath = basePath + File.separator + "nornevo";
            File file = new File(appPath);
            if (!file.exists()){
                if (!file.mkdirs()){
                    // SdCard not exists or can't read
                    // 拼装路径
                    appPath = basePath +"/Android/data/net.nornevo.reader" + File.separator + "nornevo";
                    file = new File(appPath);
                    if(!file.exists()){
                        if (!file.mkdirs()){
                            appPath = "/mnt/sdcard" + File.separator + "nornevo";
                            file = new File(appPath);
                            if (!file.exists()){
                                if (!file.mkdirs()){
                                    // totally can't read
                                    sdcardButton.setEnabled(false);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            // If the chosen folder's parent reports the same total and usable space as primary
            // external storage, it is treated as the same volume and the SD button is disabled
            // instead of tagged.
            if (file.getParentFile().getTotalSpace() == Environment.getExternalStorageDirectory().getTotalSpace()
                    && file.getParentFile().getUsableSpace() == Environment.getExternalStorageDirectory().getUsableSpace()){
                sdcardButton.setEnabled(false);
            }else {
                // The tag is the parent of the chosen nornevo folder, e.g. "<card>" for the first
                // candidate or ".../Android/data/net.nornevo.reader" for the second; onClick
                // navigates there.
                sdcardButton.setTag(file.getParent());
            }

        } else {
            sdcardButton.setEnabled(false);
        }
    }

    /**
     * The two storage buttons act only when not already selected, so tapping the selected one does
     * not rescan; choosing one clears the selection on the other.
     */
    public void onClick(View v) {
        if (pathButton == v) {
            fileListShadow.setVisibility(View.VISIBLE);
            togglePopup();
        } else if (upLevelButton == v) {
            goUp();
        } else if (multiSelectButton == v) {
            // Logs an analytics event before toggling selection.
            MobclickAgent.onEvent(getApplicationContext(), "pushSelectAll");
            toggleSelectAll();
        } else if (importButton == v) {
            MobclickAgent.onEvent(getApplicationContext(), "pushImport");
            importSelected();
        } else if (insideButton == v){
            if (!insideButton.isSelected()){
                currentPath = (String) v.getTag();
                currentDir = new File(currentPath);
                navigateTo(currentDir);

                insideButton.setSelected(true);
                sdcardButton.setSelected(false);
            }
        } else if (sdcardButton == v){
            if (!sdcardButton.isSelected()){
                currentPath = (String) v.getTag();
                currentDir = new File(currentPath);
                navigateTo(currentDir);

                sdcardButton.setSelected(true);
                insideButton.setSelected(false);
            }
        }
    }

    // 初始化
    private void initAdapter() {
        // The adapter receives the shared items list, so later changes to items show up after
        // notifyDataSetChanged.
        adapter = new FileListAdapter(context);
        adapter.setItems(items, fileList.hasTextFilter());
        fileList.setAdapter(adapter);
    }

    // 全选
    private void toggleSelectAll() {
        // The button label is the only record of whether everything is selected; exitSelectMode
        // and the back key reset it to btn_all_sel.
        if (multiSelectButton.getText().equals(getString(R.string.btn_all_unsel))) {
            ((FileListAdapter) fileList.getAdapter()).deselectAll();
            updateImportButton();
            multiSelectButton.setText(R.string.btn_all_sel);
        } else {
            multiSelectButton.setText(R.string.btn_all_unsel);
            ((FileListAdapter) fileList.getAdapter()).selectAll();
            updateImportButton();
        }
    }

    // 刷新适配器
    private void refreshList() {
        // Before initAdapter has run there is nothing to notify, so the refresh is skipped.
        if (adapter == null) {
        } else {
            runOnUiThread(refreshRunnable);
        }
    }

    // 开始扫描
    private void startScan() {
        // stopScanner also clears folders, files and items, so the list is empty until the new
        // scanner reports.
        stopScanner();
        synchronized (scanLock) {
            scanner = new DirectoryScanner(currentDir, this, handler);
            if (scanner != null) {
                scanner.start();
            }
        }
    }

    // 显示扫描结果
    private void showScanResult(ScanResult result) {
        // The scan that produced this result has finished, so the reference is dropped;
        // stopScanner then has nothing to cancel.
        scanner = null;
        folders = result.folders;
        files = result.files;
        // When both lists are empty or null only the empty-state child is shown; the adapter, path
        // button and listeners are left as they were.
        if ((folders != null && !folders.isEmpty()) || (files != null && !files.isEmpty())){
            viewAnimator.setDisplayedChild(0);
            // A new adapter is built for each result instead of notifying the old one, which also
            // resets its selection state.
            adapter = new FileListAdapter(context);
            synchronized (listLock) {
                items.ensureCapacity(folders.size() + files.size());
                items.clear();
                items.addAll(folders);
                items.addAll(files);
            }
            adapter.setItems(items, fileList.hasTextFilter());
            fileList.setAdapter(adapter);
            // currentPath is brought in line with currentDir only here and in the storage button
            // handlers.
            currentPath = currentDir.getPath();
            pathButton.setText(currentPath);

            fileList.setOnItemClickListener(itemClickListener);

            // Builds a two-action dialog: Browse and Info for a directory, Import and Info for a
            // file. The listener returns true only when the dialog was shown.
            fileList.setOnItemLongClickListener(new OnItemLongClickListener() {

                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            if (mode == 251) {// 选择模式不允许长按
                                // Returning false leaves the long press unconsumed, so select mode
                                // has no dialog.
                                return false;
                            } else {// 正常模式支持长按
                                FileListAdapter adapter = (FileListAdapter) fileList.getAdapter();
                                if (adapter != null) {
                                    String pathInfo = ((FileItem) adapter.getItem(position)).getPath();
                                    longClickedFile = new File(pathInfo);
                                    FileItem item = (FileItem) adapter.getItem(position);
                                    File f = new File(item.getPath());
                                    final AlertDialog dialog = new AlertDialog.Builder(context).create();
                                    dialog.setCanceledOnTouchOutside(true);
                                    if (!isFinishing()) {
                                        dialog.show();
                                        // The custom layout replaces the dialog's content after
                                        // show(), and the two TextViews are then looked up inside
                                        // it.
                                        dialog.setContentView(R.layout.file_manager_long_click_pop);
                                        TextView firstMessage = (TextView) dialog.findViewById(R.id.textView_first_message);
                                        TextView secondMessage = (TextView) dialog.findViewById(R.id.textView_second_message);
                                        if (f != null) {
                                            if (f.isDirectory()) {
                                                firstMessage.setText(R.string.menu_browse);
                                                firstMessage.setOnClickListener(new OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        if (longClickedFile != null){
                                                            if (longClickedFile.isDirectory()){
                                                                navigateTo(longClickedFile);
                                                            }
                                                        }
                                                        dialog.cancel();
                                                    }
                                                });
                                                secondMessage.setText(R.string.menu_info);
                                                secondMessage.setOnClickListener(new OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        showInfo(longClickedFile);
                                                        dialog.cancel();
                                                    }
                                                });
                                            } else {
                                                firstMessage.setText(R.string.menu_import);
                                                firstMessage.setOnClickListener(new OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        // The dialog stays open while the import runs and is
                                                        // cancelled from the callback once ImportTask
                                                        // finishes.
                                                        new ImportTask(longClickedFile.getAbsolutePath(), new DoneCallback() {
                                                            @Override
                                                            public void onDone() {
                                                                dialog.cancel();
                                                            }
                                                        }).execute();
                                                    }
                                                });
                                                secondMessage.setText(R.string.menu_info);
                                                secondMessage.setOnClickListener(new OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        showInfo(longClickedFile);
                                                        dialog.cancel();
                                                    }
                                                });
                                            }
                                        }
                                        if (!isFinishing()) {
                                            dialog.show();
                                        }
                                        return true;
                                    }
                                }
                                return false;
                            }
                        }

                    });

            fileList.setTextFilterEnabled(true);

            if (items.isEmpty() && mode == 251) {
                exitSelectMode();
            }

            // lastFile is the directory shown before. After going up from /sdcard/nornevo to
            // /sdcard, the list scrolls to the "nornevo" entry.
            selectFile(lastFile);
            if (folders.isEmpty() && files.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
            }else {
                if (emptyText != null)
                    emptyText.setVisibility(View.GONE);
            }

        } else {
            viewAnimator.setDisplayedChild(1);
        }

    }

    private void openFile(final File file){
        // The archive is imported before the reader opens. onDone runs even when the source was
        // already stored or nothing was saved, so the reader still starts.
        ImportTask task = new ImportTask(file.getAbsolutePath(), new DoneCallback() {
            public void onDone() {
                Intent intent = new Intent(FileManagerActivity.this, Reader.class);
                // The reader gets an Episode whose only set field here is the local path of the
                // archive.
                Episode episode = new Episode();
                episode.localPath = file.getAbsolutePath();
                intent.putExtra("episode", episode);
                startActivity(intent);
            }
        });
        task.execute();
    }

    // 批量导入
    private void importSelected() {
        if (adapter != null) {
            final ArrayList<String> fileSets = adapter.getSelectedPaths();
            ImportTask task = new ImportTask(fileSets, new DoneCallback() {
                public void onDone() {
                    exitSelectMode();
                }
            });
            task.execute();
        }
    }

    // 选择文件
    private void selectFile(File file) {
        // Matches by name only and stops at the first hit; for lastFile "/sdcard/nornevo" it
        // scrolls to the first row named "nornevo".
        FileListAdapter adapter = (FileListAdapter) fileList.getAdapter();
        if (file == null || adapter == null) {
            return;
        }
        String fileName = file.getName();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            String itemName = ((FileItem) adapter.getItem(i)).getName();
            if (itemName.equals(fileName)) {
                fileList.setSelection(i);
                return;
            }
        }
    }

    // 更新导入按钮
    private void updateImportButton() {
        // The import button is enabled exactly when the adapter reports at least one selected row.
        if (fileList.getAdapter() == null) {
            return;
        } else {
            FileListAdapter adapter = (FileListAdapter) fileList.getAdapter();
            if (adapter != null) {
                if (adapter.hasSelection()) {
                    importButton.setEnabled(true);
                } else {
                    importButton.setEnabled(false);
                }
            }
        }
    }

    // 判断根目录
    private boolean isRootPath(String path) {
        return TextUtils.isEmpty("/");
    }

    // 返回上一级
    private boolean goUp() {
        boolean goUpEnabled = false;
        if (!isRootPath(currentDir.getPath())) {
            // At the top of the tree getParentFile() returns null, so goUp returns false and the
            // back key then finishes the activity.
            if (currentDir != null && currentDir.getParentFile() != null) {
                navigateTo(currentDir.getParentFile());
                goUpEnabled = true;
            }
        }
        return goUpEnabled;
    }

    // 导航到某个目录
    private void navigateTo(File newDir) {
        // A null directory closes the activity instead of navigating.
        if (newDir == null) {
            finish();
        } else {
            // Re-navigating to the same directory only rescans and leaves lastFile unchanged, so
            // the scroll target stays the one from the previous move.
            if (newDir.equals(this.currentDir)) {
                startScan();
            } else {
                lastFile = this.currentDir;
                this.currentDir = newDir;
                startScan();
            }
            // exitSelectMode calls startScan again, which cancels the scanner just started and
            // starts a replacement.
            if (mode == 251) {
                exitSelectMode();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In select mode Back restores the buttons, leaves select mode and rescans the same
        // folder. Otherwise it stops any search and goes up one level, finishing the activity when
        // there is no parent.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mode == 251) {
                tipView.setVisibility(View.GONE);
                multiSelectButton.setEnabled(true);
                importButton.setClickable(true);
                multiSelectButton.setText(R.string.btn_all_sel);
                exitSelectMode();
                navigateTo(currentDir);
            } else {
                stopAll();
                if (!goUp()) {
                    finish();
                    return false;
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 显示扫描进度
    private void showScanDialog() {
        if (!isFinishing()) {
            // The dialog is cancellable; cancelling it calls navigateTo on the current directory,
            // which stops the running scanner and starts a new one.
            if (scanDialog == null) {
                scanDialog = ProgressDialog.show(FileManagerActivity.this, null, null);
                scanDialog.setCancelable(true);
                scanDialog.setContentView(R.layout.dialog_scanning);
                scanDialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        navigateTo(currentDir);
                    }
                });
            }
            if (!isFinishing()) {
                if (scanDialog != null) {
                    // Any exception from show() is printed and swallowed so the activity keeps
                    // running.
                    try {
                        scanDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // 隐藏扫描进度
    private void dismissScanDialog() {
        if (scanDialog != null) {
            scanDialog.dismiss();
            scanDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the progress dialog and cancels both the search thread and the directory
        // scanner so neither keeps posting to this activity's handler.
        dismissScanDialog();
        stopAll();
        stopScanner();
    }

    // 进入选择模式
    private void enterSelectMode() {
        // The storage folder buttons are hidden and the batch panel is shown. With an empty list
        // the tip appears and both batch buttons are disabled.
        folderView.setVisibility(View.GONE);
        mode = 251;
        multiSelectPanel.setVisibility(View.VISIBLE);
        if (fileList.getAdapter() != null) {
            ((FileListAdapter) fileList.getAdapter()).setMode(251);
            if (fileList.getAdapter().getCount()==0){
                tipView.setVisibility(View.VISIBLE);
                multiSelectButton.setEnabled(false);
                importButton.setEnabled(false);
            }
        }
    }

    // 离开选择模式
    private void exitSelectMode() {
        // Puts the adapter back into mode 250, clears its selection and disables import, then
        // starts a new scan of currentDir.
        folderView.setVisibility(View.VISIBLE);
        multiSelectButton.setText(R.string.btn_all_sel);
        if (fileList.getAdapter() != null) {
            ((FileListAdapter) fileList.getAdapter()).setMode(250);
            ((FileListAdapter) fileList.getAdapter()).deselectAll();
        }
        importButton.setEnabled(false);
        mode = 250;
        multiSelectPanel.setVisibility(View.GONE);

        startScan();
    }

    // 搜寻文件
    private void startSearch(File dir) {
        // A null directory is ignored. Otherwise any running search is cancelled and a new
        // EpisodeSearchThread is started over the archive extensions from AppConstants.
        if (dir != null) {
            stopAll();

            ArrayList<String> exts = new ArrayList<String>();
            exts.addAll(Arrays.asList(AppConstants.ARCHIVE_EXTENSIONS));

            synchronized (scanLock) {
                searcher = new EpisodeSearchThread(dir, this, handler, exts, true);
                searcher.start();
            }
        }
    }

    // 使取消所有进程正常结束
    private void stopAll() {

        // Cancels only the search thread; the directory scanner is handled separately by
        // stopScanner.
        synchronized (scanLock) {
            if (searcher != null) {
                if (searcher.isAlive()) {
                    searcher.cancel();
                }
                searcher = null;
            }
        }

        dismissScanDialog();
        folders.clear();
        files.clear();
        if (emptyText != null) {
            emptyText.setVisibility(View.GONE);
        }

        if (fileList != null) {
            clearList();
        }
    }

    // 清空listview
    private synchronized void clearList() {
        // Empties the shared list and any text filter, then queues a UI-thread refresh so the list
        // shows no rows.
        items.clear();
        fileList.clearTextFilter();
        refreshList();
    }

    // 停止扫描
    private void stopScanner() {
        if (scanner != null) {
            // Locks on the scanner object itself rather than scanLock while cancelling and
            // dropping it.
            synchronized (scanner) {
                if (scanner.isAlive()) {
                    scanner.cancel();
                }
                scanner = null;
            }
        }
        folders.clear();
        files.clear();
        if (emptyText != null) {
            emptyText.setVisibility(View.GONE);
        }

        if (fileList != null) {
            clearList();
        }
    }

    private PopupWindow popupWindow;
    /**
     * Index 0 is the app cache directory. Index 1 is the primary external storage root, or null
     * when storage is not mounted.
     */
    private String[] popupPaths;
    private View fileListShadow;
    // 打开popupWindow菜单
    private void togglePopup() {
        // The popup is built once and reused; onTouchEvent drops it, so the next toggle builds it
        // again.
        if (popupWindow == null) {
            popupPaths = new String[2];
            String[] popupNames = new String[popupPaths.length];
            popupPaths[0] = AppUtils.getCacheDir(context);
            popupNames[0] = getString(R.string.folder_default);
            setupPopup(popupNames);
        }
        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(findViewById(R.id.btn_fl_path), 0, 15);
        } else {
            popupWindow.dismiss();
        }
    }

    // popupWindow 点击事件 监听
    private void setupPopup(String[] names) {
        // Only a mounted external storage fills index 1; otherwise both index 1 and its name stay
        // null.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            popupPaths[1] = sdPath;
            names[1] = getString(R.string.folder_default_sd);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.file_manager_popwin, null);
        View btn = (View)findViewById(R.id.btn_fl_path);
        // The popup width is taken from the path button's width at the time the popup is built.
        popupWindow = new PopupWindow(layout, btn.getWidth() , LayoutParams.WRAP_CONTENT);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                fileListShadow.setVisibility(View.GONE);
            }
        });
        BitmapDrawable dw = new BitmapDrawable();
        popupWindow.setBackgroundDrawable(dw);
        View initDir = layout.findViewById(R.id.popwin_init_directory);
        View sdCardDir = layout.findViewById(R.id.popwin_sdcard_directory);

        initDir.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fileListShadow.setVisibility(View.GONE);
                File file = new File(popupPaths[0]);
                navigateTo(file);
                popupWindow.dismiss();
            }
        });
        sdCardDir.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fileListShadow.setVisibility(View.GONE);
                // With no external storage path the SD entry only closes the popup.
                if (popupPaths[1] == null) {
                    popupWindow.dismiss();
                    return;
                }
                File file = new File(popupPaths[1]);
                navigateTo(file);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity closes the popup and discards it.
        if (popupWindow  != null && popupWindow.isShowing()) {
          popupWindow.dismiss();
          popupWindow =null;

        }
        return super.onTouchEvent(event);
    }

    /**
     * Classifies by extension, ignoring case via Locale.ROOT: 1 for zip or cbz, 2 for rar or cbr,
     * 0 for a directory, -1 otherwise; ImportTask passes this to ComicCoverLoader.setSource.
     */
    private int getFileType(File file) {

        if (file.isFile()) {
            String fileName = file.getName();
            // For "Vol1.CBZ" the lowercased name "vol1.cbz" ends with "cbz", giving 1.
            if (fileName.toLowerCase(Locale.ROOT).endsWith(EXT_ZIP) || fileName.toLowerCase(Locale.ROOT).endsWith(EXT_CBZ)) {
                return 1;   // Zip
            } else if (fileName.toLowerCase(Locale.ROOT).endsWith(EXT_RAR) || fileName.toLowerCase(Locale.ROOT).endsWith(EXT_CBR)) {
                return 2;   // Rar
            }
        }else if (file.isDirectory()){
            return 0;   // 文件夹
        }
        return -1;
    }

    private void showInfo(File file){
        // Returns at once; the dialog appears when InfoThread's message reaches the handler.
        loadInfo(file.getAbsolutePath(), handler);

    }

    /**
     * Shows the stats from InfoThread: counts for a directory, the entry count for an archive, or
     * a toast when position marks a failure.
     */
    private void showFileInfo(FolderStats info){
            View layout = LayoutInflater.from(context).inflate(R.layout.file_manager_item_clicked_pop, null);
            final AlertDialog addDir_dialog = new AlertDialog.Builder(context).create();
            addDir_dialog.setCanceledOnTouchOutside(true);
            if (!isFinishing()){
                addDir_dialog.show();
                addDir_dialog.getWindow().setContentView(layout);
                TextView title = (TextView) layout.findViewById(R.id.file_clicked_title_dialog);
                TextView firstMessage = (TextView)layout.findViewById(R.id.directory_first_message);
                TextView imgCount = (TextView)layout.findViewById(R.id.directory_img_count);
                TextView folderCount = (TextView)layout.findViewById(R.id.directory_folder_count);
                TextView fileCount = (TextView)layout.findViewById(R.id.directory_file_count);
                TextView dialog_ok = (TextView)layout.findViewById(R.id.file_dialog_ok);
                RelativeLayout infoLayout = (RelativeLayout)layout.findViewById(R.id.file_directory_item_click_info);
                if (info.position > 0 ){
                    // The dialog was already shown above, so on failure it is closed right away
                    // and only the toast remains.
                    addDir_dialog.dismiss();
                    Toast.makeText(context, R.string.get_file_info_failed, Toast.LENGTH_SHORT).show();
                } else {
                    dialog_ok.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addDir_dialog.dismiss();
                        }
                    });
                    // Rank 0, a file without a media extension, matches no case, so the dialog
                    // shows its layout without filled-in text.
                    switch (info.rank) {
                        case 1:
                            firstMessage.setVisibility(View.GONE);
                            infoLayout.setVisibility(View.VISIBLE);
                            title.setText(getResources().getString(R.string.folder_detail_title, info.label));
                            imgCount.setText(getResources().getString(R.string.folder_info_img_count, info.mediaCount));
                            folderCount.setText(getResources().getString(R.string.folder_info_folder_count, info.folderCount));
                            fileCount.setText(getResources().getString(R.string.folder_info_file_count, info.fileCount));
                            break;
                        case 2:
                            firstMessage.setVisibility(View.VISIBLE);
                            infoLayout.setVisibility(View.GONE);
                            title.setText(getResources().getString(R.string.package_detail_title, info.label));
                            firstMessage.setText(getResources().getString(R.string.zip_info_detail, info.fileCount));
                            break;
                    }
                }
            }
    }


    // 扫描结果
    static class ScanResult {
        List<FileItem> folders;
        List<FileItem> files;
    }

    /**
     * Called from onPostExecute, so it runs on the UI thread after the import finishes.
     */
    private interface DoneCallback {
        void onDone();
    }

    /**
     * Shows a blocking progress dialog, saves each new archive as a Comic in the background, then
     * broadcasts and calls the callback on the UI thread.
     */
    private class ImportTask extends AsyncTask<Void, Void, Integer>{

        private ArrayList<String> paths;
        private DoneCallback callback;

        public ImportTask(ArrayList<String> filePaths, DoneCallback done){
            paths = filePaths;
            callback = done;
        }

        public ImportTask(String filePath, DoneCallback done){
            paths = new ArrayList<String>();
            paths.add(filePath);
            callback = done;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected Integer doInBackground(Void ... params) {
            int success = 0;
            // A null or empty list gives 0. Empty paths and sources already in the database are
            // skipped, and only regular files are saved, so a list of one new archive, one empty
            // string and one directory yields at most 1.
            if(paths != null && paths.size() > 0){
                for (String filePath : paths){
                    if (!TextUtils.isEmpty(filePath)){
                        Comic old = MetaComicDao.getComicIdBySource(context, filePath);
                        if (old != null){
                            continue;
                        }
                        Comic comic = new Comic();
                        comic.comicId = ComicQueries.nextMetaComicId(context);
                        File file = new File(filePath);

                        if(file.isFile()){
                            comic.sourceType = SourceType.UPLOAD;
                            comic.source = filePath;
                            comic.name = FileManagerActivity.getFileName(comic.source);
                            // The cover loader is a shared singleton: setSource points it at this
                            // archive, and a cover is generated only when it reports at least one
                            // page.
                            ComicCoverLoader.getInstance().setSource(getFileType(file), file);
                            if (ComicCoverLoader.getInstance().getPageCount() > 0) {
                                comic.coverPath = ComicCoverLoader.getInstance().generateCover(context, comic.comicId);
                            }
                            // Without a usable cover the shared default file is used, written once
                            // from the cover_default drawable if it does not exist yet.
                            if (AppUtils.isNullOrNotAvailable(comic.coverPath)) {
                                File cover = FileUtil.getDefaultCoverFile();
                                if (!FileUtil.getDefaultCoverFile().exists()) {
                                    BitmapDrawable coverBmp = (BitmapDrawable) getResources().getDrawable(R.drawable.cover_default);
                                    if (coverBmp.getBitmap() != null) {
                                        FileUtil.saveBitmap(coverBmp.getBitmap(), cover);
                                    }
                                }
                                comic.coverPath = cover.getAbsolutePath();
                            }
                            comic.timestamp = AppUtils.getCurrentTime();
                            // Only a successful save is counted toward the result.
                            if (MetaComicDao.saveComic(context, comic)){
                                success++;
                            }
                        }
                    }
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Integer result) {
            finishImport(result);
        }

        protected void finishImport(Integer result){
            // The two broadcasts go out only when at least one comic was saved; hideLoading and
            // the callback run in every case.
            if (result> 0) {
                sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED"));
                sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_EPISODE_FINISHED"));
            }
            hideLoading();
            callback.onDone();
        }
    }

    /**
     * In select mode this resets the batch buttons and re-navigates, which also leaves select
     * mode. Otherwise it runs an archive search over the current directory.
     */
    public void refresh() {
        MobclickAgent.onEvent(getApplicationContext(), "pushRefresh");
        if (mode == 251) {
            tipView.setVisibility(View.GONE);
            multiSelectButton.setEnabled(true);
            importButton.setEnabled(true);
            multiSelectButton.setText(R.string.btn_all_sel);
            navigateTo(currentDir);
        } else {
            startSearch(currentDir);
        }
    }

        /**
         * One non-cancellable dialog shared by all ImportTasks, created on first use and shown
         * again for each import.
         */
        private ProgressDialog loadingDialog;
        public void showLoading(){
            if(loadingDialog == null){
                loadingDialog = new ProgressDialog(context);
                loadingDialog.setCancelable(false);
                loadingDialog.setMessage("请稍候……");
            }
                loadingDialog.show();

        }
        public void hideLoading(){
                // An IllegalArgumentException from dismiss() is printed and swallowed.
                try{
                    if(loadingDialog != null && loadingDialog.isShowing()){
                        loadingDialog.dismiss();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
    }
}
