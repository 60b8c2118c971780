/*
 * Shows one tab of the user's favorites, either comics or animations as fixed by nornevoType, in a
 * paged RecyclerView with an edit mode for deleting several rows at once. Rows come from
 * FavoriteDb or FavoriteAnimationDb into timeStampComps, a list the adapter shares. They are read
 * synchronously in onCreateView, then through LoadDataTask whenever ACTION_FAVORITE_CHANGED
 * arrives or a DeleteTask finishes. ACTION_FAVORITE_EDIT_CHANGED broadcasts switch edit mode on
 * and off. While editing, row taps and the select-all, reselect and delete buttons edit
 * selectedItems, a set keyed by position, and a confirmed delete marks rows deleted in the
 * background and then reloads. The adapter shows pageSize rows per page and adds a page when a
 * drag starts with the last shown row visible.
 */
package net.nornevo.reader.main.favorite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.common.util.UriUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.database.FavoriteDb;
import net.nornevo.reader.database2.FavoriteAnimationDb;
import net.nornevo.reader.main.FavoritePageFragment;
import net.nornevo.reader.main.FavoritePageFragment.FavoriteTab;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.model.Comparable.TimeStampComp;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.animation.Animation;
import net.nornevo.reader.model.animation.FavoriteAnimation;
import net.nornevo.reader.ui.ImageTextView;
import net.nornevo.reader.ui.PageTipView;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.DialogUtils2;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.NightModeUtils;
import net.nornevo.reader.utils.StorageUtils;

public class FavoriteFragment extends Fragment {
    /**
     * Built from the package name, giving
     * "net.nornevo.reader.main.favorite.ACTION_FAVORITE_CHANGED". Senders must use these constants
     * for the filters to match.
     */
    public static final String ACTION_FAVORITE_CHANGED = FavoriteFragment.class.getPackage().getName() +
            ".ACTION_FAVORITE_CHANGED";
    /**
     * Receivers read a boolean extra "isEditMode" from this broadcast and treat a missing extra as
     * false.
     */
    public static final String ACTION_FAVORITE_EDIT_CHANGED = FavoriteFragment.class.getPackage().getName() +
            ".ACTION_FAVORITE_EDIT_CHANGED";
    private static final String TAG = FavoriteFragment.class.getName();

    /**
     * Set in onAttach by casting the host activity, so the fragment can only be attached to a
     * MainActivity; onCreate needs it already set to register the receivers.
     */
    private MainActivity mainActivity;
    private PageTipView pageTipView;
    private View footerView;

    /**
     * Last comic list loaded; confirmDelete compares the selection size against it to choose
     * between deleting all comics and deleting only the selected ones.
     */
    private List<OnlineComic> onlineComics = new ArrayList<>();
    /**
     * Last animation list loaded, used the same way as onlineComics when a deletion covers
     * animations.
     */
    private List<FavoriteAnimation> animations = new ArrayList<>();
    /**
     * The rows shown, sorted by refreshEmptyState. The adapter holds this same list object, so it
     * must be changed in place on the UI thread and followed by notifyDataSetChanged, never
     * reassigned.
     */
    private List<TimeStampComp> timeStampComps = new ArrayList<>();
    /**
     * Keys are row positions in timeStampComps and a true value marks a selected row; missing keys
     * read as false. Entries only make sense for the current list, which is why a delete clears
     * them.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * Decides which database feeds this fragment and which tab index and empty-tip text it uses;
     * it is passed to the constructor or restored from saved state.
     */
    private FavoriteTab nornevoType;
    /**
     * Mirrors the last edit state received by broadcast. The enter and exit helpers read it, so it
     * must be updated before they run.
     */
    private boolean editMode = false;
    private FavoriteAdapter adapter;
    private LinearLayoutManager layoutManager;

    private View editLayout;
    private ImageTextView selectAllButton, deleteButton, reselectButton;
    private RecyclerView recyclerView;

    /**
     * The adapter shows (pageIndex + 1) * pageSize rows, capped at the list size. For 120
     * favorites that is 50, then 100, then 120 as pageIndex goes 0, 1, 2.
     */
    private int pageSize = 50;
    private int pageIndex = 0;
    /**
     * Written as a side effect of FavoriteAdapter.getItemCount, so it reflects the last time the
     * count was asked for.
     */
    private boolean hasMore = false;

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any change broadcast triggers a full asynchronous reload, not an incremental update.
            reloadData();
        }
    };

    private BroadcastReceiver editModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isEditMode = intent.getBooleanExtra("isEditMode", false);
            // A repeated broadcast with the same state is ignored, so enter and exit run only on a
            // real change; editMode is assigned first because both helpers read it.
            if (isEditMode != editMode) {
                editMode = isEditMode;
                if (editMode) {
                    enterEditMode();
                } else {
                    exitEditMode();
                }
            }
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // 1: the user started dragging the list
            if (newState == 1 &&
                    layoutManager.findLastVisibleItemPosition() == adapter.getItemCount()-1) {
                // The getItemCount call in the condition above also refreshes hasMore, so this
                // check sees the current page state.
                if (hasMore) {
                    Logger2.e("onScrollStateChanged", "加载更多");
                    loadNextPage();
                }
            }

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

        }
    };

    /**
     * Used when the parent creates the tab; the type given here is saved in onSaveInstanceState so
     * it survives re-creation.
     */
    public FavoriteFragment(FavoriteTab nornevoType) {
        this.nornevoType = nornevoType;
    }

    /**
     * Needed for the system to re-create the fragment; nornevoType stays null until onCreateView
     * restores it from the saved Bundle.
     */
    public FavoriteFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is any other activity.
        this.mainActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The system re-creates fragments through the no-argument constructor, which leaves
        // nornevoType unset. It is therefore read back from the enum name stored in
        // onSaveInstanceState.
        if (savedInstanceState != null)
            nornevoType = FavoriteTab.valueOf(savedInstanceState.getString("nornevoType"));

        View view = inflater.inflate(R.layout.fragment_favorite, container, false);
        initViews(view);
        StorageUtils.logDebug(TAG + "--> Refreshing datas begins");
        // This first load reads the database synchronously on the UI thread and appends to
        // timeStampComps without clearing it; later loads go through LoadDataTask.
        loadData(false);
        // Sorts the rows, shows or hides the empty tip and notifies the adapter, which initViews
        // must already have created.
        refreshEmptyState();
        StorageUtils.logDebug(TAG + "--> Refreshing datas ends");
        return view;
    }

    private void initViews(View view) {
        editLayout = view.findViewById(R.id.lyt_edit);
        selectAllButton = (ImageTextView) view.findViewById(R.id.btn_select_all);
        deleteButton = (ImageTextView) view.findViewById(R.id.btn_delete);
        reselectButton = (ImageTextView) view.findViewById(R.id.btn_re_select);

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickAllSelectedButtonForFavPage");
                // Marks every loaded row, including rows past the current page that are not yet
                // shown, so a delete afterwards covers them all.
                selectedItems.clear();
                for (int i = 0; i < timeStampComps.size(); i++) {
                    selectedItems.put(i, true);
                }
                adapter.notifyDataSetChanged();
                updateSelectAllButtons();
            }
        });

        reselectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After this no row counts as selected, so updateSelectAllButtons shows select-all
                // again unless the list is empty.
                selectedItems.clear();
                for (int i = 0; i < timeStampComps.size(); i++) {
                    selectedItems.put(i, false);
                }
                adapter.notifyDataSetChanged();
                updateSelectAllButtons();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickDeleteButtonForFavPage");
                // The confirm dialog opens only when at least one row of either kind is selected;
                // otherwise a short toast says nothing was chosen.
                final List<List<TimeStampComp>> selected = collectSelected();
                List<TimeStampComp> animations = selected.get(0);
                List<TimeStampComp> comics = selected.get(1);
                if ((animations == null || animations.size() <= 0)
                        && (comics == null || comics.size() <= 0)) {
                    Toast.makeText(mainActivity,
                            getResources().getString(R.string.bookshelf_no_choose), Toast.LENGTH_SHORT).show();
                } else {
                    confirmDelete(selected);
                }
            }
        });

        footerView = view.findViewById(R.id.fragment_favorite_footer_view);
        pageTipView = (PageTipView) view.findViewById(R.id.page_tip_view);
        recyclerView = (RecyclerView)view.findViewById(R.id.RecyclerView);
        layoutManager = new LinearLayoutManager(mainActivity);
        // Orientation 1 is LinearLayoutManager.VERTICAL.
        layoutManager.setOrientation(1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        // The adapter gets the timeStampComps object itself, not a copy, so later changes to that
        // list show after notifyDataSetChanged.
        adapter = new FavoriteAdapter(mainActivity, timeStampComps);
        // Row IDs come from getItemId, which returns the position.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    private void loadNextPage() {
        showFooter(true);
        // Raising pageIndex and notifying makes getItemCount return the next pageSize rows; with
        // 120 favorites on page 0 the count goes from 50 to 100.
        if (hasMore) {
            pageIndex++;
            adapter.notifyDataSetChanged();
        }
        // The footer is hidden again in the same call, after the count has grown.
        showFooter(false);
    }

    private void showFooter(boolean show){
        footerView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void confirmDelete(final List<List<TimeStampComp>> selected) {
        // No dialog is shown while the activity is finishing.
        if (!mainActivity.isFinishing()) {
            DialogUtils2.showDeleteConfirm(mainActivity, getString(R.string.bookshelf_dialog_content),
                    new DialogUtils2.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            List<TimeStampComp> animations = selected.get(0);
                            List<TimeStampComp> comics = selected.get(1);
                            if (comics != null && comics.size() > 0) {
                                // Example: with 4 comic favorites all selected, a DeleteTask with
                                // no item list runs; with 2 of 4 selected, the task gets just
                                // those 2.
                                if (comics.size() == onlineComics.size()) {
                                    new DeleteTask().execute(FavoriteTab.comic);
                                } else {
                                    new DeleteTask(comics).execute(FavoriteTab.comic);
                                }
                            }

                            // A mixed selection starts two independent tasks, and each reloads the
                            // list when it finishes.
                            if (animations != null && animations.size() > 0) {
                                if (animations.size() == FavoriteFragment.this.animations.size()) {
                                    new DeleteTask().execute(FavoriteTab.animation);
                                } else {
                                    new DeleteTask(animations).execute(FavoriteTab.animation);
                                }
                            }
                            // The selection is cleared at once, while the tasks still run, because
                            // positions shift when the reloaded list arrives.
                            selectedItems.clear();
                        }

                        @Override
                        public void onCancel() {
                        }
                    }
            );
        }
    }

    // Index 0 holds the selected animations, index 1 the selected comics; either may be null.
    private List<List<TimeStampComp>> collectSelected() {
        // Each sublist is created only at its first match, so a kind with no selected rows stays
        // null, not empty.
        List<TimeStampComp> animations = null;
        List<TimeStampComp> comics = null;
        List<List<TimeStampComp>> selectedAnim = new ArrayList<>();

        for (int i = 0; i < timeStampComps.size(); i++) {
            if (selectedItems.get(i)) {
                TimeStampComp comp = timeStampComps.get(i);
                // Any row that is not a FavoriteAnimation counts as a comic.
                if (comp instanceof FavoriteAnimation) {
                    if (animations == null) {
                        animations = new ArrayList<>();
                    }
                    animations.add(comp);
                } else {
                    if (comics == null) {
                        comics = new ArrayList<>();
                    }
                    comics.add(comp);
                }
            }
        }
        // Callers read index 0 as animations and index 1 as comics, so this order must hold.
        selectedAnim.add(animations);
        selectedAnim.add(comics);
        return selectedAnim;
    }

    private void updateSelectAllButtons() {
        // Counts the rows whose value is true; "reselect" stores false for every row.
        int checked = 0;
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.valueAt(i)) {
                checked++;
            }
        }
        // With an empty list and no true entries the test is 0 == 0, so the reselect button shows.
        boolean allSelected = checked == timeStampComps.size();
        if (allSelected) {
            reselectButton.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.GONE);
        } else {
            reselectButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.VISIBLE);
        }
    }


    private void openComic(OnlineComic comic) {
        Bundle data = new Bundle();
        data.putSerializable("onlineComic", comic);
        // Navigation goes through MainActivity.addPage with the page code and the item serialized
        // into the Bundle.
        mainActivity.addPage(PageType.NETBOOKINFO.getCode(), data);
    }

    private void openAnimation(Animation animation) {
        Bundle args = new Bundle();
        args.putSerializable("animation", animation);
        mainActivity.addPage(PageType.ANIMATIONDETAILS.getCode(), args);
    }

    /**
     * Each call starts a new task. The favorites are read on a background thread, then the list is
     * cleared and refilled and refreshEmptyState runs on the UI thread.
     */
    private synchronized void reloadData() {
        // Several tasks can run at once. Each one's onPostExecute replaces the list contents, so
        // the last to finish decides what is shown.
        new LoadDataTask().execute();
    }

    private void loadData(boolean refresh) {
        // Only a reload would pass true; onCreateView passes false.
        if (refresh) {
            timeStampComps.clear();
        }

        if (nornevoType == FavoriteTab.comic) {
            // The field is replaced by whatever the database returns, which may be null; a null
            // result adds no rows.
            onlineComics = FavoriteDb.getFavoriteComics(mainActivity);
            if (onlineComics != null) {
                timeStampComps.addAll(onlineComics);
            }
        } else {
            animations = FavoriteAnimationDb.loadAll(mainActivity);
            if (animations != null) {
                timeStampComps.addAll(animations);
            }
        }
    }

    private void refreshEmptyState() {
        // May be null when this fragment is not nested in a FavoritePageFragment, hence the checks
        // before each use.
        FavoritePageFragment parent = (FavoritePageFragment) getParentFragment();
        if (timeStampComps == null || timeStampComps.size() == 0) {
            pageTipView.setVisibility(View.VISIBLE);
            if (nornevoType == FavoriteTab.comic) {
                pageTipView.setTipText(R.string.frag_fav_comic_null_tip);
            } else {
                pageTipView.setTipText(R.string.frag_fav_animtion_null_tip);
            }

            // A list that becomes empty while editing leaves edit mode; editMode is flipped first
            // so exitEditMode shows the back control again.
            if (editMode) {
                editMode = !editMode;
                exitEditMode();
            }

            if (parent != null) {
                // Tab index 0 is the comic tab and 1 the animation tab; an empty tab is marked not
                // editable.
                parent.setTabEditable(nornevoType == FavoriteTab.comic ? 0 : 1, false);
            }
        } else {
            // Sorts by TimeStampComp's natural ordering before notifyDataSetChanged, so rows bind
            // in sorted order.
            Collections.sort(timeStampComps);
            pageTipView.setVisibility(View.GONE);
            if (parent != null) {
                parent.setTabEditable(nornevoType == FavoriteTab.comic ? 0 : 1, true);
            }
        }

        adapter.notifyDataSetChanged();
    }

    private void enterEditMode() {
        // editMode is already true here, so the back control is hidden while editing.
        mainActivity.setTitleBackVisible(!editMode);
        editLayout.setVisibility(View.VISIBLE);
        // Each entry into edit mode starts with nothing selected.
        selectedItems.clear();
        adapter.notifyDataSetChanged();
        updateSelectAllButtons();
    }

    private void exitEditMode() {
        // Runs with editMode false, so the back control shows again; the title button is set back
        // to the themed edit resource.
        mainActivity.setTitleBackVisible(!editMode);
        editLayout.setVisibility(View.GONE);
        mainActivity.setTitleTextRes(NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.btn_title_edit));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the enum name that valueOf in onCreateView expects. nornevoType must be set here.
        outState.putString("nornevoType", nornevoType.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the activity, which onAttach sets before onCreate runs; each registration
        // is paired with an unregister in onDestroy.
        mainActivity.registerReceiver(refreshReceiver, new IntentFilter(ACTION_FAVORITE_CHANGED));
        mainActivity.registerReceiver(editModeReceiver, new IntentFilter(ACTION_FAVORITE_EDIT_CHANGED));
    }

    @Override
    public void onDestroy() {
        mainActivity.unregisterReceiver(refreshReceiver);
        mainActivity.unregisterReceiver(editModeReceiver);
        super.onDestroy();
    }


    private class DeleteTask extends AsyncTask<FavoriteTab, Void, Boolean> {

        // Stays null when every favorite of the given type is to be deleted.
        private List<TimeStampComp> items = null;

        public DeleteTask() {
        }

        public DeleteTask(List<TimeStampComp> items) {
            this.items = items;
        }

        public DeleteTask(TimeStampComp item) {
            this.items = new ArrayList<>();
            this.items.add(item);
        }

        @Override
        protected Boolean doInBackground(FavoriteTab... params) {
            return deleteInBackground(params);
        }

        protected Boolean deleteInBackground(FavoriteTab... params) {
            // params[0] comes from execute and picks which store's markDeleted gets the items;
            // they are passed through as they are, null included.
            if (params[0] == FavoriteTab.comic) {
                FavoriteDb.markDeleted(mainActivity, items);
            } else {
                FavoriteAnimationDb.markDeleted(mainActivity, items);
            }
            // Always returns true, so onDeleteFinished reloads after every task.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onDeleteFinished(success);
        }

        protected void onDeleteFinished(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                reloadData();
            }
        }
    }

    /**
     * Reads the favorites on a background thread, then rebuilds timeStampComps and refreshes the
     * empty state and adapter on the UI thread.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Filled on the background thread and read only in onPostExecute, so the shared list is
         * never changed off the UI thread.
         */
        private List<OnlineComic> loadedComics;
        private List<FavoriteAnimation> loadedAnimations;

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadData(params);
        }

        protected Boolean loadData(Void... params) {
            // nornevoType is read when the task runs, so the task loads whichever type is current
            // then.
            if (nornevoType == FavoriteTab.comic) {
                loadedComics = FavoriteDb.getFavoriteComics(mainActivity);
            } else {
                loadedAnimations = FavoriteAnimationDb.loadAll(mainActivity);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onDataLoaded(success);
        }

        protected void onDataLoaded(Boolean success) {
            super.onPostExecute(success);
            // Clearing and refilling in place keeps the adapter pointing at the same list object.
            timeStampComps.clear();
            if (nornevoType == FavoriteTab.comic) {
                onlineComics = loadedComics;
                if (onlineComics != null) {
                    timeStampComps.addAll(onlineComics);
                }
            } else {
                animations = loadedAnimations;
                if (animations != null) {
                    timeStampComps.addAll(animations);
                }
            }
            refreshEmptyState();
        }
    }

    public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteViewHolder> {

        private LayoutInflater inflater;
        /**
         * The same object as the fragment's timeStampComps.
         */
        private List<TimeStampComp> items;

        public FavoriteAdapter(Context context, List<TimeStampComp> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        // Shows pageSize items for every loaded page and records whether more remain.
        @Override
        public int getItemCount() {
            // A null or empty list gives 0 and leaves hasMore as it was.
            if (items == null || items.isEmpty()) {
                return 0;
            }

            int itemCount = 0;
            // Example with pageSize 50 and 120 items: pageIndex 0 gives 50 < 120, so 50 rows and
            // hasMore true; pageIndex 2 gives 150 >= 120, so all 120 rows and hasMore false.
            int nextPageSize = (pageIndex+1) * pageSize;
            if (nextPageSize >= items.size()) {
                hasMore = false;
                itemCount = items.size();
            } else {
                hasMore = true;
                itemCount = (pageIndex+1) * pageSize;
            }
            return itemCount;
        }

        public TimeStampComp getItem(int position) {
            // A position out of range returns null instead of throwing, and the long-press handler
            // checks for that.
            if (items == null || position >= items.size() || position < 0) return null;
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Stable IDs are positions, so an item's ID changes whenever the list order or
            // contents change.
            return position;
        }

        @Override
        public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return buildViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(FavoriteViewHolder holder, int position) {
            bindItem(holder, position);
        }

        public FavoriteViewHolder buildViewHolder(ViewGroup parent, int viewType) {
            // Every row uses this one layout, whatever view type getItemViewType returns.
            View view = inflater.inflate(R.layout.item_favorite_frag_new, parent, false);
            FavoriteViewHolder viewHolder = new FavoriteViewHolder(view);
            viewHolder.coverView = (ComicSimpleDraweeView) view.findViewById(R.id.img_comic_cover);
            viewHolder.titleView = (TextView) view.findViewById(R.id.lbl_comic_name);
            viewHolder.authorView = (TextView) view.findViewById(R.id.lbl_comic_author);
            viewHolder.moreButton = (ImageView) view.findViewById(R.id.img_more);
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            viewHolder.typeIcon = (ImageView) view.findViewById(R.id.img_type_sign);
            return viewHolder;
        }

        public void bindItem(FavoriteViewHolder holder, final int position) {
            TimeStampComp item = items.get(position);
            FavoriteTab tab;
            String coverUrl = null;
            String title = null;
            String author = null;
            int iconResId = 0;

            // OnlineComic rows use plain fields. Every other row is cast to FavoriteAnimation,
            // whose cover URL and author text AppUtils builds from its images and staff data.
            if (item instanceof OnlineComic) {
                tab = FavoriteTab.comic;
                OnlineComic comic = (OnlineComic) item;
                coverUrl = comic.coverPath;
                title = comic.name;
                author = comic.author;
                iconResId = NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.icon_comic);
            } else {
                tab = FavoriteTab.animation;
                FavoriteAnimation animation = (FavoriteAnimation) item;
                coverUrl = AppUtils.getCoverUrlFromJson(animation.images);
                title = animation.getTitle();
                author = AppUtils.parseStaffNames(animation.staff);
                iconResId = NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.icon_animation);
            }

            holder.typeIcon.setBackgroundResource(iconResId);
            // A null URL gives a null Uri.
            holder.coverView.setImageURI(UriUtil.parseUriOrNull(coverUrl));
            holder.titleView.setText(title);
            holder.authorView.setText(author);

            bindClickListeners(holder, item, tab, position);

            // The listener is attached before the setChecked calls below, so they fire it whenever
            // the state changes: unchecking deletes the position's entry, and either way
            // updateSelectAllButtons runs again.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedItems.put(position, true);
                    } else {
                        selectedItems.delete(position);
                    }
                    updateSelectAllButtons();
                }
            });

            // Outside edit mode the box is forced unchecked and hidden and the more button is
            // shown.
            if (editMode) {
                Boolean checked = selectedItems.get(position);
                holder.checkBox.setChecked(checked != null && checked);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.moreButton.setVisibility(View.INVISIBLE);
            } else {
                holder.checkBox.setChecked(false);
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.moreButton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * item and position are captured at bind time, so each handler acts on the row it was
         * bound for until the next bind.
         */
        private void bindClickListeners(FavoriteViewHolder holder, final TimeStampComp item, final FavoriteTab tab, final int position) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editMode) {
                        // SparseBooleanArray.get returns false for a missing key, so a first tap
                        // selects the row.
                        Boolean checked = selectedItems.get(position);
                        selectedItems.put(position, !checked);
                        // Rebinding every row brings the checkboxes in line with the new
                        // selection.
                        adapter.notifyDataSetChanged();
                        updateSelectAllButtons();
                    }else {
                        if (tab == FavoriteTab.comic) {
                            final OnlineComic comic = (OnlineComic) item;
                            openComic(comic);
                        } else {
                            final Animation animation = (Animation) item;
                            openAnimation(animation);
                        }
                    }
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final TimeStampComp item = adapter.getItem(position);
                    // Returning false in edit mode leaves the long press unconsumed.
                    if (item == null || editMode) {
                        return false;
                    }else if (mainActivity.isFinishing()){
                        return false;
                    }else {
                        // The menu's delete removes only this item through a single-item
                        // DeleteTask; the last argument is 1 for comics and 2 for animations.
                        DialogUtils2.showItemMenu(mainActivity, item,
                                new DialogUtils2.ItemMenuListener() {
                                    @Override
                                    public void onDetail() {
                                        if (tab == FavoriteTab.comic) {
                                            final OnlineComic comic = (OnlineComic) item;
                                            openComic(comic);
                                        } else {
                                            final Animation animation = (Animation) item;
                                            openAnimation(animation);
                                        }
                                    }

                                    @Override
                                    public void onDelete() {
                                        new DeleteTask(item).execute(tab);
                                    }
                                },
                                tab == FavoriteTab.comic ? 1 : 2
                        );
                    }
                    return true;
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            if (items.get(position) instanceof OnlineComic){
                return 0;
            }else {
                return 1;
            }
        }
    }

    /**
     * Views are found once in buildViewHolder and kept here, so bindItem makes no findViewById
     * calls.
     */
    public static class FavoriteViewHolder extends RecyclerView.ViewHolder {
        public FavoriteViewHolder(View view) {
            super(view);
        }

        private ComicSimpleDraweeView coverView;
        private TextView titleView;
        private TextView authorView;
        private CheckBox checkBox;
        public ImageView moreButton;
        private ImageView typeIcon;
    }
}
