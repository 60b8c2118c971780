/*
 * Shows one comic resource taken from AppConfig.currentResource: its source name, source URL,
 * title and a list of its episodes. On creation the widgets are bound and an EpisodeLoadTask is
 * started for the resource's episode source, with the network progress bar shown first. The
 * package-visible episodes list, resource and progress bar are the state reachable by the helpers
 * built with this activity. reverseEpisodes reorders the list in place before rebuilding the
 * adapter. The no-Wi-Fi, connection-failure and empty-content overlays are switched by small show
 * and hide methods.
 */
package net.nornevo.reader;

import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import java.util.Collections;
import java.util.List;

import com.umeng.a.a_2;
import net.nornevo.reader.e.ComicInfo;
import net.nornevo.reader.f.AppConfig;
import net.nornevo.reader.show.ShowActivityV2;

public class ResourceInfoActivity extends FragmentActivity {

	private RelativeLayout noWifiLayout;
	private Button wifiButton;
	private RelativeLayout connectFailLayout;
	private Button refreshButton;
	private RelativeLayout noContentLayout;
	private ImageButton backButton;
	private Button reverseButton;
	ProgressBar netProgress;
	ComicInfo resource;
	private TextView sourceNameView;
	private TextView sourceUrlView;
	private Button nameButton;
	private ListView episodeList;
	/**
	 * Raw list of loaded episodes; it starts empty, so reverseEpisodes does nothing until entries
	 * are added.
	 */
	List episodes = new ArrayList();

	/**
	 * Created with the field initializers, before onCreate runs, and attached to the episode list
	 * in initWidgets.
	 */
	AdapterView.OnItemClickListener episodeClickListener = new EpisodeClickListener(this);

	private void initWidgets() {
		initNoWifiWidgets();
		backButton = (ImageButton) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new ResourceBackClickListener(this));
		reverseButton = (Button) findViewById(R.id.btn_reverse);
		reverseButton.setOnClickListener(new ReverseClickListener(this));

		// Reads the resource from static shared config, so it must be set before this activity
		// starts; a null resource or source throws a NullPointerException on the next lines.
		resource = AppConfig.currentResource;
		sourceNameView = (TextView) findViewById(R.id.name);
		sourceNameView.setText(getString(R.string.txt_source_name, resource.source.name));
		sourceUrlView = (TextView) findViewById(R.id.url);
		sourceUrlView.setText(getString(R.string.txt_source_url, resource.source.url));

		nameButton = (Button) findViewById(R.id.txt_name);
		nameButton.setText(resource.title);
		episodeList = (ListView) findViewById(R.id.ep_list);
		episodeList.setOnItemClickListener(episodeClickListener);

		netProgress = (ProgressBar) findViewById(R.id.progress_net);
		// Runs last so the progress bar and resource are assigned before loadEpisodes reads them.
		loadEpisodes();
	}

	private void initNoWifiWidgets() {
		this.noWifiLayout = ((RelativeLayout) findViewById(R.id.lay_no_wifi));
		this.wifiButton = ((Button) findViewById(R.id.btn_wifi));
		this.wifiButton.setOnClickListener(new ResourceWifiClickListener(this));

		this.connectFailLayout = ((RelativeLayout) findViewById(R.id.lay_connect_fail));
		this.refreshButton = ((Button) findViewById(R.id.btn_refresh));
		this.refreshButton.setOnClickListener(new ResourceRefreshClickListener(this));

		this.noContentLayout = ((RelativeLayout) findViewById(R.id.lay_no_content));
	}

	final void openWifiSettings() {
		startActivity(new Intent("android.settings.WIFI_SETTINGS"));
	}

	final void showNoWifiLayout() {
		// 0 is View.VISIBLE.
		this.noWifiLayout.setVisibility(0);
	}

	final Intent getShowIntent() {
		return new Intent(this, ShowActivityV2.class);
	}

	final void loadEpisodes() {
		// The progress bar is made visible before the task starts; the task gets this activity and
		// the resource's episode source.
		netProgress.setVisibility(View.VISIBLE);
		new EpisodeLoadTask(this, resource.episodeSource).execute(new Void[0]);
	}

	public void showNoContentPage() {
		ComicKongApp.log("ResourceInfoActivity  in showNoContentPage");
		TextView promptView = (TextView) findViewById(R.id.txt_empty_content);
		promptView.setText(R.string.prompt_no_episode);
		this.noContentLayout.setVisibility(0);
	}

	public void loadCover(Drawable cover, int id) {
		// Each call starts a new thread; nothing here keeps or stops earlier ones.
		CoverLoadThread loadThread = new CoverLoadThread(this, cover, id);
		loadThread.start();
	}

	protected void hideNoWifiLayout() {
		this.noWifiLayout.setVisibility(View.GONE);
	}

	protected void hideConnectFailLayout() {
		this.connectFailLayout.setVisibility(View.GONE);
	}

	protected void showConnectingLayout() {
		TextView promptView = (TextView) findViewById(R.id.txt_connect_prompt);
		// The connecting state reuses the connection-failure overlay with an empty prompt;
		// showConnectFail and showConnectTimeout fill the same TextView.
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

	protected void reverseEpisodes() {
		// The guard keeps an empty list from rebuilding the adapter. Example: episodes 1, 2, 3
		// become 3, 2, 1 and a new adapter shows them.
		if (episodes.size() > 0) {
			Collections.reverse(episodes);
			showEpisodes();
		}
	}

	protected void closePage() {
		finish();
	}

	public void showEpisodes() {
		// Builds a new adapter on every call instead of notifying the old one, so it also reflects
		// the in-place reversal.
		episodeList.setAdapter(new EpisodeAdapter(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_resource_info);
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
