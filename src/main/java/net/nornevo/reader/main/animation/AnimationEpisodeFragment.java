/*
 * Shows an animation's episodes as a grid of numbered cells, split into pages of fifty. When there
 * is more than one page, a horizontal strip of range tabs appears above the grid. The episode
 * count and the selected episode come from arguments or saved state, and later from a local
 * broadcast that rebuilds the tabs and resets the grid range. Tapping a cell records the
 * selection, repaints the grid and broadcasts it onward; tapping a tab only changes which range
 * the shared adapter shows. The receiver is registered in onCreateView and removed in
 * onDestroyView.
 */
package net.nornevo.reader.main.animation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.ui.GridViewInScroll;

public class AnimationEpisodeFragment extends Fragment implements AdapterView.OnItemClickListener {
    private Activity activity;

    private GridViewInScroll episodeGrid;
    private HorizontalScrollView scrollView;
    private View divider;

    private int pageSize = 50;
    private int size;
    private int screenWidth;
    private int itemWidth;
    /**
     * 1-based number of the selected episode; it stays -1 until a bundle or broadcast supplies
     * one, and since cells start at 1, a value of 0 highlights nothing.
     */
    private int currentSelect = -1;
    /**
     * Zero-based index of the page holding currentSelect, set only when state is read or a
     * broadcast arrives.
     */
    private int currentPage = 0;

    private LinearLayout tabContainer;

    private EpisodeAdapter adapter;

    /**
     * Takes a new episode count and selection from each broadcast of the episode-UI action,
     * relying on the tab views and adapter built in initViews.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            size = intent.getIntExtra("size", 0);
            currentSelect = intent.getIntExtra("currentSelect", 0);
            // Numbers are 1-based, so an exact multiple belongs to the previous page: with
            // pageSize 50, episode 50 is on page 0 and 51 on page 1. No selection (0) is page 0.
            currentPage = currentSelect / pageSize;
            if (currentSelect % pageSize == 0 && currentPage > 0) {
                currentPage--;
            }
            // Tabs are rebuilt before the range is set, so the selected tab matches the new
            // currentPage.
            buildTabs(size);
            // Example: size 120 and selection 75 give page 1, so the grid shows 50 cells starting
            // at episode 51.
            adapter.setRange(currentPage * pageSize + 1, computeRangeEnd(size, pageSize, currentPage));
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.nornevo.reader.ACTION_ANIMATION_EPISODE_UI");
        // LocalBroadcastManager delivers through the main thread's handler, so no broadcast
        // reaches the receiver before this method and initViews finish.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        // Each page tab is a fifth of the screen wide, so about five tabs are visible before the
        // strip scrolls; a 1080-pixel screen gives 216-pixel tabs.
        itemWidth = screenWidth / 5;
        // Saved state wins over arguments, so a selection made before recreation survives; both
        // carry the two keys written in onSaveInstanceState.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        size = bundle.getInt("size");
        currentSelect = bundle.getInt("currentSelect");
        currentPage = currentSelect / pageSize;
        if (currentSelect % pageSize == 0 && currentPage > 0) {
            currentPage--;
        }
        View view = inflater.inflate(R.layout.fragment_animation_episode, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        episodeGrid = (GridViewInScroll) view.findViewById(R.id.grid_episode);
        episodeGrid.setOnItemClickListener(this);
        tabContainer = (LinearLayout) view.findViewById(R.id.ep_container);
        divider = view.findViewById(R.id.ep_divider);
        scrollView = (HorizontalScrollView) view.findViewById(R.id.horizontal_scrollview);
        buildTabs(size);

        // The first cell is the page's first episode number, for example 101 on page 2, and the
        // cell count comes from computeRangeEnd.
        adapter = new EpisodeAdapter(activity, currentPage * pageSize + 1,
                computeRangeEnd(size, pageSize, currentPage));
        episodeGrid.setAdapter(adapter);
    }

    // Number of episodes shown on the given page.
    private int computeRangeEnd(int size, int pageSize, int currentPage) {
        // Example with pageSize 50: size 30 returns 30; size 120 on page 0 fails both tests and
        // returns 50; on page 2, 120 is above 50 and at most 150, so it returns 120 - 100 = 20.
        if (size <= pageSize || size <= (currentPage + 1) * pageSize) {
            if (size > pageSize && size <= (currentPage + 1) * pageSize) {
                return size - pageSize * currentPage;
            } else {
                return size;
            }
        } else {
            return pageSize;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
    }

    private void buildTabs(int size) {
        // Rounds up so that a partial last page still gets a tab: 120 episodes give 3 pages, and 0
        // episodes give none.
        final int pageCount = (int) Math.ceil(1.0 * size / pageSize);
        // With a single page, the strip and its divider are hidden, though the lone tab is still
        // built.
        if (pageCount < 2) {
            scrollView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            scrollView.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
        final int count = size;
        // Clearing first keeps repeated calls from the receiver from stacking duplicate tabs.
        tabContainer.removeAllViews();
        for (int i = 0; i < pageCount; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.FILL_PARENT);
            TextView text = new TextView(activity);
            text.setGravity(Gravity.CENTER);
            text.setPadding(5, 0, 5, 0);
            text.setId(i);
            text.setTextSize(16);

            ColorStateList colorList = getResources().getColorStateList(R.color.episode_checked_selector);
            text.setTextColor(colorList);
            // Only the last tab ends at the real total, as in "101-120"; earlier tabs span a full
            // page, such as "51-100".
            if (i == pageCount - 1) {
                text.setText(i * pageSize + 1 + "-" + count);
            } else {
                text.setText(i * pageSize + 1 + "-" + (i + 1) * pageSize);
            }
            if (i == currentPage) {
                text.setSelected(true);
            }
            text.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Walks every child, dividers included, so the tapped tab becomes selected and
                    // every other child is deselected.
                    for (int i = 0; i < tabContainer.getChildCount(); i++) {
                        View child = tabContainer.getChildAt(i);
                        if (v == child) {
                            child.setSelected(true);
                            // tabs and dividers alternate in the container
                            int page = i / 2;
                            // Example: the third tab sits at child index 4, so page 2; with 120
                            // episodes it is the last page and shows 20 cells from 101.
                            adapter.setRange(pageSize * page + 1,
                                    (pageCount - 1 > page) ? pageSize : (count - page * pageSize));
                        } else {
                            child.setSelected(false);
                        }
                    }
                }
            });
            // Tab i goes at index 2i and its following divider at 2i+1, the layout that the click
            // handler's i / 2 depends on.
            tabContainer.addView(text, i * 2, params);
            if (i < pageCount - 1) {
                LinearLayout.LayoutParams divider = new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.FILL_PARENT);
                divider.setMargins(0, 10, 0, 10);
                TextView line = new TextView(activity);
                line.setBackgroundColor(0xffcfcfcf);
                line.setGravity(Gravity.CENTER);
                tabContainer.addView(line, i * 2 + 1, divider);
            }
        }

    }

    /**
     * Serves one page of the grid by mapping positions 0 to count-1 onto episode numbers from
     * firstNumber upward, and reads the fragment's currentSelect to pick the highlighted cell.
     */
    public class EpisodeAdapter extends BaseAdapter {

        private Context context;
        private int firstNumber;
        private int count;

        @Override
        public Object getItem(int position) {
            return episodeNumberAt(position);
        }

        public EpisodeAdapter(Context context, int firstNumber, int count) {
            this.context = context;
            this.firstNumber = firstNumber;
            this.count = count;
        }

        /**
         * Replaces the window and tells the grid to redraw; both the receiver and tab clicks call
         * it.
         */
        public void setRange(int firstNumber, int count) {
            this.firstNumber = firstNumber;
            this.count = count;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        public Integer episodeNumberAt(int index) {
            return firstNumber + index;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            // A freshly inflated cell stores its number TextView as a tag, so recycled cells skip
            // the lookup.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_animation_episode, parent, false);
                textView = (TextView) convertView.findViewById(R.id.number);
                convertView.setTag(textView);
            } else {
                textView = (TextView) convertView.getTag();
            }
            textView.setText(firstNumber + position + "");

            // The comparison uses episode numbers, so the highlight appears only on the page that
            // contains the selection.
            if (currentSelect == firstNumber + position) {
                convertView.setBackgroundResource(R.drawable.shape_radius_dark_button);
                textView.setTextColor(Color.WHITE);
            } else {
                convertView.setBackgroundResource(R.drawable.shape_radius_gray_button);
                textView.setTextColor(0xff7d7d7f);
            }
            return convertView;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position is relative to the shown page, so position 3 on page 1 becomes episode 54.
        currentSelect = adapter.episodeNumberAt(position);
        adapter.notifyDataSetChanged();
        Intent intent = new Intent("net.nornevo.reader.ACTION_ANIMATION_EPISODE");
        // The outgoing extra is zero-based: episode 54 is sent as 53.
        intent.putExtra("currentSelect", currentSelect - 1);
        LocalBroadcastManager.getInstance(ComicKongApp.getInstance()).sendBroadcast(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("size", size);
        outState.putInt("currentSelect", currentSelect);
    }
}
