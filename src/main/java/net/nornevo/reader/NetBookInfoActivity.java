/*
 * Shows the details of one comic and the list of sites that offer it, with collapsible description
 * and site sections. The comic comes from AppConfig.currentComicInfo, which must be set before the
 * activity starts; its id is then used to load the site list in the background. Listener and task
 * classes in the same package use the package-visible fields and the show/hide methods here. They
 * fill siteItems, rebuild the adapter, and toggle the no-network, connection-failure and
 * no-content overlays.
 */
package net.nornevo.reader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.e.ComicInfo;
import net.nornevo.reader.e.SiteListAdapter;
import net.nornevo.reader.f.AppConfig;

public class NetBookInfoActivity extends FragmentActivity {
    private ImageButton backButton;
    TextView contentView;
    private Button wifiButton;
    private Button refreshButton;
    private Button contentButton;
    private Button siteButton;
    private ImageView coverView;
    private TextView nameView;
    private TextView authorView;
    private RelativeLayout noWifiLayout;
    private RelativeLayout connectFailLayout;
    private RelativeLayout contentLayout;
    private RelativeLayout noContentLayout;
    private ListView siteList;
    ProgressBar progressBar;
    /**
     * Both flags track the current state of their section and are flipped by the toggle methods.
     * The description starts collapsed and the site list starts expanded, which matches the
     * initial layout.
     */
    private boolean contentExpanded = false;
    private boolean siteListExpanded = true;
    /**
     * Raw list read by refreshSiteAdapter. Items added here only show up after that method builds
     * a new adapter.
     */
    List siteItems = new ArrayList();
    AdapterView.OnItemClickListener siteClickListener = new SiteItemClickListener(this);
    String siteName;
    ComicInfo comicInfo;

    private void initViews() {
        this.initNetworkViews();
        this.backButton = (ImageButton) this.findViewById(R.id.btn_back);
        this.backButton.setOnClickListener(new BackClickListener(this));
        // comicInfo is dereferenced right away and again by loadSites, so a null currentComicInfo
        // fails here.
        this.comicInfo = AppConfig.currentComicInfo;
        com.umeng.a.a_2.a(this.getApplicationContext(), "enterComic", Integer.toString(this.comicInfo.id));
        this.coverView = (ImageView) this.findViewById(R.id.img_cover);
        this.coverView.setImageDrawable(this.comicInfo.cover);
        this.nameView = (TextView) this.findViewById(R.id.txt_name);
        this.nameView.setText(this.comicInfo.name);
        this.authorView = (TextView) this.findViewById(R.id.txt_author);
        this.authorView.setText(this.comicInfo.author);
        this.authorView.setClickable(true);
        this.authorView.setOnClickListener(new AuthorClickListener(this));
        this.contentView = (TextView) this.findViewById(R.id.txt_content);
        this.contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        this.contentLayout = (RelativeLayout) this.findViewById(R.id.lay_content);
        // 8 is View.GONE. The description section stays hidden until the first toggle, in step
        // with contentExpanded starting false.
        this.contentLayout.setVisibility(8);
        this.contentButton = (Button) this.findViewById(R.id.btn_content);
        this.contentButton.setOnClickListener(new ContentToggleListener(this));
        this.siteList = (ListView) this.findViewById(R.id.site_list);
        this.siteList.setOnItemClickListener(this.siteClickListener);
        this.siteButton = (Button) this.findViewById(R.id.btn_site);
        this.siteButton.setOnClickListener(new SiteToggleListener(this));
        this.progressBar = (ProgressBar) this.findViewById(R.id.progress_net);
        // Must run last, after progressBar has been found, because loadSites makes the bar
        // visible.
        this.loadSites();
    }

    private Intent createResultIntent() {
        return new Intent(this, ResultActivity.class);
    }

    /**
     * Shows the progress bar (0 is View.VISIBLE) and starts a SiteLoadTask for this comic's id
     * with no arguments.
     */
    final void loadSites() {
        this.progressBar.setVisibility(0);
        new SiteLoadTask(this, this.comicInfo.id).execute(new Void[0]);
    }

    private void initNetworkViews() {
        this.noWifiLayout = (RelativeLayout) this.findViewById(R.id.lay_no_wifi);
        this.wifiButton = (Button) this.findViewById(R.id.btn_wifi);
        this.wifiButton.setOnClickListener(new WifiButtonListener(this));
        this.connectFailLayout = (RelativeLayout) this.findViewById(R.id.lay_connect_fail);
        this.refreshButton = (Button) this.findViewById(R.id.btn_refresh);
        this.refreshButton.setOnClickListener(new RefreshButtonListener(this));
        this.noContentLayout = (RelativeLayout) this.findViewById(R.id.lay_no_content);
    }

    final void openWifiSettings() {
        this.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
    }

    final void showNoWifiLayout() {
        this.noWifiLayout.setVisibility(0);
    }

    /**
     * Collapses the list by setting its height to 0, or expands it with -2 (WRAP_CONTENT), and
     * swaps the folder icon to match. It then stores the negated flag. Because the flag starts
     * true, the first press collapses the list and the second restores it.
     */
    protected void toggleSiteList() {
        boolean bl = false;
        if (this.siteListExpanded) {
            ViewGroup.LayoutParams layoutParams = this.siteList.getLayoutParams();
            layoutParams.height = 0;
            this.siteList.setLayoutParams(layoutParams);
            this.siteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_b_folder_normal, 0);
        } else {
            ViewGroup.LayoutParams layoutParams = this.siteList.getLayoutParams();
            layoutParams.height = -2;
            this.siteList.setLayoutParams(layoutParams);
            this.siteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_a_folder_normal, 0);
        }
        bl = !this.siteListExpanded;
        if (bl) {
            bl = true;
        }
        this.siteListExpanded = bl;
    }

    /**
     * Both values go into one Bundle attached with putExtras, so they arrive as plain extras on
     * the ResultActivity intent.
     */
    protected void openResultWithFilter(String string) {
        Intent intent = this.createResultIntent();
        Bundle bundle = new Bundle();
        bundle.putInt("mode", 1);
        bundle.putString("filter", string);
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    /**
     * Works like toggleSiteList, but for the description. Collapsing sets max lines to 0 and hides
     * the layout; expanding shows the layout with up to 100 lines. The scrolling movement method
     * set in initViews lets longer text scroll.
     */
    protected void toggleContent() {
        boolean bl = false;
        if (this.contentExpanded) {
            this.contentView.setMaxLines(0);
            this.contentLayout.setVisibility(8);
            this.contentButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_b_folder_normal, 0);
        } else {
            this.contentLayout.setVisibility(0);
            this.contentView.setMaxLines(100);
            this.contentButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_a_folder_normal, 0);
        }
        bl = !this.contentExpanded;
        if (bl) {
            bl = true;
        }
        this.contentExpanded = bl;
    }

    /**
     * Shows the no-content overlay with the no-site prompt. The text view is looked up on each
     * call rather than kept in a field.
     */
    public void showNoContentPage() {
        ComicKongApp.log("NetBookInfoActivity  in showNoContentPage");
        TextView textView = (TextView) this.findViewById(R.id.txt_empty_content);
        textView.setText(R.string.prompt_no_site);
        this.noContentLayout.setVisibility(0);
    }

    protected void hideNoWifiLayout() {
        this.noWifiLayout.setVisibility(8);
    }

    protected void hideConnectFail() {
        this.connectFailLayout.setVisibility(8);
    }

    /**
     * The three failure methods share one overlay and one prompt view and differ only in text:
     * empty here, the connect-fail prompt, or the timeout prompt. None of them hides the overlay
     * again; hideConnectFail does that.
     */
    protected void showConnectFail() {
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

    protected void closeActivity() {
        this.finish();
    }

    /**
     * Each call builds a fresh adapter over siteItems, so the list shows whatever siteItems holds
     * at that moment.
     */
    public void refreshSiteAdapter() {
        SiteListAdapter siteListAdapter = new SiteListAdapter(this.siteItems,this);
        this.siteList.setAdapter(siteListAdapter);
    }

    protected Intent createResourceInfoIntent() {
        return new Intent(this, ResourceInfoActivity.class);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.net_comic_info);
        this.initViews();
    }

    public void onPause() {
        super.onPause();
        com.umeng.a.a_2.a(this);
    }

    public void onResume() {
        super.onResume();
        com.umeng.a.a_2.b(this);
    }
}
