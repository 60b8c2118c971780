/*
 * Shows the user's bookshelf, a list of downloaded and locally uploaded comics, with a search
 * overlay, a list/grid switch and multi-select deletion on top of the editable list base class.
 * fetchItems merges, de-duplicates and sorts the rows, and MyComicListAdapter binds each one into
 * a MyComicViewHolder for whichever layout is active. Typing in the header search field starts
 * SearchTask off the main thread; it refills the shared searchResults list that backs the
 * overlay's adapter, and picking a result opens either the downloaded-episode page or the reader.
 * Deletions come from the long-press menu or from edit-mode selection, and both go through
 * DeleteComicsTask, which removes database rows and files, drops selection entries and reloads.
 */
package net.nornevo.reader.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.common.util.UriUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.database.DoneEpisodeQuery;
import net.nornevo.reader.database.DownloadTaskDao;
import net.nornevo.reader.database.EpisodeTable;
import net.nornevo.reader.database.HistoryBookDao;
import net.nornevo.reader.database.MetaComicDao;
import net.nornevo.reader.database.SlideDao;
import net.nornevo.reader.file.FileManagerActivity;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.list.ComicListFragment;
import net.nornevo.reader.main.list.editable.EditableList;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.MyComic;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.DialogUtils2;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.NightModeUtils;

public class MyComicFragment extends EditableList<MyComic, MyComicFragment.MyComicViewHolder> {

    /**
     * Drawable shown at the right end of the search field while it holds text. It is loaded near
     * the end of createHeaderView, after the listeners are attached, which works because only the
     * text-change callback reads it.
     */
    private Drawable clearIcon;
    private ListView associateList;

    private SearchResultAdapter adapter;
    private AutoCompleteTextView searchEdit;
    private View shadowView;
    private View cancelButton;
    private TextView freeComicLabel;

    /**
     * Backing list shared with the overlay's ArrayAdapter. SearchTask clears and refills it in
     * place, so the adapter needs only notifyDataSetChanged and never a new list.
     */
    private List<MyComic> searchResults = new ArrayList<MyComic>();

    /**
     * True while the search overlay is open; handleBackPress reads it to close the overlay before
     * letting the page handle back.
     */
    private boolean searching = false;
    private View searchLayout;

    @Override
    protected List<String> getActions() {
        List<String> actions = new ArrayList<String>();
        actions.add("net.nornevo.reader.ACTION_DOWNLOAD_EPISODE_FINISHED");
        actions.add("net.nornevo.reader.ACTION_HISTORY_CHANGED");

        return actions;
    }

    @Override
    protected View createHeaderView(ViewGroup container) {
        emptyView.setTipText(R.string.frag_mycomic_null_tip);
        emptyView.setTipImage(NightModeUtils.getThemeResourceId(getContext().getTheme(), R.attr.frag_mycomic_null));

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View headerView = inflater.inflate(R.layout.list_framework_search_top, null);

        searchLayout = headerView.findViewById(R.id.lyt_search);

        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchPanel();
            }
        });

        searchEdit = (AutoCompleteTextView) headerView.findViewById(R.id.edit_search);
        // A threshold of 1 means the field treats a single typed character as enough to complete
        // on.
        searchEdit.setThreshold(1);
        // The keyboard's search action and a released Enter key both run the same local search, so
        // either input path gives the same result.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, final KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    AppUtils.hideKeyboard(mainActivity);
                    runLocalSearch();
                    handled = true;
                }

                return handled;
            }
        });
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    AppUtils.hideKeyboard(mainActivity);
                    runLocalSearch();
                    handled = true;
                }
                return handled;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence text, final int start, final int i1, final int i2) {
            }

            @Override
            public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
                // Emptying the field removes the clear icon and empties the overlay. Any other
                // text, including each single keystroke, starts a new SearchTask, so several tasks
                // can be running at once.
                if (TextUtils.isEmpty(text)) {
                    searchEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    searchResults.clear();
                    adapter.notifyDataSetChanged();
                } else {
                    searchEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);

                    SearchTask task = new SearchTask(text.toString());
                    task.execute();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showSearchPanel();
            }
        });
        // Focus, a tap on the field and a tap on the header row all open the overlay, so it opens
        // however the user reaches the search field.
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    showSearchPanel();
                }
            }
        });
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(final View v, final MotionEvent event) {
                boolean handled = false;

                switch (event.getAction()) {
                    // A release within 68 pixels of the right edge counts as a tap on the clear
                    // icon, but only while there is text to clear; otherwise the event is not
                    // consumed and normal editing goes on.
                    case MotionEvent.ACTION_UP:
                        int x = (int) event.getX();
                        if (x > v.getWidth() - 68) {
                            if (!TextUtils.isEmpty(searchEdit.getText())) {
                                // Setting empty text triggers onTextChanged, which drops the icon
                                // and empties the results before the touch is passed on.
                                searchEdit.setText("");

                                int inType = searchEdit.getInputType();
                                // With input type 0 the field has no text input, so passing the
                                // touch to onTouchEvent updates its state without opening the soft
                                // keyboard; the old input type is restored right after.
                                searchEdit.setInputType(0);
                                searchEdit.onTouchEvent(event);
                                searchEdit.setInputType(inType);

                                AppUtils.hideKeyboard(mainActivity);

                                handled = true;
                            }
                        }

                        break;
                }

                return handled;
            }
        });

        clearIcon = getResources().getDrawable(R.drawable.icon_del);

        cancelButton = headerView.findViewById(R.id.btn_cancel_search);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                hideSearchPanel();
            }
        });

        final ImageView typeListView = (ImageView) headerView.findViewById(R.id.type_list);
        // The icon always shows the layout the user would switch to: list mode shows the grid
        // icon, and grid mode shows the list icon.
        if (listType == ListType.List) {
            typeListView.setImageResource(NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.week_grid));
        } else {
            typeListView.setImageResource(NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.week_list));
        }
        typeListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listType == ListType.List) {
                    listType = ListType.Grid;
                    typeListView.setImageResource(NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.week_list));
                } else if (listType == ListType.Grid) {
                    listType = ListType.List;
                    typeListView.setImageResource(NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.week_grid));
                }
                // setupLayoutManager is called after listType changes so that the base class
                // rebuilds the layout for the new type.
                setupLayoutManager();
            }
        });

        setupSearchOverlay(inflater);

        return headerView;
    }

    @Override
    protected void toggleLayout() {
        // update title button states
        if (listType == ListType.List) {
            listType = ListType.Grid;
            mainActivity.setTitleTextRes(NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.week_list));
        } else if (listType == ListType.Grid) {
            listType = ListType.List;
            mainActivity.setTitleTextRes(NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.week_grid));
        }

        setupLayoutManager();
    }

    /**
     * Moves refreshLayout into a new FrameLayout placed at index 0 of the animator, then adds the
     * shadow and the result list after it. A FrameLayout draws later children on top, so the
     * overlay covers the list without changing its layout.
     */
    private void setupSearchOverlay(LayoutInflater inflater) {
        // remove the refresh layout from animator layout
        animator.removeView(refreshLayout);

        // create a container for refresh layout & search views
        FrameLayout container = new FrameLayout(getContext());
        animator.addView(container, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // refreshLayout must already have been removed from the animator, because a view can have
        // only one parent.
        container.addView(refreshLayout);

        shadowView = inflater.inflate(R.layout.list_framework_search_top_shadow, null);
        container.addView(shadowView);

        View searchList = inflater.inflate(R.layout.list_framework_search_top_list, null);
        container.addView(searchList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A tap on the dimmed shadow closes the overlay, the same as the cancel button does.
        shadowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                hideSearchPanel();
            }
        });

        associateList = (ListView) searchList.findViewById(R.id.associate_search_list);
        adapter = new SearchResultAdapter(mainActivity, R.layout.item_search_list, searchResults);
        associateList.setAdapter(adapter);
        associateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int i,
                                    final long l) {
                // Reads the row from the adapter rather than searchResults directly, and ignores a
                // null item.
                MyComic comic = (MyComic) adapterView.getAdapter().getItem(i);
                if (comic != null) {
                    // A downloaded comic opens its episode list page. Any other source goes to the
                    // reader with an Episode built from the reading history: the saved page and
                    // source path, with the comic's stored source as a fallback when the history
                    // has no path.
                    if (comic.sourceType == SourceType.DOWN) {
                        // 到已下载章节列表
                        Bundle args = new Bundle();
                        args.putSerializable("comic", comic);

                        mainActivity.addPage(PageType.DONEEPLIST.getCode(), args);
                    } else {
                        // 到阅读器
                        Intent intent = new Intent(mainActivity, Reader.class);

                        Episode episode = new Episode();
                        HistoryComic historyComic = HistoryBookDao.findByBookId(mainActivity, comic.comicId);
                        if (historyComic != null) {
                            episode.currentPage = historyComic.pageIndex;
                            episode.localPath = historyComic.source;
                        }
                        // The fallback also runs when there is no history entry at all; in that
                        // case currentPage keeps the Episode default.
                        if (TextUtils.isEmpty(episode.localPath)) {
                            episode.localPath = MetaComicDao.getComicSourceOrNull(mainActivity, comic.comicId);
                        }

                        intent.putExtra("episode", episode);

                        startActivity(intent);
                    }

                    hideSearchPanel();
                }
            }
        });

        freeComicLabel = (TextView) searchList.findViewById(R.id.lbl_search_free_comic);
        freeComicLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Passes the current search text on to the search result page in mode 1, so the
                // search can continue outside the user's own comics.
                String filter = searchEdit.getText().toString();
                Bundle args = new Bundle();
                args.putSerializable("mode", 1);
                args.putSerializable("filter", filter);
                mainActivity.addPage(PageType.SEARCHRESULT.getCode(), args);

                hideSearchPanel();
            }
        });
    }

    /**
     * Logs an analytics event on every explicit search, even when the field is empty; an actual
     * search only starts for non-empty text.
     */
    private void runLocalSearch() {
        MobclickAgent.onEvent(mainActivity, "searchFromLocal");

        String keyword = searchEdit.getText().toString();
        if (!TextUtils.isEmpty(keyword)) {
            SearchTask task = new SearchTask(keyword);
            task.execute();
        }
    }

    private void showSearchPanel() {
        searching = true;

        cancelButton.setVisibility(View.VISIBLE);
        shadowView.setVisibility(View.VISIBLE);
        associateList.setVisibility(View.VISIBLE);
    }

    /**
     * Closing also clears the field, and that in turn empties the results through the text
     * watcher, so reopening starts from a blank overlay.
     */
    private void hideSearchPanel() {
        searching = false;

        cancelButton.setVisibility(View.GONE);
        shadowView.setVisibility(View.GONE);
        associateList.setVisibility(View.GONE);
        searchEdit.setText("");
        AppUtils.hideKeyboard(mainActivity);
        freeComicLabel.setVisibility(View.GONE);
    }

    @Override
    protected void enterEditMode() {
        super.enterEditMode();
        // INVISIBLE rather than GONE keeps the header's space, so the list does not jump when edit
        // mode starts or ends.
        searchLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void exitEditMode() {
        super.exitEditMode();
        searchLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected String keyOf(MyComic comic) { return comic.comicId; }

    @Override
    protected void deleteKeys(final List keys) {
        // Shows nothing if the activity is closing. After confirmation an empty key list does
        // nothing, and a non-empty one is deleted in the background.
        if (mainActivity.isFinishing()) return;
        DialogUtils2.showDeleteConfirm(mainActivity,
                getString(R.string.bookshelf_dialog_content),
                new DialogUtils2.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        if (keys.size() > 0) {
                            DeleteComicsTask task = new DeleteComicsTask(mainActivity, keys);
                            task.execute();
                        }
                    }

                    @Override
                    public void onCancel() { }
                });
    }

    @Override
    public void onNormalItemClick(View view, int position, MyComic item) {
        Logger2.info("MyComicFragment", "onItemClick");
        // ignore list clicks while the search overlay is shown
        if (shadowView.getVisibility() != View.VISIBLE) {
            MyComic comic = (MyComic) getAdapter().getItem(position);
            if (comic != null) {
                // In edit mode a click flips the comic's selection. A missing map entry counts as
                // unselected, so the first click on an item selects it.
                if (editMode) {
                    Boolean selected = selectionMap.get(comic.comicId);
                    Boolean current = selected == null ? Boolean.valueOf(false) : selected;
                    selectionMap.put(comic.comicId, !current);
                    notifyAdapterChanged();
                    updateSelectButtons();
                } else if (comic.sourceType == SourceType.DOWN) {
                    Bundle args = new Bundle();
                    args.putSerializable("comic", comic);

                    mainActivity.addPage(PageType.DONEEPLIST.getCode(), args);
                } else {
                    Intent intent = new Intent(mainActivity, Reader.class);

                    Episode episode = new Episode();
                    HistoryComic historyComic = HistoryBookDao.findByBookId(mainActivity, comic.comicId);
                    if (historyComic != null) {
                        episode.currentPage = historyComic.pageIndex;
                        episode.localPath = historyComic.source;
                    }
                    if (TextUtils.isEmpty(episode.localPath)) {
                        episode.localPath = MetaComicDao.getComicSourceOrNull(mainActivity, comic.comicId);
                    }

                    intent.putExtra("episode", episode);

                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position, MyComic item) {
        final MyComic comic = (MyComic) getAdapter().getItem(position);
        boolean handled;

        // The menu is shown only outside edit mode and while the activity is not finishing; true
        // is returned only when the menu is actually shown, so any other long press falls through.
        if (comic != null && !editMode) {
            if (mainActivity.isFinishing()) {
                handled = false;
            } else {
                DialogUtils2.showItemMenu(mainActivity, comic, new DialogUtils2.ItemMenuListener() {
                    @Override
                    public void onDetail() {
                        Bundle args = new Bundle();
                        // The detail page gets an OnlineComic that holds only the id, so that page
                        // has to load everything else itself.
                        OnlineComic onlineComic = new OnlineComic();
                        onlineComic.comicId = comic.comicId;
                        args.putSerializable("onlineComic", onlineComic);
                        mainActivity.addPage(PageType.NETBOOKINFO.getCode(), args);
                    }

                    @Override
                    public void onDelete() {
                        // Single-item delete skips the confirmation dialog that deleteKeys shows.
                        DeleteComicsTask task = new DeleteComicsTask(mainActivity, comic.comicId);
                        task.execute();
                    }
                });
                handled = true;
            }
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    protected void readArguments(Bundle bundle) {

    }

    @Override
    protected ComicListFragment<MyComic, MyComicViewHolder>.BaseComicAdapter createAdapter() {
        return new MyComicListAdapter();
    }

    @Override
    public boolean handleBackPress() {
        boolean ret = false;

        // In edit mode, exitEditMode runs only when the base class reports it handled back. If it
        // did not, control falls to the search check and then back to the base class again.
        if (editMode && super.handleBackPress()) {
            ret = true;
            exitEditMode();
        } else if (searching) {
            ret = true;
            hideSearchPanel();
        } else {
            ret = super.handleBackPress();
        }

        return ret;
    }

    @Override
    public void onResumeFragment() {
        super.onResumeFragment();
        Logger2.info("MyComicFragment", "onResumeFragment");

        // The title bar's add button opens the file manager only when the cache directory path is
        // non-empty and exists on disk; otherwise it shows a toast saying local storage can't be
        // reached.
        mainActivity.setTitleRightAction(NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.btn_title_add),
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        String downPath = AppUtils.getCacheDir(mainActivity);
                        if (TextUtils.isEmpty(downPath)) {
                            Toast.makeText(mainActivity, R.string.local_fs_cannot_access, Toast.LENGTH_LONG).show();
                        } else {
                            File f = new File(downPath);
                            if (f.exists()) {
                                Intent intent = new Intent(mainActivity, FileManagerActivity.class);
                                startActivity(intent);
                            } else {
                                Toast.makeText(mainActivity, R.string.local_fs_cannot_access, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

        mainActivity.setTitle(R.string.slide_menu_bookshelf);
        AppUtils.hideKeyboard(mainActivity);
    }

    @Override
    protected List<MyComic> fetchItems() {
        List<MyComic> list = new ArrayList<MyComic>();

        List<MyComic> downloadedComics = removeDuplicates(DoneEpisodeQuery.queryDownloadedComics(mainActivity));
        List<MyComic> uploadComics = MetaComicDao.getUploadComicsWithHistory(mainActivity);

        if (downloadedComics != null) {
            list.addAll(downloadedComics);
        }
        if (uploadComics != null) {
            list.addAll(uploadComics);
        }

        if (list != null && list.size() > 0) {
            // Asks for the legacy merge sort instead of the default one. It is a process-wide
            // system property, so it stays set after this method returns.
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            Collections.sort(list, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareComics((MyComic) lhs, (MyComic) rhs);
                }

                // Comics with an empty timestamp sort first, then the rest by timestamp in
                // descending string order. For example, with a.timestamp "100" and b.timestamp
                // "200", "200".compareTo("100") is positive, so b comes first. Two empty
                // timestamps compare equal and keep their merged order.
                public int compareComics(MyComic a, MyComic b) {
                    if (a == b) return 0;

                    if (!TextUtils.isEmpty(a.timestamp) || !TextUtils.isEmpty(b.timestamp)) {
                        if (TextUtils.isEmpty(a.timestamp) && !TextUtils.isEmpty(b.timestamp)) {
                            return -1;
                        } else if (!TextUtils.isEmpty(a.timestamp) && TextUtils.isEmpty(b.timestamp)) {
                            return 1;
                        } else {
                            return b.timestamp.compareTo(a.timestamp);
                        }
                    } else {
                        return 0;
                    }
                }
            });
        }

        Logger2.info("MyComics", "num = " + list.size());

        return list;
    }

    /**
     * Keeps one comic per comicId. The first copy is kept unless a later one has a non-empty
     * remoteUrl, in which case the later one replaces it. For example, A with no URL followed by A
     * with "x" keeps the second. Output order follows HashMap iteration and is unspecified, and a
     * null input returns null.
     */
    private List<MyComic> removeDuplicates(List<MyComic> list) {
        List<MyComic> ret = null;

        if (list != null) {
            Map<String, MyComic> idMapping = new HashMap<String, MyComic>();
            for (MyComic comic : list) {
                if (!idMapping.containsKey(comic.comicId)) {
                    idMapping.put(comic.comicId, comic);
                } else {
                    // already in the map
                    if (!TextUtils.isEmpty(comic.remoteUrl)) {
                        idMapping.put(comic.comicId, comic);
                    }
                }
            }

            ret = new ArrayList<MyComic>();
            for (Map.Entry<String, MyComic> each : idMapping.entrySet()) {
                ret.add(each.getValue());
            }
        }

        return ret;
    }


    /**
     * Filters the user's comics on a background thread and posts at most six matches to the
     * overlay.
     */
    private class SearchTask extends AsyncTask<Void, Integer, List<MyComic>> {
        String keyword;

        SearchTask(String keyword) {
            this.keyword = keyword;
        }

        @Override
        protected List<MyComic> doInBackground(Void... params) {
            List<MyComic> comics = new ArrayList<MyComic>();

            // Searches the plain upload list rather than the with-history list that fetchItems
            // uses, and does not sort, so result order follows the de-duplicated map order.
            List<MyComic> myComics = removeDuplicates(DoneEpisodeQuery.queryDownloadedComics(mainActivity));
            List<MyComic> myUploads = MetaComicDao.getUploadComics(mainActivity);

            if (myComics != null) {
                for (MyComic comic : myComics) {
                    // Matches on toString, the same text the bookshelf shows as the name. contains
                    // is case-sensitive, and the first matching comic found after six are
                    // collected ends that loop.
                    if (comic.toString().contains(keyword)) {
                        if (comics.size() < 6) {
                            comics.add(comic);
                        } else {
                            break;
                        }
                    }
                }
            }
            // The six-item cap is shared across both loops, so uploads only fill whatever room the
            // downloads left.
            if (myUploads != null) {
                for (MyComic comic : myUploads) {
                    if (comic.toString().contains(keyword)) {
                        if (comics.size() < 6) {
                            comics.add(comic);
                        } else {
                            break;
                        }
                    }
                }
            }

            return comics;
        }

        @Override
        protected void onPostExecute(List<MyComic> result) {
            showSearchResults(result);
        }

        private void showSearchResults(List<MyComic> list) {
            // The free-comic link is shown only when there are no matches and the field still
            // holds text, which gives an empty search a route to the wider search page.
            if (list == null || list.size() == 0) {
                freeComicLabel.setVisibility(!TextUtils.isEmpty(searchEdit.getText().toString()) ? View.VISIBLE : View.GONE);
            } else {
                freeComicLabel.setVisibility(View.GONE);
            }

            // The shared list is cleared and then refilled in place because the overlay adapter
            // holds a reference to this exact list.
            searchResults.clear();
            adapter.notifyDataSetChanged();

            searchResults.addAll(list);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Plain ArrayAdapter over searchResults; each row shows the item's toString.
     */
    private class SearchResultAdapter extends ArrayAdapter<MyComic> {

        public SearchResultAdapter(final Context context, final int resource, final List<MyComic> objects) {
            super(context, resource, objects);
        }
    }

    /**
     * Binds bookshelf rows for both layouts. The list and grid item layouts use different view
     * ids, so the two holder-setup methods fill the same holder fields from different ids.
     */
    public class MyComicListAdapter extends ComicListFragment<MyComic, MyComicViewHolder>.BaseComicAdapter {
        @Override
        protected int getGridItemLayout() {
            return R.layout.mycomic_item_comic_grid;
        }

        @Override
        protected int getListItemLayout() {
            return R.layout.item_mycomic_frag_new;
        }

        @Override
        protected MyComicViewHolder createHolder(final View v) {
            return new MyComicViewHolder(v);
        }

        @Override
        protected void findFlagView(final MyComicViewHolder holder) {
            super.findFlagView(holder);

            holder.coverView = (ComicSimpleDraweeView) holder.itemView.findViewById(R.id.img_comic_cover);
            holder.redFlagView = (ImageView) holder.itemView.findViewById(R.id.img_red_flag);

            holder.nameText = (TextView) holder.itemView.findViewById(R.id.lbl_comic_name);
            holder.authorText = (TextView) holder.itemView.findViewById(R.id.lbl_comic_author);
            holder.sourceTypeView = (ImageView) holder.itemView.findViewById(R.id.img_source_type);
            holder.moreView = (ImageView) holder.itemView.findViewById(R.id.img_more);
            holder.checkBox = (CheckBox) holder.itemView.findViewById(R.id.checkbox);
        }

        @Override
        protected void bindGridHolder(final MyComicViewHolder holder) {
            holder.coverView = (ComicSimpleDraweeView) holder.itemView.findViewById(R.id.img_item);
            holder.redFlagView = (ImageView) holder.itemView.findViewById(R.id.img_red_flag);

            holder.nameText = (TextView) holder.itemView.findViewById(R.id.book_info);
            holder.authorText = (TextView) holder.itemView.findViewById(R.id.book_update_num);
            holder.sourceTypeView = (ImageView) holder.itemView.findViewById(R.id.img_source_type);
            holder.moreView = (ImageView) holder.itemView.findViewById(R.id.img_more);
            holder.checkBox = (CheckBox) holder.itemView.findViewById(R.id.checkbox);
        }

        @Override
        protected View getImageView(final MyComicViewHolder holder) {
            return holder.coverView;
        }

        @Override
        protected void resetHolder(final MyComicViewHolder holder) {
            super.resetHolder(holder);
        }

        @Override
        protected void bindItem(MyComicViewHolder holder, MyComic comic) {
            bindComicData(holder, comic);
        }

        @Override
        protected void bindItemAt(MyComicViewHolder holder, MyComic item, int position) {
            bindComicData(holder, item);
        }

        private void bindComicData(MyComicViewHolder holder, MyComic item) {
            if (item.sourceType == SourceType.UPLOAD) {
                holder.coverView.setImageURI(UriUtil.parseUriOrNull("file://" + item.coverPath));
            } else {
                holder.coverView.setImageURI(UriUtil.parseUriOrNull(item.coverPath));
            }
            // The red flag is shown when the comic has no remoteUrl.
            holder.redFlagView.setVisibility(TextUtils.isEmpty(item.remoteUrl) ? View.VISIBLE : View.GONE);
            holder.nameText.setText(item.toString());
            holder.authorText.setText(item.author);
            if (item.sourceType == SourceType.UPLOAD) {
                holder.sourceTypeView.setImageResource(R.drawable.history_record_type_local);
            } else {
                holder.sourceTypeView.setImageResource(R.drawable.history_record_type_online);
            }
            // The comic id is stored on the checkbox so that the listener writes to the right key
            // even after the holder is reused for another row.
            holder.checkBox.setTag(item.comicId);
            // The listener is attached before setChecked below, so setChecked can fire it. It then
            // writes the same value back under this row's id and refreshes the select buttons.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    selectionMap.put((String)buttonView.getTag(), isChecked);

                    updateSelectButtons();
                }
            });

            // show checkbox when in edit mode
            if (editMode) {
                // A missing map entry is shown as unchecked.
                Boolean checked = (Boolean) selectionMap.get(item.comicId);
                holder.checkBox.setChecked(checked != null && checked);
                holder.checkBox.setVisibility(View.VISIBLE);

                if (holder.moreView != null) {
                    holder.moreView.setVisibility(View.GONE);
                }
            } else {
                // Outside edit mode the checkbox is only hidden; its checked state is not reset.
                holder.checkBox.setVisibility(View.GONE);

                if (holder.moreView != null) {
                    holder.moreView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Holds views for both layouts. The private fields are reachable from the adapter because both
     * are nested in the same outer class.
     */
    public class MyComicViewHolder extends ComicListFragment.ComicViewHolder {
        private TextView nameText;
        private TextView authorText;

        private ImageView sourceTypeView;
        private ImageView moreView;
        private ImageView redFlagView;
        private CheckBox checkBox;
        private ComicSimpleDraweeView coverView;

        public MyComicViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Deletes comics off the main thread, then clears their selection and reloads the list.
     */
    private class DeleteComicsTask extends AsyncTask<Void, Integer, Boolean> {
        private List<String> comicIds;
        private Context context;

        public DeleteComicsTask(Context context, List<String> comicIds) {
            this.context = context;
            this.comicIds = comicIds;
        }

        /**
         * Wraps a single id in a one-element list so that both constructors share the same delete
         * path.
         */
        public DeleteComicsTask(Context context, String comicId) {
            this.context = context;
            this.comicIds = new ArrayList<String>();
            this.comicIds.add(comicId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            List<String> netComiIds = new ArrayList<String>();
            List<String> localComicIds = new ArrayList<String>();
            // Null ids are skipped. Ids starting with "m" are handled as local uploads and all
            // others as network comics.
            for (String id : comicIds) {
                if (id != null) {
                    if (id.startsWith("m")) {
                        localComicIds.add(id);
                    } else {
                        netComiIds.add(id);
                    }
                }
            }

            // delete downloaded net comics and their files
            if (netComiIds.size() > 0) {
                // Only finished episodes of the network comics are looked up; their rows and
                // slides are removed here, before the files.
                final List<Integer> finishedSectionIds = DownloadTaskDao.queryFinishedSectionIds(context, netComiIds);
                if (finishedSectionIds != null && finishedSectionIds.size() > 0) {
                    DownloadTaskDao.deleteEpisodesByIds(context, finishedSectionIds);
                    SlideDao.deleteAllSlides(context, finishedSectionIds);

                    // File removal is handed to the app's executor, so this task reports success
                    // and the list can reload before the files are actually gone.
                    ComicKongApp.getInstance().getExecutorService().execute(new Runnable() {
                        @Override
                        public void run() {
                            for (Integer episodeId : finishedSectionIds) {
                                String mainPath = EpisodeTable.getEpisodeSource(context, episodeId);
                                if (!TextUtils.isEmpty(mainPath)) {
                                    FileUtil.deleteRecursively(new File(mainPath));
                                }
                                // delete the folder holding the first page file
                                String firstPage = EpisodeTable.getEpisodeFirstPage(context, episodeId.intValue());
                                if (!TextUtils.isEmpty(firstPage)) {
                                    // Deletes the folder that holds the first page, for example
                                    // "/a/b/c/1.jpg" gives "/a/b/c".
                                    String path = firstPage.substring(0, firstPage.lastIndexOf(File.separator));
                                    FileUtil.deleteRecursively(new File(path));
                                }
                            }
                        }
                    });
                }
            }

            // delete local uploaded comics
            if (localComicIds.size() > 0) {
                MetaComicDao.deleteComics(mainActivity, localComicIds);
            }

            // Always reports success; no step above returns a failure result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Selection entries for the deleted ids are removed before reloading, so no stale
            // selections are left behind for missing rows.
            for (String comicId : comicIds) {
                selectionMap.remove(comicId);
            }
            onDeleteFinished(result);
        }

        protected void onDeleteFinished(Boolean success) {
            if (success) {
                loadData();
            }
        }
    }
}
