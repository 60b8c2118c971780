/*
 * Shows one of two free online comic lists, chosen by an integer type from the arguments. The type
 * picks tabName, which is the JSON key of the item array, and together with the current tab tag it
 * selects the cached first page in AppSettings. Pages come from the pager of the selected tab,
 * with keys ComicApi builds from type, page and sort string. parseItems and loadItems turn the
 * JSON into comics rated under 18. Every start on Wi-Fi also sends a download broadcast.
 */
package net.nornevo.reader.main.more;

import android.content.Intent;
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
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.list.ComicListFragment;
import net.nornevo.reader.main.list.ResourcePager;
import net.nornevo.reader.main.list.TabsListFragment;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AppSettings;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.NetworkUtils;
import net.nornevo.reader.utils.ImageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotLatestListFragment extends TabsListFragment {

	public static final String TAG = HotLatestListFragment.class.getName();
	
	/**
	 * The default tab key, kept when type is neither 1 nor 2.
	 */
	private String tabName = "最近更新";
    /**
     * Stays 0 until readArguments runs, and Bundle.getInt also gives 0 when the "type" key is
     * absent.
     */
    private int type = 0;
    

	@Override
	public void onItemClick(View view, int position, Serializable result) {		
		this.openComicDetail(view, position, (OnlineComic)result);
	}

	@Override
	public void onItemClick(View view, int position, Object result) {
		this.openComicDetail(view, position, (OnlineComic)result);
	}

	/**
	 * Both long-click overloads cast to OnlineComic and route through onComicLongClick, which
	 * hands back to the base handler.
	 */
	@Override
	public boolean onItemLongClick(View view, int position, Object result) {
		return this.onComicLongClick(view, position, (OnlineComic) result);
	}

	@Override
	protected boolean shouldShowFlag(Serializable comic) {
		return isCompleted((OnlineComic)comic);
	}

	@Override
	public boolean onItemLongClick(View view, int position,
			Serializable result) {
		return this.onComicLongClick(view, position, (OnlineComic) result);
	}
	
	/**
	 * On first creation type comes only from the arguments. On restore, a saved type of 0 or less
	 * falls back to the arguments, so a saved 0 with an argument of 2 gives type 2 and the hot
	 * tab. Type 2 selects the hot tab, and 1 or any other value leaves the recently updated key.
	 */
	@Override
	protected void readArguments(Bundle state) {
		Bundle args = this.getArguments();
		if (state == null) {
			this.type = args.getInt("type");
			if(this.type == 2){
				this.tabName = "热门推荐";
			}else if (this.type == 1){
				this.tabName = "最近更新";
			}
		} else {
			this.type = state.getInt("type");
			if(this.type <= 0 && args != null){
				this.type = args.getInt("type");
			}
			if(this.type == 2){
				this.tabName = "热门推荐";
			}else if (this.type == 1){
				this.tabName = "最近更新";
			}
		}
	}
	
    @Override
    protected String getTitle() {
        return tabName;
    }
    
	/**
	 * 打开漫画详情页面
	 */
	public void openComicDetail(View view, int position, OnlineComic comic) {
		if (comic == null)
			return;
		MobclickAgent.onEvent(this.mainActivity, "comicDetail");
		// An id that is empty or the literal text "null" leads nowhere. Otherwise the comic is
		// marked online, timestamped, given its cover as coverPath and passed to the detail page.
		if (TextUtils.isEmpty(comic.comicId) || comic.comicId.equalsIgnoreCase("null")) {

		} else {
			Bundle args = new Bundle();
			comic.sourceType = SourceType.ONLINE;
			comic.timestamp = AppUtils.getCurrentTime();
			comic.coverPath = comic.cover;
			args.putSerializable("onlineComic", comic);
			this.mainActivity.addPage(PageType.NETBOOKINFO.getCode(), args);
		}
	}
	
	/**
	 * Unlike the category list, this always reuses the pager of the selected tab.
	 */
	@Override
    protected ResourcePager createPager() {
		return (ResourcePager) this.tabPages.get(this.selectedTab);
	}
	
	public boolean onComicLongClick(View view, int position, OnlineComic comic) {
		return super.onItemLongClick(view, position, comic);
	}

	@Override
	protected String buildPageKey(String sortString, int page) {
		// The sort string and page join type in the URL, so each type and sort pair pages
		// independently.
		return ComicApi.getSortedDifferentFreeComicsUrl(this.type, page, sortString);
	}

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
        // The last page is set before the structure checks, so it is updated even when null is
        // returned, and it is 0 if page_count is absent.
        page.setLastPage(dataObj.optInt("page_count"));
		
		JSONObject indexObj = dataObj.optJSONObject("index");
		if (indexObj == null) {
			return null;
		}
		
		JSONArray arrBooks = indexObj.optJSONArray("books");
		if (arrBooks == null || arrBooks.length() == 0) {
			return null;
		}
		
		JSONObject next = arrBooks.optJSONObject(0);
		if (next == null) {
			return null;
		}
		
		// Only the array named by tabName is read here, with no fallback, and null is returned if
		// it is absent or empty.
		JSONArray children = next.optJSONArray(this.tabName);
		
		if (children == null || children.length() == 0) {
			return null;
		}
		OnlineComic comic;
		for(int i = 0; i < children.length(); ++i) {
			JSONObject obj = children.optJSONObject(i);
			// Non-object entries are skipped, so filtering can still leave an empty, non-null
			// list.
			if(obj == null) {
				continue;
			}
			comic = OnlineComic.fromJson(obj);
			// Skip comics rated 18 and above
			if(comic.rating < 18){
			    comics.add(comic);
			}
		}
		return comics;
	}
	
	/**
	 * Saved under type and the current tab tag, the same pair loadItems passes to
	 * getFreeComicsFirstPage.
	 */
	@Override
	protected void onPageLoaded(String data) {
		AppSettings.getInstance().saveFreeComicsFirstPageData(data, this.type, this.getCurrentTag());
	}
	
	 /**
	  * Off Wi-Fi nothing happens. On Wi-Fi, every start sends the ACTION_ADD_DOWNLOAD broadcast
	  * through mainActivity.
	  */
	 @Override
	  public void onStart() {
	    super.onStart();
	    if (!NetworkUtils.isWifiConnected(mainActivity)) {
	      return;
	    }
	    Intent broadcastIntent = new Intent("net.nornevo.reader.ACTION_ADD_DOWNLOAD");
	    mainActivity.sendBroadcast(broadcastIntent);
	  }
	
	@Override
	protected ComicListFragment<OnlineComic, HotHolder>.BaseComicAdapter createAdapter() {
		return new HotAdapter();
	}
	
	/**
	 * Hooks route as in the category adapter: findViews and clearHolder call the base version
	 * first, then handle this row's views.
	 */
	public class HotAdapter extends ComicListFragment<OnlineComic, HotHolder>.BaseComicAdapter {

		public HotAdapter(){
			super();
		}
		
		@Override
		protected HotHolder createHolder(View convertView) {
            return newHolder(convertView);
        }

        @Override
        protected void findFlagView(HotHolder holder) {
            findViews(holder);
        }

        @Override
        protected void hideFlagHolder(HotHolder holder) {
            clearHolder(holder);
        }

        @Override
        protected void bindItem(HotHolder holder, OnlineComic comic) {
        	if(AppUtils.isNullOrNotAvailable(comic.name)) {
        		holder.infoText.setVisibility(View.GONE);
        	} else {
                holder.infoText.setVisibility(View.VISIBLE);
        		holder.infoText.setText(comic.name);
        	}
        	holder.updateText.setVisibility(View.GONE);
        	holder.cover.setImageURI(UriUtil.parseUriOrNull(comic.cover));
		}

        protected HotHolder newHolder(View convertView){
			return new HotHolder(convertView);
		}
		
		protected void findViews(HotHolder holder) {
		    super.findFlagView(holder);
			holder.coverView = (ComicSimpleDraweeView) holder.itemView.findViewById(R.id.img_item);
            // Every row pads the cover on all four sides by comic_image_margin, and there is no
            // rank number view here.
            float paddValue = holder.coverView.getResources().getDimension(R.dimen.comic_image_margin);
            int padd = (int) paddValue;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.itemView.findViewById(R.id.img_item_layout).getLayoutParams();
            params.setMargins(padd, padd, padd, padd);
			holder.titleView = (TextView) holder.itemView.findViewById(R.id.book_info);
			holder.authorView = (TextView) holder.itemView.findViewById(R.id.comic_author);
			holder.siteView = (TextView) holder.itemView.findViewById(R.id.resource_site_maxepisode);
			holder.updateTimeView = (TextView) holder.itemView.findViewById(R.id.resource_updatetime);
		}

		protected void clearHolder(HotHolder holder) {
		    super.hideFlagHolder(holder);

			holder.titleView.setText(null);
			holder.authorView.setText(null);
			holder.siteView.setText(null);
			holder.updateTimeView.setText(null);
		}

		/**
		 * Missing name, author or update date become empty text, and the site view is always
		 * blank.
		 */
		@Override
		protected void bindItemAt(HotHolder holder, OnlineComic item,	int position) {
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
				holder.updateTimeView.setText(ComicKongApp.getInstance().getResources().getString(R.string.update_date, item.lastUpdateDate));
			}
			holder.coverView.setImageURI(UriUtil.parseUriOrNull(item.cover));
		}

		@Override
		protected int getListItemLayout() {
			return R.layout.item_main_list_comic;
		}

        /**
         * Ad rows show the bitmap as the cover and imagePath as the title text.
         */
        @Override
        protected void bindAdListItem(HotHolder holder, Bitmap bitmap, String imagePath) {
            ImageUtils.showBitmap(holder.coverView, bitmap);
            holder.titleView.setText(imagePath);
        }
	}
	
	/**
	 * Like the category holder but without the rank number view.
	 */
	public class HotHolder extends ComicListFragment.ComicViewHolder {

		ComicSimpleDraweeView coverView;
		TextView titleView;
		TextView authorView;
		TextView siteView;
		TextView updateTimeView;
		
		public HotHolder(View itemView) {
			super(itemView);
		}
	}

    /**
     * Adds type to whatever the base class supplies, creating a Bundle if needed, under the key
     * readArguments reads.
     */
    @Override
    public Bundle buildArguments() {
        Bundle state = super.buildArguments();
        if (state == null) {
            state = new Bundle();
        }
        state.putInt("type", this.type);
        return state;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("type", this.type);
    }
    
    /**
     * Type 1 gets the last-update title and every other value the hot title, independent of
     * tabName.
     */
    @Override
    public void setupListAction() {
        super.setupListAction();
        if (type == 1) {
            this.mainActivity.setTitle(this.getString(R.string.title_last_update));
        } else {
            this.mainActivity.setTitle(this.getString(R.string.title_hot));
        }
    }
    
    /**
     * Rebuilds the list from the cached first page for this type and tab. It returns null when
     * nothing is cached, when the JSON is malformed, or when index, books or books[0] is missing.
     */
    @Override
    protected List<OnlineComic> loadItems() {
        List<OnlineComic> comics;
        String content = AppSettings.getInstance().getFreeComicsFirstPage(
                this.type,
                this.getCurrentTag());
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
            if (arrBooks == null || arrBooks.optJSONObject(0) == null) {
                return null;
            }
            JSONArray arr = arrBooks.optJSONObject(0).optJSONArray(
                    this.tabName);
            // An absent or empty tabName array falls back to the fixed recently updated key, which
            // for type 1 is the same key again.
            if (arr == null || arr.length() == 0) {
                arr = arrBooks.optJSONObject(0).optJSONArray("最近更新");
            }
            if (arr == null) {
                comics = null;
            } else {
                OnlineComic comic;
                for (int i = 0; i < arr.length(); ++i) {
                    comic = OnlineComic.fromJson(arr.optJSONObject(i));
                    if (comic.rating < 18) {
                        comics.add(comic);
                    }
                }
            }
        }
        return comics;
    }

    /**
     * Only status 1 counts as completed, which drives shouldShowFlag.
     */
    protected boolean isCompleted(OnlineComic comic) {
        return comic.status == 1;
    }
}
