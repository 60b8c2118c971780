/*
 * Shows the user's download list as comics merged from download-task rows and comic metadata, and
 * lets the user select comics in an edit mode to start, pause or delete their downloads. Every
 * reload takes one path: a MSG_REFRESH message on the handler starts a RefreshTask, which fills
 * loadedComics on a worker thread and then copies it into comics on the UI thread for the adapter.
 * The selection map, keyed by comic id, is shared by the edit-bar buttons, item clicks, row
 * checkboxes and the finished background tasks. Download broadcasts trigger the same refresh while
 * this fragment is the activity's current page.
 */
package net.nornevo.reader.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.common.util.UriUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.database.DownloadTaskDao;
import net.nornevo.reader.database.EpisodeTable;
import net.nornevo.reader.database.MetaComicDao;
import net.nornevo.reader.database.SlideDao;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.model.MyComic;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.ui.ImageTextView;
import net.nornevo.reader.ui.LineProgressBar;
import net.nornevo.reader.ui.PageTipView;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.DialogUtils2;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.NightModeUtils;
import net.nornevo.reader.utils.StorageUtils;

/**
 * Acts as its own click listener for the edit-bar buttons and as the item click and long-click
 * listener handed to the adapter, which calls both with a null AdapterView.
 */
public class DownloadFragment extends SavedFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = DownloadFragment.class.getName();

    /**
     * Set in onAttach, and onCreate and every later callback rely on it, so the host must be a
     * MainActivity or the cast there throws.
     */
    private MainActivity mainActivity3;
    private DownloadAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The adapter is given this same list instance, so refreshList must clear and refill it in
     * place rather than assign a new list.
     */
    private List<MyComic> comics = new ArrayList<>();
    /**
     * Maps comic id to checked state. A comic counts as selected only when its value is true; a
     * missing or false entry means unselected.
     */
    private Map<String , Boolean> selection = new HashMap<>();

    private ImageTextView startButton;
    private ImageTextView pauseButton;
    private ImageTextView deleteButton;
    private ImageTextView selectAllButton;
    private ImageTextView reSelectButton;
    private PageTipView pageTipView;
    private View editLayout;
    /**
     * True while the checkbox edit bar is shown; it decides whether an item tap toggles selection
     * or opens a page.
     */
    private boolean editMode = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity3 = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_download, container, false);

        initViews(view);

        StorageUtils.logDebug(TAG + "--> Refreshing datas begins");
        // The first load runs on the UI thread so the first layout already has data; later reloads
        // go through RefreshTask off the UI thread.
        loadComics();
        refreshList();
        StorageUtils.logDebug(TAG + "--> Refreshing datas ends");

        return view;
    }


    /**
     * Looks up the edit bar and list views and binds the adapter to the shared comics list; this
     * must run before loadComics and refreshList touch recyclerView.
     */
    private void initViews(View view) {
        editLayout = view.findViewById(R.id.lyt_edit);
        startButton = (ImageTextView)view.findViewById(R.id.btn_start);
        pauseButton = (ImageTextView)view.findViewById(R.id.btn_pause);
        selectAllButton = (ImageTextView)view.findViewById(R.id.btn_select_all);
        deleteButton = (ImageTextView)view.findViewById(R.id.btn_delete);
        reSelectButton = (ImageTextView)view.findViewById(R.id.btn_re_select);
        startButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        reSelectButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        pageTipView = (PageTipView)view.findViewById(R.id.page_tip_view);
        recyclerView = (RecyclerView)view.findViewById(R.id.RecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity3);
        layoutManager.setOrientation(LinearLayout.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DownloadAdapter(mainActivity3, comics);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        // The fragment handles both kinds of click; the adapter attaches them to each row in
        // onBindViewHolder.
        adapter.setItemClickListener(this);
        adapter.setItemLongClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(startButton == view) {
            // Final so the login callback below can still hand the same keys to StartDownloadTask
            // later.
            final List<String> keys = getCheckedKeys();
            if(keys.size() > 0) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickStartButtonForDownlodPage");

                if(!mainActivity3.isFinishing()){
                    // The download starts only from onContinue of the login-state check; suspend
                    // and cancel leave the selection untouched.
                    AppUtils.handleLoginState(mainActivity3, new DialogUtils2.ExtraFeeListener() {
                        @Override
                        public void onSuspend() {

                        }

                        @Override
                        public void onContinue() {
                            new StartDownloadTask(keys).execute(new Void[0]);
                        }

                        @Override
                        public void onCancel() {

                        }
                    },false);
                }
            }else{
                Toast.makeText(mainActivity3, ComicKongApp.getInstance().getString(R.string.download_start_no_select),
                        Toast.LENGTH_SHORT).show();
            }
        }else if(pauseButton == view) {
            final List<String> keys = getCheckedKeys();
            if(keys.size() > 0) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickPauseButtonForDownlodPage");
                // Pausing runs without the login-state check that starting needs.
                new PauseTask(keys).execute(new Void[0]);
            }else {
                Toast.makeText(mainActivity3, ComicKongApp.getInstance().getString(R.string.download_suspend_no_select),
                        Toast.LENGTH_SHORT).show();
            }
        }else if(selectAllButton == view) {
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickAllSelectButtonForDownlodPage");
            // Rebuilding from comics drops entries for comics no longer listed, so the map ends
            // with one true entry per comic and updateSelectAllButtons can report all selected.
            selection.clear();
            for(MyComic c : comics) {
                selection.put(c.comicId, true);
            }
            // A refresh rebinds the rows so their checkboxes show the new state.
            handler.sendEmptyMessage(MSG_REFRESH);
            updateSelectAllButtons();
        }else if(reSelectButton == view) {
            // Writes false for every listed comic rather than only clearing, keeping one entry per
            // comic.
            selection.clear();
            for(MyComic c : comics) {
                selection.put(c.comicId, false);
            }
            handler.sendEmptyMessage(MSG_REFRESH);
            updateSelectAllButtons();
        }else if(deleteButton == view) {
            final List<String> keys = getCheckedKeys();
            if(keys.size() > 0) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickDeleteButtonForDownlodPage");
                // Deletion itself runs only after the user confirms in the dialog.
                confirmDelete(keys);
            }else {
                Toast.makeText(mainActivity3, ComicKongApp.getInstance().getString(R.string.download_delete_no_select),
                        Toast.LENGTH_SHORT).show();
            }
            handler.sendEmptyMessage(MSG_REFRESH);
            // Shows the empty-page tip at once when nothing is listed, before the queued refresh
            // runs.
            if(adapter.getItemCount() == 0 || comics.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                pageTipView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Collects ids whose value is true, skipping null values and empty keys. Example: {a:true,
     * b:false, c:true} yields a and c, in the HashMap's iteration order, which is not fixed.
     */
    private List<String> getCheckedKeys() {
        Iterator<Map.Entry<String, Boolean>> iterator = selection.entrySet().iterator();
        List<String> keys = new ArrayList<String>();
        while (iterator.hasNext()){
            Map.Entry<String, Boolean> entry =  iterator.next();
            Boolean v = entry.getValue();
            String k = entry.getKey();
            if(v != null && v && !TextUtils.isEmpty(k)) {
                keys.add(k);
            }
        }
        return keys;
    }

    /**
     * Treats the list as fully selected only when the map has exactly as many entries as comics
     * and each is true. Example: three comics with two true entries gives a size mismatch, so
     * select-all stays visible; three true entries swap it for the reselect button.
     */
    private void updateSelectAllButtons() {
        boolean isSelectedAll = false;
        if(selection.size() == comics.size()) {
            isSelectedAll = true;
            for(Map.Entry<String, Boolean> entry : selection.entrySet()) {
                Boolean v = entry.getValue();
                if(!(v != null && v)) {
                    isSelectedAll = false;
                    break;
                }
            }
        }

        if(isSelectedAll) {
            reSelectButton.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.GONE);
        }else {
            reSelectButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.VISIBLE);
        }
    }


    private void confirmDelete(final List<String> keys) {
        if(!mainActivity3.isFinishing()) {
            DialogUtils2.showDeleteConfirm(mainActivity3, ComicKongApp.getInstance().getString(R.string.download_dialog_content),
                    new DialogUtils2.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            if (keys.size() > 0) {
                                // Deletion runs off the UI thread, and DeleteTask posts a refresh
                                // when it finishes.
                                new DeleteTask(keys).execute(new Void[0]);
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so the receiver lives as long as the
        // fragment instance rather than its view.
        IntentFilter filter = new IntentFilter("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED");
        filter.addAction("net.nornevo.reader.ACTION_DOWNLOAD_EPISODE_FINISHED");
        filter.addAction("net.nornevo.reader.ACTION_DOWNLOAD_DISK_FULL");
        mainActivity3.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainActivity3.unregisterReceiver(receiver);
    }

    /**
     * Acts only while this fragment is the activity's current one; broadcasts arriving at other
     * times are dropped, not queued.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(mainActivity3.getCurrentFragment() instanceof DownloadFragment) {
                if("net.nornevo.reader.ACTION_DOWNLOAD_DISK_FULL".equals(intent.getAction())) {
                    if(!mainActivity3.isFinishing()) {
                        DialogUtils2.showSimpleNetworkTip(mainActivity3,
                                getString(R.string.app_name),
                                getString(R.string.prompt_disk_full_download));
                    }
                }else if("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED".equals(intent.getAction())
                        || "net.nornevo.reader.ACTION_DOWNLOAD_EPISODE_FINISHED".equals(intent.getAction())) {
                    // Removing pending refreshes first merges a burst of progress broadcasts into
                    // one queued refresh instead of one per broadcast; a refresh already running
                    // is not affected.
                    handler.removeMessages(MSG_REFRESH);
                    handler.sendEmptyMessage(MSG_REFRESH);
                }
            }
        }
    };

    /**
     * The only message code the handler acts on.
     */
    private final static int MSG_REFRESH = 0;
    /**
     * Bound to the looper of the thread that creates the fragment; refresh requests from
     * broadcasts, clicks and task callbacks all land here and each starts a RefreshTask.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_REFRESH) {
                startRefresh();
            }
        }
    };

    /**
     * Each call starts a new AsyncTask; overlapping refreshes are not cancelled, and each ends
     * with refreshList on the UI thread.
     */
    private synchronized void startRefresh() {
        new RefreshTask().execute(new Void[0]);
    }

    //comics待加载的缓存列表
    private void loadComics() {
        // Runs on a worker thread when called from RefreshTask; the result waits in loadedComics
        // until refreshList copies it.
        loadedComics = loadDownloadComics(mainActivity3);
    }

    //刷新UI
    private void refreshList() {
        // Cleared and refilled in place because the adapter reads this same list.
        comics.clear();
        // A null and an empty result both show the empty-page tip.
        if(loadedComics == null || loadedComics.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            pageTipView.setVisibility(View.VISIBLE);
            // exitEditMode sets editMode to false before posting another refresh, so that second
            // refresh cannot enter this branch again.
            if(editMode) {
                exitEditMode();
            }
            // The title search shows only when there is something to list.
            mainActivity3.setTitleSearchVisible(false);
            this.adapter.notifyDataSetChanged();
        }else {
            recyclerView.setVisibility(View.VISIBLE);
            pageTipView.setVisibility(View.GONE);
            mainActivity3.setTitleSearchVisible(true);
            comics.addAll(loadedComics);
            adapter.notifyDataSetChanged();
        }
    }

    private void enterEditMode() {
        // editMode is set first so the title calls below read the new state.
        editMode = true;
        mainActivity3.setTitleBackVisible(!editMode);
        mainActivity3.setTitleShadowVisible(!editMode);
        mainActivity3.setTitleTextRes(NightModeUtils.getThemeResourceId(mainActivity3.getTheme(), R.attr.btn_title_right_back));
        editLayout.setVisibility(View.VISIBLE);
        // Starts with every listed comic unselected, one entry each.
        selection.clear();
        for(MyComic c : comics) {
            selection.put(c.comicId, false);
        }

        // The refresh rebinds rows so their checkboxes become visible.
        handler.sendEmptyMessage(MSG_REFRESH);
        updateSelectAllButtons();
    }

    /**
     * Leaves the selection map as it is; the next enterEditMode rebuilds it anyway.
     */
    private void exitEditMode() {
        editMode = false;
        mainActivity3.setTitleBackVisible(!editMode);
        mainActivity3.setTitleTextRes(NightModeUtils.getThemeResourceId(mainActivity3.getTheme(), R.attr.btn_title_edit));
        editLayout.setVisibility(View.GONE);

        // The refresh rebinds rows so checkboxes hide and the more icons return.
        handler.sendEmptyMessage(MSG_REFRESH);
    }

    /**
     * doInBackground fills loadedComics and onPostExecute, on the UI thread, pushes it into the
     * view; the returned true is not read.
     */
    private class RefreshTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            loadComics();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            refreshList();
        }
    }

    private class StartDownloadTask extends AsyncTask<Void, Void, Boolean> {

        private List<String> comicKeys;

        public StartDownloadTask(List<String> data) {
            this.comicKeys = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Puts the chosen comics' downloads back into the waiting state in the database; the
            // broadcast in onPostExecute is sent only after this completes.
            DownloadTaskDao.resetWaitingByCartoonIds(mainActivity3, comicKeys);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Drops handled comics from the selection so they do not stay checked.
            for(String key : comicKeys) {
                selection.remove(key);
            }

            mainActivity3.sendBroadcast(new Intent("net.nornevo.reader.ACTION_ADD_DOWNLOAD"));
            if(aBoolean) {
                handler.sendEmptyMessage(MSG_REFRESH);
            }

            // exitEditMode posts a second refresh, so two are queued on the handler here.
            exitEditMode();
        }
    }

    private class PauseTask extends AsyncTask<Void, Void, Boolean> {

        private List<String> comicKeys;
        public PauseTask(List<String> data) {
            this.comicKeys = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stops every episode of the chosen comics in the database; the list updates through
            // the refresh that exitEditMode posts.
            DownloadTaskDao.stopEpisodesByCartoonIds(mainActivity3, comicKeys);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            for(String key : comicKeys) {
                selection.remove(key);
            }

            exitEditMode();
        }
    }

    private class DeleteTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds comic ids: the long-press menu passes one, and the edit bar passes the checked
         * ones.
         */
        private List<String> episodeKeys;

        /**
         * Wraps the single comic id coming from the long-press menu.
         */
        public DeleteTask(String key) {
            this.episodeKeys = new ArrayList<String>();
            this.episodeKeys.add(key);
        }

        public DeleteTask(List<String> keys) {
            this.episodeKeys = keys;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Finds the unfinished section ids for these comics; a null result skips all deletion
            // yet still reports success.
            List<Integer> sectionIds = DownloadTaskDao.queryUnfinishedSectionIds(mainActivity3, this.episodeKeys);
            if(sectionIds != null) {
                // Removes the task rows, then the slide rows, then each section's source path on
                // disk.
                DownloadTaskDao.deleteEpisodesByIds(mainActivity3, sectionIds);
                SlideDao.deleteAllSlides(mainActivity3, sectionIds);
                for(Integer i : sectionIds) {
                    // A section with no recorded source path is skipped.
                    String episodeSource = EpisodeTable.getEpisodeSource(mainActivity3, i);
                    if(!TextUtils.isEmpty(episodeSource)) {
                        File f = new File(episodeSource);
                        if(f.exists()) {
                            FileUtil.deleteFile(f);
                        }
                    }
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Clears the deleted comics from the selection so stale ids do not count as checked.
            for(String key : episodeKeys) {
                selection.remove(key);
            }

            // Always true from doInBackground, so a refresh follows every delete.
            if(aBoolean) {
                handler.sendEmptyMessage(MSG_REFRESH);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // getItem returns null for an out-of-range position, which ends the click without action.
        MyComic comic = adapter.getItem(position);
        if(comic != null) {
            if(editMode) {
                Boolean v = selection.get(comic.comicId);
                // A missing entry counts as unselected, so the first tap selects the comic.
                if(v == null) v = false;
                selection.put(comic.comicId, !v);
                handler.sendEmptyMessage(MSG_REFRESH);
                updateSelectAllButtons();
            }else {
                Bundle bundle = new Bundle();
                // Passes the whole comic under the "comic" key to the episode-list page.
                bundle.putSerializable("comic", comic);
                mainActivity3.addPage(PageType.DOWNLOADEPLIST.getCode(), bundle);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        final MyComic comic = adapter.getItem(position);
        // The menu opens only outside edit mode; returning false otherwise leaves the long press
        // unconsumed.
        if(comic != null && !editMode && !mainActivity3.isFinishing()) {
            DialogUtils2.showItemMenu(mainActivity3, comic, new DialogUtils2.ItemMenuListener() {
                @Override
                public void onDetail() {
                    Bundle b = new Bundle();
                    // Only the id is filled in for the detail page.
                    OnlineComic onlineComic = new OnlineComic();
                    onlineComic.comicId = comic.comicId;
                    b.putSerializable("onlineComic", onlineComic);
                    mainActivity3.addPage(PageType.NETBOOKINFO.getCode(), b);
                }

                @Override
                public void onDelete() {
                    //删除全部
                    new DeleteTask(comic.comicId).execute(new Void[0]);
                }
            });
            return true;
        }
        return false;
    }

    //得到缓存列表
    private List<MyComic> loadDownloadComics(Context context) {
        // Stays null when the task table lists no comics; refreshList treats null and empty alike.
        List<MyComic> list = null;
        List<MyComic> myComics = DownloadTaskDao.listMyComics(context);
        if(myComics != null && myComics.size() != 0) {
            list = new ArrayList<MyComic>();
            for(MyComic c : myComics) {
                if(c != null) {
                    String cartoonId = c.comicId;
                    if(!TextUtils.isEmpty(cartoonId)) {
                        // Metadata is the base and the download fields from the task row are
                        // copied onto it. Comics without an id or without metadata are left out,
                        // so the list can end up empty but not null.
                        MyComic m = MetaComicDao.getMyComic(context, cartoonId);
                        if(m != null) {
                            m.lastPage = c.lastPage;
                            m.downloadProgress = c.downloadProgress;
                            m.downloadStatus = c.downloadStatus;
                            m.folderPath = c.folderPath;
                            m.timestamp = c.timestamp;
                            list.add(m);
                        }
                    }
                }
            }

            // Puts WAIT before STOP outright; otherwise equal statuses sort by timestamp, with
            // empty timestamps first and the rest in string order, and unequal statuses by
            // ascending getValue(). Example: two comics with the same status stamped "" and "x"
            // put the empty one first.
            Collections.sort(list, new Comparator() {

                @Override
                public int compare(Object o, Object o2) {
                    return compareComics((MyComic)o, (MyComic)o2);
                }

                public int compareComics(MyComic origin, MyComic target) {
                    int result = 0;

                    if(origin.downloadStatus == DownloadEpisode.DownloadStatus.WAIT
                            && target.downloadStatus == DownloadEpisode.DownloadStatus.STOP) {
                        result = -1;
                    }else if(target.downloadStatus == DownloadEpisode.DownloadStatus.WAIT
                            && origin.downloadStatus == DownloadEpisode.DownloadStatus.STOP) {
                        result = 1;
                    }else if((origin.downloadStatus.getValue() - target.downloadStatus.getValue()) == 0) {
                        if(TextUtils.isEmpty(origin.timestamp)
                                && TextUtils.isEmpty(target.timestamp)) {
                            result = 0;
                        }else if(TextUtils.isEmpty(origin.timestamp)
                                && !TextUtils.isEmpty(target.timestamp)) {
                            result = -1;
                        }else if(!TextUtils.isEmpty(origin.timestamp)
                                && TextUtils.isEmpty(target.timestamp)) {
                            result = 1;
                        }else {
                            // String comparison, so timestamps order by time only if they share
                            // one fixed-width format.
                            result = origin.timestamp.compareTo(target.timestamp);
                        }
                    }else {
                        result = origin.downloadStatus.getValue() - target.downloadStatus.getValue();
                    }

                    return result;
                }
            });
        }

        return list;
    }

    /**
     * Plain holder whose public fields are filled once in onCreateViewHolder and reused on every
     * bind.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public ComicSimpleDraweeView coverImage;
        public TextView nameLabel;
        public TextView totalEpisodeLabel;
        public TextView currentEpisodeLabel;
        public LineProgressBar progressBar;
        public TextView percentLabel;
        public ImageView statusImage;//status
        public TextView statusLabel;
        public ImageView moreImage;//more
        public CheckBox checkBox;

        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Inner, not static, so rows can read the fragment's selection and editMode directly.
     */
    public class DownloadAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        /**
         * The same list as the fragment's comics field, so changes made there show after
         * notifyDataSetChanged.
         */
        private List<MyComic> comics;
        private LayoutInflater inflater;
        private AdapterView.OnItemClickListener itemClickListener;
        private AdapterView.OnItemLongClickListener itemLongClickListener;

        public DownloadAdapter(Context context,
                               List<MyComic> comics) {
            inflater = LayoutInflater.from(context);
            this.comics = comics;
        }

        public void setItemClickListener(
                AdapterView.OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public void setItemLongClickListener(
                AdapterView.OnItemLongClickListener itemLongClickListener) {
            this.itemLongClickListener = itemLongClickListener;
        }

        @Override
        public int getItemCount() {
            return this.comics.size();
        }

        /**
         * Returns null for an out-of-range position instead of throwing.
         */
        public MyComic getItem(int position) {
            MyComic c = null;
            if(comics != null && position < comics.size() && position >= 0) {
                c = comics.get(position);
            }

            return c;
        }

        @Override
        public long getItemId(int position) {
            // The id is the position itself, so setHasStableIds ties ids to slots rather than to
            // comics.
            return position;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            Logger2.logDebug(TAG, "ViewHolder");
            View convertView = inflater.inflate(R.layout.item_download_frag_new, viewGroup, false);
            ItemViewHolder holder = new ItemViewHolder(convertView);
            holder.coverImage = (ComicSimpleDraweeView)convertView.findViewById(R.id.img_comic_cover);
            holder.nameLabel = (TextView)convertView.findViewById(R.id.lbl_comic_name);
            holder.totalEpisodeLabel = (TextView)convertView.findViewById(R.id.lbl_total_ep_size);
            holder.currentEpisodeLabel = (TextView)convertView.findViewById(R.id.lbl_cur_down_ep);
            holder.progressBar = (LineProgressBar)convertView.findViewById(R.id.line_progress);
            holder.percentLabel = (TextView)convertView.findViewById(R.id.lbl_percent);
            holder.statusImage = (ImageView)convertView.findViewById(R.id.img_status);
            holder.statusLabel = (TextView)convertView.findViewById(R.id.lbl_status);
            holder.moreImage = (ImageView)convertView.findViewById(R.id.img_more);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);

            return holder;
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            MyComic c = getItem(position);
            Logger2.logDebug(TAG, "onBindViewHolder position = " + position + ", url = " + c.coverPath + ", holder url = " + holder.coverImage.getTag());
            holder.coverImage.setImageURI(UriUtil.parseUriOrNull(c.coverPath));
            // The cover path kept as the tag is logged on the next bind of this holder, showing
            // which cover the recycled view held.
            holder.coverImage.setTag(c.coverPath);
            holder.nameLabel.setText(c.name);
            holder.totalEpisodeLabel.setText(ComicKongApp.getInstance().getString(R.string.download_have_finished, c.lastPage));
            holder.currentEpisodeLabel.setText(ComicKongApp.getInstance().getString(R.string.download_current_name, c.folderPath));

            holder.progressBar.setProgress(c.downloadProgress);
            holder.percentLabel.setText(c.downloadProgress + "%");
            //状态对齐
            if(DownloadEpisode.DownloadStatus.DOWNING == c.downloadStatus) {
                // Each of the four known statuses picks its own icon and label text.
                holder.statusImage.setImageResource(R.drawable.frag_down_downing);
                holder.statusLabel.setText(ComicKongApp.getInstance().getString(R.string.download_status_starting));
            }else if(DownloadEpisode.DownloadStatus.STOP == c.downloadStatus) {
                holder.statusImage.setImageResource(R.drawable.frag_down_stop);
                holder.statusLabel.setText(ComicKongApp.getInstance().getString(R.string.download_status_suspend));
            }else if(DownloadEpisode.DownloadStatus.WAIT == c.downloadStatus) {
                holder.statusImage.setImageResource(R.drawable.frag_down_wait);
                holder.statusLabel.setText(ComicKongApp.getInstance().getString(R.string.download_status_waiting));
            }else if(DownloadEpisode.DownloadStatus.REFRESH == c.downloadStatus) {
                holder.statusImage.setImageResource(R.drawable.frag_down_refresh);
                holder.statusLabel.setText(ComicKongApp.getInstance().getString(R.string.download_status_err));
            }else {
                // Any other status clears both, so a recycled row keeps no stale icon or label.
                holder.statusImage.setImageBitmap(null);
                holder.statusLabel.setText("");
            }

            // The tag carries the comic id to the listener, which reads it back from the button.
            holder.checkBox.setTag(c.comicId);
            // The listener is replaced on every bind, before setChecked below, so any state change
            // made by setChecked is also written to selection under this row's id.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    selection.put((String)compoundButton.getTag(), b);
                    updateSelectAllButtons();
                }
            });
            // In edit mode the box mirrors selection; outside it the box is unchecked and hidden
            // and the more icon shows instead.
            if(editMode) {
                Boolean selected = selection.get(c.comicId);
                holder.checkBox.setChecked(selected != null && selected);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.moreImage.setVisibility(View.INVISIBLE);
            }else {
                holder.checkBox.setChecked(false);
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.moreImage.setVisibility(View.VISIBLE);
            }

            if(itemClickListener != null) {
                // The position is captured at bind time, and the fragment's callbacks receive a
                // null AdapterView.
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        itemClickListener.onItemClick(null, holder.itemView, position, getItemId(position));
                    }
                });
            }
            if(itemLongClickListener != null) {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        return itemLongClickListener.onItemLongClick(null, holder.itemView, position, getItemId(position));
                    }
                });
            }

        }
    }

    @Override
    public boolean handleBackPress() {
        boolean handle = false;
        if(editMode) {
            exitEditMode();
            handle = true;
        }else {
            handle = super.handleBackPress();
        }
        return handle;
    }

    @Override
    public Bundle buildArguments() {
        return null;
    }

    @Override
    public void onResumeFragment() {
        Logger2.logDebug(TAG, "onResumeFragment");
        mainActivity3.setTitleLeftAction(NightModeUtils.getThemeResourceId(mainActivity3.getTheme(), R.attr.btn_title_edit),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(editMode) {
                            exitEditMode();
                        }else {
                            MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickEditButtonForDownlodPage");
                            if(comics != null && !comics.isEmpty()) {
                                enterEditMode();
                            }
                        }
                    }
                });
        mainActivity3.setTitle(ComicKongApp.getInstance().getString(R.string.slide_menu_download));
    }

    /**
     * Handoff between loadComics, which may run on a worker thread, and refreshList on the UI
     * thread; null means nothing was loaded.
     */
    private List<MyComic> loadedComics = null;// 缓存待加载的列表
}
