/*
 * Shows a list of online comics for one category or ranking, chosen by the category name and rank
 * label passed in the fragment's arguments. readArguments fills categoryName and rankType. The
 * title, cache keys, pager choice, page URLs and row layout all read those two fields. Pages come
 * from a ResourcePager whose key ComicApi builds, and parseItems turns each JSON response into
 * comics. The raw first page is cached in AppSettings, so loadItems can rebuild the list from it.
 * buildArguments and onSaveInstanceState write both fields back under the keys readArguments
 * reads, and monthly and weekly rankings switch to a numbered list layout.
 */
package net.nornevo.reader.main.more;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.ComicApi;
import net.nornevo.reader.main.base.RefreshableListFragment.RankType;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.list.ComicListFragment;
import net.nornevo.reader.main.list.ResourcePager;
import net.nornevo.reader.main.list.TabsListFragment;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AppSettings;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.ImageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListFragment extends TabsListFragment {

    /**
     * The fully qualified class name prefixes the two argument keys below, so they do not clash
     * with other keys in the same Bundle.
     */
    public static final String TAG = CategoryListFragment.class.getName();

    /**
     * Key for the category name, which serves as the page title, the prefix of the cache key and
     * the JSON key of the item array.
     */
    public static final String ARG_CATEGORY_NAME = TAG + "category_name";
    /**
     * Key for the rank label, stored as rankType.name() and turned back into a RankType by
     * RankType.parseRank.
     */
    public static final String ARG_LABEL = TAG + "label";
    private String categoryName;
    /**
     * Category uses the per-tab pagers and tabs, while Top_Month and Top_week get the numbered
     * list rows.
     */
    private RankType rankType;

    /**
     * Both click overloads cast the result to OnlineComic, so items given to this list must be
     * OnlineComic instances.
     */
    @Override
    public void onItemClick(View view, int position, Serializable result) {
        this.openComicDetail(view, position, (OnlineComic) result);
    }

    @Override
    public void onItemClick(View view, int position, Object result) {
        this.openComicDetail(view, position, (OnlineComic) result);
    }

    /**
     * The flag marks completed comics, meaning status 1 as tested by isCompleted.
     */
    @Override
    protected boolean shouldShowFlag(Serializable comic) {
        return isCompleted((OnlineComic) comic);
    }

    /**
     * On first creation both values come only from the arguments. On restore, saved state wins
     * when it holds a category name, and otherwise the arguments are read again. Only on the
     * restore path does a rankType that is still null make the fragment back out through
     * handleBackPress.
     */
    @Override
    protected void readArguments(Bundle state) {
        Bundle args = this.getArguments();
        if (state == null) {
            if (args != null) {
                this.rankType = RankType.parseRank(args.getString(ARG_LABEL), this);
                this.categoryName = args.getString(ARG_CATEGORY_NAME);
            }
        } else {
            this.categoryName = state.getString(ARG_CATEGORY_NAME);
            // A saved category name means onSaveInstanceState ran, so the label is taken from the
            // same bundle to keep the pair consistent.
            if (this.categoryName != null) {
                this.rankType = RankType.parseRank(state.getString(ARG_LABEL), this);
            } else if (args != null) {
                this.rankType = RankType.parseRank(args.getString(ARG_LABEL), this);
                this.categoryName = args.getString(ARG_CATEGORY_NAME);
            }
            if (this.rankType == null) {
                this.handleBackPress();
            }
        }
    }

    @Override
    protected String getTitle() {
        return this.categoryName;
    }

    /**
     * Tabs appear only for the Category rank type, and then only if the base class also allows
     * them.
     */
    @Override
    protected boolean usesTabs() {
        if (this.rankType != RankType.Category) {
            return false;
        }
        return super.usesTabs();
    }

    /**
     * 打开漫画详情页面
     */
    public void openComicDetail(View view, int position, OnlineComic comic) {
        if (comic == null)
            return;
        // The analytics event is logged for every non-null comic, even one whose id turns out
        // unusable.
        MobclickAgent.onEvent(this.mainActivity, "comicDetail");
        // An id that is empty or the literal text "null" leads nowhere. Otherwise the comic is
        // marked as an online source, stamped with the current time and given its cover as
        // coverPath, then passed to the detail page under the key "onlineComic".
        if (TextUtils.isEmpty(comic.comicId)
                || comic.comicId.equalsIgnoreCase("null")) {

        } else {
            Bundle args = new Bundle();
            comic.sourceType = SourceType.ONLINE;
            comic.timestamp = AppUtils.getCurrentTime();
            comic.coverPath = comic.cover;
            args.putSerializable("onlineComic", comic);
            this.mainActivity.addPage(PageType.NETBOOKINFO.getCode(), args);
        }
    }

    @Override
    protected ComicListFragment<OnlineComic, CategoryHolder>.BaseComicAdapter createAdapter() {
        return new CategoryAdapter();
    }

    /**
     * Caches the raw page under categoryName + getCurrentTag(), the same key loadItems reads, so
     * each category and tab pair has its own entry.
     */
    @Override
    protected void onPageLoaded(String data) {
        AppSettings.getInstance().saveValue(categoryName + getCurrentTag(),
                data);
    }

    /**
     * Rebuilds the list from the cached page. It returns null when nothing is cached, when the
     * text is not JSON, or when index, books or the first books entry is missing. Items come from
     * the array named after the category in books[0], with a fixed tab key as fallback.
     */
    @Override
    protected List<OnlineComic> loadItems() {
        List<OnlineComic> comics;
        String content = AppSettings.getInstance().getCachedValue(
                categoryName + getCurrentTag(), 1);
        if (content == null) {
            comics = null;
        } else {
            comics = new ArrayList<OnlineComic>();
            JSONObject pageObj = null;
            try {
                pageObj = new JSONObject(content);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            JSONObject indexObj = pageObj.optJSONObject("index");
            JSONArray arrBooks = indexObj == null ? null : indexObj.optJSONArray("books");
            // books[0] holds the named arrays, so without an object there nothing can be read.
            if (arrBooks == null || arrBooks.optJSONObject(0) == null) {
                return null;
            }
            JSONArray arr = arrBooks.optJSONObject(0).optJSONArray(
                    this.categoryName);
            // An absent or empty category array falls back to the fixed tab key, and if that is
            // absent too the result is null.
            if (arr == null || arr.length() == 0) {
                arr = arrBooks.optJSONObject(0).optJSONArray("最近更新");
            }
            if (arr == null) {
                comics = null;
            } else {
                OnlineComic comic;
                for (int i = 0; i < arr.length(); ++i) {
                    comic = OnlineComic.fromJson(arr.optJSONObject(i));
                    // Skip comics rated 18 and above
                    if (comic.rating < 18) {
                        comics.add(comic);
                    }
                }
            }
        }
        return comics;
    }

    /**
     * Category reuses the pager of the selected tab from tabPages. Every other rank type gets a
     * fresh pager that needs no sort string.
     */
    @Override
    protected ResourcePager createPager() {
        if (rankType == RankType.Category) {
            return (ResourcePager) tabPages.get(this.selectedTab);
        } else {
            return new ResourcePager() {
                @Override
                protected void loadPage() {
                    // Each load points the pager at the category URL for the current rankType,
                    // categoryName and currentPage.
                    this.setKey(
                            ComicApi.getCategoryUrl(rankType,
                                    categoryName, currentPage));
                }
            };
        }
    }

    /**
     * Used for sorted tab pages, where the sort string joins rank type, category and page in the
     * URL.
     */
    @Override
    protected String buildPageKey(String sortString, int page) {
        return ComicApi.getSortedCategoryUrl(rankType,
                this.categoryName, sortString, page);
    }

    /**
     * Unlike loadItems, this method has no fallback key, so only the array named after
     * categoryName is read. It returns null on malformed JSON or any missing or empty level.
     */
    @Override
    protected List<OnlineComic> parseItems(String data, ResourcePager page, boolean loadMore) {
        JSONObject dataObj;
        try {
            dataObj = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        List<OnlineComic> comics = new ArrayList<OnlineComic>();
        // The last page is set before the structure checks, so the pager learns it even when the
        // result ends up null. optInt gives 0 if page_count is absent.
        page.setLastPage(dataObj.optInt("page_count"));

        List<OnlineComic> result;
        JSONObject indexObj = dataObj.optJSONObject("index");
        if (indexObj == null) {
            result = null;
        } else {
            JSONArray arrBooks = indexObj.optJSONArray("books");
            if (arrBooks == null || arrBooks.length() == 0) {
                result = null;
            } else {
                JSONObject next = arrBooks.optJSONObject(0);
                if (next == null) {
                    result = null;
                } else {
                    JSONArray children = next.optJSONArray(this.categoryName);

                    if (children == null || children.length() == 0) {
                        result = null;
                    } else {
                        OnlineComic comic;
                        for (int i = 0; i < children.length(); ++i) {
                            JSONObject obj = children.optJSONObject(i);
                            // Non-object entries are skipped. If every entry is skipped or
                            // filtered out by rating, an empty list is returned rather than null.
                            if (obj != null) {
                                comic = OnlineComic.fromJson(obj);
                                if (comic.rating < 18) {
                                    comics.add(comic);
                                }
                            }
                        }
                        result = comics;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Adds the label and category on top of whatever the base class supplies, creating a Bundle
     * when the base returns null.
     */
    @Override
    public Bundle buildArguments() {
        Bundle state = super.buildArguments();
        if (state == null) {
            state = new Bundle();
        }
        state.putString(ARG_LABEL, this.rankType.name());
        state.putString(ARG_CATEGORY_NAME, this.categoryName);
        return state;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Same keys as buildArguments, so readArguments can restore from either source.
        savedInstanceState.putString(ARG_LABEL, this.rankType.name());
        savedInstanceState.putString(ARG_CATEGORY_NAME, this.categoryName);
    }

    /**
     * Rankings hide the title flag and force the plain List layout, which findViews and bindItemAt
     * pair with the rank number.
     */
    @Override
    public void setupListAction() {
        super.setupListAction();
        this.mainActivity.setTitle(this.categoryName);
        if (rankType.equals(RankType.Top_Month) || rankType.equals(RankType.Top_week)) {
            this.mainActivity.setTitleFlag(false);
            super.listType = ComicListFragment.ListType.List;
        }
    }

    /**
     * Only status 1 counts as completed, and every other value shows no flag.
     */
    protected boolean isCompleted(OnlineComic comic) {
        return comic.status == 1;
    }

    /**
     * Routes the base adapter hooks to local helpers: createHolder to newHolder, findFlagView to
     * findViews and hideFlagHolder to clearHolder. findViews and clearHolder run the base version
     * first so its flag views stay handled.
     */
    public class CategoryAdapter extends ComicListFragment<OnlineComic, CategoryHolder>.BaseComicAdapter {

        public CategoryAdapter() {
            super();
        }

        @Override
        protected CategoryHolder createHolder(View convertView) {
            return newHolder(convertView);
        }

        @Override
        protected void findFlagView(CategoryHolder holder) {
            findViews(holder);
        }

        @Override
        protected void hideFlagHolder(CategoryHolder holder) {
            clearHolder(holder);
        }

        /**
         * Fills only the base holder's infoText, updateText and cover, hiding infoText when the
         * name is missing.
         */
        @Override
        protected void bindItem(CategoryHolder holder, OnlineComic comic) {
            if (AppUtils.isNullOrNotAvailable(comic.name)) {
                holder.infoText.setVisibility(View.GONE);
            } else {
                holder.infoText.setVisibility(View.VISIBLE);
                holder.infoText.setText(comic.name);
            }
            holder.updateText.setVisibility(View.GONE);
            holder.cover.setImageURI(UriUtil.parseUriOrNull(comic.cover));
        }

        protected CategoryHolder newHolder(View convertView) {
            return new CategoryHolder(convertView);
        }

        protected void findViews(CategoryHolder holder) {
            // The base lookup runs first so the flag views exist before the row-specific views are
            // found.
            super.findFlagView(holder);
            holder.coverView = (ComicSimpleDraweeView) holder.itemView
                    .findViewById(R.id.img_item);
            holder.titleView = (TextView) holder.itemView
                    .findViewById(R.id.book_info);
            holder.authorView = (TextView) holder.itemView
                    .findViewById(R.id.comic_author);
            holder.siteView = (TextView) holder.itemView
                    .findViewById(R.id.resource_site_maxepisode);
            holder.updateTimeView = (TextView) holder.itemView
                    .findViewById(R.id.resource_updatetime);
            holder.orderView = (TextView) holder.itemView
                    .findViewById(R.id.text_order);
            // Ranking rows drop the cover's left margin, pad the other three sides by
            // comic_image_margin and reveal the rank number view.
            if (rankType.equals(RankType.Top_Month)
                    || rankType.equals(RankType.Top_week)) {
                float paddValue = holder.coverView.getResources().getDimension(R.dimen.comic_image_margin);
                int padd = (int) paddValue;
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.itemView.findViewById(R.id.img_item_layout).getLayoutParams();
                params.setMargins(0, padd, padd, padd);
                holder.orderView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Text is cleared to null so a recycled row shows nothing from its previous item.
         */
        protected void clearHolder(CategoryHolder holder) {
            super.hideFlagHolder(holder);

            holder.titleView.setText(null);
            holder.authorView.setText(null);
            holder.siteView.setText(null);
            holder.updateTimeView.setText(null);
        }

        /**
         * Missing name, author or update date become empty text, the site view is always blank,
         * and the date is formatted with the update_date string.
         */
        @Override
        protected void bindItemAt(CategoryHolder holder, OnlineComic item, int position) {
            if (AppUtils.isNullOrNotAvailable(item.name)) {
                holder.titleView.setText("");
            } else {
                holder.titleView.setText(item.name);
            }
            if (AppUtils.isNullOrNotAvailable(item.author)) {
                holder.authorView.setText("");
            } else {
                holder.authorView.setText(item.author);
            }
            holder.siteView.setText("");
            if (AppUtils.isNullOrNotAvailable(item.lastUpdateDate)) {
                holder.updateTimeView.setText("");
            } else {
                holder.updateTimeView.setText(ComicKongApp.getInstance().getResources()
                        .getString(R.string.update_date, item.lastUpdateDate));
            }
            holder.coverView.setImageURI(UriUtil.parseUriOrNull(item.cover));
            // The rank is position + 1, so position 0 shows "1". Positions 0 to 2 get
            // rank_radius_bg, and position 3 shows "4" with rank_radius_others_bg.
            if (rankType.equals(RankType.Top_Month)
                    || rankType.equals(RankType.Top_week)) {
                holder.orderView.setText(String.valueOf(position + 1));
                if (position < 3) {
                    holder.orderView
                            .setBackgroundResource(R.drawable.rank_radius_bg);
                } else {
                    holder.orderView
                            .setBackgroundResource(R.drawable.rank_radius_others_bg);
                }
            }
        }

        @Override
        protected int getListItemLayout() {
            return R.layout.item_main_list_comic;
        }

        /**
         * Ad rows reuse the comic row: the bitmap goes into the cover and imagePath is shown as
         * the title text.
         */
        @Override
        protected void bindAdListItem(CategoryHolder holder, Bitmap bitmap, String imagePath) {
            ImageUtils.showBitmap(holder.coverView, bitmap);
            holder.titleView.setText(imagePath);
        }
    }

    /**
     * Holds the extra row views that findViews looks up, and orderView is used only by ranking
     * rows.
     */
    public class CategoryHolder extends ComicListFragment.ComicViewHolder {

        TextView authorView;
        ComicSimpleDraweeView coverView;
        TextView titleView;
        TextView siteView;
        TextView updateTimeView;
        TextView orderView;

        public CategoryHolder(View itemView) {
            super(itemView);
        }
    }
}
