package net.nornevo.reader.main.more;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;

import net.nornevo.reader.R;
import net.nornevo.reader.api.result.AnimationObject;
import net.nornevo.reader.api.result.AnimationOpusrank;
import net.nornevo.reader.api.result.AnimationOpusrankBillboardResult;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.list.ComicListFragment;
import net.nornevo.reader.main.list.FinishedListFragment;
import net.nornevo.reader.model.animation.Animation;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.NightModeUtils;
import net.nornevo.reader.utils.TimeUtils;
import net.nornevo.reader.utils.ImageUtils;

/**
 * Shows a ranked list of animations whose items come from the fragment arguments. Each row gets
 * its position as a rank number with a badge, the entry text as its title, the first cover image,
 * the latest episode and the update time. Tapping a row opens the details page with only the
 * animation id. Only the list name is kept across recreation and in built arguments.
 */
public class AnimationRankFragment extends FinishedListFragment<AnimationOpusrank, AnimationRankFragment.AnimationRankViewHolder> {

	private String rankName;

	public AnimationRankFragment() {
		super();
		listType = ListType.List;
	}

	@Override
	protected void readArguments(Bundle savedInstanceState) {
		Bundle args = getArguments();

		// On first creation, items are taken from the billboard result in the arguments; a missing
		// result leaves items unchanged. On recreation only the name is restored here, from saved
		// state first and from arguments otherwise.
		if (savedInstanceState == null) {
			// Read with getSerializable but written with putString; a String is Serializable, so
			// both sides agree.
			rankName = (String) args.getSerializable("name");
			AnimationOpusrankBillboardResult animationRankCategories = (AnimationOpusrankBillboardResult) args.getSerializable("animationRankCategories");

			if (animationRankCategories != null) {
				items = animationRankCategories.getItems();
			}
		} else {
			rankName = (String) savedInstanceState.getSerializable("name");
			if (rankName == null) {
				rankName = (String) args.getSerializable("name");
			}
		}
	}

	@Override
	protected String getTitle() {
		return rankName;
	}

	@Override
	protected ComicListFragment<AnimationOpusrank, AnimationRankViewHolder>.BaseComicAdapter createAdapter() {
		return new AnimationRankAdapter();
	}

	public class AnimationRankAdapter extends ComicListFragment<AnimationOpusrank, AnimationRankViewHolder>.BaseComicAdapter {

		public AnimationRankAdapter() {
			super();
		}

		@Override
		protected void findFlagView(AnimationRankViewHolder holder) {
			findViews(holder);
		}

		protected AnimationRankViewHolder createViewHolder(View view) {
			return new AnimationRankViewHolder(view);
		}

		@Override
		protected AnimationRankViewHolder createHolder(View view) {
			return createViewHolder(view);
		}

		@Override
		protected void hideFlagHolder(AnimationRankViewHolder holder) {
			clearHolder(holder);
		}

		@Override
		protected void bindItem(AnimationRankViewHolder viewHolder, AnimationOpusrank item) {
			// The text is shown only when it is non-null and passes isNullOrNotAvailable.
			if (item.getContent() != null && !AppUtils.isNullOrNotAvailable(item.getContent())) {
				viewHolder.infoText.setVisibility(View.VISIBLE);
				viewHolder.infoText.setText(item.getContent());
			} else {
				viewHolder.infoText.setVisibility(View.GONE);
			}

			AnimationObject animationObject = item.getObject();
			// The cover and episode line need a non-empty cover list, and only its first URL is
			// used.
			if (animationObject != null && animationObject.getCover() != null && !animationObject.getCover().isEmpty()) {
				viewHolder.cover.setImageURI(UriUtil.parseUriOrNull(animationObject.getCover().get(0)));

				int latestSid = animationObject.getLatest();
				if (latestSid > 0) {
					viewHolder.updateText.setVisibility(View.VISIBLE);

					SpannableString spStr = new SpannableString("更新到第" + latestSid + "集");
					int start = "更新到第".length();
					int end = start + String.valueOf(latestSid).length();
					// The span covers just the digits, as in bindItemAt: latestSid 7 gives start 4
					// and end 5.
					spStr.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					viewHolder.updateText.setText(spStr);
				} else {
					viewHolder.updateText.setVisibility(View.GONE);
				}
			} else {
				// The cast selects the Uri overload, so the cover is cleared.
				viewHolder.cover.setImageURI((Uri) null);
				viewHolder.updateText.setVisibility(View.GONE);
			}
		}

		protected void findViews(AnimationRankViewHolder holder) {
			super.findFlagView(holder);
			holder.coverImage = (ComicSimpleDraweeView) holder.itemView.findViewById(R.id.img_item);

			// The image layout gets the comic margin on the top, right and bottom, and none on the
			// left.
			int marginPx = (int) holder.coverImage.getResources().getDimension(R.dimen.comic_image_margin);
			View imageLayout = holder.itemView.findViewById(R.id.img_item_layout);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageLayout.getLayoutParams();
			layoutParams.setMargins(0, marginPx, marginPx, marginPx);

			holder.titleView = (TextView) holder.itemView.findViewById(R.id.animaiton_title);
			holder.episodeView = (TextView) holder.itemView.findViewById(R.id.animation_episode_num);
			holder.updateTimeView = (TextView) holder.itemView.findViewById(R.id.animation_updatetime);
			holder.viewCountView = (TextView) holder.itemView.findViewById(R.id.animation_view_num);
			holder.ratingBar = (RatingBar) holder.itemView.findViewById(R.id.item_rating);
			holder.rankView = (TextView) holder.itemView.findViewById(R.id.text_order);

			// The rank number is made visible for every row in this list.
			holder.rankView.setVisibility(View.VISIBLE);
		}

		protected void clearHolder(AnimationRankViewHolder holder) {
			super.hideFlagHolder(holder);

			// Only the title, the view count and the rating are reset here.
			holder.titleView.setText("");
			holder.viewCountView.setText("");
			holder.ratingBar.setVisibility(View.GONE);
		}

		@Override
		protected void bindItemAt(AnimationRankViewHolder viewHolder, AnimationOpusrank item, int position) {
			viewHolder.titleView.setText(item.getContent() == null ? "" : item.getContent());

			// Positions are zero-based, so the first row reads 1.
			viewHolder.rankView.setText(String.valueOf(position + 1));

			// the top three entries get a highlighted badge
			if (position < 3) {
				viewHolder.rankView.setBackgroundResource(R.drawable.rank_radius_bg);
			} else {
				viewHolder.rankView.setBackgroundResource(R.drawable.rank_radius_others_bg);
			}

			AnimationObject animationObjct = item.getObject();
			// Entries without a cover stop here: only the title and rank are set for them.
			if (animationObjct == null || animationObjct.getCover() == null || animationObjct.getCover().isEmpty()) {
				viewHolder.coverImage.setImageURI((Uri) null);
				viewHolder.episodeView.setVisibility(View.INVISIBLE);
				viewHolder.updateTimeView.setText("");
				return;
			}
			viewHolder.coverImage.setImageURI(UriUtil.parseUriOrNull(animationObjct.getCover().get(0)));

			int latestSid = animationObjct.getLatest();
			if (latestSid > 0) {
				viewHolder.episodeView.setVisibility(View.VISIBLE);

				SpannableString spStr = new SpannableString("更新到第" + latestSid + "集");
				int start = "更新到第".length();
				int end = start + String.valueOf(latestSid).length();
				spStr.setSpan(new ForegroundColorSpan(NightModeUtils.getThemeColor(mainActivity.getTheme(), R.attr.main_page_title_text_color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				viewHolder.episodeView.setText(spStr);
			} else {
				viewHolder.episodeView.setVisibility(View.INVISIBLE);
			}

			String updateTime = animationObjct.getDt_updated();
			if (!TextUtils.isEmpty(updateTime)) {
				// The timestamp is parsed with the first pattern and shown as year-month-day with
				// hours and minutes.
				viewHolder.updateTimeView.setText("更新时间:" + TimeUtils.reformatDate(updateTime, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm"));
			}
		}

		@Override
		protected void bindAdListItem(AnimationRankViewHolder viewHolder, Bitmap bitmap, String url) {
			// Ad rows show the bitmap as the cover and put the url in the title.
			ImageUtils.showBitmap(viewHolder.coverImage, bitmap);
			viewHolder.titleView.setText(url);
		}

		@Override
		protected int getListItemLayout() {
			return R.layout.item_main_list_animation;
		}

	}

	@Override
	public void onItemClick(View view, int position, AnimationOpusrank item) {
		if (item == null) {
			return;
		}

		AnimationObject obj = item.getObject();

		if (obj == null || TextUtils.isEmpty(obj.getId())) {
			return;
		}

		Animation animation = new Animation();
		animation.setId(obj.getId());

		Bundle bundle = new Bundle();
		bundle.putSerializable("animation", animation);
		mainActivity.addPage(PageType.ANIMATIONDETAILS.getCode(), bundle);
	}

	public class AnimationRankViewHolder extends ComicViewHolder {

		ComicSimpleDraweeView coverImage;
		TextView titleView;
		TextView episodeView;
		TextView updateTimeView;
		TextView viewCountView;
		TextView rankView;
		RatingBar ratingBar;

		public AnimationRankViewHolder(View itemView) {
			super(itemView);
		}

	}

	@Override
	public Bundle buildArguments() {
		Bundle bundle = super.buildArguments();

		if (bundle == null) {
			bundle = new Bundle();
		}

		// Only the name is added on top of the parent's bundle; items are not written here.
		bundle.putString("name", rankName);
		return bundle;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("name", rankName);
	}

	@Override
	public void setupListAction() {
		super.setupListAction();

		mainActivity.setTitle(rankName);
		mainActivity.setTitleFlag(false);
	}

}
