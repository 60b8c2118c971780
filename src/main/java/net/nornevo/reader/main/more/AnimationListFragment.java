package net.nornevo.reader.main.more;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.ComicApi;
import net.nornevo.reader.api.result.AnimationListResult;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.RefreshableListFragment.RankType;
import net.nornevo.reader.main.list.BaseListFragment;
import net.nornevo.reader.main.list.ComicListFragment;
import net.nornevo.reader.main.list.ResourcePager;
import net.nornevo.reader.model.animation.Animation;
import net.nornevo.reader.model.animation.Rank;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AppSettings;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.NightModeUtils;
import net.nornevo.reader.utils.ImageUtils;

/**
 * Shows a paged list of animations for one category: Hot, LastUpdate or a named Category. Category
 * and name come from arguments or saved state and are written back under the same keys, so the
 * fragment can be rebuilt. loadItems reads the cached first page for the category. The pager then
 * requests the list URL, and parseItems turns each JSON response into items plus the next page
 * key. onPageLoaded stores the response in the same cache slot that loadItems reads. Rows show a
 * rating for Hot and the latest episode otherwise.
 */
public class AnimationListFragment extends BaseListFragment<Animation, AnimationListFragment.AnimationViewHolder> {

	public static final String TAG = AnimationListFragment.class.getSimpleName();
	public static final String KEY_CATEGORY_NAME = TAG + "category_name";
	public static final String KEY_LABEL = TAG + "label";

	private RankType category;

	private String categoryName;

	public AnimationListFragment() {
		super();
	}

	@Override
	public void onItemClick(View view, int position, Animation item) {
		if (item != null && !TextUtils.isEmpty(item.getId())) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("animation", item);
			mainActivity.addPage(PageType.ANIMATIONDETAILS.getCode(), bundle);
		}
	}

	/**
	 * On first creation, category and name come from arguments. On recreation, saved state is used
	 * only when it holds a non-empty name; otherwise the arguments are read again. In both paths
	 * Hot and LastUpdate replace the name with a fixed title, so a passed name only counts for
	 * Category.
	 */
	@Override
	protected void readArguments(Bundle savedInstanceState) {
		Bundle args = getArguments();

		if (savedInstanceState == null) {
			// parseRank turns the stored enum name back into a RankType, reversing category.name()
			// in buildArguments and onSaveInstanceState.
			category = RankType.parseRank(args.getString(KEY_LABEL), this);
			categoryName = args.getString(KEY_CATEGORY_NAME);

			if (category == RankType.Hot) {
				categoryName = "热门推荐";
			} else if (category == RankType.LastUpdate) {
				categoryName = "最近更新";
			}
		} else {
			categoryName = savedInstanceState.getString(KEY_CATEGORY_NAME);
			if (!TextUtils.isEmpty(categoryName)) {
				category = RankType.parseRank(savedInstanceState.getString(KEY_LABEL), this);
			} else {
				categoryName = args.getString(KEY_CATEGORY_NAME);
				category = RankType.parseRank(args.getString(KEY_LABEL), this);
			}

			if (category == RankType.Hot) {
				categoryName = "热门推荐";
			} else if (category == RankType.LastUpdate) {
				categoryName = "最近更新";
			}
		}
	}

	@Override
	protected String getTitle() {
		return categoryName;
	}

	@Override
	protected ComicListFragment<Animation, AnimationViewHolder>.BaseComicAdapter createAdapter() {
		return new AnimationListAdapter();
	}

	@Override
	protected List<Animation> loadItems() {
		// value stays null for any other category, and parseItems then returns null.
		String value = null;
		switch (category) {
		case LastUpdate:
			value = AppSettings.getInstance().getFreeAnimationsNewFirstPage();
			break;
		case Hot:
			value = AppSettings.getInstance().getFreeAnimationsHotFirstPage();
			break;
		case Category:
			// Category lists are cached under their request URL, which is the same key
			// onPageLoaded saves to.
			value = AppSettings.getInstance().getCachedValue(ComicApi.getAnimationsUrl(category, categoryName, 30), 2);
			break;
		default:
			break;
		}

		// Cached content has no pager, and isCache true keeps parseItems from touching it.
		return parseItems(value, null, true);
	}

	@Override
	protected ResourcePager createPager() {
		// loadPage sets the first request key to the category URL. Later keys come from the next
		// field parsed out of each network response.
		return new ResourcePager(1) {
			@Override
			protected void loadPage() {
				setKey(ComicApi.getAnimationsUrl(category, categoryName, 30));
			}
		};
	}

	/**
	 * Returns null on empty input, or after printing the stack trace on any parse, mapping or read
	 * failure; otherwise it returns the results list. For network results it also moves the pager
	 * to the response's next key, so a non-null pager is required whenever isCache is false.
	 */
	@Override
	protected List<Animation> parseItems(String result, ResourcePager pager, boolean isCache) {
		try {
			if (TextUtils.isEmpty(result)) {
				return null;
			}

			AnimationListResult animations = ComicKongApp.getInstance().getObjectMapper().readValue(result, AnimationListResult.class);

			if (!isCache) {
				pager.setKey(animations.getNext());
			}
			return animations.getResults();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Bundle buildArguments() {
		Bundle bundle = super.buildArguments();

		if (bundle == null) {
			bundle = new Bundle();
		}

		bundle.putString(KEY_CATEGORY_NAME, categoryName);
		bundle.putString(KEY_LABEL, category.name());

		return bundle;
	}

	@Override
	protected void onPageLoaded(String response) {
		// Each category saves its response to the same slot loadItems reads, so the next load
		// starts from this page.
		switch (category) {
		case LastUpdate:
			AppSettings.getInstance().setFreeAnimationsNewFirstPage(response);
			break;
		case Hot:
			AppSettings.getInstance().setFreeAnimationsHotFirstPage(response);
			break;
		case Category:
			AppSettings.getInstance().saveValue(ComicApi.getAnimationsUrl(category, categoryName, 30), response);
			break;
		default:
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(KEY_CATEGORY_NAME, categoryName);
		outState.putString(KEY_LABEL, category.name());
	}

	public class AnimationListAdapter extends ComicListFragment<Animation, AnimationViewHolder>.BaseComicAdapter {

		public AnimationListAdapter() {
			super();
		}

		@Override
		protected void findFlagView(AnimationViewHolder holder) {
			findViews(holder);
		}

		protected AnimationViewHolder createViewHolder(View view) {
			return new AnimationViewHolder(view);
		}

		@Override
		protected AnimationViewHolder createHolder(View view) {
			return createViewHolder(view);
		}

		@Override
		protected void hideFlagHolder(AnimationViewHolder holder) {
			clearHolder(holder);
		}

		protected void findViews(AnimationViewHolder holder) {
			super.findFlagView(holder);
			holder.coverImage = (ComicSimpleDraweeView) holder.itemView.findViewById(R.id.img_item);
			holder.titleView = (TextView) holder.itemView.findViewById(R.id.animaiton_title);
			holder.episodeView = (TextView) holder.itemView.findViewById(R.id.animation_episode_num);
			holder.updateTimeView = (TextView) holder.itemView.findViewById(R.id.animation_updatetime);
			holder.viewCountView = (TextView) holder.itemView.findViewById(R.id.animation_view_num);
			holder.ratingBar = (RatingBar) holder.itemView.findViewById(R.id.item_rating);
		}

		@Override
		protected void bindItem(AnimationViewHolder viewHolder, Animation item) {
			if (AppUtils.isNullOrNotAvailable(item.getTitle())) {
				viewHolder.infoText.setVisibility(View.GONE);
			} else {
				viewHolder.infoText.setVisibility(View.VISIBLE);
				viewHolder.infoText.setText(item.getTitle());
			}

			String dataUpdate = item.getDate_updated();
			if (!TextUtils.isEmpty(dataUpdate)) {
				viewHolder.updateText.setVisibility(View.VISIBLE);
				// Keeps only the part before the first T, so an ISO-style timestamp shows just its
				// date.
				viewHolder.updateText.setText(getResources().getString(R.string.update_date, dataUpdate.split("T")[0]));
			} else {
				viewHolder.updateText.setVisibility(View.GONE);
			}

			viewHolder.cover.setImageURI(UriUtil.parseUriOrNull(AppUtils.getCoverUrl(item.getImages())));
		}

		@Override
		protected void bindItemAt(AnimationViewHolder viewHolder, Animation item, int position) {

			if (AppUtils.isNullOrNotAvailable(item.getTitle())) {
				viewHolder.titleView.setText("");
			} else {
				viewHolder.titleView.setText(item.getTitle());
			}

			// Hot rows show a rating bar instead of an episode count, using half the first rank. A
			// first rank of 8 gives 4, and an empty rank list gives the default 10, so 5.
			if (category == RankType.Hot) {
				viewHolder.episodeView.setVisibility(View.GONE);
				viewHolder.ratingBar.setVisibility(View.VISIBLE);
				float ratingF = averageRank(item.getRanks());
				viewHolder.ratingBar.setRating(ratingF / 2);
			} else {
				viewHolder.episodeView.setVisibility(View.VISIBLE);
				viewHolder.ratingBar.setVisibility(View.GONE);
				int latestSid = 0;
				if (item.getChildren() != null && item.getChildren().size() > 0) {
					// The last child's sid is taken as the latest episode, so the newest episode
					// must be the last child.
					latestSid = item.getChildren().get(item.getChildren().size() - 1).getSid();
				}

				if (latestSid > 0) {
					viewHolder.episodeView.setVisibility(View.VISIBLE);

					// Only the episode number is colored. With latestSid 12, start is 4 (the
					// prefix length) and end is 6, covering the two digits.
					SpannableString spStr = new SpannableString("更新到第" + latestSid + "集");
					int start = "更新到第".length();
					int end = start + String.valueOf(latestSid).length();
					spStr.setSpan(new ForegroundColorSpan(NightModeUtils.getThemeColor(mainActivity.getTheme(), R.attr.main_page_title_text_color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					viewHolder.episodeView.setText(spStr);
				} else {
					// INVISIBLE keeps the view's space in the row, unlike GONE.
					viewHolder.episodeView.setVisibility(View.INVISIBLE);
				}
			}

			String updateTime = item.getDate_updated();
			if (!TextUtils.isEmpty(updateTime)) {
				viewHolder.updateTimeView.setText(getResources().getString(R.string.update_date, updateTime.split("T")[0]));
			} else {
				viewHolder.updateTimeView.setText("");
			}

			// The view count is always blanked for these rows.
			viewHolder.viewCountView.setText("");
			viewHolder.coverImage.setImageURI(UriUtil.parseUriOrNull(AppUtils.getCoverUrl(item.getImages())));
		}

		// rank of the first entry, 10 when there is none
		private float averageRank(List<Rank> ranks) {
			float ranking = 10;
			if (ranks == null || ranks.isEmpty()) {
				return ranking;
			}

			Rank rank = ranks.get(0);
			ranking = rank.getRank();

			return ranking;
		}

		protected void clearHolder(AnimationViewHolder holder) {
			super.hideFlagHolder(holder);

			holder.titleView.setText(null);
			holder.episodeView.setText(null);
			holder.updateTimeView.setText(null);
			holder.viewCountView.setText(null);
		}

		@Override
		protected void bindAdListItem(AnimationViewHolder viewHolder, Bitmap bitmap, String url) {
			// Ad rows hide the rating, show the given bitmap as the cover and put the url in the
			// title.
			viewHolder.ratingBar.setVisibility(View.GONE);

			ImageUtils.showBitmap(viewHolder.coverImage, bitmap);
			viewHolder.titleView.setText(url);
		}

		@Override
		protected int getListItemLayout() {
			return R.layout.item_main_list_animation;
		}

	}

	public class AnimationViewHolder extends ComicViewHolder {

		ComicSimpleDraweeView coverImage;
		TextView titleView;
		TextView episodeView;
		TextView updateTimeView;
		TextView viewCountView;
		RatingBar ratingBar;

		public AnimationViewHolder(View itemView) {
			super(itemView);
		}

	}

	@Override
	public void setupListAction() {
		super.setupListAction();

		// Falls back to the last-update title when no name was set.
		if (!TextUtils.isEmpty(categoryName)) {
			mainActivity.setTitle(categoryName);
		} else {
			mainActivity.setTitle(getString(R.string.title_last_update));
		}
	}

}
