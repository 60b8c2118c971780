/*
 * Shows a dialog that lets the reader jump from the current episode to the episode before or after
 * it. onCreateView reads the current episode and an optional episode list from the arguments, and
 * falls back to the database by resId when the list is absent. It locates the current episode in
 * that list, keeps its neighbours in fields and hides the button for a missing side. onClick logs
 * an analytics event, hands the chosen neighbour to the hosting Reader through openEpisode, and
 * then dismisses the dialog.
 */
package net.nornevo.reader.comicviewer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.database.EpisodeTable;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.utils.MyDialogFragment;

public class NextEpisodeFragment extends MyDialogFragment implements View.OnClickListener {
    /**
     * 上一集按钮
     */
    private View lastEpisodeButton;

    /**
     * 下一集按钮
     */
    private View nextEpisodeButton;

    /**
     * 上一集集数文本
     */
    private TextView lastEpisodeNum;

    /**
     * 上一集文本
     */
    private TextView lastEpisodeText;

    private TextView nextEpisodeText;

    private TextView nextEpisodeNum;

    /**
     * 上一集
     */
    private Episode lastEpisode;

    /**
     * 下一集
     */
    private Episode nextEpisode;

    /**
     * 当前集
     */
    private Episode currentEpisode;

    private int slideDirection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.next_page_layout, container, false);
        lastEpisodeButton = root.findViewById(R.id.last_episode);
        nextEpisodeButton = root.findViewById(R.id.next_episode);
        // The root gets the same listener, so a tap outside both buttons matches no case in
        // onClick and only dismisses the dialog.
        root.setOnClickListener(this);
        lastEpisodeButton.setOnClickListener(this);
        nextEpisodeButton.setOnClickListener(this);

        lastEpisodeText = (TextView) root.findViewById(R.id.last_episode_text);
        lastEpisodeNum = (TextView) root.findViewById(R.id.last_episode_num);
        nextEpisodeText = (TextView) root.findViewById(R.id.next_episode_text);
        nextEpisodeNum = (TextView) root.findViewById(R.id.next_episode_num);

        Bundle bundle = getArguments();
        // 1 means the new episode opens at its first page; any other value opens it at its last
        // page (currentPage -1).
        slideDirection = bundle.getInt("slideDirectionStatus", 1);
        currentEpisode = (Episode) bundle.getSerializable("episode");
        @SuppressWarnings("unchecked")
        List<Episode> episodes = (List<Episode>) bundle.getSerializable("episodes");
        // The database lookup needs currentEpisode.resId, so it is only attempted when the current
        // episode was supplied.
        if ((episodes == null || episodes.isEmpty()) && currentEpisode != null) {
            episodes = EpisodeTable.listEpisodesByResId(getActivity(), currentEpisode.resId);
        }
        if (currentEpisode == null || episodes == null || episodes.isEmpty()) {
            showNoEpisodesMessage();
            // After the toast the dialog is dismissed and no view is returned.
            return null;
        }

        // 得到上一集，下一集的数据
        int pos = 0;
        // If no entry's episodeId matches, pos stays 0 and the current episode is treated as the
        // first one: in a 3-item list with no match there is no previous episode and the entry at
        // index 1 becomes next.
        for (int i = 0; i < episodes.size(); i++) {
            if (episodes.get(i).episodeId == currentEpisode.episodeId) {
                pos = i;
                break;
            }
        }
        Episode lastEpisode = null;
        Episode nextEpisode = null;
        // Example: pos 0 of 3 gives no previous episode and index 1 as next; pos 2 of 3 gives
        // index 1 as previous and no next.
        if (pos - 1 >= 0) {
            lastEpisode = episodes.get(pos - 1);
        }
        if (pos + 1 < episodes.size()) {
            nextEpisode = episodes.get(pos + 1);
        }

        // Both sides are empty only when the list holds a single episode.
        if (lastEpisode == null && nextEpisode == null) {
            showNoEpisodesMessage();
            return null;
        }

        // 显示数据
        lastEpisodeText.setText("上一话");
        nextEpisodeText.setText("下一话");
        // The locals shadow the fields, and onClick reads these fields later, so they must be
        // assigned before any click can happen.
        this.lastEpisode = lastEpisode;
        this.nextEpisode = nextEpisode;
        if (lastEpisode != null) {
            lastEpisodeNum.setText(lastEpisode.episodeName);
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the remaining
            // button does not move.
            lastEpisodeButton.setVisibility(View.INVISIBLE);
        }
        if (nextEpisode != null) {
            nextEpisodeNum.setText(nextEpisode.episodeName);
        } else {
            nextEpisodeButton.setVisibility(View.INVISIBLE);
        }
        return root;
    }

    @Override
    public void onClick(View v) {
        // Any view other than the two buttons, such as the root, falls through to the dismiss
        // below.
        switch (v.getId()) {
            case R.id.last_episode:
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "Event_Reader_Last_Episode");
                openEpisode(lastEpisode);
                break;
            case R.id.next_episode:
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "Event_Reader_Next_Episode");
                openEpisode(nextEpisode);
                break;
        }

        // The dialog closes after every click, whether or not an episode was opened.
        dismiss();
    }

    private void showNoEpisodesMessage() {
        Toast.makeText(getActivity(), "没有发现相关集数", Toast.LENGTH_SHORT).show();
        dismiss();
    }

    /**
     * 打开剧集
     */
    private void openEpisode(Episode episode) {
        // A null episode is skipped, which covers a side with no neighbour.
        if (episode != null) {
            // The cast requires the dialog to be hosted by Reader; any other host activity throws
            // ClassCastException here.
            Reader activity = (Reader) getActivity();
            Intent intent = new Intent();
            // 按滑动方向决定从第一页还是最后一页开始
            episode.currentPage = slideDirection == 1 ? 0 : -1;
            // This mutates the neighbour object from the list, giving it the current episode's
            // resId before it is passed on.
            episode.resId = currentEpisode.resId;
            intent.putExtra("episode", episode);
            activity.loadNewEpisode(intent);
        }
    }

}
