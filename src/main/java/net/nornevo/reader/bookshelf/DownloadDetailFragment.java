/*
 * Lists the unfinished download episodes of one comic, with progress and status per row, and lets
 * the user start, pause or delete them. refreshData loads the rows from the download database into
 * episodes for the adapter, and each change is followed by an MSG_REFRESH message that reloads
 * them. Edit mode swaps each row's status for a checkbox and shows a button bar, with the choice
 * kept in selectedMap keyed by episode id. Each action runs as an AsyncTask that writes the
 * database off the main thread, then drops the handled ids and leaves edit mode, which triggers a
 * reload.
 */
package net.nornevo.reader.bookshelf;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.bookshelf.DoneEpListFragment.SelcetedEpIds;
import net.nornevo.reader.database.AntiOrderDb;
import net.nornevo.reader.database.DownloadTaskDao;
import net.nornevo.reader.database.EpisodeTable;
import net.nornevo.reader.database.SlideDao;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.model.DownloadEpisode.DownloadStatus;
import net.nornevo.reader.model.MyComic;
import net.nornevo.reader.ui.ImageTextView;
import net.nornevo.reader.ui.LineProgressBar;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.DialogUtils2;
import net.nornevo.reader.utils.DialogUtils2.ConfirmListener;
import net.nornevo.reader.utils.DialogUtils2.ExtraFeeListener;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.NightModeUtils;
import net.nornevo.reader.utils.StorageUtils;

/**
 * Handles both the button bar clicks and the row clicks itself, telling them apart by the view or
 * adapter it is given.
 */
public class DownloadDetailFragment extends SavedFragment implements
        OnClickListener, OnItemClickListener {
    private static final String TAG = DownloadDetailFragment.class.getSimpleName();

    private EpisodeAdapter adapter;

    private MyComic comic;
    /**
     * Backing list shared with the adapter; refreshData clears and refills this same object, so
     * the adapter never needs a new list.
     */
    private List<DownloadEpisode> episodes = new ArrayList<DownloadEpisode>();

    @SuppressLint("UseSparseArrays")
    private SparseBooleanArray selectedMap = new SparseBooleanArray();

    /**
     * True while rows show checkboxes instead of status; restored from the saved state or the
     * arguments when the fragment is recreated.
     */
    private boolean editMode = false;

    private View editBar;
    private ImageTextView startButton, pauseButton, selectAllButton,
            deleteButton, reSelectButton;
    private ListView episodeList;

    /**
     * The only message code the handler acts on; it reloads the list.
     */
    private static final int	MSG_REFRESH = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedState) {
        super.onCreateView(inflater, container, savedState);

        // A recreated fragment reads the selection, edit mode and comic from the saved state when
        // it holds a selection, otherwise from the arguments bundle, using the same keys that
        // onSaveInstanceState and buildArguments write.
        if (savedState != null) {
            Bundle prevs = getArguments();
            SelcetedEpIds selectedEpids = savedState
                    .getParcelable("selcetedEpIds");

            if (selectedEpids != null) {
                this.editMode = savedState.getBoolean("isEditMode");
                this.comic = (MyComic) savedState.getSerializable("comic");
            } else {
                selectedEpids = prevs.getParcelable("selcetedEpIds");
                this.editMode = prevs.getBoolean("isEditMode");
                this.comic = (MyComic) prevs.getSerializable("comic");
            }

            // A selection is copied in only when one was found in either bundle; otherwise the
            // empty map from the field initializer stays.
            if (selectedEpids != null) {
                this.selectedMap = selectedEpids.selectedIds;
            }

        } else {
            // On a first creation only the comic is read; edit mode stays off and the selection
            // stays empty.
            this.comic = (MyComic) getArguments().getSerializable("comic");
        }

        View root = null;
        // Without a comic id there is nothing to query, so the fragment shows an error toast,
        // backs out and returns no view.
        if (this.comic != null
                && !TextUtils.isEmpty(this.comic.comicId)) {
            root = inflater.inflate(R.layout.activity_download_eplist,
                    container, false);
            initViews(root);
            StorageUtils.logDebug(TAG + "--> Refreshing datas begins");
            // refreshData uses episodeList and adapter, so it must run only after initViews has
            // set them.
            refreshData();
            StorageUtils.logDebug(TAG + "--> Refreshing datas ends");
        } else {
            this.mainActivity.showToast(R.string.download_error_intent_data);
            handleBackPress();
        }

        return root;
    }

    /**
     * Looks up the button bar and list in the inflated layout, routes all five buttons to onClick
     * and binds the adapter to the shared episodes list.
     */
    private void initViews(View root) {
        editBar = root.findViewById(R.id.lyt_edit);

        startButton = (ImageTextView) root.findViewById(R.id.btn_start);
        pauseButton = (ImageTextView) root.findViewById(R.id.btn_pause);
        selectAllButton = (ImageTextView) root.findViewById(R.id.btn_select_all);
        deleteButton = (ImageTextView) root.findViewById(R.id.btn_delete);
        reSelectButton = (ImageTextView) root.findViewById(R.id.btn_re_select);

        startButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        reSelectButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        episodeList = (ListView) root.findViewById(R.id.listview);
        episodeList.setOnItemClickListener(this);

        adapter = new EpisodeAdapter(this.mainActivity, this.episodes);
        episodeList.setAdapter(adapter);
    }

    /**
     * Dispatches by identity on the clicked button. Start, pause and delete act on getSelectedIds
     * and show a toast instead when nothing is checked; starting also waits for
     * AppUtils.handleLoginState to call onContinue before the task runs, and is skipped while the
     * activity is finishing.
     */
    @Override
    public void onClick(View v) {
        if (startButton == v) {
            final List<Integer> selected = getSelectedIds();
            if (selected.size() > 0) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickStartButtonForDownlodEpisodePage");
                if (!mainActivity.isFinishing()) {
                    AppUtils.handleLoginState(this.mainActivity,  new ExtraFeeListener() {
                        @Override
                        public void onSuspend() {
                        }

                        @Override
                        public void onContinue() {
                            new StartDownloadTask(selected).execute();
                        }

                        @Override
                        public void onCancel() {
                        }
                    }, false);
                }
            } else {
                this.mainActivity.showToast(R.string.download_start_no_select);
            }
        } else if (pauseButton == v) {
            final List<Integer> selected = getSelectedIds();
            if (selected.size() > 0) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickPauseButtonForDownlodEpisodePage");
                new PauseDownloadTask(selected).execute();
            } else {
                this.mainActivity.showToast(R.string.download_suspend_no_select);
            }
        } else if (selectAllButton == v) {
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickAllSelectButtonForDownlodEpisodePage");
            // Clearing and then writing every episode as true keeps the map at one entry per
            // episode, so updateSelectState then swaps select-all for reselect.
            selectedMap.clear();
            for (DownloadEpisode episode : episodes) {
                selectedMap.put(episode.episodeId, true);
            }

            // The reload redraws each row's checkbox from the updated map.
            handler.sendEmptyMessage(MSG_REFRESH);
            updateSelectState();
        } else if (reSelectButton == v) {
            // Writes false for every episode rather than only clearing, so the map keeps one entry
            // per current episode and select-all shows again.
            selectedMap.clear();
            for (DownloadEpisode episode : episodes) {
                selectedMap.put(episode.episodeId, false);
            }
            handler.sendEmptyMessage(MSG_REFRESH);
            updateSelectState();
        } else if (deleteButton == v) {
            final List<Integer> selected = getSelectedIds();
            if (selected.size() > 0) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickDeleteButtonForDownlodEpisodePage");
                deleteSelected(selected);
            } else {
                this.mainActivity.showToast(R.string.download_delete_no_select);
            }

            // Refreshes even when nothing was deleted; the actual delete only happens after the
            // confirm dialog, and its task refreshes again through exitEditMode.
            handler.sendEmptyMessage(MSG_REFRESH);
        }
    }

    /**
     * Collects the ids whose value is true; SparseBooleanArray keeps its keys sorted, so the list
     * comes out in ascending id order. Example: {3:true, 5:false, 9:true} gives [3, 9].
     */
    private List<Integer> getSelectedIds() {
        List<Integer> selected = new ArrayList<Integer>();
        for (int i = 0; i < selectedMap.size(); i++) {
            if (selectedMap.valueAt(i)) {
                selected.add(selectedMap.keyAt(i));
            }
        }

        return selected;
    }

    /**
     * Shows reselect only when every episode is checked, else select-all. The size check comes
     * first: with 3 episodes and {4:true, 7:true}, sizes 2 and 3 differ, so select-all stays even
     * though every stored value is true.
     */
    private void updateSelectState() {
        boolean selectAll = false;
        if (selectedMap.size() == episodes.size()) {
            selectAll = true;
            for (int index = 0; index < selectedMap.size(); index++) {
                if (!selectedMap.valueAt(index)) {
                    selectAll = false;
                    break;
                }
            }
        }

        if (selectAll) {
            reSelectButton.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.GONE);
        } else {
            reSelectButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks for confirmation before the DeleteEpisodesTask runs; nothing is deleted on cancel or
     * while the activity is finishing.
     */
    private void deleteSelected(final List<Integer> ids) {
        if (!this.mainActivity.isFinishing()) {
            DialogUtils2.showDeleteConfirm(mainActivity,
                    getString(R.string.bookshelf_dialog_content),
                    new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            if (ids.size() > 0) {
                                new DeleteEpisodesTask(ids).execute();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }
    }

    /**
     * Hides the back button and shadow on the title bar, switches its text resource from the theme
     * and shows the button bar. Every current episode is seeded as unchecked, so the map size
     * matches the list for updateSelectState.
     */
    private void enterEditMode() {
        this.editMode = true;
        mainActivity.setTitleBackVisible(!editMode);
        mainActivity.setTitleShadowVisible(!editMode);
        mainActivity.setTitleTextRes(NightModeUtils.getThemeResourceId(this.mainActivity
                .getTheme(), R.attr.btn_title_right_back));
        editBar.setVisibility(View.VISIBLE);
        episodeList.setOnItemLongClickListener(null);

        selectedMap.clear();
        for (DownloadEpisode episode : episodes) {
            selectedMap.put(episode.episodeId, false);
        }

        handler.sendEmptyMessage(MSG_REFRESH);
        updateSelectState();
    }

    /**
     * Guarded by isAdded because the task callbacks below call it and can finish after the
     * fragment has left its activity. The MSG_REFRESH it sends is how each task's database change
     * reaches the list.
     */
    private void exitEditMode() {
        if (isAdded()) {
            this.editMode = false;
            mainActivity.setTitleBackVisible(!editMode);
            this.mainActivity.setTitleTextRes(NightModeUtils.getThemeResourceId(this.mainActivity
                    .getTheme(), R.attr.btn_title_edit));
            editBar.setVisibility(View.GONE);
            handler.sendEmptyMessage(MSG_REFRESH);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The item comes from the adapter, so the position indexes the same episodes list that
        // refreshData fills.
        final DownloadEpisode episode = (DownloadEpisode) parent.getAdapter()
                .getItem(position);

        if (episode == null) {
            return;
        }

        if (this.editMode) {
            // SparseBooleanArray.get returns false for an id it lacks, so the first tap on such a
            // row checks it.
            Boolean select = selectedMap.get(episode.episodeId);
            selectedMap.put(episode.episodeId, !select);
            handler.sendEmptyMessage(MSG_REFRESH);
            updateSelectState();
        } else {
            // Outside edit mode a tap toggles the download: a waiting or running episode is
            // paused, any other status is queued again through StartDownloadTask once the login
            // check calls onContinue.
            if (DownloadStatus.WAIT == episode.downloadStatus ||
                    DownloadStatus.DOWNING == episode.downloadStatus) {
                new PauseDownloadTask(episode.episodeId).execute();
            } else {
                if (!mainActivity.isFinishing()) {
                    // When handleLoginState returns true, a toast is shown as well, besides
                    // whatever the listener does.
                    if (AppUtils.handleLoginState(this.mainActivity,
                            new ExtraFeeListener() {
                                @Override
                                public void onSuspend() {
                                }

                                @Override
                                public void onContinue() {
                                    
                                    Logger2.e("Connection-click", System.currentTimeMillis() + "");
                                    
                                    new StartDownloadTask(episode.episodeId).execute();
                                }

                                @Override
                                public void onCancel() {
                                }
                            }, false)) {
                        if (this.mainActivity != null
                                && !this.mainActivity.isFinishing())
                            this.mainActivity.showToast(R.string.comic_detail_dialog_msg);
                    }
                }
            }
        }
    }

    /**
     * Removes the download records, their slide records and the downloaded files of the given
     * episodes, in that order, off the main thread.
     */
    private class DeleteEpisodesTask extends AsyncTask<Void, Void, Boolean> {
        private List<Integer> episodeIds;

        public DeleteEpisodesTask(List<Integer> epIds) {
            this.episodeIds = epIds;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (episodeIds != null) {
                // 删除下载记录
                DownloadTaskDao.deleteEpisodesByIds(mainActivity, episodeIds);

                // 删除下载记录对应的图片记录
                SlideDao.deleteAllSlides(mainActivity, episodeIds);

                // 删除已下载文件
                for (Integer episodeId : episodeIds) {
                    // The file path is looked up through EpisodeTable rather than the download
                    // records removed above; a blank path or a file that no longer exists is
                    // skipped.
                    String epPath = EpisodeTable.getEpisodeSource(mainActivity,
                            episodeId);

                    if (!TextUtils.isEmpty(epPath)) {
                        File file = new File(epPath);
                        if (file.exists()) {
                            FileUtil.deleteFile(file);
                        }
                    }

                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            onDeleteDone(done);
        }

        /**
         * Runs on the main thread after the background work: drops the deleted ids from the
         * selection so getSelectedIds cannot return them again, then leaves edit mode, which
         * reloads the list.
         */
        protected void onDeleteDone(Boolean done) {
            super.onPostExecute(done);
            if (episodeIds != null) {
                for (Integer episodeId : episodeIds) {
                    selectedMap.delete(episodeId);
                }
            }
            exitEditMode();
        }
    }

    /**
     * Marks the given episodes' download tasks as stopped. The int constructor serves a single row
     * tap; the list constructor serves the pause button.
     */
    private class PauseDownloadTask extends AsyncTask<Void, Void, Boolean> {
        private List<Integer> episodeIds;

        public PauseDownloadTask(List<Integer> epIds) {
            this.episodeIds = epIds;
        }

        public PauseDownloadTask(int epId) {
            this.episodeIds = new ArrayList<Integer>();
            this.episodeIds.add(epId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // 将epId对应的任务挂起
            DownloadTaskDao.stopEpisodesBySectionIds(mainActivity, this.episodeIds);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onPauseDone(result);
        }

        /**
         * Same clean-up as deleting: the paused ids leave the selection and edit mode ends, which
         * reloads the list with the new status.
         */
        protected void onPauseDone(Boolean done) {
            for (Integer episodeId: this.episodeIds) {
                selectedMap.delete(episodeId);
            }
            exitEditMode();
        }
    }

    /**
     * Resets the given episodes' download tasks to waiting. As with pausing, a single row tap uses
     * the int constructor and the start button the list one.
     */
    private class StartDownloadTask extends AsyncTask<Void, Void, Boolean> {
        private List<Integer> episodeIds;

        public StartDownloadTask(List<Integer> epIds) {
            this.episodeIds = epIds;
        }

        public StartDownloadTask(int epId) {
            this.episodeIds = new ArrayList<Integer>();
            this.episodeIds.add(epId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // 将epId对应的任务重置为等待下载
            DownloadTaskDao.resetWaitingBySectionIds(mainActivity, episodeIds);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onStartDone(result);
        }

        /**
         * After clearing the handled ids it broadcasts ACTION_ADD_DOWNLOAD, an action this
         * fragment's own receiver does not listen for, then leaves edit mode.
         */
        protected void onStartDone(Boolean done) {
            super.onPostExecute(done);
            for (Integer episodeId: this.episodeIds) {
                selectedMap.delete(episodeId);
            }
            mainActivity.sendBroadcast(new Intent("net.nornevo.reader.ACTION_ADD_DOWNLOAD"));
            exitEditMode();
        }
    }

    /**
     * Binds one DownloadEpisode per row, reusing recycled rows through the EpisodeViewHolder kept
     * in the view's tag so the lookups run only when a row is first inflated.
     */
    private class EpisodeAdapter extends ArrayAdapter<DownloadEpisode> {
        public EpisodeAdapter(Context ctx, List<DownloadEpisode> episodes) {
            super(ctx, 0, episodes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EpisodeViewHolder holder;

            if (convertView == null) {
                holder = new EpisodeViewHolder();

                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_download_detail, parent, false);
                holder.title = (TextView) convertView
                        .findViewById(R.id.lbl_comic_name);
                holder.progressBar = (LineProgressBar) convertView
                        .findViewById(R.id.line_progress);
                holder.percentText = (TextView) convertView
                        .findViewById(R.id.lbl_percent);

                holder.statusIcon = (ImageView) convertView
                        .findViewById(R.id.img_status);
                holder.statusText = (TextView) convertView
                        .findViewById(R.id.lbl_status);
                holder.statusLayout = convertView.findViewById(R.id.lyt_status);

                holder.checkBox = (CheckBox) convertView
                        .findViewById(R.id.checkbox);
                holder.checkLayout = convertView
                        .findViewById(R.id.lyt_more_check);

                convertView.setTag(holder);

            } else {
                holder = (EpisodeViewHolder) convertView.getTag();
            }

            DownloadEpisode download = getItem(position);

            holder.title.setText(download.episodeName);

            // 设置下载进度
            float percent =
                    (download.currLength * 100F) / download.pageCount;

            if (percent <= 0) {
                percent = 0;
            } else {
                if (percent > 100) {
                    percent = 100;
                }
            }

            percent = Math.round(percent * 10) / 10.0f;

            holder.progressBar.setProgress(percent);
            holder.percentText.setText(percent + "%");

            // Any status other than downloading, stopped or waiting gets the refresh icon and
            // text.
            if (DownloadStatus.DOWNING == download.downloadStatus) {
                holder.statusIcon.setImageResource(R.drawable.frag_down_downing);
                holder.statusText.setText(R.string.down_status_downing);

            } else if (DownloadStatus.STOP == download.downloadStatus) {
                holder.statusIcon.setImageResource(R.drawable.frag_down_stop_detail);
                holder.statusText.setText(R.string.down_status_pause);

            } else if (DownloadStatus.WAIT == download.downloadStatus) {
                holder.statusIcon.setImageResource(R.drawable.frag_down_wait);
                holder.statusText.setText(R.string.down_status_wait);

            } else {
                holder.statusIcon.setImageResource(R.drawable.frag_down_refresh);
                holder.statusText.setText(R.string.down_status_refresh);
            }

            // The id goes in the tag before the new listener is set, so a recycled checkbox
            // reports the episode now in this row. The setChecked calls below can fire that
            // listener and write the shown state into selectedMap.
            holder.checkBox.setTag(download.episodeId);
            holder.checkBox
                    .setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                            int epId = (Integer) buttonView.getTag();
                            selectedMap.put(epId, isChecked);
                            updateSelectState();
                        }
                    });

            // In edit mode the checkbox mirrors selectedMap and replaces the status area;
            // otherwise it is unchecked and hidden and the status shows.
            if (editMode) {
                Boolean checked = selectedMap.get(download.episodeId);
                holder.checkBox
                        .setChecked(checked == null ? false : checked.booleanValue());
                holder.checkLayout.setVisibility(View.VISIBLE);
                holder.statusLayout.setVisibility(View.GONE);
            } else {
                holder.checkBox.setChecked(false);
                holder.checkLayout.setVisibility(View.GONE);
                holder.statusLayout.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        public class EpisodeViewHolder {
            public TextView title;

            public LineProgressBar progressBar;
            public TextView percentText;

            public ImageView statusIcon;
            public TextView statusText;
            public View statusLayout;

            public CheckBox checkBox;
            public View checkLayout;
        }
    }

    /**
     * Reloads the comic's unfinished episodes; synchronized on the fragment. The sort direction
     * comes from AntiOrderDb using the latest unfinished episode's cartoon and resource ids; with
     * no such episode, datas stays null and is handled as an empty result.
     */
    private synchronized void refreshData() {
        DownloadEpisode latest = DownloadTaskDao
                .getUnfinishedEpisode(mainActivity, comic.comicId);
        List<DownloadEpisode> datas = null;

        if (latest != null) {
            boolean reverse = AntiOrderDb.isReverse(ComicKongApp.getInstance(),
                    latest.cartoonId, latest.resId);
            datas = DownloadTaskDao.listUnfinishedEpisodes(mainActivity, comic.comicId, reverse);
        }

        episodes.clear();

        // With nothing left, edit mode is left first so that handleBackPress then leaves the
        // screen instead of only ending edit mode.
        if (datas == null || datas.size() == 0) {
            episodeList.setVisibility(View.GONE);

            if (editMode) {
                exitEditMode();
            }

            // The title search action is shown only while there are episodes to list.
            this.mainActivity.setTitleSearchVisible(false);
            handleBackPress();
        } else {
            episodes.addAll(datas);
            episodeList.setVisibility(View.VISIBLE);
            this.mainActivity.setTitleSearchVisible(true);
        }

        // Runs on both branches so the adapter sees the emptied or refilled list.
        adapter.notifyDataSetChanged();
    }

    /**
     * In edit mode back only ends editing and is consumed; otherwise the base class handles it.
     */
    @Override
    public boolean handleBackPress() {
        if (editMode) {
            exitEditMode();
            return true;
        } else {
            return super.handleBackPress();
        }
    }

    /**
     * Each time the fragment resumes, the left title action is set to toggle edit mode and the
     * title is set to the comic name.
     */
    @Override
    public void onResumeFragment() {
        mainActivity.setTitleLeftAction(NightModeUtils.getThemeResourceId(mainActivity.getTheme(),
                R.attr.btn_title_edit), new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    exitEditMode();
                } else {
                    MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickEditButtonForDownlodEpisodePage");
                    enterEditMode();
                }
            }
        });

        this.mainActivity.setTitle(comic.name);
    }

    /**
     * Writes the same three keys as onSaveInstanceState, which onCreateView reads back when
     * restoring.
     */
    @Override
    public Bundle buildArguments() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("selcetedEpIds", new SelcetedEpIds(selectedMap));
        bundle.putBoolean("isEditMode", editMode);
        bundle.putSerializable("comic", comic);
        return bundle;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("selcetedEpIds", new SelcetedEpIds(selectedMap));
        outState.putBoolean("isEditMode", editMode);
        outState.putSerializable("comic", comic);
    }
    
    //#############################################################################
    // 下载相关的Receiver和刷新界面
    //#############################################################################
    private Handler handler = new Handler() {

        // Runs refreshData for MSG_REFRESH and ignores any other code. Clicks, task callbacks and
        // the receiver all ask for a reload through this queue instead of calling refreshData
        // directly.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REFRESH:
                refreshData();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Acts only while this fragment is the current one: disk-full shows a dialog, while a changed
     * or finished download reloads the list.
     */
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mainActivity.getCurrentFragment() instanceof DownloadDetailFragment) {
                if (intent.getAction().equals("net.nornevo.reader.ACTION_DOWNLOAD_DISK_FULL")) {
                    if (!mainActivity.isFinishing()) {
                        DialogUtils2.showSimpleNetworkTip(mainActivity,
                                getString(R.string.app_name),
                                getString(R.string.prompt_disk_full_download));
                    }
                } else if (intent.getAction().equals("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED") ||
                        intent.getAction().equals("net.nornevo.reader.ACTION_DOWNLOAD_EPISODE_FINISHED")) {
                    handler.sendEmptyMessage(MSG_REFRESH);
                }
            }
        }
    };

    /**
     * Registers the receiver for the three download actions on the activity; onDestroy unregisters
     * it, so the two must stay paired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter(
                "net.nornevo.reader.ACTION_DOWNLOAD_CHANGED");
        filter.addAction("net.nornevo.reader.ACTION_DOWNLOAD_EPISODE_FINISHED");
        filter.addAction("net.nornevo.reader.ACTION_DOWNLOAD_DISK_FULL");

        mainActivity.registerReceiver(downloadReceiver, filter);
    }

    @Override
    public void onDestroy() {
        mainActivity.unregisterReceiver(downloadReceiver);

        super.onDestroy();
    }
}
