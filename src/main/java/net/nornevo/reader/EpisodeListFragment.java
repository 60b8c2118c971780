/*
 * Shows the episode list for one comic resource, opens an episode in a reader, and lets the user
 * pick episodes to queue for download. Episodes come from a JSON endpoint, with the local
 * EpisodeTable as a fallback, or, for YiCha sites, from a page that YiChaEpisodeParser parses into
 * a separate adapter. The shared state is the episodes list, the selectedItems map keyed by
 * episode id, and the selectToDown and reverse flags. Click handlers change this state,
 * refreshList redraws the adapter from it, and onSaveInstanceState and buildArguments store it
 * under the keys onCreateView reads back. Download status per row is reloaded from DownloadTaskDao
 * through one handler message, sent on resume and on download broadcasts.
 */
package net.nornevo.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.comicviewer.activities.ReaderWebViewActivity;
import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.database.AntiOrderDb;
import net.nornevo.reader.database.DownloadTaskDao;
import net.nornevo.reader.database.EpisodeTable;
import net.nornevo.reader.database.HistoryBookDao;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.model.AntiOrder;
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.Resource;
import net.nornevo.reader.model.yicha.YiChaEpisodeBean;
import net.nornevo.reader.model.yicha.YiChaEpisodeItemBean;
import net.nornevo.reader.model.yicha.YiChaEpisodeParser;
import net.nornevo.reader.ui.ProgressBarItem;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.DialogUtils2;
import net.nornevo.reader.utils.Logger2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for its six header buttons; onClick tells them apart by view
 * identity.
 */
public class EpisodeListFragment extends SavedFragment implements View.OnClickListener {

    /**
     * The only message the handler acts on. onResume, the download receiver and the post-download
     * step all send it to reload statuses and redraw.
     */
    private static final int MSG_REFRESH_STATUS = 0;

    private View rootView;

    /**
     * The comic resource being shown. Its isYichaSite() result picks the loading path, the adapter
     * and the click behaviour throughout, so it must be set before initViews runs.
     */
    private Resource resource;

    /**
     * True while the user is picking episodes to download. In this mode the adapter shows
     * checkboxes, and row clicks toggle selection instead of opening the reader.
     */
    private boolean selectToDown = false;

    /**
     * Whether episodes is held in reverse of server order. loadEpisodes reverses freshly fetched
     * lists when it is set, and the reverse button flips it and persists it through AntiOrderDb.
     */
    private boolean reverse = false;

    /**
     * Maps episode id, not list position, to checked state, so a selection survives reversing the
     * list. It is a HashMap because onSaveInstanceState and buildArguments cast it to HashMap to
     * store it as a Serializable.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, Boolean> selectedItems = new HashMap<Integer, Boolean>();

    /**
     * The episode list in display order. The non-YiCha adapter is built on this same object, so
     * later code changes it in place (clear, add, reverse) rather than assigning a new list after
     * initViews.
     */
    private List<Episode> episodes = new ArrayList<Episode>();

    /**
     * Either an EpisodeListAdapter over episodes or, once a YiCha parse succeeds, a
     * YiChaEpisodeAdapter. For YiCha resources it stays null until then.
     */
    private BaseAdapter adapter;

    private Button btnReverse;
    private Button btnDownload;
    private Button btnDownloadCancel;
    private Button btnDownloadOk;
    private Button btnCheckAll;
    private Button btnCancelCheckAll;
    private View downloadLine;
    private View checkAllLine;
    private View downloadCancelLine;
    private View downloadOkLine;
    private View cancelCheckAllLine;

    private PullToRefreshListView listView;
    private RelativeLayout layNoWifi;
    private Button btnWifi;
    private RelativeLayout layConnectFail;
    private Button btnRetry;

    /**
     * Centre loading indicator, shown at the start of loadEpisodes and hidden by each of its
     * outcomes.
     */
    private ProgressBarItem progressBar;

    @Override
    public void onResumeFragment() {
        mainActivity.setTitle(resource.comicName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle bundle = getArguments();

        boolean isLoadLocalData = false;

        // There are three sources. No saved state means a fresh open, so episodes come from the
        // network. Saved state wins next. Otherwise the bundle from buildArguments() in the
        // arguments is used. Both restore paths skip the network.
        if (savedInstanceState == null) {
            // On a fresh open only the resource is taken from the arguments; episodes stays empty
            // until loadEpisodes fills it.
            resource = (Resource) bundle.get("resource");
            isLoadLocalData = false;

        } else {
            episodes = (List<Episode>) savedInstanceState.getSerializable("episodes");
            if (episodes != null) {
                selectedItems = (Map<Integer, Boolean>) savedInstanceState.getSerializable("isSelectedItems");
                resource = (Resource) savedInstanceState.get("resource");

                selectToDown = savedInstanceState.getBoolean("isSelectToDown");
                reverse = savedInstanceState.getBoolean("isReverse");
                isLoadLocalData = true;

            } else {
                episodes = (List<Episode>) bundle.getSerializable("episodes");
                selectedItems = (Map<Integer, Boolean>) bundle.getSerializable("isSelectedItems");
                resource = (Resource) bundle.get("resource");

                selectToDown = bundle.getBoolean("isSelectToDown");
                reverse = bundle.getBoolean("isReverse");
                isLoadLocalData = true;
            }

            // A stored list keeps the download status it had when saved, so each status is reread
            // from DownloadTaskDao. Finished episodes also get their local source path from
            // EpisodeTable, so the episode passed to the reader carries it again.
            for (Episode ep : episodes) {
                ep.downloadStatus = DownloadEpisode.DownloadStatus.fromValue(DownloadTaskDao.getDownStatusBySectionId(mainActivity, ep.episodeId));
                if (DownloadEpisode.DownloadStatus.DONE == ep.downloadStatus) {
                    ep.localPath = EpisodeTable.getEpisodeSource(mainActivity, ep.episodeId);
                }
            }
        }

        rootView = inflater.inflate(R.layout.activity_resource_info, container, false);

        initViews();

        ((PullToRefreshListView) listView).setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        ((PullToRefreshListView) listView).setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-to-refresh reloads from the network in pull mode. It then hides the centre
                // progress bar that loadEpisodes has just made visible, leaving only the list's
                // own refresh header while the request runs.
                loadEpisodes(true);
                progressBar.setVisibility(View.GONE);
                ((PullToRefreshListView) listView).setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        });
        // Restored state is drawn straight from memory. Only a fresh open goes to the network, and
        // it loads as a non-pull request so that a failure can fall back to the local table.
        if (isLoadLocalData) {
            refreshList();
        } else {
            loadEpisodes(false);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered here and removed in onDestroy, so it spans the whole fragment
        // lifetime, including any time the view is rebuilt.
        IntentFilter filter = new IntentFilter("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED");
        filter.addAction("net.nornevo.reader.ACTION_DOWNLOAD_EPISODE_FINISHED");
        filter.addAction("net.nornevo.reader.ACTION_DOWNLOAD_DISK_FULL");
        mainActivity.registerReceiver(downloadReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mainActivity.unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads download statuses on every resume, since downloads can change state while the
        // user is elsewhere.
        handler.sendEmptyMessage(MSG_REFRESH_STATUS);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These five keys must match the ones onCreateView reads. The casts require episodes to be
        // an ArrayList and selectedItems a HashMap at save time.
        outState.putSerializable("episodes", (ArrayList<Episode>) episodes);
        outState.putSerializable("resource", resource);
        outState.putSerializable("isSelectedItems", (HashMap<Integer, Boolean>) selectedItems);
        outState.putBoolean("isSelectToDown", selectToDown);
        outState.putBoolean("isReverse", reverse);
    }

    @Override
    public Bundle buildArguments() {

        // Holds the same five values as onSaveInstanceState. onCreateView falls back to this
        // bundle when saved state has no episode list.
        Bundle bundle = new Bundle();
        bundle.putSerializable("episodes", (ArrayList<Episode>) episodes);
        bundle.putSerializable("resource", resource);
        bundle.putSerializable("isSelectedItems", (HashMap<Integer, Boolean>) selectedItems);
        bundle.putBoolean("isSelectToDown", selectToDown);
        bundle.putBoolean("isReverse", reverse);
        return bundle;
    }

    /**
     * A Handler made with no looper argument binds to the thread that creates the fragment, and
     * its messages touch the list and adapter on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_STATUS) {
                // Fetches one status per section id for the whole comic in a single query. Episode
                // ids missing from the map read as 0 from SparseIntArray and get whatever status
                // fromValue gives 0. When the query returns null, statuses stay as they were, but
                // the list is still redrawn.
                SparseIntArray sections = DownloadTaskDao.querySectionStatusMap(mainActivity, resource.comicId);
                if (sections != null) {
                    for (int i = 0; i < episodes.size(); i++) {
                        int episodeId = episodes.get(i).episodeId;
                        Episode episode = episodes.get(i);
                        episode.downloadStatus = DownloadEpisode.DownloadStatus.fromValue(sections.get(episodeId));
                        episodes.set(i, episode);
                    }
                }
                refreshList();
            }
        }
    };

    /**
     * A row click opens the reader, toggles a download selection, or, for YiCha sites, opens the
     * web reader at the clicked chapter's page.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
            if (!resource.isYichaSite()) {
                // The item comes from the adapter the click reports, not from episodes by index.
                Episode episode = (Episode) parent.getAdapter().getItem(position);
                if (episode != null) {
                    if (!selectToDown) {
                        // 统计进入阅读次数
                        MobclickAgent.onEvent(ComicKongApp.getInstance(), "pushEpisode");

                        Intent intent = new Intent(mainActivity, Reader.class);
                        // The reader resumes at the page stored in this episode's history entry,
                        // if there is one. The full list, in its current order, is passed along
                        // with the episode.
                        HistoryComic history = HistoryBookDao.findByEpisodeId(mainActivity, episode.episodeId);
                        if (history != null) {
                            episode.currentPage = history.pageIndex;
                        }

                        episode.localUrl = resource.siteUrl;
                        intent.putExtra("episode", episode);
                        intent.putExtra("episodes", (ArrayList<Episode>) episodes);
                        startActivity(intent);
                        mainActivity.overridePendingTransition(R.anim.zoom_enter, 0);
                    } else {
                        // Toggles the entry and treats a missing id as unchecked. Any episode can
                        // be toggled here, including one whose checkbox is hidden; the download
                        // step later drops episodes that have no pages or already have a status.
                        Boolean checkboxStatus1 = selectedItems.get(episode.episodeId);
                        if (checkboxStatus1 == null) {
                            checkboxStatus1 = false;
                        }
                        selectedItems.put(episode.episodeId, !checkboxStatus1);

                        updateButtonVisibility();

                        refreshList();
                    }
                }
            } else {
                Intent intent = new Intent();
                intent.setClass(mainActivity, ReaderWebViewActivity.class);
                intent.putExtra("comic_id", ((YiChaEpisodeAdapter) adapter).bean.cartoonId);
                // Unlike the branch above, this branch takes one off the click position and
                // indexes the adapter's chapters directly.
                intent.putExtra("page", ((YiChaEpisodeAdapter) adapter).getBeanItem(position - 1).pageNo);
                intent.putExtra("comic_name", resource.comicName);
                startActivity(intent);
            }
        }
    };

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts take effect only while an EpisodeListFragment is the activity's current
            // fragment. Others are dropped, and the next onResume catches up on statuses.
            if (mainActivity.getCurrentFragment() instanceof EpisodeListFragment) {
                if ("net.nornevo.reader.ACTION_DOWNLOAD_DISK_FULL".equals(intent.getAction())) {
                    if (!mainActivity.isFinishing()) {
                        DialogUtils2.showSimpleNetworkTip(mainActivity, getString(R.string.app_name), getString(R.string.prompt_disk_full_download));
                    }
                } else if ("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED".equals(intent.getAction())
                        || "net.nornevo.reader.ACTION_DOWNLOAD_EPISODE_FINISHED".equals(intent.getAction())) {
                    // Status changes go through the same handler message as onResume, so both
                    // paths share one reload-and-redraw routine.
                    handler.sendEmptyMessage(MSG_REFRESH_STATUS);
                }
            }
        }
    };

    private void initViews() {
        initWifiViews();

        // The top_lay view is hidden for YiCha resources. onClick would do nothing for them
        // anyway, since their episodes list stays empty.
        if (resource.isYichaSite()) {
            rootView.findViewById(R.id.top_lay).setVisibility(View.GONE);
        }

        btnReverse = (Button) rootView.findViewById(R.id.btn_reverse);
        btnDownload = (Button) rootView.findViewById(R.id.btn_download);
        btnDownloadCancel = (Button) rootView.findViewById(R.id.btn_download_cancel);
        btnDownloadOk = (Button) rootView.findViewById(R.id.btn_download_ok);
        btnCheckAll = (Button) rootView.findViewById(R.id.btn_check_all);
        btnCancelCheckAll = (Button) rootView.findViewById(R.id.btn_cancel_check_all);
        btnReverse.setOnClickListener(this);
        btnDownload.setOnClickListener(this);
        btnDownloadCancel.setOnClickListener(this);
        btnDownloadOk.setOnClickListener(this);
        btnCheckAll.setOnClickListener(this);
        btnCancelCheckAll.setOnClickListener(this);

        downloadLine = rootView.findViewById(R.id.btn_download_line);
        downloadCancelLine = rootView.findViewById(R.id.btn_download_cancel_line);
        downloadOkLine = rootView.findViewById(R.id.btn_download_ok_line);
        checkAllLine = rootView.findViewById(R.id.btn_check_all_line);
        cancelCheckAllLine = rootView.findViewById(R.id.btn_cancel_check_all_line);

        listView = (PullToRefreshListView) rootView.findViewById(R.id.ep_list);
        listView.setOnItemClickListener(itemClickListener);
        // Only the non-YiCha adapter is attached here. The YiCha adapter is created and attached
        // when its parse succeeds.
        if (!resource.isYichaSite()) {
            adapter = new EpisodeListAdapter(mainActivity, episodes);
            listView.setAdapter(adapter);
        }

        progressBar = (ProgressBarItem) rootView.findViewById(R.id.progress_net);
    }

    private void initWifiViews() {
        layNoWifi = (RelativeLayout) rootView.findViewById(R.id.lay_no_wifi);
        btnWifi = (Button) rootView.findViewById(R.id.btn_wifi);
        // After sending the user to Wi-Fi settings, this swaps the no-Wi-Fi panel for the
        // connect-fail panel, whose retry button is then showing when they return.
        btnWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWifiSettings();
                hideWifiLayout();
                showConnectFailLayout();
            }
        });
        layConnectFail = (RelativeLayout) rootView.findViewById(R.id.lay_connect_fail);
        btnRetry = (Button) rootView.findViewById(R.id.btn_retry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry loads as a pull refresh. A failure therefore shows the error dialog
                // instead of falling back to EpisodeTable, and onRefreshComplete is called on the
                // list.
                loadEpisodes(true);

                hideConnectFailLayout();
            }
        });
    }

    private void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }

    private void hideWifiLayout() {
        layNoWifi.setVisibility(View.GONE);
    }

    private void hideConnectFailLayout() {
        layConnectFail.setVisibility(View.GONE);
    }

    /**
     * Used by the YiCha error path. It ends the pull animation even when the load was not a pull.
     */
    private void onLoadFailed() {
        progressBar.setVisibility(View.GONE);
        listView.onRefreshComplete();
    }

    private void showConnectFailLayout() {
        TextView connectPrompt = ((TextView) rootView.findViewById(R.id.txt_connect_prompt));
        // The prompt text is cleared each time the panel is shown.
        connectPrompt.setText("");
        layConnectFail.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches episodes for the resource. isPullRefresh decides whether onRefreshComplete is
     * called. On a network error it also decides whether the list is left alone with a dialog
     * (pull) or replaced from the local table (first load).
     */
    private void loadEpisodes(final boolean isPullRefresh) {
        progressBar.setVisibility(View.VISIBLE);
        if (!resource.isYichaSite()) {
            StringBuffer url = new StringBuffer();
            // For resourceId 42 the path ends in "/resources/42/episodes". It comes after HOST,
            // API_PATH, "/" and API_VERSION, and before the query string buildQuery makes from an
            // empty parameter array.
            url.append(ApiConfig.HOST).append(ApiConfig.API_PATH).append("/")
                    .append(ApiConfig.API_VERSION).append("/resources/")
                    .append(String.valueOf(resource.resourceId))
                    .append("/episodes")
                    .append(ApiConfig.buildQuery(new String[0]));
            Logger2.e("debuguser", "剧集列表url=====" + url);
            StringRequest request =
                    new StringRequest(Request.Method.GET, url.toString(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    progressBar.setVisibility(View.GONE);
                    JSONArray episodesOnlineJson = null;
                    // A body that is not a JSON array leaves episodesOnlineJson null and is then
                    // handled like an empty result.
                    try {
                        episodesOnlineJson = new JSONArray(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // An empty or unparsable result keeps the current list and shows a toast; only
                    // a non-empty array replaces episodes.
                    if (episodesOnlineJson != null && episodesOnlineJson.length() > 0) {
                        episodes.clear();

                        for (int i = 0; i < episodesOnlineJson.length(); i++) {
                            JSONObject json = episodesOnlineJson.optJSONObject(i);
                            Episode episode = Episode.fromJson(json);
                            Logger2.e("debuguser", "episiode.sid=====" + episode.sid);
                            episode.cartoonId = resource.comicId;
                            episode.resId = resource.resourceId;
                            // Each parsed episode gets the comic and resource ids and its status
                            // from DownloadTaskDao, the same steps the restore path in
                            // onCreateView takes.
                            episode.downloadStatus = DownloadEpisode.DownloadStatus.fromValue(DownloadTaskDao.getDownStatusBySectionId(mainActivity, episode.episodeId));
                            if (DownloadEpisode.DownloadStatus.DONE == episode.downloadStatus) {
                                episode.localPath = EpisodeTable.getEpisodeSource(mainActivity, episode.episodeId);
                            }
                            episodes.add(episode);
                        }
                        // The task gets a copy made before the reverse below. The table therefore
                        // receives server order, and later changes to episodes cannot disturb the
                        // task's iteration.
                        SaveEpisodesTask task = new SaveEpisodesTask(new ArrayList<Episode>(episodes));
                        task.execute();

                        // The reverse preference is applied after the copy for saving is made, so
                        // only the on-screen order flips.
                        if (reverse) {
                            Collections.reverse(episodes);
                        }

                        if (isPullRefresh) {
                            listView.onRefreshComplete();
                        }

                        refreshList();
                    } else {
                        Toast.makeText(mainActivity, "数据加载失败", Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                        if (isPullRefresh) {
                            listView.onRefreshComplete();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressBar.setVisibility(View.GONE);
                    if (isPullRefresh) {
                        listView.onRefreshComplete();
                        if (!mainActivity.isFinishing()) {
                            DialogUtils2.showSimpleNetworkTip((Activity) mainActivity, "获取剧集列表失败", null);
                        }
                    } else {
                        //尝试从数据获取集信息
                        episodes.clear();
                        // A first-load failure falls back to the episodes stored in EpisodeTable
                        // for this resource, shown in stored order without a status reload. If
                        // none are stored, a dialog is shown instead.
                        List<Episode> listEpisodes = EpisodeTable.listEpisodesByResId(mainActivity, resource.resourceId);
                        if (listEpisodes == null || listEpisodes.size() == 0) {
                            if (!mainActivity.isFinishing()) {
                                DialogUtils2.showSimpleNetworkTip((Activity) mainActivity, "获取剧集列表失败", null);
                            }
                        } else {
                            episodes.addAll(listEpisodes);
                            refreshList();
                        }
                    }
                }
            });
            // Volley delivers both callbacks on the main thread, so they can touch views and
            // episodes directly.
            ComicKongApp.getInstance().getRequestQueue().add(request);
        } else {
            // YiCha path: fetches the resource's own URL and hands the body to YiChaEpisodeParser,
            // whose listener fills a fresh adapter; episodes is not used here.
            StringRequest request =
                    new StringRequest(Request.Method.GET, resource.resourceUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    YiChaEpisodeParser.parseEpisodes(response, new YiChaEpisodeParser.YiChaEpisodeParserListener() {
                        @Override
                        public void onParseSuccess(YiChaEpisodeBean episodeBean) {
                            // Each successful load makes a new adapter and attaches it before
                            // setBean, whose notifyDataSetChanged then draws the rows.
                            adapter = new YiChaEpisodeAdapter();
                            listView.setAdapter(adapter);
                            ((YiChaEpisodeAdapter) adapter).setBean(episodeBean);

                            if (adapter.getCount() == 0) {
                                Toast.makeText(mainActivity, "没有数据", Toast.LENGTH_SHORT).show();
                            }

                            progressBar.setVisibility(View.GONE);
                            if (isPullRefresh) {
                                listView.onRefreshComplete();
                            }
                        }

                        @Override
                        public void onParseError(String ERROR_MSGmsg) {
                            // The parser's own message is shown as the toast text.
                            Toast.makeText(mainActivity, ERROR_MSGmsg ,Toast.LENGTH_SHORT).show();

                            progressBar.setVisibility(View.GONE);
                            if (isPullRefresh) {
                                listView.onRefreshComplete();
                            }
                        }
                    });
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(mainActivity, "数据加载失败", Toast.LENGTH_SHORT).show();
                    onLoadFailed();
                }
            });
            ComicKongApp.getInstance().getRequestQueue().add(request);
        }
    }

    @Override
    public void onClick(View v) {
        // This early return means no header button acts before a list has loaded.
        if (episodes == null || episodes.size() <= 0) {
            return;
        }

        if (v == btnReverse) {
            reverse = !reverse;

            // Persists the new order flag for this resource, then reverses the list in place. The
            // selection survives because selectedItems is keyed by episode id.
            AntiOrder antiOrder = new AntiOrder(resource, reverse);
            AntiOrderDb.save(mainActivity, antiOrder);

            Collections.reverse(episodes);
            refreshList();
        } else if (v == btnDownload) {
            // 统计进入下载次数
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "downloadButtonForEpisodePage");

            // Seeds every episode as unchecked so that selectedItems has one entry per episode.
            // isAllSelected needs that size match to recognise the all-checked and none-checked
            // states.
            selectedItems.clear();
            for (Episode episode : episodes) {
                selectedItems.put(episode.episodeId, false);
            }
            selectToDown = true;
            refreshList();
            updateButtonVisibility();
        } else if (v == btnDownloadCancel) {
            // Leaving selection mode keeps selectedItems as it is; the next download press clears
            // it.
            selectToDown = false;
            refreshList();
            updateButtonVisibility();
        } else if (v == btnDownloadOk) {
            // For each checked id, the first episode with that id, at least one page and a null
            // status is queued. Example: if ids 7 and 9 are checked, 7 has 12 pages and no status,
            // and 9 already has a status, only 7 becomes a DownloadEpisode. If nothing qualifies,
            // the press does nothing and selection mode stays on.
            List<Integer> selectedKeys = new ArrayList<Integer>();
            for (Integer key : selectedItems.keySet()) {
                Boolean value = selectedItems.get(key);
                if (value != null && value) {
                    selectedKeys.add(key);
                }
            }
            final List<DownloadEpisode> downloadList = new ArrayList<DownloadEpisode>();
            // The whole batch shares one timestamp.
            final String now = AppUtils.getCurrentTime();
            for (Integer value : selectedKeys) {
                for (Episode s : episodes) {
                    if (s.episodeId == value && s.pageCount > 0
                            && s.downloadStatus == null) {
                        downloadList.add(new DownloadEpisode(s, now));
                        break;
                    }
                }
            }
            if (downloadList.size() == 0) {
                return;
            }
            if (!mainActivity.isFinishing()) {
                // handleLoginState calls back onContinue, onSuspend or onCancel. The first two
                // queue the batch, as waiting or as stopped and interrupted. onCancel leaves
                // selection mode and the checked ids untouched.
                AppUtils.handleLoginState(mainActivity, new DialogUtils2.ExtraFeeListener() {
                    @Override
                    public void onContinue() {
                        for (int i = 0; i < downloadList.size(); i++) {
                            downloadList.get(i).interrupt = DownloadEpisode.DownloadInterrupt.UN_INTERRUPT;
                            downloadList.get(i).downloadStatus = DownloadEpisode.DownloadStatus.WAIT;
                        }
                        startDownload();
                    }

                    @Override
                    public void onSuspend() {
                        for (int i = 0; i < downloadList.size(); i++) {
                            downloadList.get(i).interrupt = DownloadEpisode.DownloadInterrupt.INTERRUPT;
                            downloadList.get(i).downloadStatus = DownloadEpisode.DownloadStatus.STOP;
                        }
                        startDownload();
                    }

                    // Saves the batch, announces it with an ACTION_ADD_DOWNLOAD broadcast, and
                    // leaves selection mode. The final handler message reloads statuses, so the
                    // new rows show status icons and, now that they have a status, no checkboxes.
                    private void startDownload() {
                        selectToDown = false;
                        DownloadTaskDao.saveEpisodes(mainActivity, downloadList);
                        Intent addIntent = new Intent("net.nornevo.reader.ACTION_ADD_DOWNLOAD");
                        mainActivity.sendBroadcast(addIntent);
                        Toast.makeText(mainActivity, getString(R.string.episode_add_down_queue),
                                Toast.LENGTH_LONG).show();
                        selectedItems.clear();
                        updateButtonVisibility();
                        handler.sendEmptyMessage(MSG_REFRESH_STATUS);
                    }

                    @Override
                    public void onCancel() {
                        return;
                    }
                }, true);
            }
        } else if (v == btnCheckAll) {
            // 统计全选次数
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "allSelectedButtonForEpisodePage");

            // Check-all marks every episode, including those whose checkboxes are hidden because
            // they have no pages or already have a status; the download step filters them out.
            selectedItems.clear();
            for (Episode episode : episodes) {
                selectedItems.put(episode.episodeId, true);
            }

            updateButtonVisibility();

            refreshList();
        } else if (v == btnCancelCheckAll) {
            selectedItems.clear();
            for (Episode episode : episodes) {
                selectedItems.put(episode.episodeId, false);
            }

            updateButtonVisibility();

            refreshList();
        }
    }

    /**
     * Switches the header bar between normal mode (reverse and download) and selection mode.
     * Selection mode has three layouts: all checked shows cancel, download-ok and uncheck-all;
     * none checked shows cancel and check-all; a mix shows all four. checkAllLine is hidden in
     * both modes.
     */
    private void updateButtonVisibility() {
        if (selectToDown) {
            btnReverse.setVisibility(View.GONE);
            btnDownload.setVisibility(View.GONE);
            downloadLine.setVisibility(View.GONE);
            checkAllLine.setVisibility(View.GONE);
            if (isAllSelected(true)) {
                btnDownloadCancel.setVisibility(View.VISIBLE);
                downloadCancelLine.setVisibility(View.GONE);
                btnDownloadOk.setVisibility(View.VISIBLE);
                downloadOkLine.setVisibility(View.VISIBLE);
                btnCancelCheckAll.setVisibility(View.VISIBLE);
                cancelCheckAllLine.setVisibility(View.VISIBLE);
                btnCheckAll.setVisibility(View.GONE);
            } else if (isAllSelected(false)) {
                btnCheckAll.setVisibility(View.VISIBLE);
                btnDownloadCancel.setVisibility(View.VISIBLE);
                downloadCancelLine.setVisibility(View.VISIBLE);
                btnDownloadOk.setVisibility(View.GONE);
                btnCancelCheckAll.setVisibility(View.GONE);
                downloadOkLine.setVisibility(View.GONE);
                cancelCheckAllLine.setVisibility(View.GONE);
            } else {
                btnDownloadCancel.setVisibility(View.VISIBLE);
                btnDownloadOk.setVisibility(View.VISIBLE);
                btnCheckAll.setVisibility(View.VISIBLE);
                btnCancelCheckAll.setVisibility(View.VISIBLE);
                downloadCancelLine.setVisibility(View.VISIBLE);
                downloadOkLine.setVisibility(View.VISIBLE);
                cancelCheckAllLine.setVisibility(View.VISIBLE);
            }
        } else {
            btnReverse.setVisibility(View.VISIBLE);
            btnDownload.setVisibility(View.VISIBLE);
            downloadLine.setVisibility(View.VISIBLE);
            btnDownloadCancel.setVisibility(View.GONE);
            btnDownloadOk.setVisibility(View.GONE);
            btnCheckAll.setVisibility(View.GONE);
            btnCancelCheckAll.setVisibility(View.GONE);
            downloadCancelLine.setVisibility(View.GONE);
            downloadOkLine.setVisibility(View.GONE);
            checkAllLine.setVisibility(View.GONE);
            cancelCheckAllLine.setVisibility(View.GONE);
        }
    }

    /**
     * True only when selectedItems has exactly one entry per episode and every entry equals the
     * argument. With 3 episodes and {1: true, 2: true, 3: false}, both isAllSelected(true) and
     * isAllSelected(false) are false, which gives the mixed layout. Duplicate episode ids make the
     * map smaller than the list, so neither all-state is reported.
     */
    private boolean isAllSelected(boolean isAllSelected) {
        boolean result = selectedItems.size() == episodes.size();
        if (result) {
            for (Integer key : selectedItems.keySet()) {
                if (selectedItems.get(key) != isAllSelected) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Redraws only the non-YiCha adapter; the YiCha adapter redraws through setBean.
     */
    private void refreshList() {
        if (!resource.isYichaSite()) {
            listView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Backed by the same list object as episodes, so getItem(position) and episodes.get(position)
     * return the same episode.
     */
    private class EpisodeListAdapter extends ArrayAdapter<Episode> {
        public EpisodeListAdapter(Context context, List<Episode> episodes) {
            super(context, 0, episodes);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            EpisodeItemHolder holder = null;
            if (view == null) {
                holder = new EpisodeItemHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_ep_list, parent,
                        false);
                holder.historyTip = (ImageView) view.findViewById(R.id.history_tip);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.count = (TextView) view.findViewById(R.id.count);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                holder.downloadCheckboxLayout = view.findViewById(R.id.lyt_download_checkbox);

                holder.downloadStatusButton = (ImageButton) view.findViewById(R.id.iv_download_status);
                holder.downloadStatusLayout = view.findViewById(R.id.lyt_download_status);

                view.setTag(holder);
            } else {
                holder = (EpisodeItemHolder) view.getTag();
            }
            // Looks up the resource's reading history once for each row drawn. The marker shows on
            // the row whose episode id matches the history's episode id.
            HistoryComic historyBook = HistoryBookDao.findByResId(ComicKongApp.getInstance(), resource.resourceId);
            if (historyBook != null && episodes.get(position).episodeId == historyBook.episodeId) {
                holder.historyTip.setVisibility(View.VISIBLE);
            } else {
                holder.historyTip.setVisibility(View.GONE);
            }
            final Episode episode = (Episode) getItem(position);

            holder.name.setText(episodes.get(position).episodeName);
            if (episode.pageCount > 0) {
                holder.count.setText(ComicKongApp.getInstance()
                        .getString(R.string.txt_page_count, episode.pageCount));
            } else {
                holder.count.setText("");
            }

            // The checkbox's view id is set to the episode id, so the shared listener can tell
            // which episode a change belongs to.
            holder.checkBox.setId(episode.episodeId);

            // The listener is attached before setChecked below. When a reused checkbox changes
            // state there, that change is also written to selectedItems under this row's episode
            // id.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    selectedItems.put(buttonView.getId(), isChecked);

                    updateButtonVisibility();
                    refreshList();
                }
            });
            // A checkbox shows only in selection mode, and only for an episode with pages and no
            // download status, which is the same test the download step applies.
            if (selectToDown && episode.pageCount > 0 && episode.downloadStatus == null) {
                holder.downloadCheckboxLayout.setVisibility(View.VISIBLE);
                Boolean checkboxStatus = selectedItems.get(episode.episodeId);
                holder.checkBox.setChecked(checkboxStatus != null && checkboxStatus);
            } else {
                holder.checkBox.setChecked(false);
                holder.downloadCheckboxLayout.setVisibility(View.GONE);
            }

            if (episode.downloadStatus == null) {
                //没有下载任务，隐藏下载状态布局
                holder.downloadStatusLayout.setVisibility(View.GONE);
            } else {
                //有下载任务，显示下载状态
                holder.downloadStatusLayout.setVisibility(View.VISIBLE);
                // Each of these five statuses has its own icon. Any other status leaves whatever
                // background the reused row already had.
                if (episode.downloadStatus == DownloadEpisode.DownloadStatus.DOWNING) {
                    holder.downloadStatusButton.setBackgroundResource(R.drawable.frag_down_downing);
                } else if (episode.downloadStatus == DownloadEpisode.DownloadStatus.STOP) {
                    holder.downloadStatusButton.setBackgroundResource(R.drawable.frag_down_stop);
                } else if (episode.downloadStatus == DownloadEpisode.DownloadStatus.WAIT) {
                    holder.downloadStatusButton.setBackgroundResource(R.drawable.frag_down_wait);
                } else if (episode.downloadStatus == DownloadEpisode.DownloadStatus.DONE) {
                    holder.downloadStatusButton.setBackgroundResource(R.drawable.frag_down_done);
                } else if (episode.downloadStatus == DownloadEpisode.DownloadStatus.REFRESH) {
                    holder.downloadStatusButton.setBackgroundResource(R.drawable.frag_down_refresh);
                }
            }
            return view;
        }
    }

    /**
     * Caches the row views of item_ep_list. Both adapters use it, but the YiCha adapter leaves
     * checkBox and downloadStatusLayout unset.
     */
    private class EpisodeItemHolder {
        public ImageView historyTip;
        public TextView name;
        public TextView count;
        public CheckBox checkBox;
        public View downloadCheckboxLayout;

        public ImageButton downloadStatusButton;
        public View downloadStatusLayout;
    }

    /**
     * Receives the list to save. If that is the live list the screen keeps editing, a clear or
     * reverse on the main thread while this iterates can throw ConcurrentModificationException,
     * which is caught and reported as false.
     */
    private class SaveEpisodesTask extends AsyncTask<Void, Void, Boolean> {
        private List<Episode> episodeList = null;

        SaveEpisodesTask(List<Episode> episodes) {
            episodeList = episodes;
        }

        /**
         * Runs the save on AsyncTask's background thread and returns its result, or false when the
         * list's iteration was disturbed.
         */
        protected Boolean doInBackground(Void... arg0) {
            boolean success = true;
            try{
                success = EpisodeTable.saveEpisodes(ComicKongApp.getInstance(), episodeList);
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
                success = false;
            }
            return success;
        }
    }

    /**
     * Shows YiCha chapters as one list, the bean's chapters first and then its fchapters. The row
     * counts are cached in setBean, so a later change to the bean's lists shows only after setBean
     * is called again.
     */
    private class YiChaEpisodeAdapter extends BaseAdapter {

        /**
         * Public so the item click handler can read cartoonId for the web reader.
         */
        public YiChaEpisodeBean bean;
        private int firstCount;
        private int secondCount;

        @Override
        public Object getItem(int position) {
            return getBeanItem(position);
        }

        public void setBean(YiChaEpisodeBean bean) {
            this.bean = bean;
            // A null list counts as zero rows, so getCount is 0 before any bean is set or when
            // both lists are null.
            this.firstCount = (bean.chapters == null ? 0 : bean.chapters.size());
            this.secondCount = (bean.fchapters == null ? 0 : bean.fchapters.size());
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return firstCount + secondCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EpisodeItemHolder holder = null;
            if (convertView == null) {
                holder = new EpisodeItemHolder();
                convertView = LayoutInflater.from(mainActivity).inflate(R.layout.item_ep_list, parent, false);
                holder.historyTip = (ImageView) convertView.findViewById(R.id.history_tip);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.count = (TextView) convertView.findViewById(R.id.count);
                holder.downloadCheckboxLayout = convertView.findViewById(R.id.lyt_download_checkbox);

                holder.downloadStatusButton = (ImageButton) convertView.findViewById(R.id.iv_download_status);

                convertView.setTag(holder);
            } else {
                holder = (EpisodeItemHolder) convertView.getTag();
            }

            holder.historyTip.setVisibility(View.GONE);
            holder.downloadCheckboxLayout.setVisibility(View.GONE);
            holder.downloadStatusButton.setVisibility(View.GONE);

            holder.name.setText(getBeanItem(position).chapterName);
            // The count line formats chapterCode, as a string, into txt_page_count.
            holder.count.setText(getString(R.string.txt_page_count, String.valueOf(getBeanItem(position).chapterCode)));
            return convertView;
        }

        /**
         * Example with 3 chapters and 2 fchapters: positions 0 to 2 read chapters[0..2], position
         * 3 reads fchapters[0] and position 4 reads fchapters[1]. The test position > firstCount -
         * 1 is the same as position >= firstCount.
         */
        public YiChaEpisodeItemBean getBeanItem(int position) {
            if (position > firstCount - 1) {
                return bean.fchapters.get(position - firstCount);
            }

            return bean.chapters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }

}
