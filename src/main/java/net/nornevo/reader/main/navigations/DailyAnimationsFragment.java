/*
 * Lists one day's animations in a RecyclerView, either as a grid of covers or as a vertical list.
 * The day index is the only state it keeps. The list and the Grid/List type are read from the
 * parent ComingWeekFragment each time the view is created. When the list has entries, the adapter
 * shows a header row with the day name and count, one row per animation, and a footer row; an
 * empty or missing list shows only the tip view. Tapping a row opens the animation details page
 * through the parent's main activity.
 */
package net.nornevo.reader.main.navigations;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.facebook.common.util.UriUtil;

import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.api.result.AnimationWeeklyResult;
import net.nornevo.reader.api.result.ComingAnimationsWeeklyResult;
import net.nornevo.reader.main.MainPageFragment;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.main.more.ComingWeekFragment;
import net.nornevo.reader.model.animation.Animation;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AppConstants;

/***
 * 每日动画
 *
 * @Name: DailyAnimationsFragment
 * @Package: net.nornevo.reader.main.navigations
 */
public class DailyAnimationsFragment extends Fragment {
    /**
     * 数据源
     */
    private List<ComingAnimationsWeeklyResult> animations = null;
    /**
     * 天索引
     */
    private int dayIndex;
    /**
     * Copied from the parent when the view is created; the parent re-creates the page to change
     * it.
     */
    private ShowType showType;
    private ComingWeekFragment weekFragment;
    private RecyclerView recyclerView;
    private AnimationAdapter adapter;
    private View emptyTipView;
    /**
     * Column count and pixel sizes for Grid mode, set by computeSizes and read by the span lookup
     * and by grid binding.
     */
    private int spanCount;
    private float density;
    private float itemWidth;
    private float itemHeight;
    private float coverWidth;
    private float coverHeight;

    /**
     * Used when the framework re-creates the fragment; dayIndex stays 0 until the saved "day"
     * value is read in onCreateView.
     */
    public DailyAnimationsFragment() {
    }

    /**
     * WeekPagerAdapter calls this with the page position, which serves both as the data key and as
     * the index of the header's day name.
     */
    public DailyAnimationsFragment(int index) {
        dayIndex = index;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        if (savedInstanceState != null) {
            dayIndex = savedInstanceState.getInt("day");
        }

        // The page must be hosted as a child of a ComingWeekFragment, since the parent is cast to
        // that type.
        weekFragment = (ComingWeekFragment) getParentFragment();
        animations = weekFragment.getAnimationsForDay(dayIndex);
        showType = weekFragment.getShowType();

        View contentView = inflater.inflate(R.layout.fragment_daily_animations, parent, false);
        initRecyclerView(contentView);
        return contentView;
    }

    private void initRecyclerView(View rootView) {
        emptyTipView = rootView.findViewById(R.id.page_tip_view);
        // With no data, only the tip is shown: no layout manager or adapter is set, and adapter
        // stays null.
        if (animations == null || animations.isEmpty()) {
            emptyTipView.setVisibility(View.VISIBLE);
            return;
        }
        computeSizes();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.RecyclerView);
        if (showType == ShowType.List) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            // In List mode the padding is zero, and the header's left margin is set in
            // onBindViewHolder instead.
            recyclerView.setPadding(0, 0, 0, 0);
        } else {
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            // The header at 0 and the footer at size + 1 span all spanCount columns, while each
            // item takes one. With 5 animations, position 0 is the header, 1 to 5 are cells and 6
            // is the footer.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // 头部与尾部占满整行
                    return position == 0 ? spanCount :
                            position == animations.size() + 1 ? spanCount : 1;
                }
            });
            recyclerView.setLayoutManager(layoutManager);
            // Grid content is shifted right by the same dimension that computeSizes subtracts as
            // leftMargin.
            recyclerView.setPadding((int) getResources().getDimension(R.dimen.main_page_new_commend_horizon_padding), 0, 0, 0);
        }
        adapter = new AnimationAdapter(getActivity());
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    private void computeSizes() {
        // Starts with MainPageFragment.pageNum columns sharing the screen width minus the left
        // margin. If a column would be narrower than the cover dimension, it fits as many
        // cover-wide columns as possible and widens them to fill the row. The local coverWidth is
        // that dimension, separate from the field set below.
        density = getResources().getDisplayMetrics().density;
        float coverWidth = getResources().getDimension(R.dimen.item_main_grid_img_width);
        float leftMargin = getResources().getDimension(R.dimen.main_page_new_commend_horizon_padding);
        spanCount = MainPageFragment.pageNum;
        itemWidth = (AppConstants.screenWidth - leftMargin) / spanCount;
        if (itemWidth < coverWidth) {
            itemWidth = coverWidth;
            // Example: screen 1080, margin 30 and pageNum 3 give a width of 350. With a 400 cover
            // this becomes floor(1050 / 400) = 2 columns, each 1050 / 2 = 525 wide.
            spanCount = (int) Math.floor((AppConstants.screenWidth - leftMargin) / itemWidth);
            itemWidth = (AppConstants.screenWidth - leftMargin) / spanCount;
        }
        // The cover is the cell width minus the margin, with height at 4/3 of its width, and the
        // cell adds 47 dp below it. Continuing the example, the cover is 495 × 660 and the cell is
        // 660 + 47 × density high.
        this.coverWidth = itemWidth - leftMargin;
        this.coverHeight = this.coverWidth * 4.f / 3;
        itemHeight = this.coverHeight + 47 * density;
    }

    /**
     * 当 Fragment 处于 stopped 的状态时，它将被调用去保存当前 Fragment 状态的代码
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the day index is saved, because the list and show type are read again from the
        // parent.
        outState.putInt("day", dayIndex);
    }


    public enum ShowType {
        Grid, List
    }

    /**
     * Holds the views for all three row types. Fields that a row type, or the current show type,
     * does not use stay null.
     */
    public static class AnimationViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;
        ComicSimpleDraweeView coverImage;
        TextView titleView;
        TextView updateNumView;
        TextView authorView;
        ImageView moreIcon;
        ImageView typeSignView;


        public AnimationViewHolder(View view) {
            super(view);
        }
    }

    public class AnimationAdapter extends RecyclerView.Adapter<AnimationViewHolder> {
        private final static int TYPE_ITEM = 0;
        private final static int TYPE_HEADER = 1;
        private final static int TYPE_FOOTER = 2;

        /**
         * Indexed by dayIndex, so 0 gives R.string.sun and dayIndex must be in the range 0 to 6.
         */
        private final Integer[] SUNDAY_TO_SATURDAY_NAMES = {R.string.sun,
                R.string.mon, R.string.tue, R.string.wed, R.string.thu,
                R.string.fri, R.string.sat};
        private LayoutInflater inflater;

        public AnimationAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // Counts the header, the items and the footer, or returns 0 when there are no items,
            // so the header and footer never show alone.
            return animations == null || animations.isEmpty() ? 0 : animations.size() + 2;
        }

        @Override
        public long getItemId(int position) {
            // With stable ids switched on, each id is simply the row's position.
            return position;
        }

        @Override
        public AnimationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            AnimationViewHolder holder;
            switch (viewType) {
                case TYPE_ITEM:
                    View view;
                    // showType is fixed for the page's lifetime, so item holders are built for one
                    // layout only.
                    if (showType == DailyAnimationsFragment.ShowType.List) {
                        view = inflater.inflate(R.layout.item_favorite_frag_new, parent, false);
                        holder = new AnimationViewHolder(view);
                        holder.coverImage = (ComicSimpleDraweeView) view.findViewById(R.id.img_comic_cover);
                        holder.titleView = (TextView) view.findViewById(R.id.lbl_comic_name);
                        holder.authorView = (TextView) view.findViewById(R.id.lbl_comic_author);
                        holder.moreIcon = (ImageView) view.findViewById(R.id.img_more);
                        holder.typeSignView = (ImageView) view.findViewById(R.id.img_type_sign);
                        view.findViewById(R.id.lyt_more_check).setVisibility(View.GONE);
                    } else {
                        view = inflater.inflate(R.layout.item_page_comic_grid, parent, false);
                        holder = new AnimationViewHolder(view);
                        holder.coverImage = (ComicSimpleDraweeView) view.findViewById(R.id.img_item);
                        holder.titleView = (TextView) view.findViewById(R.id.book_info);
                        holder.updateNumView = (TextView) view.findViewById(R.id.book_update_num);
                    }
                    break;
                case TYPE_HEADER:
                    view = inflater.inflate(R.layout.item_daily_animations_header, parent, false);
                    holder = new AnimationViewHolder(view);
                    holder.headerText = (TextView) view;
                    break;
                case TYPE_FOOTER:
                default:
                    ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.list_footer_view, parent, false);
                    ((ViewAnimator) footer.getChildAt(0)).setDisplayedChild(1);
                    holder = new AnimationViewHolder(footer);
                    break;
            }
            return holder;
        }

        /**
         * 绑定Item : 头 / 体 /尾
         *
         * @param holder
         * @param position
         */
        @Override
        public void onBindViewHolder(AnimationViewHolder holder, int position) {
            // The footer has no data to bind.
            if (position == getItemCount() - 1) {
                return;
            }
            if (position > 0) {
                // Items start at position 1, after the header, hence the - 1.
                final AnimationWeeklyResult animation = animations.get(position - 1).getAnimation();
                holder.coverImage.setImageURI(UriUtil.parseUriOrNull(animation.getCover()));
                holder.titleView.setText(animation.getTitle());
                if (showType == ShowType.List) {
                    holder.typeSignView.setVisibility(View.GONE);
                    // A sid of 0 leaves the number blank inside the update text.
                    holder.authorView.setText(String.format("更新至:%s话", animation.getSid() == 0 ? "" : animation.getSid() + ""));
                } else {
                    holder.updateNumView.setText(String.format("更新至:%s话", animation.getSid() == 0 ? "" : animation.getSid() + ""));
                    ViewGroup.LayoutParams itemParams = holder.itemView.getLayoutParams();
                    // Grid cells and covers take the sizes from computeSizes, truncated to whole
                    // pixels.
                    itemParams.width = (int) itemWidth;
                    itemParams.height = (int) itemHeight;

                    ViewGroup.LayoutParams coverParams = holder.coverImage.getLayoutParams();
                    coverParams.width = (int) coverWidth;
                    coverParams.height = (int) coverHeight;
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //点击
                        Animation temp = new Animation();
                        temp.setId(animation.getId());
                        openAnimationDetails(temp);
                    }
                });
            } else {
                // The header names the day from dayIndex and counts that day's animations.
                holder.headerText.setText(String.format("%s 共收入了新番作品%d部", getResources().getString(SUNDAY_TO_SATURDAY_NAMES[dayIndex]), animations.size()));
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) holder.headerText.getLayoutParams();
                // Only List mode adds a left margin here, because in Grid mode the RecyclerView
                // itself carries that left padding.
                if (showType == ShowType.List) {
                    margin.leftMargin = (int) getResources().getDimension(R.dimen.main_page_new_commend_horizon_padding);
                }
                margin.topMargin = ((int) getResources().getDimension(R.dimen.main_page_new_commend_horizon_padding));
            }
        }

        private void openAnimationDetails(Animation animation) {
            Bundle args = new Bundle();
            // The details page is opened through the parent's main activity, with the Animation
            // passed under "animation".
            args.putSerializable("animation", animation);
            ((SavedFragment) DailyAnimationsFragment.this.getParentFragment()).getMainActivity().addPage(PageType.ANIMATIONDETAILS.getCode(), args);
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            // Position 0 is the header and the last position is the footer, so with n items,
            // positions 1 to n are items.
            if (position == 0) {
                type = TYPE_HEADER;
            } else if (position == getItemCount() - 1) {
                type = TYPE_FOOTER;
            } else {
                type = TYPE_ITEM;
            }
            return type;
        }
    }
}
