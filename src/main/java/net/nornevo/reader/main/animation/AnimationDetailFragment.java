/*
 * Shows the details of one Animation in a fragment and lets the user toggle it as a favorite and
 * collapse the info panel. The animation comes from the saved state if present, else from the
 * "animation" argument. showAnimation then fills every view from it, preferring the raw string
 * fields (staff, ranks, languages, areas) and falling back to the parsed lists when a string is
 * empty. favoriteState starts from the local FavoriteAnimationDb, and each tap flips it and saves
 * a new FavoriteAnimation record. A local broadcast receiver, registered from onCreateView until
 * onDestroyView, delivers an ad item whose payload file is parsed and bound into the top AdView.
 */
package net.nornevo.reader.main.animation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.database2.FavoriteAnimationDb;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.model.ad.AdItemToShow;
import net.nornevo.reader.model.ad.Payload.Body;
import net.nornevo.reader.model.ad.Payload.PayloadParser;
import net.nornevo.reader.model.animation.Animation;
import net.nornevo.reader.model.animation.FavoriteAnimation;
import net.nornevo.reader.model.animation.Rank;
import net.nornevo.reader.model.animation.Source;
import net.nornevo.reader.model.animation.Staff;
import net.nornevo.reader.ui.ImageTextView;
import net.nornevo.reader.utils.AdView;
import net.nornevo.reader.utils.TimeUtils;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.Logger2;

public class AnimationDetailFragment extends Fragment  implements View.OnClickListener{

	private Activity mainActivity;
	private TextView nameView;
	private TextView authorView;
	private RatingBar ratingBar;
	private TextView gradeView;
	private TextView firstPublishView;
	private TextView languageView;
	private TextView areaView;
	private TextView updateView;
	private TextView updateEpisodeView;
	private TextView playTimeView;
	/**
	 * Favorite flag where 0 means favorited and 1 means not. It is written unchanged as the
	 * record's is_deleted value, so the default 1 shows the unfavorited button until showAnimation
	 * finds a stored favorite.
	 */
	private int favoriteState = 1;
	private ImageTextView favoriteButton;
	private ImageButton upButton;
	private LinearLayout infoLayout;
	private TextView descriptionTipView;
	private TextView descriptionView;
	private Animation animation;
	private AdView topAdView;

	/**
	 * Display size in pixels, read in onCreateView and passed to AdView.bind when the top ad
	 * arrives.
	 */
	private int screenWidth;
	private int screenHeight;

	/**
	 * Formats the rank with one decimal, so 8 becomes "8.0" and 10 becomes "10.0".
	 */
	private DecimalFormat priceFormat = new DecimalFormat("###0.0");

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Registered here and unregistered in onDestroyView, so ad broadcasts only reach the
		// fragment while its views exist and topAdView is bound.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("net.nornevo.reader.ACTION_ANIMATION_TOP_AD");
		LocalBroadcastManager.getInstance(mainActivity).registerReceiver(adReceiver, intentFilter);

		View view = inflater.inflate(R.layout.fragment_animation_detail, container, false);
		initScreenSize();
		bindViews(view);
		return view;
	}

	private void initScreenSize() {
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
	}

	private void bindViews(View view) {
		infoLayout = (LinearLayout) view.findViewById(R.id.animation_detail_info);
		upButton = (ImageButton) view.findViewById(R.id.aniamtion_detail_up);
		nameView = (TextView) view.findViewById(R.id.animation_name);
		authorView = (TextView) view.findViewById(R.id.animation_author);
		ratingBar = (RatingBar) view.findViewById(R.id.animation_rating_bar);
		gradeView = (TextView) view.findViewById(R.id.animation_grade);
		updateView = (TextView) view.findViewById(R.id.animation_update);
		firstPublishView = (TextView) view.findViewById(R.id.animation_first_publish);
		languageView = (TextView) view.findViewById(R.id.animation_language);
		areaView = (TextView) view.findViewById(R.id.animation_area);
		updateEpisodeView = (TextView) view.findViewById(R.id.animation_update_episode);

		playTimeView = (TextView) view.findViewById(R.id.animation_play_time_length);
		favoriteButton = (ImageTextView) view.findViewById(R.id.animation_favorite);

		descriptionTipView = (TextView) view.findViewById(R.id.animation_description_tip);
		descriptionView = (TextView) view.findViewById(R.id.animation_description);

		topAdView = (AdView) view.findViewById(R.id.animation_top_ad);

		upButton.setOnClickListener(this);
		favoriteButton.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Saved state wins over the arguments, so a recreated fragment shows the animation stored
		// by onSaveInstanceState.
		if (savedInstanceState != null) {
			animation = (Animation) savedInstanceState.getSerializable("animation");
		}else{
			final Bundle args = getArguments();
			if (args != null) {
				animation = (Animation) args.getSerializable("animation");
			}
		}
		// Runs after bindViews has set every view field. A null animation still goes through so
		// the views get cleared.
		showAnimation(animation);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(adReceiver);
	}

	/**
	 * With no animation, plain text views are blanked and formatted labels get an empty value or
	 * 0, so the label text itself still shows.
	 */
	private void showAnimation(Animation animation){
		if (animation == null) {
			nameView.setText("");
			authorView.setText("");
			ratingBar.setRating(0);
			gradeView.setText("");
			descriptionView.setText("");
			firstPublishView.setText(getString(R.string.animation_date_publish, ""));
			languageView.setText(getString(R.string.animation_language, ""));
			areaView.setText(getString(R.string.animation_areas, ""));
			updateEpisodeView.setText(getString(R.string.animation_update_episode,0));
			updateView.setText(getString(R.string.animation_update, ""));
			playTimeView.setText(getString(R.string.animation_time_length, 0));
		}else{
			nameView.setText(animation.getTitle());
			String staffNames;
			// The staff string from the record is parsed when present; otherwise names are joined
			// from the Staff list.
			if (TextUtils.isEmpty(animation.staff)) {
				staffNames = AppUtils.joinStaffNames(animation.getStaff());
			} else {
				staffNames = AppUtils.parseStaffNames(animation.staff);
			}
			// The author line is hidden rather than left blank when no usable names were found.
			if (AppUtils.isNullOrNotAvailable(staffNames)) {
				authorView.setVisibility(View.GONE);
			} else {
				authorView.setText(staffNames);
			}

			float rank;
			// Same string-first, list-fallback order as staff. getRating then takes the first
			// rank, or 10 when there is none.
			if (TextUtils.isEmpty(animation.ranks)) {
				rank = getRating(animation.getRanks());
			} else {
				List<Rank> ranks = AppUtils.parseRanks(animation.ranks);
				rank = getRating(ranks);
			}
			// Ranks are out of 10, the rating bar shows 5 stars
			ratingBar.setRating(rank / 2);
			// For example, a rank of 7.0 shows 3.5 stars and the text "7.0".
			gradeView.setText(priceFormat.format(rank));

			Logger2.e("详情赋值", "首播的时间" + animation.getDate_published());
			if (TextUtils.isEmpty(animation.getDate_published())) {
				firstPublishView.setText(getString(R.string.animation_date_publish, ""));
			} else {
				firstPublishView.setText(getString(R.string.animation_date_publish, animation.getDate_published()));
			}

			Logger2.e("详情赋值", "语言:" + animation.languages);
			String language;
			if (TextUtils.isEmpty(animation.languages)) {
				language = AppUtils.joinWithPipe(animation.getLanguages());
			} else {
				language = AppUtils.trimTrailingPipe(animation.languages);
			}
			Logger2.e("详情赋值", "解析后的语言:" + language);
			languageView.setText(getString(R.string.animation_language, language));

			Logger2.e("详情赋值", "地区:" + animation.areas);
			String area;
			if (TextUtils.isEmpty(animation.areas)) {
				area = AppUtils.joinWithPipe(animation.getAreas());
			} else {
				area = AppUtils.trimTrailingPipe(animation.areas);
			}
			Logger2.e("详情赋值", "解析后的地区:" + area);
			areaView.setText(getString(R.string.animation_areas, area));

			String updateDate = "";
			// Only the year-month-day part of the UTC timestamp is shown. When there is no usable
			// timestamp, the label gets an empty value.
			if (!AppUtils.isNullOrNotAvailable(animation.getDt_updated())) {
				updateDate = TimeUtils.reformatDate(animation.getDt_updated(), "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd");
			}

			updateView.setText(getString(R.string.animation_update, updateDate));
			updateEpisodeView.setText(getString(R.string.animation_update_episode, getLatestEpisode(animation.getSources())));

			// Dividing by 60.0 and casting truncates, so a length of 1530 shows as 25.
			int length = (int) (animation.getLength() / 60.0);
			playTimeView.setText(getString(R.string.animation_time_length, length));

			// With no description, both the tip heading and the text are hidden.
			if (AppUtils.isNullOrNotAvailable(animation.getDescription())){
				descriptionTipView.setVisibility(View.GONE);
				descriptionView.setVisibility(View.GONE);
			}else{
				descriptionView.setText(animation.getDescription());
			}

			// A stored favorite for this id switches the button to its favorited look and sets
			// favoriteState to 0, so the next tap removes it.
			if (FavoriteAnimationDb.findByAnimationId(getActivity(), animation.getId()) != null) {
				favoriteState = 0;
				favoriteButton.setTextResource(R.string.favourited);
				favoriteButton.setIconResource(R.drawable.comic_store_yes);
			}
		}
	}

	/**
	 * Returns null, not an empty list, when staffList is null or empty.
	 */
	public List<String> getStaffNames(List<Staff> staffList) {
		List<String> staffNames = null;
		if (staffList != null && !staffList.isEmpty()) {
			staffNames = new ArrayList<String>();
			for (int i = 0; i < staffList.size(); i++) {
				staffNames.add(staffList.get(i).getName());
			}
		}
		return staffNames;
	}

	/**
	 * Uses only the first Rank. A missing or empty list yields 10.0, the top of the scale.
	 */
	private float getRating(List<Rank> rankList) {
		float rank;
		if (rankList == null || rankList.isEmpty()) {
			rank = 10.0f;
		} else {
			rank = rankList.get(0).getRank();
		}
		return rank;
	}

	/**
	 * Reads the latest episode number from the first Source only, or 0 when there are no sources.
	 */
	private int getLatestEpisode(List<Source> sourceList) {
		int latestEpisode;
		if (sourceList == null || sourceList.isEmpty()) {
			latestEpisode =0;
		} else {
			latestEpisode = sourceList.get(0).getLatest();
		}
		return latestEpisode;
	}

	@Override
	public void onClick(View view) {
		final int viewId = view.getId();
		// Taps before an animation is loaded are ignored, because updateFavorite needs its id.
		if (viewId == R.id.animation_favorite) {
			if (animation == null) {
				return;
			}
			// Flips the state and the button look, then saves. Going from 0 to 1 removes the
			// favorite; going from 1 to 0 adds it.
			if (favoriteState == 0) {
				favoriteState = 1;
				favoriteButton.setTextResource(R.string.favourite);
				favoriteButton.setIconResource(R.drawable.comic_store_no);
			} else {
				favoriteState = 0;
				favoriteButton.setTextResource(R.string.favourited);
				favoriteButton.setIconResource(R.drawable.comic_store_yes);
			}
			updateFavorite(favoriteState);
		} else if (viewId == R.id.aniamtion_detail_up) {
			// Toggles the info panel and swaps the up/down icon to match the new visibility.
			if (infoLayout.getVisibility() == View.VISIBLE) {
				upButton.setImageResource(R.drawable.detail_up);
				infoLayout.setVisibility(View.GONE);
			} else {
				upButton.setImageResource(R.drawable.detail_down);
				infoLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Writes a full record on every toggle rather than deleting one: the animation id, the current
	 * server time, the signed-in user id, and the state as is_deleted.
	 */
	private void updateFavorite(int state) {
		FavoriteAnimation favoriteAnimation = new FavoriteAnimation();
		favoriteAnimation.setId(animation.getId());
		favoriteAnimation.setTimestamp(TimeUtils.getServerTime().toString("yyyy-MM-dd HH:mm:ss"));
		favoriteAnimation.setPeople_id(AccountUtils.getUserIdString());
		favoriteAnimation.setIs_deleted(state);
		FavoriteAnimationDb.save(getActivity(), favoriteAnimation);
	}

	/**
	 * Expects the AdItemToShow as a serializable extra keyed by the same action string the
	 * receiver was registered for.
	 */
	private BroadcastReceiver adReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final AdItemToShow adItem = (AdItemToShow) intent.getSerializableExtra("net.nornevo.reader.ACTION_ANIMATION_TOP_AD");
			loadTopAd(adItem);
		}
	};

	/**
	 * A null item is ignored. Otherwise the payload file at payloadPath is parsed through the
	 * listener, and the ad view is shown and bound with the screen size only on success. A parse
	 * error leaves the ad view untouched.
	 */
	private void loadTopAd(final AdItemToShow adItem) {
		if (adItem != null) {
			final String localPath = adItem.payloadPath;
			PayloadParser.parseFromFile(mainActivity, localPath, new PayloadParser.PayloadParserListener() {
				@Override
				public void onParsed(Body body) {
					topAdView.setVisibility(View.VISIBLE);
					topAdView.bind(body, adItem.payloadPath, adItem.policy, screenWidth, screenHeight, false, true);
				}

				@Override
				public void onError(String error) {

				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current animation so onActivityCreated can restore it after recreation.
		outState.putSerializable("animation", animation);
	}
}
