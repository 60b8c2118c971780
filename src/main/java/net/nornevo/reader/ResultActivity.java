/*
 * Lists search or category results page by page, driven by the int extra "mode": 1 searches for
 * the "filter" string, 2 lists the "cat" category, and any other value finishes the activity. On
 * creation the first page is requested with a SearchResultTask or CategoryResultTask. Each pull at
 * the list footer asks for currentPage + 1 until currentPage reaches maxPage. Results live in the
 * shared volatile results list, and refreshList creates the adapter on first use and only notifies
 * it afterwards. Thumbnails go through an ImageLoader with a memory cache sized from the device
 * memory class and a disk cache.
 */
package net.nornevo.reader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.umeng.a.a_2;
import net.nornevo.reader.b.BookImageLoader;
import net.nornevo.reader.b.CacheOptions;
import net.nornevo.reader.b.DiskCacheFactory;
import net.nornevo.reader.b.DisplayUtils;
import net.nornevo.reader.b.ImageLoader;
import net.nornevo.reader.f.AppConfig;
import net.nornevo.reader.ui.OnFooterRefreshListener;
import net.nornevo.reader.ui.PullToRefreshView;

public class ResultActivity extends FragmentActivity implements OnFooterRefreshListener {
	private RelativeLayout noWifiLayout;
	private Button wifiButton;
	private RelativeLayout connectFailLayout;
	private Button refreshButton;
	private RelativeLayout noContentLayout;
	private ImageButton backButton;
	private ProgressBar loadingBar;
	private Button titleButton;
	PullToRefreshView refreshView;
	private ListView resultList;
	/**
	 * volatile makes a newly assigned list reference visible across threads; additions made inside
	 * the list get no extra ordering from it.
	 */
	public volatile List results = new ArrayList();
	public int requestCode = 7011;
	/**
	 * Stays -1 until read from the intent; 1 means keyword search and 2 means category, matching
	 * the switches below.
	 */
	private int mode = -1;
	private String keyword;
	private String category;
	private ResultAdapter adapter = null;
	/**
	 * Both start at 0, so loadNextPage requests a page only after maxPage has been raised above
	 * currentPage.
	 */
	int maxPage = 0;
	int currentPage = 0;
	ImageLoader imageLoader;

	AdapterView.OnItemClickListener itemClickListener = new ResultItemClickListener(this);
	AdapterView.OnItemLongClickListener itemLongClickListener = new ResultItemLongClickListener(this);

	private void initWidgets() {
		ComicKongApp.log("ResultActivity in initWidgets");
		initNoWifiWidgets();
		backButton = (ImageButton) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new ResultBackClickListener(this));
		loadingBar = (ProgressBar) findViewById(R.id.progress_loading);
		titleButton = (Button) findViewById(R.id.txt_main_title);

		refreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		// Only a footer listener is registered below, so paging is driven by pulling at the bottom
		// of the list.
		refreshView.setHasHeadLoading(false);
		refreshView.setOnFooterRefreshListener(this);

		resultList = (ListView) findViewById(R.id.content_list);
		resultList.setOnItemClickListener(itemClickListener);
		resultList.setOnItemLongClickListener(itemLongClickListener);

		// Extras are required: getExtras returns null for an intent without them, and the next
		// line would then throw. A missing "mode" reads as 0 and falls to the default branch.
		Bundle args = getIntent().getExtras();
		mode = args.getInt("mode");

		switch (mode) {
		case 2:
			category = args.getString("cat");
			titleButton.setText(category);
			break;
		case 1:
			keyword = args.getString("filter");
			titleButton.setText(getString(R.string.title_search_content, keyword));
			break;
		default:
			// finish() does not return from this method, so loadFirstPage still runs below; for an
			// unknown mode it just calls closePage again.
			closePage();
		}

		loadFirstPage();

		// Thumbnail size in pixels handed to the loader.
		int width = 180;
		int height = 240;
		imageLoader = new BookImageLoader(this, width, height);
		CacheOptions cacheOptions = new CacheOptions(".thumbs");
		// Multiplication happens before division: a memory class of 48 gives 48 * 1048576 / 3 =
		// 16777216 bytes, a third of that many megabytes.
		cacheOptions.memCacheSize = (1048576 * DisplayUtils.getMemoryClass(this) / 3);
		imageLoader.setLoadingImage(AppConfig.defaultThumb);
		imageLoader.setImageCache(DiskCacheFactory.create(this, cacheOptions));
	}

	final void loadFirstPage() {
		switch (mode) {
		case 1:
			// Page numbers start at 1.
			new SearchResultTask(this, keyword, 1).execute(new Void[0]);
			break;
		case 2:
			new CategoryResultTask(this, category, 1).execute(new Void[0]);
			break;
		default:
			closePage();
		}
	}

	private void initNoWifiWidgets() {
		this.noWifiLayout = ((RelativeLayout) findViewById(R.id.lay_no_wifi));
		this.wifiButton = ((Button) findViewById(R.id.btn_wifi));
		this.wifiButton.setOnClickListener(new ResultWifiClickListener(this));

		this.connectFailLayout = ((RelativeLayout) findViewById(R.id.lay_connect_fail));
		this.refreshButton = ((Button) findViewById(R.id.btn_refresh));
		this.refreshButton.setOnClickListener(new ResultRefreshClickListener(this));

		this.noContentLayout = ((RelativeLayout) findViewById(R.id.lay_no_content));
	}

	final void openWifiSettings() {
		startActivity(new Intent("android.settings.WIFI_SETTINGS"));
	}

	final void showNoWifiLayout() {
		this.noWifiLayout.setVisibility(View.VISIBLE);
	}

	private void loadNextPage() {
		// When no pages remain, the footer spinner is stopped at once. Example: currentPage 2 and
		// maxPage 5 request page 3; currentPage 5 and maxPage 5 only complete the refresh.
		if (currentPage >= maxPage) {
			refreshView.onFooterRefreshComplete();
		} else {
			switch (mode) {
			case 1:
				new SearchResultTask(this, keyword, currentPage + 1).execute(new Void[0]);
				break;
			case 2:
				new CategoryResultTask(this, category, currentPage + 1).execute(new Void[0]);
				break;
			default:
				closePage();
			}
		}
	}

	final void closePage() {
		finish();
	}

	public void showNoContentPage() {
		ComicKongApp.log("ResultActivity  in showNoContentPage");
		TextView promptView = (TextView) findViewById(R.id.txt_empty_content);
		promptView.setText(R.string.prompt_no_search_result);
		this.noContentLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		loadNextPage();
	}

	protected void hideNoWifiLayout() {
		this.noWifiLayout.setVisibility(View.GONE);
	}

	protected void hideConnectFailLayout() {
		this.connectFailLayout.setVisibility(View.GONE);
	}

	protected void showConnectingLayout() {
		TextView promptView = (TextView) findViewById(R.id.txt_connect_prompt);
		// The connecting state reuses the failure overlay with an empty prompt; the two methods
		// below fill the same TextView.
		promptView.setText("");
		this.connectFailLayout.setVisibility(View.VISIBLE);
	}

	protected void showConnectFail() {
		TextView promptView = (TextView) findViewById(R.id.txt_connect_prompt);
		promptView.setText(R.string.prompt_connect_fail);
		this.connectFailLayout.setVisibility(View.VISIBLE);
	}

	protected void showConnectTimeout() {
		TextView promptView = (TextView) findViewById(R.id.txt_connect_prompt);
		promptView.setText(R.string.prompt_connect_timeout);
		this.connectFailLayout.setVisibility(View.VISIBLE);
	}

	protected Intent getDetailIntent() {
		return new Intent(this, NetBookInfoActivity.class);
	}

	public void hideLoading() {
		this.loadingBar.setVisibility(View.GONE);
	}

	public void refreshList() {
		ComicKongApp.log("ResultActivity in refreshList");
		// The adapter is created once; later calls only notify it, so further pages reuse the same
		// adapter instead of replacing it.
		if (adapter == null) {
			ComicKongApp.log("ResultActivity in refreshList 1 mResultList is: " + resultList);
			adapter = new ResultAdapter(this);
			resultList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			ComicKongApp.log("ResultActivity in refreshList 2");
			adapter.notifyDataSetChanged();
		}
	}

	public void showLoading() {
		this.loadingBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result_page);
		initWidgets();
	}

	@Override
	public void onPause() {
		super.onPause();
		a_2.a(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		a_2.b(this);
	}
}
