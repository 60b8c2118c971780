/*
 * Shows a grid of comics from the network, with pull-up paging, thumbnail caching and handling for
 * missing or failing connections. initWidgets records the screen size in AppConfig and builds an
 * image loader with memory and disk caches. It hands that loader to the grid adapter and asks the
 * adapter for its first page through the handler field. Category and recommendation syncs start
 * only when the network is up and the shared data is still null. Changes in the recommendation
 * version are announced with a broadcast that QuickEntryActivity listens for.
 */
package net.nornevo.reader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.nornevo.reader.b.BookImageLoader;
import net.nornevo.reader.b.CacheOptions;
import net.nornevo.reader.b.DiskCacheFactory;
import net.nornevo.reader.b.DisplayUtils;
import net.nornevo.reader.b.ImageLoader;
import net.nornevo.reader.e.ComicGridAdapter;
import net.nornevo.reader.e.ServerSyncThread;
import net.nornevo.reader.f.AppConfig;
import net.nornevo.reader.f.NetworkUtils;
import net.nornevo.reader.f.Settings2;
import net.nornevo.reader.ui.OnFooterRefreshListener;
import net.nornevo.reader.ui.PullToRefreshView;

public class NetEntryActivity extends FragmentActivity implements OnFooterRefreshListener {
    private GridView gridView;
    private ImageLoader gridImageLoader;
    private PullToRefreshView refreshView;
    private RelativeLayout noWifiLayout;
    private RelativeLayout connectFailLayout;
    private Button wifiButton;
    private Button refreshButton;
    ComicGridAdapter comicAdapter;
    ProgressBar progressBar;
    public int requestCode = 7011;
    AbsListView.OnScrollListener scrollListener = new SiteScrollListener(this);
    AdapterView.OnItemClickListener itemClickListener = new GridItemClickListener2(this);

    private void initWidgets() {
        ComicKongApp.log("NetEntryActivity in initWidgets");
        // Runs first so AppConfig.screenWidth and screenHeight are set before the rest of setup.
        // MineEntryActivity's crop request also reads these values and only measures the screen
        // itself while the width is 0.
        this.initScreenSize();
        this.initNetworkViews();
        this.progressBar = (ProgressBar) this.findViewById(R.id.progress_net);
        this.refreshView = (PullToRefreshView) this.findViewById(R.id.main_pull_refresh_view);
        this.refreshView.setHasHeadLoading(false);
        this.gridImageLoader = new BookImageLoader(this,180, 240);
        // With a memory class of 48, the memory cache gets 1048576 * 48 / 3 = 16777216 bytes,
        // which is 16 MB. The multiplication happens first, in int arithmetic.
        CacheOptions cacheOptions = new CacheOptions(".thumbs");
        // A third of the memory class, in bytes
        cacheOptions.memCacheSize = 1048576 * DisplayUtils.getMemoryClass(this) / 3;
        this.gridImageLoader.setLoadingImage(AppConfig.loadingImage);
        this.gridImageLoader.setImageCache(DiskCacheFactory.createCache(this, cacheOptions));
        this.gridView = (GridView) this.findViewById(R.id.localGrid);
        this.comicAdapter = new ComicGridAdapter(this, this.gridImageLoader, "\u6f2b\u753b\u63a7");
        this.comicAdapter.setPullToRefreshView(this.refreshView);
        // Needs comicAdapter and progressBar, both set just above. The handler it passes is a
        // field initialiser, assigned when the activity is constructed, so it is already set
        // before onCreate runs.
        this.showLoadingAndRefresh();
        this.gridView.setAdapter(this.comicAdapter);
        this.gridView.setOnScrollListener(this.scrollListener);
        this.refreshView.setOnFooterRefreshListener(this);
        this.gridView.setOnItemClickListener(this.itemClickListener);
        this.checkNetworkAndLoad();
        this.loadRemoteData();
    }

    private void initScreenSize() {
        AppConfig.screenWidth = this.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        AppConfig.screenHeight = this.getWindow().getWindowManager().getDefaultDisplay().getHeight();
    }

    private void initNetworkViews() {
        this.noWifiLayout = (RelativeLayout) this.findViewById(R.id.lay_no_wifi);
        this.wifiButton = (Button) this.findViewById(R.id.btn_wifi);
        this.wifiButton.setOnClickListener(new NetWifiButtonListener(this));
        this.connectFailLayout = (RelativeLayout) this.findViewById(R.id.lay_connect_fail);
        this.refreshButton = (Button) this.findViewById(R.id.btn_refresh);
        this.refreshButton.setOnClickListener(new NetRefreshButtonListener(this));
    }

    final void openWifiSettings() {
        this.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
    }

    final void showNoWifiLayout() {
        this.noWifiLayout.setVisibility(0);
    }

    /**
     * With no network, only the no-wifi overlay is shown. Otherwise a ServerSyncThread is started,
     * unless AppConfig.categories is already filled, so no new sync starts once categories are
     * set.
     */
    private void checkNetworkAndLoad() {
        if (!NetworkUtils.isNetworkAvailable(this.getApplicationContext())) {
            this.showNoWifiLayout();
        } else if (AppConfig.categories == null) {
            new ServerSyncThread(this.getApplicationContext()).start();
        }
    }

    /**
     * Recommendations are fetched only when a network is available and AppConfig.recomList is
     * still null, so later visits reuse the loaded list.
     */
    private void loadRemoteData() {
        if (NetworkUtils.isNetworkAvailable(this.getApplicationContext()) && AppConfig.recomList == null) {
            new RecomLoadTask(this).execute(new Void[0]);
        }
    }

    /**
     * Makes the progress bar visible (0 is View.VISIBLE) and asks the adapter to load its data,
     * passing it the handler.
     */
    final void showLoadingAndRefresh() {
        this.progressBar.setVisibility(0);
        this.comicAdapter.loadData(this.handler);
    }

    protected void hideNoWifiLayout() {
        this.noWifiLayout.setVisibility(8);
    }

    @Override
    public void onFooterRefresh(PullToRefreshView pullToRefreshView) {
        // A pull-up at the grid's footer asks the adapter for the next page.
        this.comicAdapter.loadMore();
    }

    protected void hideConnectFail() {
        this.connectFailLayout.setVisibility(8);
    }

    /**
     * Uses the same overlay as the two message variants below, but with an empty prompt.
     */
    protected void showConnectPrompt() {
        TextView textView = (TextView) this.findViewById(R.id.txt_connect_prompt);
        textView.setText("");
        this.connectFailLayout.setVisibility(0);
    }

    protected void showConnectFailMessage() {
        TextView textView = (TextView) this.findViewById(R.id.txt_connect_prompt);
        textView.setText(R.string.prompt_connect_fail);
        this.connectFailLayout.setVisibility(0);
    }

    protected void showTimeoutMessage() {
        TextView textView = (TextView) this.findViewById(R.id.txt_connect_prompt);
        textView.setText(R.string.prompt_connect_timeout);
        this.connectFailLayout.setVisibility(0);
    }

    // Stores the current recommendation version and reports whether it differs from the saved one
    public boolean hasRecomChanged() {
        // The saved version is overwritten on every call. With 3 saved and 4 current, the first
        // call returns true and stores 4; a second call then returns false.
        Settings2 settings2 = Settings2.getInstance(this);
        long l = settings2.getRecomVersion();
        boolean bl = AppConfig.recomVersion != l;
        settings2.setRecomVersion(AppConfig.recomVersion);
        return bl;
    }

    public void sendRecomBroadcast() {
        Intent intent = new Intent();
        // The action string must match the filter registered by
        // QuickEntryActivity.registerRecomReceiver.
        intent.setAction("android.com.nornevo.recomadd");
        this.sendBroadcast(intent);
    }

    /**
     * The intent carries no extras. NetBookInfoActivity reads its comic from
     * AppConfig.currentComicInfo, so that must be set before the activity is started.
     */
    protected Intent createBookInfoIntent() {
        return new Intent(this, NetBookInfoActivity.class);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.main_tab_page1);
        this.initWidgets();
    }

    public boolean onKeyDown(int n, KeyEvent keyEvent) {
        ComicKongApp.log("NetEntryActivityin onKeyDown");
        boolean bl = false;
        // Back must be pressed twice within two seconds to exit
        if (n == 4 && keyEvent.getAction() == 0) {
            if (System.currentTimeMillis() - this.lastBackPressTime > 2000) {
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.toast_double_back), 0).show();
                this.lastBackPressTime = System.currentTimeMillis();
                bl = true;
            } else {
                this.finish();
                System.exit(0);
                bl = true;
            }
        } else {
            bl = super.onKeyDown(n, keyEvent);
        }
        return bl;
    }

    public void onPause() {
        super.onPause();
        com.umeng.a.a_2.a(this);
    }

    public void onResume() {
        super.onResume();
        com.umeng.a.a_2.b(this);
    }

    protected void onStop() {
        ComicKongApp.log("NetEntryActivity onStop");
        super.onStop();
    }

    /**
     * Time of the last back press that showed the toast, in milliseconds; it stays 0 until the
     * first press.
     */
    private long lastBackPressTime = 0;
    Handler handler = new LoadHandler(this);
}
