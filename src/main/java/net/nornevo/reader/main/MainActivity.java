/*
 * Hosts the reader's main screen: a drawer menu, a title bar fragment and one content slot whose
 * page is swapped by navigation calls. Each tab keeps its own back stack of ComicSavedState
 * entries in lines, keyed by tab index, with curIndex choosing the active stack. navigate and
 * switchTab push or pop entries, then showFragment replaces the content page through the shared
 * transaction field. The stacks go into the instance-state bundle through LinesState and are read
 * back in onCreate. Startup also loads host configuration and server settings, and can open a
 * comic detail page from a push message carried by the launch intent.
 */
package net.nornevo.reader.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.umeng.update.UmengUpdateAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.SearchFragment2;
import net.nornevo.reader.ThemeActivity;
import net.nornevo.reader.account.userinfo.UserDetailsFragment;
import net.nornevo.reader.api.ComicApi;
import net.nornevo.reader.comicdetail.NetBookInfoFragment;
import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.database.BlackIpDb;
import net.nornevo.reader.database.HostTable;
import net.nornevo.reader.download.DownloadService;
import net.nornevo.reader.fragment.TitleFragment;
import net.nornevo.reader.main.animation.AnimationDetailFragment2;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.main.navigations.comicdetails.CommentsComicDetailsFragment;
import net.nornevo.reader.main.navigations.comicdetails.SendCommentFragment;
import net.nornevo.reader.model.Host;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.pwd.UnLockActivity;
import net.nornevo.reader.syn.AbstractSync;
import net.nornevo.reader.ui.NightModeHelper;
import net.nornevo.reader.utils.AppConstants;
import net.nornevo.reader.utils.AppSettings;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.DialogUtils2;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.NetworkUtils;
import net.nornevo.reader.utils.NightModeUtils;
import net.nornevo.reader.utils.StorageUtils;
import net.nornevo.reader.utils.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ThemeActivity {
	/**
	 * Window size read in initSystem from the default display's getWidth and getHeight; public so
	 * hosted pages can read it.
	 */
	public int displayWidth;
	public int displayHeight;
	private DrawerLayout drawerLayout;
	private View menuView;
	/**
	 * Drawer width in pixels, set in onCreate from the screen width and written into menuView's
	 * layout params.
	 */
	private int menuWidth;
	private final FragmentManager fragmentManager = getSupportFragmentManager();
	private TitleFragment titleFragment;
	private NightModeHelper dialog;
	/**
	 * Key of the active tab's stack in lines. navigate, pushDefaultState, getCurrentStack and
	 * isStackEmpty all work on the stack under this key, so it must be updated before they run for
	 * a new tab.
	 */
	private int curIndex = 0;
	/**
	 * Pending transaction shared by onCreate and showFragment. It is created on demand and set
	 * back to null after each commit, so a transaction left uncommitted (showFragment while
	 * finishing) is reused by the next call.
	 */
	private FragmentTransaction transaction = null;
	/**
	 * Back stacks per tab. In each list the last element is the top, the page to return to next,
	 * and each entry holds a saved fragment state, its arguments and its page id.
	 */
	private SparseArray<List<ComicSavedState>> lines = new SparseArray<List<ComicSavedState>>();

	/**
	 * Time in milliseconds of the last back press that showed the exit toast; 0 means none yet.
	 */
	private long lastBackTime = 0;
	
	/**
	 * When true, the next drawer close recreates the activity; it is set from outside through
	 * setRecreatePending and cleared before recreate runs.
	 */
	private boolean recreatePending;

	public void setRecreatePending(boolean recreatePending) {
		this.recreatePending = recreatePending;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initSystem();
		setContentView(R.layout.main_drawerlayout);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// init drawerLayout
		drawerLayout
				.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
					@Override
					public void onDrawerClosed(View drawerView) {
						// Recreating is deferred until the drawer finishes closing; clearing the
						// flag first means one request gives one recreate.
						if (recreatePending) {
							recreatePending = false;
							recreate();
						}
					}
				});
		
		menuView = this.findViewById(R.id.fragment_menu);
		// If either static host field is empty, host config is loaded a second time here, although
		// initSystem has already called initHostConfig earlier in this method.
		if(TextUtils.isEmpty(ApiConfig.hostName) || TextUtils.isEmpty(ApiConfig.hostAddress)) {
			// 进程重建后静态域名变量被清空，在此重新加载
			StorageUtils.logDebug("发生异常，主界面在新的进程中恢复状态，HttpUtils静态域名变量被清空，重新加载");
			initHostConfig();
			StorageUtils.logDebug("域名加载完成"); 
		}
		
		Logger2.logInfo("onCreate", "mainactivity的onCreate" + this.hashCode());
		StorageUtils.logDebug("*****************DEBUG = false, LOG_DEBUG = false,application debug = false");

		// Starts the update check against the application context.
		UmengUpdateAgent.update(this.getApplicationContext());
		
		checkDiskSpace();
		// get screen width, then set drawer's width
		updateScreenSize();
		boolean isTablet = AppUtils.isTablet(this);
		// Drawer width is a share of the screen width stored by updateScreenSize. On a
		// 1080-pixel-wide screen that is 486 pixels on a tablet and 864 on a phone, and the int
		// cast drops any fraction.
		if (isTablet) {
			menuWidth = (int) (AppConstants.screenWidth * 0.45);
		} else {
			menuWidth = (int) (AppConstants.screenWidth * 0.8);
		}
		menuView.getLayoutParams().width = menuWidth;

		// init titleFragment, add homepage fragment
		titleFragment = (TitleFragment) fragmentManager
				.findFragmentById(R.id.fragment_title);
		Fragment mainFragment = fragmentManager
				.findFragmentById(R.id.main_content);

		// Only a fresh start has no page in main_content; after a restore the fragment manager has
		// already put the saved page back, so nothing is added.
		if (mainFragment == null) {
			if (transaction == null) {
				transaction = fragmentManager.beginTransaction();
			}
			// A positive comic id from a push message opens the detail page directly. In the
			// viewer process this happens only when the stored alternate host name is "altsite";
			// in every other case the home page is added.
			int comicId = getComicIdFromIntent(getIntent());
			if(comicId > 0 && (!ComicKongApp.getInstance().isViewerProcess() || 
					ComicKongApp.getInstance().isViewerProcess() && "altsite".equals(ComicKongApp.getInstance().getString2("google_host_name", null)))) {
				PageType type = PageType.NETBOOKINFO;	
				mainFragment = PageType.restoreFragment(new ComicSavedState(null, buildComicArgs(comicId), type.getCode()));
				transaction.add(R.id.main_content, mainFragment, type.getLabel());
				transaction.commitAllowingStateLoss();
				transaction = null;
				// Puts an entry with page id 0 on the current tab's stack, so backing out of the
				// detail page has a page underneath it.
				pushDefaultState();
			} else {
				PageType type = PageType.HOMEPAGE;	
				mainFragment = PageType.restoreFragment(new ComicSavedState(type.getCode()));
				transaction.add(R.id.main_content, mainFragment, type.getLabel());
				transaction.commitAllowingStateLoss();
				transaction = null;
			}

			
		}
		// These are the same six page types for which showFragment hides the title bar; this check
		// covers the page present at creation, before any showFragment call.
		if (mainFragment instanceof AnimationDetailFragment2
				|| mainFragment instanceof NetBookInfoFragment
				|| mainFragment instanceof MainPageFragment
				|| mainFragment instanceof SearchFragment2
				|| mainFragment instanceof SendCommentFragment
				|| mainFragment instanceof UserDetailsFragment) {
			titleFragment.setRootVisible(false);
		}

		// Reads the keys written by onSaveInstanceState. The restored stacks replace the empty
		// array built at field init, and the menu list is refreshed to match.
		if (savedInstanceState != null) {
			Logger2.logDetail("restoreState", "**********************************");
			LinesState linesState = (LinesState) savedInstanceState.getParcelable("lines");
			lines = linesState.states;
			curIndex = savedInstanceState.getInt("curIndex");

			MenuFragment menuFragment = (MenuFragment) fragmentManager
					.findFragmentById(R.id.fragment_menu);
			menuFragment.refreshAdapter();
		}
		
		// With a lock password set, UnLockActivity.showIfLocked runs on every creation of this
		// activity.
		if(!TextUtils.isEmpty(AppSettings.getInstance().getLockPassword())) {
			UnLockActivity.showIfLocked(this);
		}
	}

	/**
	 * Runs before setContentView. In order it loads host config and server settings, syncs server
	 * time, sends the download broadcast on Wi-Fi, sets night mode from the inherited themeMode
	 * and reads the window size.
	 */
	private void initSystem() {
		initHostConfig();
		// Settings are applied in the callback passed to ComicApi.loadConfig, not in this call.
		loadServerSettings();
		
		// init server time
		TimeUtils.syncServerTime((AbstractSync) null);

		// wifi下自动开始下载
		if (NetworkUtils.isWifiConnected(this)) {
			StorageUtils.logDebug("under wifi， auto start download");
			// 发通知自动下载
			Intent newIntent = new Intent("net.nornevo.reader.ACTION_ADD_DOWNLOAD");
			// Sent only when Wi-Fi is connected at the time the activity is created.
			sendBroadcast(newIntent);
		}

		// themeMode comes from ThemeActivity; only the value 1 turns night mode on.
		NightModeUtils.setNightMode(themeMode == 1);
		displayWidth = this.getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		displayHeight = this.getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new push intent reaching a running activity follows the same rule as onCreate: it
		// always opens outside the viewer process, and inside it only with stored host name
		// "altsite". openComicDetail then ignores ids below 1.
		if (!ComicKongApp.getInstance().isViewerProcess()
				|| "altsite".equals(ComicKongApp.getInstance().getString2("google_host_name", null))) {
			openComicDetail(getComicIdFromIntent(intent));
		}
	}

	/**
	 * Returns 0 when the intent carries no push message or its content cannot be read.
	 */
	private int getComicIdFromIntent(Intent intent) {
		int comicId = 0;
		com.xiaomi.mipush.sdk.MiPushMessage pushMessage = (com.xiaomi.mipush.sdk.MiPushMessage) intent
				.getSerializableExtra("key_message");
		if (pushMessage != null) {
			String jsonString = pushMessage.getContent();
			ObjectMapper mObjectMapper = ComicKongApp.getInstance()
					.getObjectMapper();

			try {
				TypeReference<Map<String, Integer>> typeRef = new TypeReference<Map<String, Integer>>() {
				};
				// Content must be a JSON object whose values all map to Integer; for example
				// {"comicid": 42} gives 42. A missing comicid key makes the unboxing throw
				// NullPointerException, and the catch below turns that, like any parse error, into
				// a return of 0.
				Map<String, Integer> jsonObj = mObjectMapper.readValue(
						jsonString, typeRef);
				comicId = jsonObj.get("comicid");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return comicId;
	}

	/**
	 * Builds the arguments the detail page reads: a minimal online comic with only its id, source
	 * type, timestamp and coverPath set.
	 */
	private Bundle buildComicArgs(int comicId) {
		Bundle args = new Bundle();
		OnlineComic comic = new OnlineComic();
		comic.sourceType = SourceType.ONLINE;
		comic.timestamp = AppUtils.getCurrentTime();
		// coverPath copies cover from a freshly built object, so it holds whatever OnlineComic
		// starts cover with.
		comic.coverPath = comic.cover;
		comic.comicId = String.valueOf(comicId);
		args.putSerializable("onlineComic", comic);
		
		
		return args;
	}

	private void openComicDetail(int comicId) {
		// Ids of 0 or below, including the 0 returned when no push message was found, open
		// nothing.
		if (comicId >= 1) {
			addPage(PageType.NETBOOKINFO.getCode(), buildComicArgs(comicId));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the download service whenever this activity is destroyed, including the destroy
		// that recreate performs.
		stopService(new Intent(this, DownloadService.class));
	}

	private void updateScreenSize() {
		WindowManager wm = getWindowManager();
		Point p = new Point();
		wm.getDefaultDisplay().getSize(p);

		// The drawer width in onCreate reads AppConstants.screenWidth, so this must run first.
		AppConstants.screenWidth = p.x;
		AppConstants.screenHeight = p.y;
	}

	@Override
	protected void onResume() {
		super.onResume();

		StorageUtils.logDebug("main page created，wait for user's operation" + this.hashCode());
		
	}

	/**
	 * Saves the current page on top of fromIndex's stack, then pops the top of toIndex's stack and
	 * shows it without animation. If toIndex has nothing saved, a fresh entry with page id toIndex
	 * is shown, so tab indices double as page ids here. Example: going from tab 0 to tab 2 with
	 * stack 2 holding [A, B] pushes the current page onto stack 0, shows B and leaves stack 2 as
	 * [A].
	 */
	public void switchTab(int fromIndex, int toIndex) {
		if (fromIndex != toIndex) { // 如果tab没有变化，就不进行操作。
			// curIndex changes before showFragment, so later navigate calls use the new tab's
			// stack.
			curIndex = toIndex;
			final SavedFragment curFragment = (SavedFragment) fragmentManager.findFragmentById(R.id.main_content);

			if (curFragment != null) {
				// saveFragmentInstanceState keeps the page's saved state, while buildArguments and
				// getPageIndex let PageType.restoreFragment rebuild the same page later.
				ComicSavedState state = new ComicSavedState(fragmentManager.saveFragmentInstanceState(curFragment),
						curFragment.buildArguments(), curFragment.getPageIndex());
				List<ComicSavedState> line = lines.get(fromIndex);
				if (line == null) {
					line = new ArrayList<ComicSavedState>();
					line.add(state);
					lines.put(fromIndex, line);
				} else {
					line.add(state);
				}
			}

			List<ComicSavedState> line = lines.get(toIndex);
			ComicSavedState state = null;
			if (line == null || line.isEmpty()) {
				state = null;
			} else {
				state = line.remove(line.size() - 1);
			}

			showFragment(PageType.restoreFragment(state == null ? new ComicSavedState(toIndex) : state), false, false);
		}
	}

	/**
	 * Replaces the page in main_content with fragment, tagged with the label of its page index.
	 * The title bar root is hidden for six page types and shown for all others. With animator
	 * true, isForward picks the enter-from-right and exit-to-left pair, and false picks the
	 * reversed pair.
	 */
	public void showFragment(final SavedFragment fragment, boolean animator, boolean isForward) {
		
		if (transaction == null) {
			transaction = fragmentManager.beginTransaction();
		}

		if (fragment instanceof AnimationDetailFragment2
				|| fragment instanceof NetBookInfoFragment
				|| fragment instanceof MainPageFragment
				|| fragment instanceof SearchFragment2
				|| fragment instanceof SendCommentFragment
				|| fragment instanceof UserDetailsFragment) {
			titleFragment.setRootVisible(false);
		} else {
			titleFragment.setRootVisible(true);
		}

		// 入栈的时候传入动画。
		if (animator) {
			int inAnim = isForward ? R.anim.transition_right_enter : R.anim.transition_left_enter;
			int outAnim = isForward ? R.anim.transition_left_exit : R.anim.transition_right_exit;
			transaction.setCustomAnimations(inAnim, outAnim);
		}

		// While finishing, nothing is committed and the transaction stays in the field for the
		// next call.
		if (!isFinishing()) {
			transaction.replace(R.id.main_content, fragment, PageType.labelOf(fragment.getPageIndex()));
			// Committing with state loss allowed lets navigation happen after onSaveInstanceState.
			// executePendingTransactions then runs the commit at once, so getCurrentFragment
			// returns the new page right after this call; an IllegalStateException from that is
			// only logged.
			transaction.commitAllowingStateLoss();
			transaction = null;
			try {
				fragmentManager.executePendingTransactions();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * These entry points all go through navigate and differ only in the stack action and whether
	 * extra page ids are pushed.
	 */
	public void addPageById(int pageIndex) {
		navigate(pageIndex, null, NavAction.add, null);
	}

	public void addPage(int pageIndex, Bundle args) {
		navigate(pageIndex, args, NavAction.add, null);
	}

	public void addPageWithStates(int pageIndex, Bundle args, List<Integer> stateLine) {
		navigate(pageIndex, args, NavAction.add, stateLine);
	}

	public void replacePage(int pageIndex, Bundle args) {
		navigate(pageIndex, args, NavAction.replace, null);
	}

	public void clearAndOpenPage(int pageIndex, Bundle args) {
		navigate(pageIndex, args, NavAction.clear, null);
	}

	public void openPageSaveBack(int pageIndex, Bundle args) {
		navigate(pageIndex, args, NavAction.save_back, null);
	}

	/**
	 * Pushes a bare entry with page id 0 onto the active stack, creating the stack if this tab has
	 * none.
	 */
	private void pushDefaultState() {
		List<ComicSavedState> line = lines.get(curIndex);

		if (line == null) {
			line = new ArrayList<ComicSavedState>();
			lines.put(curIndex, line);
		}

		line.add(new ComicSavedState(0));
	}

	/**
	 * Captures the page now shown, changes the active stack according to action, then shows a new
	 * page built from pageIndex and args with a forward animation. add pushes the captured page,
	 * pushing any stateLine ids first so the captured page stays on top: stack [X], stateLine [3,
	 * 5] and current page C give [X, 3, 5, C]. replace overwrites the top with the captured page.
	 * save_back pops the top and clear empties the stack, and both drop the captured page. A
	 * SavedFragment must already sit in main_content, since its state is captured in every case.
	 */
	private void navigate(int pageIndex, Bundle args, NavAction action, List<Integer> stateLine) {
		List<ComicSavedState> line = lines.get(curIndex);
		ComicSavedState state = null;

		state = captureCurrentState();

		switch (action) {
		case replace:
			if (line != null && line.size() > 0) {
				line.set(line.size() - 1, state);
			}

			break;
		case clear:
			if (line != null && line.size() > 0) {
				line.clear();
			}
		// After clearing, control continues into this case, whose size check then finds nothing to
		// remove.
		case save_back:
			if (line != null && line.size() > 0) {
				line.remove(line.size() - 1);
			}

			break;
		case add:
			if (line == null) {
				line = new ArrayList<ComicSavedState>();
				lines.put(curIndex, line);
			}

			if (stateLine != null && !stateLine.isEmpty()) {
				for (Integer pageId : stateLine) {
					line.add(new ComicSavedState(pageId));
				}
			}

			line.add(state);
			break;
		}

		// The new page always starts with no saved fragment state; only args carries data into it.
		showFragment(PageType.restoreFragment(new ComicSavedState(null, args, pageIndex)), true, true);
	}

	/**
	 * Replaces the stack stored under key pageIndex, used here as a tab key like curIndex, with
	 * fresh entries for the given page ids in order. A null or empty list leaves that stack empty
	 * but present.
	 */
	public void setStateStack(int pageIndex, List<Integer> stateLine) {
		List<ComicSavedState> line = lines.get(pageIndex);

		if (line == null) {
			line = new ArrayList<ComicSavedState>();
			lines.put(pageIndex, line);
		}
		
		line.clear();
		
		if (stateLine != null && !stateLine.isEmpty()) {
			for (Integer pageId : stateLine) {
				line.add(new ComicSavedState(pageId));
			}
		}
	}
	
	/**
	 * Snapshot of the page in main_content as a stack entry; the cast expects a SavedFragment
	 * there.
	 */
	private ComicSavedState captureCurrentState() {
		final SavedFragment curFragment = (SavedFragment) fragmentManager.findFragmentById(R.id.main_content);
		return new ComicSavedState(fragmentManager.saveFragmentInstanceState(curFragment), curFragment.buildArguments(),
				curFragment.getPageIndex());
	}

	@Override
	public void onBackPressed() {
		// Back press order: close an open drawer, else let the page consume the press, else
		// require a second press within 2000 ms to finish every activity.
		if (drawerLayout.isDrawerOpen(menuView)) {
			drawerLayout.closeDrawer(menuView);
		} else {

			SavedFragment curFragment = (SavedFragment) fragmentManager.findFragmentById(R.id.main_content);
			if (curFragment != null && curFragment.handleBackPress()) {
				return;
			}

			// Example: a press at 10,000 ms after a toast at 9,000 ms is 1000 ms apart, so all
			// activities finish. A press at 12,500 ms is 3500 ms apart, so a new toast shows and
			// resets the time.
			if (System.currentTimeMillis() - lastBackTime > 2000) {
				Toast.makeText(getApplicationContext(), ComicKongApp.getInstance().getResources().getString(R.string.toast_double_back), Toast.LENGTH_SHORT).show();
				lastBackTime = System.currentTimeMillis();
			} else {
				ComicKongApp.getInstance().finishAllActivities();
			}

		}
	}

	/**
	 * Both drawer helpers check the drawer state first, so a call made when the drawer is already
	 * in the wanted state does nothing.
	 */
	public void openDrawer() {
		if (!drawerLayout.isDrawerOpen(menuView)) {
			drawerLayout.openDrawer(menuView);
		}
	}

	public void closeDrawer() {
		if (drawerLayout.isDrawerOpen(menuView)) {
			drawerLayout.closeDrawer(menuView);
		}
	}

	/**
	 * Stack operations that navigate performs before showing a page.
	 */
	public static enum NavAction {
		add, replace, clear, save_back
	}

	/**
	 * Parcelable wrapper that writes the whole per-tab stack map into the saved-instance bundle.
	 * The layout is the entry count, then for each entry its key, the list size and, for every
	 * item, the fragment state, the args bundle and the page id. The reader reads them back in the
	 * same order.
	 */
	static class LinesState implements Parcelable {
		SparseArray<List<ComicSavedState>> states;

		public LinesState(SparseArray<List<ComicSavedState>> states) {
			this.states = states;
		}

		private LinesState(Parcel in) {
			int num = in.readInt();
			states = new SparseArray<List<ComicSavedState>>();
			if (num >= 1) {
				for (int i = 0; i < num; i++) {
					int key = in.readInt();
					int size = in.readInt();
					List<ComicSavedState> list = new ArrayList<ComicSavedState>();
					for (int j = 0; j < size; j++) {
						Logger2.logDetail("Parcel", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!num : " + i);
						ComicSavedState state = new ComicSavedState();  
						// Each item is read field by field in the order the writer below uses,
						// with this class's loader passed so the parcelables can be unmarshalled.
						state.fragmentState = (Fragment.SavedState) in.readParcelable(getClass().getClassLoader());
						state.args = (Bundle) in.readParcelable(getClass().getClassLoader());
						state.pageId = in.readInt();
						list.add(state);
					}
					states.put(key, list);
				}
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// A null or empty map is written as a count of 0, which the reader turns into an empty
			// map.
			if (states == null || states.size() == 0) {
				dest.writeInt(0);
				return;
			}

			int size = states.size();
			dest.writeInt(size);
			for (int i = 0; i < size; i++) {
				dest.writeInt(states.keyAt(i));
				List<ComicSavedState> line = states.valueAt(i);
				// A null list is written as size 0, so it comes back as an empty list rather than
				// null.
				dest.writeInt(line == null ? 0 : line.size());
				if (line == null) {
					continue;
				}
				for (ComicSavedState state : line) {
					dest.writeParcelable(state.fragmentState, flags);
					dest.writeParcelable(state.args, flags);
					dest.writeInt(state.pageId);
				}
			}
		}

		public static final Parcelable.Creator<LinesState> CREATOR = new Parcelable.Creator<LinesState>() {
			@Override
			public LinesState createFromParcel(Parcel in) {
				return new LinesState(in);
			}

			@Override
			public LinesState[] newArray(int size) {
				return new LinesState[size];
			}
		};
	}

	/**
	 * One stack entry, holding what PageType.restoreFragment needs to rebuild a page;
	 * fragmentState and args may be null.
	 */
	public static class ComicSavedState implements Parcelable {
		public Fragment.SavedState fragmentState;
		public Bundle args;
		public int pageId;

		public ComicSavedState(Fragment.SavedState fragmentState, Bundle args, int pageId) {
			this.fragmentState = fragmentState;
			this.args = args;
			this.pageId = pageId;
		}

		public ComicSavedState(int pageId) {
			this(null, null, pageId);
		}
		
		/**
		 * Page id -1 marks an entry whose fields are filled in afterwards, as LinesState's reader
		 * does.
		 */
		public ComicSavedState() {
			this(null, null, -1);
		}

		private ComicSavedState(Parcel in) {
			fragmentState = (Fragment.SavedState) in.readParcelable(getClass().getClassLoader());
			args = (Bundle) in.readParcelable(getClass().getClassLoader());
			pageId = in.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(fragmentState, flags);
			dest.writeParcelable(args, flags);
			dest.writeInt(pageId);
		}

		public static final Parcelable.Creator<ComicSavedState> CREATOR = new Parcelable.Creator<ComicSavedState>() {
			@Override
			public ComicSavedState createFromParcel(Parcel in) {
				return new ComicSavedState(in);
			}

			@Override
			public ComicSavedState[] newArray(int size) {
				return new ComicSavedState[size];
			}
		};
	}

	/**
	 * These title methods forward to TitleFragment, and the callee decides the effect: for
	 * example, setTitleText sets the left button image and setTitleLeftAction sets the right
	 * button.
	 */
	public void setTitleFlag(boolean isVisible) {
		titleFragment.setRightButtonVisible(isVisible);
	}

	public void setTitleBackVisible(boolean okable) {
		titleFragment.setLeftButtonEnabled(okable);
	}

	public void setTitleText(int resId) {
		titleFragment.setLeftButtonImage(resId);
	}

	public void setTitleIcon(Drawable drawable) {
		titleFragment.setLeftButtonDrawable(drawable);
	}

	public void setTitleMenuVisible(boolean isVisible) {
		titleFragment.setRightTextVisible(isVisible);
	}

	public void setTitleLeftAction(int resId,
			android.view.View.OnClickListener onClickListener) {
		titleFragment.setRightButton(resId, onClickListener);
	}

	public void setTitleRightAction(int resId,
			android.view.View.OnClickListener onClickListener) {
		titleFragment.setRightSecondButton(resId, onClickListener);
	}

	public void setTitleSearchVisible(boolean isVisible) {
		titleFragment.setRightButtonsClickable(isVisible);
	}

	public void setTitleTextRes(int resId) {
		titleFragment.setRightButtonImage(resId);
	}

	public void setTitleExtraAction(int resId,
			android.view.View.OnClickListener onClickListener) {
		titleFragment.setRightText(resId, onClickListener);
	}

	public void setTitleProgressVisible(boolean isVisible) {
		titleFragment.setSearchVisible(isVisible);
	}

	public void setTitleShadowVisible(boolean isVisible) {
		titleFragment.setRightSecondButtonVisible(isVisible);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Pages set their titles through setTitle; they are shown in the title bar.
		if (titleFragment != null && titleFragment.getView() != null) {
			// titleFragment is null until onCreate looks it up, and its view may not exist yet, so
			// titles set before then are not forwarded to the title bar.
			titleFragment.setTitle(title);
		}
	}

	/**
	 * Returns whatever fragment main_content holds, which is null before the first page is added.
	 */
	public Fragment getCurrentFragment() {
		return fragmentManager.findFragmentById(R.id.main_content);
	}

	/**
	 * 检查磁盘空间 200M
	 */
	private void checkDiskSpace() {
		try {
			// 2048 * 1024 * 100 = 209,715,200 bytes, and the product fits in int before widening
			// to long. A reported 0 gives no toast, and neither does any exception while reading
			// the space.
			final long spaceLimit = 2048 * 1024 * 100;
			long availableSpace = StorageUtils
					.getAvailableBytes(FileUtil
							.getCacheDir2().getPath());
			if (availableSpace != 0 && availableSpace < spaceLimit) {
				Toast.makeText(this, getString(R.string.prompt_disk_full),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getLoginPageId() {
		return PageType.LOGIN.getCode();
	}
	
	public int getPersonCenterPageId() {
		return PageType.PERSONCENTER.getCode();
	}
	
	public int getUserInfoPageId() {
		return PageType.USERINFORMATION.getCode();
	}
	
	public int getCurIndex() {
		return curIndex;
	}

	/**
	 * Changes only which stack later calls use; it shows no page.
	 */
	public void setCurIndex(int index) {
		curIndex = index;
	}
	
	/**
	 * Returns the stored list itself, so changes to it change the stack; it is null if the active
	 * tab has no stack yet.
	 */
	public List<ComicSavedState> getCurrentStack() {
		return lines.get(curIndex);
	}
	
	/**
	 * True when the active tab has no stack or an empty one.
	 */
	public boolean isStackEmpty() {
		boolean isEmpty = true;
		
		if(lines != null) {
			List<ComicSavedState> list = lines.get(curIndex);
			isEmpty = list == null || list.isEmpty();
		}
		
		return isEmpty;
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// These keys must match the reads in onCreate.
		outState.putParcelable("lines", new LinesState(lines));
		outState.putInt("curIndex", curIndex);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	    Logger2.logInfo("onConfigurationChanged", "MainActivity的旋转");
	}
	
	/**
	 * Only in the viewer process, and only when the stored alternate host name is missing or not
	 * "altsite", does this show the host-input dialog and return true. Otherwise it returns false.
	 */
	public boolean handleGoogleFree(final MainPageFragment pageFragment) {
		boolean isGoogle = false;
		
		if(ComicKongApp.getInstance().isViewerProcess()) {
			String hostName = ComicKongApp.getInstance().getString2("google_host_name", null);
			
			if(hostName == null || !hostName.equals("altsite")) {
				isGoogle = true;
				showGoogleFreeDialog(pageFragment);
			}
		}
		
		return isGoogle;
	}
	
	private void showGoogleFreeDialog(final MainPageFragment pageFragment) {
		DialogUtils2.showHostInput (
				this,
				getString(R.string.googlefree_title),
				new DialogUtils2.ConfirmListener () {
					@Override
					public void onConfirm () {
						// Re-reads the stored name after input; the page's banners and navigation
						// refresh only if it is now "altsite".
						String hostName = ComicKongApp.getInstance().getString2("google_host_name", null);
						
						if(hostName != null && hostName.equals("altsite")) {
							pageFragment.fetchBanners();
							pageFragment.refreshNavigationFragment();
						}
					}
					@Override
					public void onCancel () {}
		});
	}
	
	/**
	 * In the viewer process with no stored alternate name, a particular stored host name is mapped
	 * to "altsite" before ApiConfig loads, so loadHostConfig sees it. The viewer process then also
	 * loads its own host settings.
	 */
	protected void initHostConfig() {
		boolean isViewer = ComicKongApp.getInstance().isViewerProcess();
		
		if(isViewer && TextUtils.isEmpty(ComicKongApp.getInstance().getString2("google_host_name", null))) {
			String hostname = ComicKongApp.getInstance().getString2("host_name", null);
			
			if(hostname != null && hostname.equals("bone.reader.example")) {
				ComicKongApp.getInstance().putString2("google_host_name", "altsite");
			}
		}

		ApiConfig.loadHostConfig();
		
		if(isViewer) {
			ApiConfig.loadViewerHostConfig();
		}
	}
	
	private void loadServerSettings() {
		ComicApi.loadConfig(new ComicApi.StringCallback() {
			@Override
			public void onSuccess(String json) {
				// The response is a JSON array of objects with a key and a value, and each is
				// applied in order; a non-object element throws and ends the loop for the rest.
				// onError does nothing, so stored settings stay as they were.
				if(!TextUtils.isEmpty(json)) {
					try {
						JSONArray array = new JSONArray(json);
						JSONObject obj = null;
						
						for(int i = 0; i < array.length(); i++) {
							obj = array.getJSONObject(i);
							
							applyServerSetting(obj);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onError(String message) {
				
			}
		});
	}
	
	/**
	 * Applies one server setting by its key and ignores unknown keys. Any exception, including a
	 * missing key field, is logged and skips the setting.
	 */
	private void applyServerSetting(final JSONObject obj) {
		try {
			if(obj.getString("key").equals("dns_ttl")) {
				// optInt gives 0 when value is missing or not a number, so only a positive TTL
				// overwrites the stored one.
				int dnsTtl = obj.optInt("value");
				
				if(dnsTtl > 0) {
					ComicKongApp.getInstance().putInt2("dns_ttl", dnsTtl);
				}
			} else if(obj.getString("key").equals("dns_result_black_list")) {
				String ips = obj.optString("value");
				
				List<String> ipList = null;
				
				if(!TextUtils.isEmpty(ips)) {
					try {
						// value is itself a JSON array of strings; on a parse failure ipList stays
						// null and is still passed to addBlackIps.
						ipList = ComicKongApp.getInstance().getObjectMapper().readValue(ips, new TypeReference<ArrayList<String>>() {
						});
					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				BlackIpDb.addBlackIps(this, ipList);
			} else if(obj.getString("key").equals("hosts")) {
				String hostsString = obj.optString("value");
				
				if(!TextUtils.isEmpty(hostsString)) {
					JSONArray array = new JSONArray(hostsString);
					Set<Host> hosts = new HashSet<Host>() {
						private static final long serialVersionUID = 9065877772350542399L;

						@Override
						public boolean equals(Object o) {
							return super.equals(o);
						}
					};
					JSONObject hostObj = null;
					
					for(int i = 0; i < array.length(); i++) {
						// optJSONObject returns null for a non-object element. getString on it
						// then throws, which ends the whole hosts update through the outer catch
						// before anything is replaced.
						hostObj = array.optJSONObject(i);
						
						Host host = new Host();
						host.hostname = hostObj.getString("host");
						host.ip = hostObj.getString("ip");
						
						// Only hosts passing isValid are kept. The set then replaces Volley's
						// configured hosts and is saved through HostTable, so both get the same
						// set.
						if(host.isValid()) {
							hosts.add(host);
						}
					}
					
					com.android.volley.toolbox.ConfiguredHosts.replaceAll(hosts);
					HostTable.saveHosts(this, hosts);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
