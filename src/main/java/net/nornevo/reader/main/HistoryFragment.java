/*
 * Shows the reading history as a single list that mixes comic records (item type 1) and animation
 * records (any other type, type 2 on the delete path). fetchItems collects both kinds for a date
 * window and sorts them, and HistoryAdapter binds each row according to its type. A tap opens the
 * local reader, the online comic page or the animation page, depending on the record's source type
 * and whether its stored file still exists. A long press opens a menu, and the title-bar delete
 * button clears all history. Each delete runs on an AsyncTask that marks records deleted and then
 * calls loadData to rebuild the list.
 */
package net.nornevo.reader.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.common.util.UriUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.database.HistoryBookDao;
import net.nornevo.reader.database.HistoryViewQuery;
import net.nornevo.reader.database2.HistoryAnimationDao;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.list.ComicListFragment;
import net.nornevo.reader.main.list.editable.DataEditableList;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.HistoryItem;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.model.animation.HistoryAnimation;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AppSettings;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.DialogUtils2;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.NightModeUtils;
import net.nornevo.reader.utils.TimeUtils;

public class HistoryFragment extends DataEditableList {

    /**
     * Both onItemClick overloads cast the payload to HistoryItem, so a list entry of any other
     * class throws ClassCastException here.
     */
    @Override
    public void onItemClick(View view, int position, Serializable obj) {
        onHistoryItemClick(view, position, (HistoryItem) obj);
    }

    @Override
    public void onItemClick(View view, int position, Object object) {
        onHistoryItemClick(view, position, (HistoryItem) object);
    }

    /**
     * The result of onHistoryItemLongClick is passed through: true only when the item is non-null
     * and the menu was shown.
     */
    @Override
    public boolean onItemLongClick(View view, int position, Object object) {
        return onHistoryItemLongClick(view, position, (HistoryItem) object);
    }

    @Override
    public boolean onItemLongClick(View view, int position, Serializable obj) {
        return onHistoryItemLongClick(view, position, (HistoryItem) obj);
    }


    @Override
    protected void readArguments(Bundle args) {
        // Nothing to do
    }

    @Override
    protected int getEmptyMessageRes() {
        return R.string.frag_history_null_tip;
    }

    @Override
    protected int getEmptyHintRes() {
        // The empty-state image is resolved from a theme attribute, so it follows whichever day or
        // night theme is active.
        return NightModeUtils.getThemeResourceId(getContext().getTheme(), R.attr.frag_history_null);
    }

    /**
     * Action names handed to the base class; this list holds only the history-changed action.
     */
    @Override
    protected List<String> getActions() {
        List<String> filterActions = new ArrayList<>();
        filterActions.add("net.nornevo.reader.ACTION_HISTORY_CHANGED");
        return filterActions;
    }

    public void onHistoryItemClick(View view, int position, HistoryItem item) {
        // Only type 1 is handled as a comic record; every other type is cast to HistoryAnimation
        // below.
        if (item.getType() == 1) {
            HistoryComic record = (HistoryComic) item.getObject();
            if (record == null) {
                return;
            }
            // Branch order matters. ONLINE records, and DOWN records whose source path is empty or
            // missing on disk, open the online page. UPLOAD records open in the reader only if
            // their file exists; otherwise a toast is shown. Any other source type opens locally
            // when its file exists and online when it doesn't. For example, a DOWN record whose
            // file was deleted from disk goes to openOnlineComic.
            if (SourceType.ONLINE == record.sourceType
                    || (SourceType.DOWN == record.sourceType && (TextUtils.isEmpty(record.source) || !new File(record.source).exists()))) {
                // Online comic
                this.openOnlineComic(record);
            } else if (SourceType.UPLOAD == record.sourceType) {
                if (!TextUtils.isEmpty(record.source) && new File(record.source).exists()) {
                    // Local comic
                    this.openLocalComic(record);
                } else {
                    // An uploaded comic whose file is gone opens nothing and only shows a toast.
                    Toast.makeText(mainActivity, this.getString(R.string.history_no_file), Toast.LENGTH_LONG).show();
                }
            } else if (!TextUtils.isEmpty(record.source) && new File(record.source).exists()) {
                // Local comic
                this.openLocalComic(record);
            } else {
                this.openOnlineComic(record);
            }
        } else {
            HistoryAnimation animation = (HistoryAnimation) item.getObject();
            this.openAnimation(animation);
        }
        // The analytics event is logged after each handled click; a type-1 item with a null record
        // returns earlier and logs nothing.
        MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickItemForHistoryPage");
    }

    /**
     * The listener captures the item, so both menu actions work on the record that was pressed
     * even if the list reloads meanwhile.
     */
    public boolean onHistoryItemLongClick(View view, int position, final HistoryItem item) {
        boolean ret = false;
        if (item != null) {
            ret = true;
            DialogUtils2.ItemMenuListener listener = new DialogUtils2.ItemMenuListener() {
                @Override
                public void onDetail() {
                    // Detail always opens the online page for a comic, whatever its source type;
                    // types other than 1 and 2 do nothing.
                    switch (item.getType()) {
                        case 1:
                            HistoryFragment.this.openOnlineComic((HistoryComic) item.getObject());
                            break;
                        case 2:
                            HistoryFragment.this.openAnimation((HistoryAnimation) item.getObject());
                            break;
                    }
                }

                @Override
                public void onDelete() {
                    // The item type is passed as the task parameter and selects which DAO marks
                    // the record deleted.
                    new DeleteHistoryItemTask(item).execute(item.getType());
                }
            };
            DialogUtils2.showItemMenu(mainActivity, item.getObject(), listener, item.getType());
        }
        return ret;
    }

    public void openLocalComic(HistoryComic record) {
        // The record is read again by comic id rather than taken from the list item, so the reader
        // resumes from the stored episode and page. If no record is found, nothing opens.
        HistoryComic history = HistoryBookDao.findByBookId(mainActivity, record.comicId);
        if (history != null) {
            Intent intentReader = new Intent(mainActivity, Reader.class);
            Episode episode = new Episode();
            episode.localPath = history.source;
            episode.episodeId = history.episodeId;
            episode.episodeName = history.episodeName;
            episode.currentPage = history.pageIndex;
            episode.cartoonId = history.comicId;
            episode.resId = history.resId;

            // The reader gets all of its starting state from this one Episode under the "episode"
            // key.
            intentReader.putExtra("episode", episode);

            startActivity(intentReader);
        }
    }

    public void openOnlineComic(HistoryComic record) {
        Bundle args = new Bundle();
        // Only comicId is copied; the detail page receives an otherwise empty OnlineComic and
        // works from that id.
        OnlineComic book = new OnlineComic();
        book.comicId = record.comicId;
        args.putSerializable("onlineComic", book);
        // The page is pushed through MainActivity, keyed by the PageType code, with the comic
        // under "onlineComic".
        mainActivity.addPage(PageType.NETBOOKINFO.getCode(), args);
    }

    public void openAnimation(HistoryAnimation animation) {
        Bundle args = new Bundle();
        // The whole HistoryAnimation record is handed to the detail page under the "animation"
        // key.
        args.putSerializable("animation", animation);
        mainActivity.addPage(PageType.ANIMATIONDETAILS.getCode(), args);
    }

    @Override
    protected ComicListFragment<HistoryItem, HistoryViewHolder>.BaseComicAdapter createAdapter() {
        return new HistoryAdapter();
    }

    @Override
    public void onResumeFragment() {
        Logger2.info("ReadHistoryFragment", "onResumeFragment");
        mainActivity.setTitle(R.string.slide_menu_history);
        // The title-bar delete button is installed each time this fragment resumes. It acts only
        // when the activity isn't finishing and the list has items, then asks for confirmation
        // before clearing.
        mainActivity.setTitleRightAction(
            NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.btn_title_right_delete),
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mainActivity.isFinishing() && items != null && !items.isEmpty()) {
                        MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickDeleteButtonForHistoryPage");
                        DialogUtils2.showDeleteConfirm(mainActivity, getString(R.string.history_dialog_content), new DialogUtils2.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // On confirmation the clear runs off the UI thread, and the list
                                // reloads from its onPostExecute.
                                new ClearHistoryTask().execute();
                            }

                            @Override
                            public void onCancel() {
                                // Nothing to do
                            }
                        });
                    }
                }
            }
        );
    }

    /**
     * The row views start null and are filled by HistoryAdapter.findFlagView.
     */
    public class HistoryViewHolder extends ComicListFragment.ComicViewHolder {
        public ComicSimpleDraweeView coverView;
        public TextView episodeNameView;
        public TextView bookNameView;
        public TextView dateDayView;
        public TextView dateHourView;
        public TextView authorView;
        public TextView siteNameView;
        public ImageView typeSignView;
        public ImageView sourceTypeSign;

        public HistoryViewHolder(View v) {
            super(v);
        }

    }

    public class HistoryAdapter extends ComicListFragment<HistoryItem, HistoryViewHolder>.BaseComicAdapter {

        @Override
        protected HistoryViewHolder createHolder(View itemView) {
            // Creation goes through newViewHolder, so that method is the single place where the
            // holder class is chosen.
            return newViewHolder(itemView);
        }

        @Override
        protected void findFlagView(HistoryViewHolder holder) {
            holder.coverView = (ComicSimpleDraweeView) holder.itemView.findViewById(R.id.img_comic_cover);
            holder.episodeNameView = (TextView) holder.itemView.findViewById(R.id.history_episode_name);
            holder.bookNameView = (TextView) holder.itemView.findViewById(R.id.history_book_name);
            holder.sourceTypeSign = (ImageView) holder.itemView.findViewById(R.id.source_type_sign);
            holder.dateDayView = (TextView) holder.itemView.findViewById(R.id.history_date_day);
            holder.dateHourView = (TextView) holder.itemView.findViewById(R.id.history_date_hour);
            holder.authorView = (TextView) holder.itemView.findViewById(R.id.history_comic_author);
            holder.siteNameView = (TextView) holder.itemView.findViewById(R.id.history_resource_site_name);
            holder.typeSignView = (ImageView) holder.itemView.findViewById(R.id.img_type_sign);
        }

        @SuppressLint("SimpleDateFormat")
        private ArrayList<String> splitTimestamp(String timeStamp) {
            ArrayList<String> ret = new ArrayList<String>();
            // Single-space placeholders stay when the timestamp is empty, lacks a space or a
            // colon, or has its last colon before the first space.
            ret.add(" ");
            ret.add(" ");
            if (!TextUtils.isEmpty(timeStamp)) {
                int index1 = timeStamp.indexOf(" ");
                int index2 = timeStamp.lastIndexOf(":");
                if (index1 != -1 && index2 != -1 && index1 <= index2) {
                    ret.set(0, timeStamp.substring(0, index1));
                    ret.set(1, timeStamp.substring(index1 + 1, index2));
                }
            }
            return ret;
        }

        @Override
        protected void bindItemAt(HistoryViewHolder holder, HistoryItem item, int position) {
            String coverPath = item.getCoverUrl();
            String author = item.getAuthor();
            String siteName = item.getSiteName();
            String timeStamp = item.getTimestamp();
            String episodeName = item.getName();
            int typeResId = item.getIconRes(mainActivity);

            holder.typeSignView.setBackgroundResource(typeResId);

            Logger2.debug("jsmith", "coverPath====" + coverPath);
            if (!TextUtils.isEmpty(coverPath) && coverPath.contains("nornevo/cover")) {//存在coverPath
            	holder.coverView.setImageURI(UriUtil.parseUriOrNull("file://" + coverPath));
            }else{
            	holder.coverView.setImageURI(UriUtil.parseUriOrNull(coverPath));
            }
            // Empty author values and the placeholders "N/A" and "null" (in any case) are all
            // shown as a blank author.
            if (TextUtils.isEmpty(author) || author.equalsIgnoreCase("N/A") || author.equalsIgnoreCase("null")) {
                author = "";
            }
            holder.authorView.setText(author);
            holder.siteNameView.setText(siteName);

            ArrayList<String> dateStrs = splitTimestamp(timeStamp);
            holder.dateDayView.setText(dateStrs.get(0));
            holder.dateHourView.setText(dateStrs.get(1));

            if (item.getType() == 1) {
                HistoryComic record = (HistoryComic) item.getObject();
                String bookName = null;
                // For uploaded comics the book name is the episode name without its last
                // extension: "a.b.cbz" gives "a.b". The literal "null" becomes "nornevo".
                if (record.sourceType == SourceType.UPLOAD) {
                    if (!TextUtils.isEmpty(episodeName) && !"null".equalsIgnoreCase(episodeName)) {
                        if (episodeName.lastIndexOf(".") != -1) {
                            bookName = episodeName.substring(0, episodeName.lastIndexOf("."));
                        } else {
                            // A name with no dot is used whole as the book name.
                            bookName = episodeName.substring(0);
                        }
                    } else if ("null".equalsIgnoreCase(episodeName)) {//处理上传本早前版本为null
                        bookName = "nornevo";
                    }
                }
                // When bookName stays null (any non-upload record, or an empty name), the title
                // falls back to episodeName itself.
                holder.bookNameView.setText(bookName == null ? episodeName : bookName);

                // "nornevo", the fallback name above, is not repeated as the episode line.
                if (record.episodeName == null || record.episodeName.equals("nornevo")) {
                    holder.episodeNameView.setText("");
                } else {
                    holder.episodeNameView.setText(record.episodeName);
                }


                // ONLINE shows the online icon and UPLOAD the local icon. Any other type shows
                // local only when its source path exists on disk, mirroring the branching in
                // onHistoryItemClick.
                if (record.sourceType == SourceType.ONLINE) {
                    holder.sourceTypeSign.setImageResource(R.drawable.history_record_type_online);
                } else if (record.sourceType == SourceType.UPLOAD) {
                    holder.sourceTypeSign.setImageResource(R.drawable.history_record_type_local);
                } else if (!TextUtils.isEmpty(record.source)) {
                    if (new File(record.source).exists()) {
                        holder.sourceTypeSign.setImageResource(R.drawable.history_record_type_local);
                    } else {
                        holder.sourceTypeSign.setImageResource(R.drawable.history_record_type_online);
                    }
                } else {
                    holder.sourceTypeSign.setImageResource(R.drawable.history_record_type_online);
                }
            } else {
                // Animation rows show their name as the title, with the episode line and the
                // source icon cleared.
                holder.bookNameView.setText(episodeName);
                holder.episodeNameView.setText("");
                holder.sourceTypeSign.setImageDrawable(null);
            }
        }

        /**
         * All row binding happens in bindItemAt, which also receives the position.
         */
        @Override
        protected void bindItem(HistoryViewHolder holder, HistoryItem item) {
            // Nothing to do
        }

        @Override
        protected int getListItemLayout() {
            return R.layout.item_read_history;
        }

        protected HistoryViewHolder newViewHolder(View itemView) {
            return new HistoryViewHolder(itemView);
        }

    }

    /**
     * Marks all comic history, then all animation history, as deleted in the background. Only an
     * SQLException is caught, and the result is false if either DAO call throws. If the animation
     * call fails after the comic call succeeds, the comic records stay marked but the list isn't
     * reloaded.
     */
    private class ClearHistoryTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return deleteAllHistory(params);
        }

        protected Boolean deleteAllHistory(Void... params) {
            boolean success = false;
            try {
                HistoryBookDao.markAllDeleted(mainActivity);
                HistoryAnimationDao.markAllDeleted(mainActivity);
                success = true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDeleteFinished(result);
        }

        protected void onDeleteFinished(Boolean success) {
            // The list is reloaded only after a successful clear, on the UI thread.
            super.onPostExecute(success);
            if (success) {
                loadData();
            }
        }
    }

    /**
     * Marks one history record deleted in the background; params[0] is the item type and picks the
     * DAO.
     */
    private class DeleteHistoryItemTask extends AsyncTask<Integer, Void, Boolean> {
        HistoryItem historyItem;

        DeleteHistoryItemTask(HistoryItem item) {
            historyItem = item;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return this.deleteItem(params);
        }

        protected Boolean deleteItem(Integer... params) {
            boolean success = false;
            try {
                if (historyItem == null) {
                    return false;
                }

                // Types other than 1 and 2 change nothing but still count as success, so the list
                // reloads anyway.
                switch (params[0]) {
                    case 1:
                        HistoryComic comicRecord = (HistoryComic) historyItem.getObject();
                        HistoryBookDao.markDeleted(mainActivity, comicRecord);
                        break;
                    case 2:
                        HistoryAnimation animationRecord = (HistoryAnimation) historyItem.getObject();
                        HistoryAnimationDao.markDeleted(mainActivity, animationRecord);
                        break;
                    default:
                        break;
                }
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDeleteFinished(result);
        }

        protected void onDeleteFinished(Boolean success) {
            if (success) {
                loadData();
            }
        }

    }

    @Override
    protected List<HistoryItem> fetchItems() {
        List<HistoryItem> historyItems = new ArrayList<HistoryItem>();
        // The history deadline setting is negated into a day offset from the server's current
        // time, which gives the window's other bound.
        int historyDeadline = AppSettings.getInstance().getHistoryDeadline();
        org.joda.time.DateTime today = TimeUtils.getServerTime();
        // The window's other bound is the Monday of the current week, taken from the same server
        // time.
        org.joda.time.DateTime afterDate = AppUtils.getMondayOfWeek(today);
        org.joda.time.DateTime beforeDate = AppUtils.getWeekDayOffset(-historyDeadline, today);

        // Fetch comics record
        HistoryViewQuery.loadHistoryItems(mainActivity, afterDate, beforeDate, historyItems);
        // Fetch animation record
        HistoryAnimationDao.loadHistoryItems(mainActivity, afterDate, beforeDate, historyItems);
        Collections.sort(historyItems);

        return historyItems;
    }

}
