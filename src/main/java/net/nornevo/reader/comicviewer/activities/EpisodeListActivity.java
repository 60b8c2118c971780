/*
 * Shows a translucent full-screen episode picker: an episode list takes half the width and a
 * transparent area beside it closes the screen when tapped. Episodes come from the "episodes"
 * intent extra. If that extra is missing or empty, they are loaded from EpisodeTable by the
 * current episode's resId, and if there are still none the activity shows a toast and finishes.
 * The list scrolls to and highlights the current episode. Tapping a row returns that episode
 * through setResult, with currentPage set from the sliding mode. An orientation listener, enabled
 * only between onResume and onPause, follows device rotation unless the lock extra is true.
 */
package net.nornevo.reader.comicviewer.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.ThemeActivity;
import net.nornevo.reader.database.EpisodeTable;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.SourceType;

public class EpisodeListActivity extends ThemeActivity {
	public static final String EXTRA_SCREEN_ORIENTATION = "screen_orientation";
	public static final String EXTRA_SLIDING_MODE = "sliding_mode";
	public static final String EXTRA_SCREEN_ORIENTATION_LOCK = "screen_orientation_lock";
	private Episode currentEpisode;
	private List<Episode> episodes;
	/**
	 * Last orientation this activity requested from sensor readings; it starts unspecified, so the
	 * first reading in any band always applies.
	 */
	private int currentOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	private OrientationEventListener orientationListener;
	/**
	 * Position of the current episode in the displayed list; it stays 0 when no episode id
	 * matches.
	 */
	private int selectedIndex;
	private boolean orientationLocked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setRequestedOrientation(getIntent().getIntExtra(EXTRA_SCREEN_ORIENTATION,
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));

		// init views
		final LinearLayout parent = new LinearLayout(this);
		parent.setBackgroundColor(Color.TRANSPARENT);
		parent.setOrientation(LinearLayout.HORIZONTAL);
		// Both children share these params, with width 0 and weight 1 each, so they split the
		// width evenly.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
		final View clickableView = new View(parent.getContext());
		clickableView.setBackgroundColor(Color.TRANSPARENT);
		clickableView.setLayoutParams(layoutParams);

		final ListView listView = new ListView(parent.getContext());
		listView.setBackgroundColor(Color.parseColor("#cd000000"));
		listView.setDivider(getResources().getDrawable(R.drawable.episode_divider_color));
		listView.setDividerHeight(1);
		listView.setLayoutParams(layoutParams);

		// 将内容设置放到布局后面
		setContentView(parent);
		// Defaults to 1 when the extra is missing.
		final int slidingMode = getIntent().getIntExtra(EXTRA_SLIDING_MODE,
				1);

		currentEpisode = (Episode) getIntent().getSerializableExtra("episode");
		episodes = (List<Episode>) getIntent().getSerializableExtra(
				"episodes");

		// Mode 0 puts the list on the left; any other value puts it on the right.
		if (slidingMode == 0) {
			parent.addView(listView);
			parent.addView(clickableView);
		} else {
			parent.addView(clickableView);
			parent.addView(listView);
		}

		clickableView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 只需要结束这些界面即可，因为可以保证之前的界面都是可以执行此操作
				EpisodeListActivity.this.finish();
			}
		});

		// This local shadows the field, which keeps only what the intent supplied.
		final List<Episode> episodes;
		// Falls back to the database when the extra is null or empty; currentEpisode must be
		// non-null for this lookup and for the checks below.
		if (this.episodes == null || this.episodes.isEmpty()) {
			episodes = EpisodeTable.listEpisodesByResId(this,
					currentEpisode.resId);
		} else {
			episodes = this.episodes;
		}
		if (episodes == null || episodes.size() == 0) {
			String message;
			if (currentEpisode.getSourceType() != SourceType.UPLOAD) {
				// 在线读取或者离线读取
				message = "目前在本书最后一页，没有发现相关集数";
			} else {
				// 应该是本地读取
				message = "您观看的是本地漫画，无法获取相关剧集";
			}
			Toast.makeText(this, message, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}
		// Matches by episodeId, and the first match wins.
		for (int i = 0; i < episodes.size(); i++) {
			Episode episode = episodes.get(i);
			if (episode.episodeId == currentEpisode.episodeId) {
				selectedIndex = i;
				break;
			}
		}
		listView.setAdapter(new EpisodeAdapter(this, episodes));
		// Posted so it runs after the list is laid out; an offset of half the display height
		// places the selected row near mid-screen.
		listView.post(new Runnable() {
			@Override
			public void run() {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				listView.setSelectionFromTop(selectedIndex, dm.heightPixels / 2);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Episode current = (Episode) parent.getAdapter().getItem(
						position);
				Intent intent = new Intent();
				// Sliding mode 1 gives page 0, and any other mode gives -1.
				current.currentPage = slidingMode == 1 ? 0 : -1;
				// Copies cartoonId from the episode that opened this screen so the returned
				// episode carries it.
				current.cartoonId = EpisodeListActivity.this.currentEpisode.cartoonId;
				intent.putExtra("episode", current);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		orientationLocked = getIntent().getBooleanExtra(EXTRA_SCREEN_ORIENTATION_LOCK,
				false);
		initOrientationListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		orientationListener.enable();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		orientationListener.disable();
	}
	
	private void initOrientationListener() {
		orientationListener = new OrientationEventListener(this) {

			@Override
			public void onOrientationChanged(int orientation) {
				// Bands are 0–30 or 330 and above for portrait, 240–300 for landscape, 60–120 for
				// reverse landscape and 150–210 for reverse portrait. Readings in the gaps, or -1
				// when the device is flat, change nothing.
				if (!orientationLocked) {
					if ((orientation >= 0 && orientation <= 30)
							|| orientation >= 330) {
						// The orientation is requested only when it differs from the last request,
						// so steady readings make no repeated calls.
						if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
							currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
							setRequestedOrientation(currentOrientation);
						}
					} else if (orientation >= 240 && orientation <= 300) {
						if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
							currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
							setRequestedOrientation(currentOrientation);
						}
					} else if (orientation >= 60 && orientation <= 120) {
						if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
							currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
							setRequestedOrientation(currentOrientation);
						}
					} else if (orientation >= 150 && orientation <= 210) {
						if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
							currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
							setRequestedOrientation(currentOrientation);
						}
					}
				}
			}

		};
	}

	/**
	 * Compares two strings char by char as UTF-16 code units: "ab" against "ac" returns 'b' - 'c'
	 * = -1, and "ab" against "abc" returns the length difference, -1.
	 */
	public int compareTitles(String anotherTitle, String objTitle) {
		int len1 = anotherTitle.length();
		int len2 = objTitle.length();
		int lim = Math.min(len1, len2);
		char v1[] = anotherTitle.toCharArray();
		char v2[] = objTitle.toCharArray();
		int k = 0;
		while (lim-- != 0) {
			char c1 = v1[k];
			char c2 = v2[k];
			if (c1 != c2) {
				return c1 - c2;
			}
			k++;
		}
		return len1 - len2;
	}

	private class EpisodeAdapter extends ArrayAdapter<Episode> {
		private FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);

		public EpisodeAdapter(Context context, List<Episode> episodes) {
			super(context, 0, episodes);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView text;
			// The first time a row is built it gets a FrameLayout with its TextView kept as the
			// tag; recycled rows fetch the TextView from that tag.
			if (convertView == null) {
				convertView = new FrameLayout(parent.getContext());
				text = new TextView(convertView.getContext());
				text.setTextSize(18);
				text.setTextColor(ComicKongApp.getInstance().getResources()
						.getColor(android.R.color.white));
				text.setPadding(20, 15, 15, 15);
				((FrameLayout) convertView).addView(text, textLayoutParams);
				convertView.setTag(text);
			} else {
				text = (TextView) convertView.getTag();
			}
			Episode item = getItem(position);
			text.setText(item.episodeName);
			// The background is reset on every bind because recycled rows may still carry the
			// highlight from another episode.
			if (item.episodeId == currentEpisode.episodeId) {
				text.setBackgroundColor(0xffe96852);
			} else {
				text.setBackgroundColor(ComicKongApp.getInstance()
						.getResources().getColor(android.R.color.transparent));
			}
			return convertView;
		}
	}
}
