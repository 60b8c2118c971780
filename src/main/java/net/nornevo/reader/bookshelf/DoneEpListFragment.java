/*
 * Lists the finished episodes of one comic from a database cursor, opens an episode in Reader on
 * tap, and offers an edit mode for deleting several at once. refreshList is the hub: it closes the
 * old cursor, queries again, leaves the page when no rows remain, and notifies the adapter. The
 * map selectedIds, keyed by row position, is shared by the checkboxes, the select buttons and
 * DeleteEpisodesTask, and is saved with the edit flag and the comic. Deletion turns positions into
 * episode ids before confirmation, updates the database in the background and then removes folders
 * on the app executor.
 */
package net.nornevo.reader.bookshelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.database.DoneEpisodeQuery;
import net.nornevo.reader.database.DownloadTaskDao;
import net.nornevo.reader.database.EpisodeTable;
import net.nornevo.reader.file.EpisodeSearchThread;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.model.LocalEpisode;
import net.nornevo.reader.model.MyComic;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.ui.ImageTextView;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.DialogUtils2;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.NightModeUtils;
import net.nornevo.reader.utils.StorageUtils;

/**
 * mainActivity is not declared here, so it comes from SavedFragment, and every toast, title
 * change, query and receiver registration goes through it.
 */
public class DoneEpListFragment extends SavedFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = DoneEpListFragment.class.getSimpleName();
	/**
	 * This is the only message the handler acts on. Removing pending copies before each send keeps
	 * at most one refresh queued.
	 */
	private static final int MSG_REFRESH = 0;

	/**
	 * Replaced on every refreshList and closed before each replacement and in onDestroy. The
	 * adapter reads rows from it directly, so adapter positions are cursor row positions.
	 */
	private LocalEpisodeCursor episodeCursor;
	private MyComic comic;
	private ComicSimpleDraweeView coverView;
	private TextView nameView;
	private TextView authorView;
	private EpisodeListAdapter listAdapter;
	private View infoLayout;
	private RecyclerView recyclerView;
	private View editLayout;
	private ImageTextView selectAllButton;
	private ImageTextView deleteButton;
	private ImageTextView reselectButton;

    /**
     * Maps row position to checked. Keys are cursor positions, not episode ids, so they only make
     * sense against the cursor that is current when they are set.
     */
    private SparseBooleanArray selectedIds = new SparseBooleanArray();
	private boolean editMode = false;

	// //////////////////////////////////////////////////////////
	// * Lifecycle *
	// //////////////////////////////////////////////////////////
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger2.logInfo(TAG, "onCreateView");
        View view = null;
		super.onCreateView(inflater, container, savedInstanceState);
		//恢复数据
		if (savedInstanceState != null) {
            // If saved state has no comic, the same three keys are read from the arguments, which
            // buildArguments fills.
            Bundle argumentState = getArguments();
			comic = (MyComic) savedInstanceState.getSerializable("comic");
			if (comic != null) {
                SelcetedEpIds epIds = savedInstanceState.getParcelable("selcetedEpIds");
                editMode = savedInstanceState.getBoolean("isEditMode");
                if (epIds!=null){
					selectedIds = epIds.selectedIds;
				}
			} else {
				comic = (MyComic) argumentState.getSerializable("comic");
                editMode = argumentState.getBoolean("isEditMode");
                SelcetedEpIds epIds = argumentState.getParcelable("selcetedEpIds");
                if (epIds!=null){
					selectedIds = epIds.selectedIds;
				}

            }
		} else {
			// A fresh start reads only the comic, so edit mode and the selection keep their
			// defaults.
			comic = (MyComic) getArguments().getSerializable("comic");
		}
		// Without a comic id nothing can be queried, so the fragment shows an error and backs out,
		// and the view returned stays null.
		if (comic == null || TextUtils.isEmpty(comic.comicId)) {
			mainActivity.showToast(R.string.download_error_intent_data);
			handleBackPress();
		} else  {
			view = inflater.inflate(R.layout.activity_done_eplist, container, false);
			bindViews(view);
			StorageUtils.logDebug(TAG + "--> Refreshing datas begins");
			// refreshList can itself call handleBackPress when the comic has no finished episodes
			// left.
			refreshList();
			StorageUtils.logDebug(TAG + "--> Refreshing datas ends");
		}
		return view;
	}

	// //////////////////////////////////////////////////////////
	// * Init for UI *
	// //////////////////////////////////////////////////////////
	private void bindViews(View view) {
		coverView = (ComicSimpleDraweeView) view.findViewById(R.id.img_comic_cover);
		nameView = (TextView) view.findViewById(R.id.lbl_comic_name);
		authorView = (TextView) view.findViewById(R.id.lbl_comic_author);
		infoLayout = view.findViewById(R.id.lyt_comic_info);

		// Fresco's parseUriOrNull gives a null URI for a null cover path.
		coverView.setImageURI(UriUtil.parseUriOrNull(comic.coverPath));
		nameView.setText(comic.name);
		authorView.setText(comic.author);

		infoLayout.setOnClickListener(this);

		editLayout = view.findViewById(R.id.lyt_edit);
		selectAllButton = (ImageTextView) view.findViewById(R.id.btn_select_all);
		deleteButton = (ImageTextView) view.findViewById(R.id.btn_delete);
		reselectButton = (ImageTextView) view.findViewById(R.id.btn_re_select);
		
		selectAllButton.setOnClickListener(this);
		reselectButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		recyclerView = (RecyclerView) view.findViewById(R.id.RecyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		listAdapter = new EpisodeListAdapter(mainActivity);
		// Item ids are row positions (see getItemId), so they shift after a delete and requery.
		listAdapter.setHasStableIds(true);
		recyclerView.setAdapter(listAdapter);
		// The adapter forwards row clicks to onItemClick with a null parent view.
		listAdapter.setOnItemClickListener(this);

	}

	@Override
	public void onClick(View v) {
		if (infoLayout == v) {
			// Jump to online info by filling OnlineComic model
			Bundle bundle = new Bundle();
			OnlineComic onlineComic = new OnlineComic(comic);
			bundle.putSerializable("onlineComic", onlineComic);
			mainActivity.addPage(PageType.NETBOOKINFO.getCode(), bundle);
		} else if (selectAllButton == v) {
			selectedIds.clear(); // need initial here
			// Marks every row true; with 3 rows the map becomes {0:true, 1:true, 2:true}, so
			// updateSelectButtons then shows the reselect button.
			for (int i = 0; i < episodeCursor.getCount(); i++) {
				selectedIds.put(i, true);
			}
			refreshList();
			updateSelectButtons();

		} else if (reselectButton == v) {
			selectedIds.clear();
			// Deselecting keeps one false entry per row, so the map size still equals the row
			// count.
			for (int i = 0; i < episodeCursor.getCount(); i++) {
				selectedIds.put(i, false);
			}
			refreshList();
			updateSelectButtons();
		} else if (deleteButton == v) {
			// Only positions whose value is true are collected, and the dialog opens only when
			// there is at least one.
			List<Integer> ids  = this.collectSelectedIds();
			if (ids.size()>0) {
				this.confirmDelete(ids);
			} else {
				mainActivity.showToast(R.string.download_delete_no_select);
			}
			// The list is refreshed at once; the rows are actually removed later, by
			// DeleteEpisodesTask after confirmation.
			refreshList();
		}
	}

	/**
	 * Returns the checked positions in ascending order, because SparseBooleanArray keeps its keys
	 * sorted.
	 */
	private List<Integer> collectSelectedIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (int cix = 0; cix < selectedIds.size(); cix++) {
			if (selectedIds.valueAt(cix)) {
				ids.add(selectedIds.keyAt(cix));
			}
		}
		return ids;
	}

	/**
	 * "All selected" needs one entry per row and every entry true; for example, 4 rows with only 3
	 * entries counts as not all selected. Exactly one of the two buttons is left visible.
	 */
	private void updateSelectButtons() {
		boolean allSelected = false;
		if (selectedIds.size() == episodeCursor.getCount()) {
			allSelected = true;
			for (int i = 0; i < selectedIds.size(); i++) {
				if (!(selectedIds.valueAt(i))) {
					allSelected = false;
					break;
				}
			}
		}
		if (allSelected) {
			reselectButton.setVisibility(View.VISIBLE);
			selectAllButton.setVisibility(View.GONE);
		} else {
			reselectButton.setVisibility(View.GONE);
			selectAllButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The task is built before the dialog, so its constructor maps positions to ids against the
	 * cursor as it is now. It runs only on confirm, and an AsyncTask can execute only once.
	 */
	private void confirmDelete(final List<Integer> ids) {

		if (!mainActivity.isFinishing()) {
			final DeleteEpisodesTask task = new DeleteEpisodesTask(ids);
			DialogUtils2.showDeleteConfirm(mainActivity, getString(R.string.bookshelf_dialog_content), new DialogUtils2.ConfirmListener() {
						@Override
						public void onConfirm() {
							if (ids.size() > 0) {
								task.execute();
							}
						}

						@Override
						public void onCancel() {

						}
					});
		}
	}

	/**
	 * Hides the title back button and shadow, switches the title action icon and shows the edit
	 * bar. It then resets the selection to one false entry per row before redrawing.
	 */
	private void enterEditMode() {
		editMode = true;
		mainActivity.setTitleBackVisible(!editMode);
        mainActivity.setTitleShadowVisible(!editMode);
		mainActivity.setTitleTextRes(NightModeUtils.getThemeResourceId(mainActivity.getTheme(),R.attr.btn_title_right_back));
		editLayout.setVisibility(View.VISIBLE);
		selectedIds.clear(); // need initial here
		for (int i = 0; i < episodeCursor.getCount(); i++) {
			selectedIds.put(i, false);
		}
		refreshList();
		updateSelectButtons();
	}

	/**
	 * refreshList runs even when edit mode is already off, and the broadcast handler and the
	 * delete task rely on this to reload the list.
	 */
	private void exitEditMode() {
		if (editMode) {
			editMode = false;
			mainActivity.setTitleBackVisible(!editMode);
			mainActivity.setTitleTextRes(NightModeUtils.getThemeResourceId(mainActivity.getTheme(),R.attr.btn_title_edit));
			editLayout.setVisibility(View.GONE);
		}
		refreshList();
	}

	// //////////////////////////////////////////////////////////////////////////////
	// * Episode List
	// //////////////////////////////////////////////////////////////////////////////

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id_unused) {
		// position is the adapter position, which is also the cursor row and the selectedIds key.
		final LocalEpisode episode = listAdapter.getItem(position);
		if (episode != null) {
			if (editMode) {
				// SparseBooleanArray.get returns false for a missing key, so an unset row toggles
				// to true.
				Boolean checked = selectedIds.get(position);
				selectedIds.put(position, !checked);
				refreshList();
				updateSelectButtons();
			} else {
				// A downloaded episode opens directly. The comic id is copied onto the episode
				// first so that Reader receives it inside the serialized extra.
				if (episode.getSourceType() == SourceType.DOWN) {
					Intent intent = new Intent(mainActivity, Reader.class);
					episode.cartoonId = comic.comicId;
					intent.putExtra("episode", episode);
					startActivity(intent);
				} else if (episode.getSourceType() == SourceType.ONLINE) {
					if (!mainActivity.isFinishing()) {
						DialogUtils2.showDeleteConfirm(mainActivity, "亲～这一集被意外删除了，是否在线观看呢？", new DialogUtils2.ConfirmListener() {
							@Override
							public void onConfirm() {
								Intent intent = new Intent(mainActivity, Reader.class);
								episode.cartoonId = comic.comicId;
								intent.putExtra("episode", episode);
								startActivity(intent);
							}

							@Override
							public void onCancel() {

							}
						});
					}
				}
			}
		}
	}

	/**
	 * Does nothing when the fragment is not attached. A null or empty result leaves the page
	 * through handleBackPress, which in edit mode first calls exitEditMode, and that calls back
	 * here once more.
	 */
	private synchronized void refreshList() {
		if (isAdded()) {
			Logger2.logInfo("queryByComicId-start", "" + System.currentTimeMillis());
			if (episodeCursor != null) {
				episodeCursor.close();
			}
			episodeCursor = DoneEpisodeQuery.queryDoneEpisodes(mainActivity, comic.comicId);
			Logger2.logInfo("queryByComicId-end", "" + System.currentTimeMillis());

			if ((episodeCursor == null) || (episodeCursor.getCount() == 0)) {
				handleBackPress();
			} else {
				// This value is compared with each episode's history time in onBindViewHolder to
				// show the history flag.
				listAdapter.setHighlightId(DoneEpisodeQuery.queryLatestDoneTime(mainActivity, comic.comicId));
				recyclerView.setVisibility(View.VISIBLE);
				mainActivity.setTitleSearchVisible(true);
			}
			// Notifies even when the list is empty, so the adapter's count falls to 0.
			listAdapter.notifyDataSetChanged();
		}
	}

	// //////////////////////////////////////////////////////////
	// * Back navigation *
	// //////////////////////////////////////////////////////////
	@Override
	public boolean handleBackPress() {
		// Back first leaves edit mode and consumes the press; the superclass handles it only
		// outside edit mode.
		if (editMode) {
			exitEditMode();
			return true;
		}
		return super.handleBackPress();
	}

	// //////////////////////////////////////////////////////////
	// * Save/Restore instance *
	// //////////////////////////////////////////////////////////
	@Override
	public Bundle buildArguments() {
		// Uses the same keys as onSaveInstanceState, so onCreateView can restore from either
		// source.
		Bundle bundle = new Bundle();
		SelcetedEpIds epIds = new SelcetedEpIds(selectedIds);
		bundle.putParcelable("selcetedEpIds", epIds);
		bundle.putBoolean("isEditMode", editMode);
		bundle.putSerializable("comic", comic);
		return bundle;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The wrapper holds the live map, and its contents are written out only when the bundle is
		// parceled.
		SelcetedEpIds epIds = new SelcetedEpIds(selectedIds);
		outState.putParcelable("selcetedEpIds", epIds);
		outState.putBoolean("isEditMode", editMode);
		outState.putSerializable("comic", comic);
	}

	@Override
	public void onResumeFragment() {
		// Set title buttons
		mainActivity.setTitleLeftAction(NightModeUtils.getThemeResourceId(mainActivity.getTheme(),R.attr.btn_title_edit),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The same title button enters and leaves edit mode, and enterEditMode and
						// exitEditMode swap its icon.
						if (editMode) {
							exitEditMode();
						} else {
							enterEditMode();
						}
					}
				});
		mainActivity.setTitle(comic.name);
	}

	// //////////////////////////////////////////////////////////////////////////
	// * Refresh on broadcast
	// //////////////////////////////////////////////////////////////////////////
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The refresh is done through exitEditMode, which leaves edit mode if it is on and
			// always requeries the cursor.
			if (msg.what == MSG_REFRESH) {
				exitEditMode();
			}
		}
	};

	public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Download-finished broadcasts for another comic are ignored. Those without a comicId,
			// and all history-changed broadcasts, trigger a refresh.
			boolean isALlOrThisAlbum = true;
			if (intent.getAction().equals(
					"net.nornevo.reader.ACTION_DOWNLOAD_EPISODE_FINISHED")) {
				String albumId = intent.getStringExtra("comicId");
				if ((albumId != null) && (!albumId.equals(comic.comicId))) {
					isALlOrThisAlbum = false;
				}
			}
			if (isALlOrThisAlbum) {
				Logger2.logDebug(TAG, "MSG_REFRESH_LIST");
				handler.removeMessages(MSG_REFRESH);
				handler.sendEmptyMessage(MSG_REFRESH);
			}
		}
	};

	// //////////////////////////////////////////////////////////////////////////////
	// * Lifecycle *
	// //////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The receiver is registered here and unregistered in onDestroy, so it lives exactly as
        // long as the fragment instance.
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.nornevo.reader.ACTION_DOWNLOAD_EPISODE_FINISHED");
        filter.addAction("net.nornevo.reader.ACTION_HISTORY_CHANGED");
		mainActivity.registerReceiver(refreshReceiver, filter);
	}

	@Override
	public void onDestroy() {
		mainActivity.unregisterReceiver(refreshReceiver);
		// Closes the last cursor; refreshList closed every earlier one when it replaced it.
		if (episodeCursor != null) {
			episodeCursor.close();
		}
		super.onDestroy();
	}
	// //////////////////////////////////////////////////////////////////////////
	// * EpisodeListAdapter class *
	// //////////////////////////////////////////////////////////////////////////

	public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeViewHolder> {
		private AdapterView.OnItemClickListener itemClickListener;
		/**
		 * Latest done time for the comic, compared as a string with each row's timestamp.
		 */
		private String highlightId = null;
		private LayoutInflater inflater;
		private int thumbWidth;
		private int thumbHeight;

		public EpisodeListAdapter(Context context) {
			super();
			inflater = LayoutInflater.from(context);
			// Target size in pixels for thumbnail decoding (70 by 90 dp), passed to
			// loadSampledBitmap on each bind.
			thumbWidth = AppUtils.dpToPx(context, 70.0F);
			thumbHeight = AppUtils.dpToPx(context, 90.0F);
		}

		public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
			this.itemClickListener = listener;
		}

		public void setHighlightId(String highlightId) {
			this.highlightId = highlightId;
		}

		@Override
		public int getItemCount() {
			// Reads the fragment's cursor directly, so the count changes only after refreshList
			// replaces it and notifies.
			return episodeCursor == null ? 0 : episodeCursor.getCount();
		}

		public LocalEpisode getItem(int position) {
			// Null when there is no cursor, when it is closed, or when the position has no row.
			return episodeCursor == null ? null : episodeCursor.getEpisodeAt(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, which stays stable only until the next requery.
			return position;
		}

		@Override
		public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			Logger2.logDebug(TAG, "ViewHolder");
			final View view = inflater.inflate(R.layout.item_done_detail_new,
					parent, false);
			EpisodeViewHolder holder = new EpisodeViewHolder(view);
			holder.imgCover = (ImageView) view
					.findViewById(R.id.img_ep_cover);
			holder.imgRedFlag = (ImageView) view.findViewById(R.id.img_red_flag);
			holder.lblEpName = (TextView) view.findViewById(R.id.lbl_ep_name);
			holder.lblSiteName = (TextView) view
					.findViewById(R.id.lbl_site_name);
			holder.imgHistoryFlag = (ImageView) view
					.findViewById(R.id.img_history_flag);
			holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			return holder;
		}

		@Override
		public void onBindViewHolder(final EpisodeViewHolder holder,
							 final int position) {
			Logger2.logDebug(TAG, "onBindViewHolder position = " + position
					+ " --start--");
			final LocalEpisode episode = getItem(position);
			Logger2.logDebug(TAG, "onBindViewHolder position = " + position
					+ " --getItem--");
			if (!TextUtils.isEmpty(episode.episodeName)) {
				holder.lblEpName.setText(episode.episodeName);
			}
			if (!TextUtils.isEmpty(episode.siteName)) {
				holder.lblSiteName.setText(episode.siteName);
			}
			// The history flag appears only outside edit mode, and only on the row whose
			// history time equals highlightId.
			if (!editMode && !TextUtils.isEmpty(highlightId)
					&& highlightId.equals(episode.timestamp)) {
				holder.imgHistoryFlag.setVisibility(View.VISIBLE);
			} else {
				holder.imgHistoryFlag.setVisibility(View.GONE);
			}

			// The red flag marks rows without a history time (never read).
			if (TextUtils.isEmpty(episode.timestamp)) {
				holder.imgRedFlag.setVisibility(View.VISIBLE);
			} else {
				holder.imgRedFlag.setVisibility(View.GONE);
			}

            // The thumbnail is decoded from localPath2 synchronously, inside bind.
            Bitmap mBitmap = FileUtil.loadSampledBitmap(episode.localPath2,thumbWidth,thumbHeight);
			holder.imgCover.setImageBitmap(mBitmap);
			Logger2.logDebug(TAG, "onBindViewHolder position = " + position
					+ " --decodeFileToBitmap--");
			// The listener is set before setChecked below, so those setChecked calls also fire it
			// whenever the state changes. This writes the row's value back into selectedIds and
			// updates the buttons, even in normal mode.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean checked) {
							selectedIds.put(position, checked);
							updateSelectButtons();
						}
					});
			if (editMode) {
				Boolean checked = selectedIds.get(position);
				holder.checkBox.setChecked(checked == null ? false : checked);
				holder.checkBox.setVisibility(View.VISIBLE);
			} else {
				holder.checkBox.setChecked(false);
				holder.checkBox.setVisibility(View.GONE);
			}
			// The click listener captures this bind's position, and notifyDataSetChanged rebinds
			// so it is refreshed.
			if (itemClickListener != null) {
				holder.itemView
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								itemClickListener.onItemClick(null,
										holder.itemView, position, getItemId(position));
							}
						});
			}

		}

	}

	/**
	 * Parcelable wrapper that lets the position-to-checked map go into a Bundle. It shares the map
	 * it is built with rather than holding its own.
	 */
	static class SelcetedEpIds implements Parcelable {
		SparseBooleanArray selectedIds;

		public SelcetedEpIds(SparseBooleanArray selectedIds) {
			this.selectedIds = selectedIds;
		}

		private SelcetedEpIds(Parcel in) {
			// Reads back exactly what writeToParcel wrote.
			selectedIds = in.readSparseBooleanArray();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeSparseBooleanArray(selectedIds);
		}

		public static final Creator<SelcetedEpIds> CREATOR = new Creator<SelcetedEpIds>() {
			@Override
			public SelcetedEpIds createFromParcel(Parcel in) {
				return new SelcetedEpIds(in);
			}

			@Override
			public SelcetedEpIds[] newArray(int size) {
				return new SelcetedEpIds[size];
			}
		};


	}

	public static class EpisodeViewHolder extends RecyclerView.ViewHolder {
		private ImageView imgCover;
		private ImageView imgRedFlag;
		private TextView lblEpName;
		private TextView lblSiteName;
		private ImageView imgHistoryFlag;
		public CheckBox checkBox;

		public EpisodeViewHolder(View v) {
			super(v);
		}
	}
	// //////////////////////////////////////////////////////////////////////////
	// * Delete task *
	// //////////////////////////////////////////////////////////////////////////
	private class DeleteEpisodesTask extends
			AsyncTask<Void, Integer, Boolean> {
		/**
		 * Key is the selected row position. Value is the episode id read from cursor column 0. Rows
		 * whose id is not positive are left out.
		 */
		private SparseIntArray deleteCounts = new SparseIntArray();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Runs on the caller's thread when the dialog opens. It moves the cursor to each selected
		 * position; -1 means no row, and that position is skipped. If the fragment is detached the
		 * map stays empty and the task does nothing.
		 */
		public DeleteEpisodesTask(List<Integer> ids) {

			if (DoneEpListFragment.this.isAdded()) {
				int tempId;
				for (int cix = 0; cix < ids.size(); cix++) {
					tempId = episodeCursor.moveAndGetId(ids.get(cix));
					if (tempId > 0) {
						deleteCounts.put(ids.get(cix), tempId);
					}
				}
			}

		}

		@Override
		protected Boolean doInBackground(Void... params) {
            if (deleteCounts.size() > 0) {
				// The database update runs on the AsyncTask thread. File deletion goes to the app
				// executor and may still be running when onPostExecute leaves edit mode.
				DownloadTaskDao.updateStub(mainActivity, deleteCounts);
                // Delete related folders after returning result
				ComicKongApp.getInstance().getExecutorService().execute(new Runnable() {
					@Override
					public void run() {
						for (int cix = 0; cix < deleteCounts.size(); cix++) {
                            Integer uId = deleteCounts.valueAt(cix);
                            // For each id, the source folder and the folder that contains the
                            // first page image are deleted recursively; a first page at a/b/c.jpg
                            // removes a/b.
                            String localPath = EpisodeTable.getEpisodeSource(mainActivity, uId);
							if (!TextUtils.isEmpty(localPath)) {
                                File targetFile = new File(localPath);
								FileUtil.deleteRecursively(targetFile);
							}
                            // Delete the folder holding the first page image
                            String firstPageImagePath = EpisodeTable.getEpisodeFirstPage(mainActivity, uId);
							if (!TextUtils.isEmpty(firstPageImagePath)) {
                                String path = firstPageImagePath.substring(0,firstPageImagePath.lastIndexOf(File.separator));
                                File targetFile = new File(path);
                                FileUtil.deleteRecursively(targetFile);
                            }

							final int key = deleteCounts.keyAt(cix);
							// The key is removed through the handler, so selectedIds changes on
							// the thread that created the fragment.
							handler.post(new Runnable() {
								@Override
								public void run() {
									selectedIds.delete(key);
								}
							});
						}
					}
				});
			}
			// Always reports true; an empty map skips all of the work.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onDeleteFinished(result);
		}

		protected void onDeleteFinished(Boolean result) {
			super.onPostExecute(result);
			// Leaving edit mode requeries the cursor, so the deleted rows disappear and positions
			// are renumbered.
			exitEditMode();
		}
	}

	/**
	 * Cursor wrapper that reads LocalEpisode rows by fixed column index.
	 */
	public static class LocalEpisodeCursor extends CursorWrapper {


		/**
		 * Reads columns by fixed index: 0 id, 1 local path, 2 name, 3 current page, 5 site name,
		 * 6 history time, 7 resId, 13 thumbnail path. These must match the columns
		 * DoneEpisodeQuery returns.
		 */
		public LocalEpisodeCursor(Cursor cursor) {
			super(cursor);
		}

		public LocalEpisode getCurrentEpisode() {
			return readEpisode();
		}

		/**
		 * Null when the cursor is closed or the position is outside 0 to count-1.
		 */
		public LocalEpisode getEpisodeAt(int position) {
			LocalEpisode episode = null;
			if (!isClosed()) {
				if (this.moveToPosition(position)) {
					episode = readEpisode();
				}
			}
			return episode;
		}

		/**
		 * Leaves the cursor at that position. It returns -1 when the position is invalid, and the
		 * delete task treats that as no row.
		 */
		public int moveAndGetId(int position) {
			Logger2.logDebug(TAG, "LocalEpisodeCursor moveToPosition");
			if (this.moveToPosition(position)) {
				return getCurrentId();
			}
			return -1;
		}

		private int getCurrentId() {
			if (isBeforeFirst() || isAfterLast()) {
				return -1;
			}
			return getInt(0);
		}


		/**
		 * Uses the stored thumbnail path when that file exists. Otherwise it scans the episode's
		 * local folder and takes the first sorted entry, leaving localPath2 null if nothing is
		 * found. The check or scan repeats on every read, including every bind.
		 */
		private LocalEpisode readEpisode() {
			if ((!isBeforeFirst()) && (!isAfterLast())) {
				Logger2.logDebug(TAG, "LocalEpisodeCursor start");
				LocalEpisode episode = new LocalEpisode();
				episode.episodeId = getInt(0);
				episode.localPath = getString(1);
				episode.episodeName = getString(2);
                String thumbPath = getString(13);
				if (!TextUtils.isEmpty(thumbPath) && new File(thumbPath).exists()) {
					episode.localPath2 = thumbPath;
				} else {
					Logger2.logDebug(TAG, "LocalEpisodeCursor ScanDirectory start");
					String[] the2Ep = EpisodeSearchThread.listSortedEpisodes(episode.localPath);
					Logger2.logDebug(TAG, "LocalEpisodeCursor ScanDirectory end");
					if (the2Ep != null && the2Ep.length > 0) {
						episode.localPath2 = the2Ep[0];
					}
				}
				episode.siteName = getString(5);
				episode.timestamp = getString(6);
				episode.currentPage = getInt(3);
				episode.resId = getInt(7);
                Logger2.logDebug(TAG, "LocalEpisodeCursor end");
                return episode;
			}
			return null;
		}

	}


}
