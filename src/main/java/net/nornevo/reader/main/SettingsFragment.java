/*
 * Settings screen that shows the reader, network, push and storage preferences stored in
 * AppSettings as checkboxes and highlighted option buttons, and writes the user's changes back.
 * Views are looked up in onCreateView through ButterKnife and bindViews. onResume then reloads the
 * stored values, checks the download folder and repaints the three option groups. The resumed and
 * updatingPushSwitch flags stop programmatic setChecked calls from counting as user edits. Clicks
 * go through onClick and checkbox toggles through onCheckedChanged, while the push-update switch
 * asks the server first and saves the state the server returns.
 */
package net.nornevo.reader.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.database.DownloadTaskDao;
import net.nornevo.reader.feedback.FeedBackActivity;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.AppSettings;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.DialogUtils2;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.NetworkUtils;
import net.nornevo.reader.utils.StorageUtils;

import org.json.JSONObject;

/**
 * 用户设置
 */

public class SettingsFragment extends SavedFragment implements View.OnClickListener,
CompoundButton.OnCheckedChangeListener
{
	/**
	 * Tag used for the Logger2 line in onResumeFragment.
	 */
	private static final String TAG=SettingsFragment.class.getName();
	private RelativeLayout readerSettingLayout;
	private ImageView readerSettingArrow;
	private View readerSettingContent;

	private RelativeLayout networkLayout;
	private ImageView networkArrowImage;
	private View networkContent;
	private RelativeLayout userManualLayout;
	private RelativeLayout logUploadLayout;

	/**
	 * Set in onAttach and used as the Context, the page navigator and the dialog owner, so every
	 * handler depends on onAttach having run.
	 */
	private MainActivity mainActivity2;
	private RelativeLayout aboutUsLayout;
    private RelativeLayout pwdLayout;
	//自动调整图片尺寸选项
	private int divideMode;
	private TextView autoDivideText;
	private TextView forceDivideText;
	private TextView noDivideText;
	//阅读器左右切换
	private CheckBox leftRightSwitch;
	private TextView slideLeftText;
	private TextView slideRightText;
	/**
	 * Cached by loadSettings. applySlideDirection highlights slideRightText for 0 and
	 * slideLeftText for 1, the same values the two slide click branches store.
	 */
	private int slideDirection;
	//是否显示阅读器导航图标
	private CheckBox showThumbCheck;
	//阅读器背景
	private TextView blackText;
	private TextView grayText;
	private TextView whiteText;
	/**
	 * Cached by loadSettings. applyBackgroundMode maps 0 to white, 1 to black and 2 to gray,
	 * matching what the background click branches store.
	 */
	private int backgroundMode;
	//夜间模式
	private CheckBox nightModeCheck;
	private RelativeLayout nightTimeLayout;
	private TextView nightTimeText;
	//锁定屏幕
	private CheckBox screenLockCheck;
	//音量键控制上下页
	private CheckBox volumeControlCheck;
	//提示阅读历史保存多长时间
	private RelativeLayout historyDeadlineLayout;
	private TextView deadlineText;
	//非wifi提醒
	private CheckBox promptWhileReadingCheck;
	//允许蜂窝网络下载
	private CheckBox allowCellCheck;
	//以下为了记录用户是否开启推送，标识是不是程序本身导致的
	private boolean updatingPushSwitch;
	/**
	 * The generated ViewBinder assigns these fields, so they must stay non-private.
	 */
	@Bind(R.id.img_push_setting)
	ImageView img_push_setting;
	@Bind(R.id.setting_push_layout)
	View setting_push_layout;
	@Bind(R.id.setting_push)
	View setting_push;
	@Bind(R.id.setting_push_update_switch)
	CheckBox setting_push_update_switch;
	//是否没有可用的外置SD卡
	private boolean noSdcard;
	private TransferUtility transferUtility;
	//清理离线缓存
	private RelativeLayout cacheCleanLayout;
	private TextView cacheSizeText;

	private View changeDownDirLayout;
	private ImageView downDirArrow;
	private TextView downDirTagText;
	private TextView downDirText;
	private RelativeLayout feedbackLayout;
	/**
	 * Checked by both checked-change handlers. It is false until loadSettings has finished inside
	 * onResume.
	 */
	private boolean resumed;


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast throws ClassCastException if any other activity hosts this fragment.
		mainActivity2 = ((MainActivity)activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater.inflate(R.layout.fragment_setting, container, false);
		// ButterKnife.bind must run before bindViews, because bindViews ends by hiding
		// setting_push and setting_push_layout, which only the binder assigns.
		ButterKnife.bind(this, root);
		bindViews(root);
		return root;
	}

	/**
	 * Finds the remaining views by id and registers this fragment as their click or checked-change
	 * listener. It reads no stored settings; loadSettings does that on each resume. The night-time
	 * label is the only value filled in here, so it is formatted once per view creation.
	 */
	private void bindViews(View view)
	{
		aboutUsLayout = (RelativeLayout)view.findViewById(R.id.lay_about_us);
		aboutUsLayout.setOnClickListener(this);
          //密码锁点击事件
        pwdLayout = (RelativeLayout)view.findViewById(R.id.lay_setting_pwd);
        pwdLayout.setOnClickListener(this);
		//图片自动剪切
		noDivideText = (TextView)view.findViewById(R.id.setting_divide_none);
		noDivideText.setOnClickListener(this);
		autoDivideText = (TextView)view.findViewById(R.id.setting_divide_auto);
		autoDivideText.setOnClickListener(this);
		forceDivideText = (TextView)view.findViewById(R.id.setting_divide_force);
		forceDivideText.setOnClickListener(this);
		
		//阅读器设置
		readerSettingLayout = (RelativeLayout)view.findViewById(R.id.setting_reader);
		readerSettingLayout.setOnClickListener(this);
		readerSettingArrow = (ImageView)view.findViewById(R.id.img_reader_setting);
		readerSettingContent = view.findViewById(R.id.setting_reader_layout);
		//左右切换
		leftRightSwitch = (CheckBox)view.findViewById(R.id.setting_left_right_switch);
		leftRightSwitch.setOnCheckedChangeListener(this);
		slideLeftText = (TextView)view.findViewById(R.id.setting_slide_direction_left);
		slideLeftText.setOnClickListener(this);
		slideRightText = (TextView)view.findViewById(R.id.setting_slide_direction_right);
		slideRightText.setOnClickListener(this);
		//是否显示缩略图
		showThumbCheck = (CheckBox)view.findViewById(R.id.check_show_thumb);
		showThumbCheck.setOnCheckedChangeListener(this);
		//背景色
		blackText = (TextView)view.findViewById(R.id.setting_reader_black);
		blackText.setOnClickListener(this);
		grayText = (TextView)view.findViewById(R.id.setting_reader_gray);
		grayText.setOnClickListener(this);
		whiteText = (TextView)view.findViewById(R.id.setting_reader_white);
		whiteText.setOnClickListener(this);
		//锁定屏幕
		screenLockCheck = (CheckBox)view.findViewById(R.id.check_screen_lock);
		screenLockCheck.setOnCheckedChangeListener(this);
		//音量键控制翻页
		volumeControlCheck = (CheckBox)view.findViewById(R.id.check_volume_control);
		volumeControlCheck.setOnCheckedChangeListener(this);
		//阅读记录保存截止日期
		historyDeadlineLayout = (RelativeLayout)view.findViewById(R.id.setting_history_deadline);
		historyDeadlineLayout.setOnClickListener(this);
		deadlineText = (TextView)view.findViewById(R.id.lbl_show_deadline);
		//网络
		networkLayout = (RelativeLayout)view.findViewById(R.id.setting_network);
		networkLayout.setOnClickListener(this);
		networkArrowImage = (ImageView)view.findViewById(R.id.img_network_setting);
		networkContent = view.findViewById(R.id.setting_network_layout);
		//非wifi网络是否提醒
		promptWhileReadingCheck = (CheckBox)view.findViewById(R.id.switch_prompt_while_reading);
		promptWhileReadingCheck.setOnCheckedChangeListener(this);
		//是否允许蜂窝网络下载
		allowCellCheck = (CheckBox)view.findViewById(R.id.switch_allow_cell_network_download);
		allowCellCheck.setOnCheckedChangeListener(this);
		
		//夜间模式
		nightModeCheck = (CheckBox)view.findViewById(R.id.check_night_mode);
		nightModeCheck.setOnCheckedChangeListener(this);
		nightTimeLayout = (RelativeLayout)view.findViewById(R.id.setting_night_time);
		nightTimeText = (TextView)view.findViewById(R.id.setting_night_time_num);
		// Start and end are each formatted as hours and minutes, giving a label such as 22:00 -
		// 06:00.
		nightTimeText.setText(new org.joda.time.DateTime(
				AppSettings.getInstance().getThemeTimeStart()).toString("HH:mm") + " - " 
				+ new org.joda.time.DateTime(AppSettings.getInstance().getThemeTimeEnd()).toString("HH:mm"));
		
		//清理离线缓存
		cacheCleanLayout = (RelativeLayout)view.findViewById(R.id.setting_cache_clean);
		cacheCleanLayout.setOnClickListener(this);
		cacheSizeText = (TextView)view.findViewById(R.id.setting_cache_size);
		
		//下载目录设置
		changeDownDirLayout = view.findViewById(R.id.lyt_change_down_dir);
		downDirTagText = (TextView)view.findViewById(R.id.tag_down_dir);
		downDirText = (TextView)view.findViewById(R.id.lbl_down_dir);
		downDirArrow = (ImageView)view.findViewById(R.id.down_dir_arraw);
		changeDownDirLayout.setOnClickListener(this);
		
		//意见反馈
		feedbackLayout = (RelativeLayout)view.findViewById(R.id.lay_feedback);
		feedbackLayout.setOnClickListener(this);
		//用户手册
		userManualLayout = (RelativeLayout)view.findViewById(R.id.lay_user_manual);
		userManualLayout.setOnClickListener(this);
		logUploadLayout = (RelativeLayout)view.findViewById(R.id.lay_log_upload);
		logUploadLayout.setOnClickListener(this);

		// With no signed-in user both push rows are hidden, so the push switch cannot be reached
		// without a user to pass to UserApi.
		if (AccountUtils.getCurrentUser() == null) {
			setting_push.setVisibility(View.GONE);
			setting_push_layout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Cleared while loadSettings syncs the checkboxes and set afterwards, so it blocks callbacks
		// that fire before the first resume and those from that programmatic sync.
		resumed = false;
		loadSettings();
		resumed = true;
		// This runs on every resume, so the SD-card folder checks and their mkdirs calls repeat
		// each time. The three apply calls read fields that loadSettings has just cached, so they
		// must come after it.
		checkDownloadDir();
		applyDivideMode();
		applyBackgroundMode();
		applySlideDirection();
	}

	/**
	 * Sends the new push-update state to the server. AppSettings is written only from onSuccess,
	 * and onComplete only logs the ApiResponse it receives. If the write does not happen, the
	 * checkbox can show a value that differs from AppSettings until the next resume reloads it.
	 */
	@OnCheckedChanged(R.id.setting_push_update_switch)
	void setPushingUpdateSwitch(CompoundButton view, final boolean ischecked) {
		if (updatingPushSwitch || !resumed) {
			return;
		}

		UserApi.setPushNotification(mainActivity2, ischecked, AccountUtils.getCurrentUser(), new UserApi.ResultCallback() {
			@Override
			public void onSuccess(String response) {
				Logger2.debug("AOD设置开关", "setPushingUpdateSwitch成功 response = " + response);
				saveComicUpdateSwitch(response, ischecked);
			}

			@Override
			public void onComplete(UserApi.ApiResponse userVolleyError) {
				Logger2.debug("AOD设置开关", "setPushingUpdateSwitch失败 userVolleyError = " + userVolleyError);
			}
		});
	}

	/**
	 * The server's comic_update_switch value takes priority over the requested one. Any value
	 * other than a case-insensitive "false" counts as on, so "FALSE" stores false and "0" stores
	 * true. An empty response, JSON that does not parse, or a missing key (getString throws) all
	 * fall back to ischecked.
	 */
	private void saveComicUpdateSwitch(String response, boolean ischecked) {
		try {
			if (!TextUtils.isEmpty(response)) {
				JSONObject j = new JSONObject(response);
				boolean switchState= !"false".equalsIgnoreCase(j.getString("comic_update_switch"));
				AppSettings.getInstance().setComicUpdateSwitch(switchState);
			} else {
				AppSettings.getInstance().setComicUpdateSwitch(ischecked);
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppSettings.getInstance().setComicUpdateSwitch(ischecked);
		}
	}

	/**
	 * Handles the seven checkboxes registered in bindViews by comparing identity. Each branch
	 * writes the new state to AppSettings at once and logs a MobclickAgent event, except the
	 * screen-lock and volume branches. The early return keeps the setChecked calls in loadSettings
	 * from being saved back or counted as events.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (!resumed) {
			return;
		}

		if(buttonView == leftRightSwitch)
		{
			if(isChecked)
				MobclickAgent.onEvent(ComicKongApp.getInstance(), 
						"OpenRightDirectionButtonForSettingPage");
			else
				MobclickAgent.onEvent(ComicKongApp.getInstance(), 
						"OpenLeftDirectionButtonForSettingPage");
			AppSettings.getInstance().setLeftNail(isChecked);
		}
		else if(buttonView == showThumbCheck)
		{
			if (isChecked)
				MobclickAgent.onEvent(ComicKongApp.getInstance(), "openNavigation");
			else
				MobclickAgent.onEvent(ComicKongApp.getInstance(), "closeNavigation");
			AppSettings.getInstance().setNavigationChart(isChecked);
		}
		else if(buttonView == promptWhileReadingCheck)
		{
			if (isChecked)
				MobclickAgent.onEvent(ComicKongApp.getInstance(), "openNonWifiPrompt");
			else
				MobclickAgent.onEvent(ComicKongApp.getInstance(), "closeNonWifiPrompt");
			AppSettings.getInstance().setPromptWhileReading(isChecked);
		}
		else if(buttonView == allowCellCheck)
		{
			if (isChecked)
				MobclickAgent.onEvent(ComicKongApp.getInstance(), "openAllowHoneycombDownload");
			else
				MobclickAgent.onEvent(ComicKongApp.getInstance(), "closeAllowHoneycombDownload");
			AppSettings.getInstance().setAllowCellnetDownload(isChecked);
			
			// 允许cellnet网络下载设置项变更, 发送广播让下载服务做出响应
			if (NetworkUtils.isNetworkAvailable(mainActivity2))
			{
				Intent intent = new Intent("net.nornevo.reader.ACTION_ALLOW_CELLNET_DOWNLOAD_CHANGED");
				intent.putExtra("AllowCellnetDownload", isChecked);
				mainActivity2.sendBroadcast(intent);
			}
		}
		else if(buttonView == screenLockCheck){
			AppSettings.getInstance().setScreenOrientationLock(isChecked);
		}
		else if(buttonView == volumeControlCheck){
			AppSettings.getInstance().setVolumeControl(isChecked);
		}
		else if(buttonView == nightModeCheck)
		{
			if (isChecked)
				MobclickAgent.onEvent(ComicKongApp.getInstance(), "openNightModeInSetting");
			else
				MobclickAgent.onEvent(ComicKongApp.getInstance(), "closeNightModeInSetting");
			AppSettings.getInstance().setNightMode(isChecked);
			
		}

	}
	/**
	 * Toggles the push sub-panel and swaps the arrow. VISIBLE becomes GONE with the right arrow,
	 * and any other state becomes VISIBLE with the down arrow.
	 */
	@OnClick(R.id.setting_push)
	void setPushing() {
		if (setting_push_layout.getVisibility() == View.VISIBLE) {		
			setting_push_layout.setVisibility(View.GONE);
			img_push_setting.setImageResource(R.drawable.icon_right_arrow);
		} else {
			setting_push_layout.setVisibility(View.VISIBLE);
			img_push_setting.setImageResource(R.drawable.icon_down_arrow);
		}
	}
	/**
	 * Dispatches by view identity. Option buttons for divide mode, slide direction and background
	 * give the chosen button the highlight style and the others the bordered style, then store the
	 * value. This styling repeats what the apply methods do, so the two must be changed together.
	 * The other rows open pages, dialogs or intents, or expand and collapse a section.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == aboutUsLayout){
			mainActivity2.addPage(PageType.ABOUTUS.getCode(), (Bundle) null);
		}
        else if (v == pwdLayout) {
            mainActivity2.addPage(PageType.PWDLOCK.getCode(), (Bundle) null);

        }
		else if (v == noDivideText)
		{
			MobclickAgent.onEvent(ComicKongApp.getInstance(), 
					"clickNoCutPageForSettingPage");
			noDivideText.setBackgroundColor(0xFF5CACEE);
			noDivideText.setTextColor(0xFFFFFFFF);
			autoDivideText.setBackgroundResource(R.drawable.layout_border);
			autoDivideText.setTextColor(0xFF484848);
			forceDivideText.setBackgroundResource(R.drawable.layout_border);
			forceDivideText.setTextColor(0xFF484848);
			// Divide modes stored here are 0 for none, 1 for auto and 2 for force, which are the
			// cases applyDivideMode reads.
			AppSettings.getInstance().setBitmapDivideMode(0);
		}
		else if (v == autoDivideText)
		{
			MobclickAgent.onEvent(ComicKongApp.getInstance(), 
					"clickAutoCutPageForSettingPage");
			autoDivideText.setBackgroundColor(0xFF5CACEE);
			autoDivideText.setTextColor(0xFFFFFFFF);
			noDivideText.setBackgroundResource(R.drawable.layout_border);
			noDivideText.setTextColor(0xFF484848);
			forceDivideText.setBackgroundResource(R.drawable.layout_border);
			forceDivideText.setTextColor(0xFF484848);
			AppSettings.getInstance().setBitmapDivideMode(1);
		}
		else if (v == forceDivideText)
		{
			MobclickAgent.onEvent(ComicKongApp.getInstance(), 
					"clickForceCutPageForSettingPage");
			forceDivideText.setBackgroundColor(0xFF5CACEE);
			forceDivideText.setTextColor(0xFFFFFFFF);
			autoDivideText.setBackgroundResource(R.drawable.layout_border);
			autoDivideText.setTextColor(0xFF484848);
			noDivideText.setBackgroundResource(R.drawable.layout_border);
			noDivideText.setTextColor(0xFF484848);
			AppSettings.getInstance().setBitmapDivideMode(2);
		}
		else if (v == slideRightText)
		{
			MobclickAgent.onEvent(ComicKongApp.getInstance(), 
					"OpenLeftDirectionButtonForSettingPage");
			slideRightText.setBackgroundColor(0xFF5CACEE);
			slideRightText.setTextColor(0xFFFFFFFF);
			slideLeftText.setBackgroundResource(R.drawable.layout_border);
			slideLeftText.setTextColor(0xFF484848);
			AppSettings.getInstance().setSlideDirectionMode(0);
		}
		else if (v == slideLeftText)
		{
			MobclickAgent.onEvent(ComicKongApp.getInstance(), 
					"OpenRightDirectionButtonForSettingPage");
			slideLeftText.setBackgroundColor(0xFF5CACEE);
			slideLeftText.setTextColor(0xFFFFFFFF);
			slideRightText.setBackgroundResource(R.drawable.layout_border);
			slideRightText.setTextColor(0xFF484848);
			AppSettings.getInstance().setSlideDirectionMode(1);
		}
		else if (v == blackText)
		{
			MobclickAgent.onEvent(ComicKongApp.getInstance(), 
					"setBackgroundWithBlack");
			blackText.setBackgroundColor(0xFF5CACEE);
			blackText.setTextColor(0xFFFFFFFF);
			whiteText.setBackgroundResource(R.drawable.layout_border);
			whiteText.setTextColor(0xFF484848);
			grayText.setBackgroundResource(R.drawable.layout_border);
			grayText.setTextColor(0xFF484848);
			AppSettings.getInstance().setReaderBackground(1);
		}
		else if (v == grayText)
		{
			MobclickAgent.onEvent(ComicKongApp.getInstance(), 
					"setBackgroundWithgray");
			grayText.setBackgroundColor(0xFF5CACEE);
			grayText.setTextColor(0xFFFFFFFF);

			whiteText.setBackgroundResource(R.drawable.layout_border);
			whiteText.setTextColor(0xFF484848);

			blackText.setBackgroundResource(R.drawable.layout_border);
			blackText.setTextColor(0xFF484848);
			AppSettings.getInstance().setReaderBackground(2);
		}
		else if (v == whiteText)
		{
			MobclickAgent.onEvent(ComicKongApp.getInstance(), 
					"setBackgroundWithWithe");

			whiteText.setBackgroundColor(0xFF5CACEE);
			whiteText.setTextColor(0xFFFFFFFF);

			blackText.setBackgroundResource(R.drawable.layout_border);
			blackText.setTextColor(0xFF484848);

			grayText.setBackgroundResource(R.drawable.layout_border);
			grayText.setTextColor(0xFF484848);
			AppSettings.getInstance().setReaderBackground(0);
		}
		else if(v == historyDeadlineLayout)
		{
			// No dialog is shown while the activity is finishing. A chosen day count updates the
			// label and AppSettings together, and cancelling changes nothing.
			if (!mainActivity2.isFinishing()) DialogUtils2.showDaysInput(mainActivity2, "", new DialogUtils2.DaysInputListener() {
				@Override
				public void onCancel() {

				}

				@Override
				public void onDaysChosen(int days) {
					deadlineText.setText(getString(R.string.history_deadline, days));
					AppSettings.getInstance().setHistoryDeadline(days);
				}
			});
		}
		else if(v == cacheCleanLayout)
		{
			MobclickAgent.onEvent(ComicKongApp.getInstance(), 
					"clickCleanOnlineCache");
			cleanCache();
		}
		else if(v == changeDownDirLayout)
		{
			changeDownloadDir();
		}
		else if(v == nightTimeLayout)
		{
			// 夜间时段一栏点击无动作
		}
		else if (v == userManualLayout)
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				
				// Opens the manual address in any app that handles ACTION_VIEW. If no such app
				// exists, the exception is only printed and the click has no visible effect.
				intent.setData(Uri.parse(getResources().getString(R.string.user_manual_address)));
				
				startActivity(intent);
			}
			catch(ActivityNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		else if (v == logUploadLayout)
		{
			showUploadDialog();
		}
		else if (v == feedbackLayout)
		{
			Intent intent = new Intent();
			intent.setClass(mainActivity2, FeedBackActivity.class);
			startActivity(intent);
		}
		else if (v == readerSettingLayout)
		{
			// Same collapse pattern as the push panel: VISIBLE collapses to GONE with the right
			// arrow, and anything else expands with the down arrow.
			if (readerSettingContent.getVisibility() == View.VISIBLE)
			{
				readerSettingContent.setVisibility(View.GONE);
				readerSettingArrow.setImageResource(R.drawable.icon_right_arrow);
			}
			else
			{
				readerSettingContent.setVisibility(View.VISIBLE);
				readerSettingArrow.setImageResource(R.drawable.icon_down_arrow);
			}
		}
		else if (v == networkLayout)
		{
			if (networkContent.getVisibility() == View.VISIBLE)
			{
				networkContent.setVisibility(View.GONE);
				networkArrowImage.setImageResource(R.drawable.icon_right_arrow);
			}
			else
			{
				networkContent.setVisibility(View.VISIBLE);
				networkArrowImage.setImageResource(R.drawable.icon_down_arrow);
			}
		}
	}

	/**
	 * After the user confirms, both caches are cleared and the size label is recomputed from
	 * FileUtil.getCacheSize in MB. Cancelling leaves everything unchanged.
	 */
	private void cleanCache() {

		DialogUtils2.showDeleteConfirm(mainActivity2,
				getResources().getString(R.string.setting_clean_dialog_content), new DialogUtils2.ConfirmListener() {
					@Override
					public void onConfirm() {
						FileUtil.clearCache();
						FileUtil.clearImageCache();
						cacheSizeText.setText(FileUtil.getCacheSize() + " MB");
					}

					@Override
					public void onCancel() {

					}
				});
	}

	private void showUploadDialog()
	{
		net.nornevo.reader.ui.LogUploadDialog uploadDialog = new net.nornevo.reader.ui.LogUploadDialog();
		// The dialog is added through the fragment manager under the tag "UploadDialog".
		uploadDialog.show(getFragmentManager(), "UploadDialog");
	}

	/**
	 * Remembers the last index tapped in a single-choice list. It starts at 0 to match the
	 * preselected item, so confirming without tapping gives the first entry.
	 */
	private class SingleChoiceListener implements DialogInterface.OnClickListener
	{
		private int selectedIndex = 0;

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			selectedIndex = which;
		}

		public int getSelectedIndex()
		{
			return selectedIndex;
		}
	}

	//弹出框对话框
	private void showDownloadDirDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity2);

		String[] items = {"内置存储(默认)", "外置SD卡"};

		final SingleChoiceListener choiceListener = new SingleChoiceListener();

		builder.setSingleChoiceItems(items, 0, choiceListener);

		builder.setPositiveButton(R.string.bookshelf_dialog_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String path = null;
				// Index 0 resolves to primary external storage only when it is mounted, and index
				// 1 to the external SD card path. An unmounted primary storage leaves path null,
				// which saveDownloadDir reports as a failure.
				int selectedIndex = choiceListener.getSelectedIndex();
				if (selectedIndex == 0)
				{
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
						path = Environment.getExternalStorageDirectory().getAbsolutePath();
				}
				else if (1 == selectedIndex)
				{
					path = StorageUtils.getExternalSdCardPath(mainActivity2);
				}
				
				saveDownloadDir(path);
			}
		});

		if (!mainActivity2.isFinishing()) builder.show();
	}
	
	/**
	 * path is a storage root. A "nornevo" folder is appended, and that full folder path is what
	 * gets stored. Candidates are tried in order, and each is accepted if it exists or mkdirs
	 * creates it: <root>/nornevo, then <root>/Android/data/net.nornevo.reader/nornevo, then
	 * /mnt/sdcard/nornevo whatever the root. With root "/storage/sdcard1" the first candidate is
	 * "/storage/sdcard1/nornevo". A null or empty root shows the failure toast and stores nothing.
	 */
	private void saveDownloadDir(String path)
	{
		if (!TextUtils.isEmpty(path))
		{
			String rootPath = path;
			path = path + File.separator + "nornevo";
			
			File file = new File(path);
			// exists() is checked first so an existing folder is accepted as it is; mkdirs returns
			// false for a path that already exists.
			if (!(file.exists() || file.mkdirs()))
			{
						/* 存储设置至/Android/data/net.nornevo.reader/下 */
				        path =  rootPath +  "/Android/data/net.nornevo.reader" + File.separator + "nornevo";
				        file = new File(path);
				        if(!(file.exists() || file.mkdirs()))
				        {
							/* 路径还是不可用,试图用/mnt/sdcard/nornevo */
							path = "/mnt/sdcard" + File.separator + "nornevo";
							file = new File(path);
							if(!(file.exists() || file.mkdirs()))
							{
								//还是不行? 自己也没辙了...
								Toast.makeText(mainActivity2, 
										R.string.text_modify_down_path_fail, Toast.LENGTH_SHORT).show();
								return;
							}
				        }
			}
			
			// Reached only with a usable folder. The label and AppSettings both get the candidate
			// that worked, which can be a fallback rather than a folder under the chosen root.
			Toast.makeText(mainActivity2, 
					R.string.text_modify_down_path_succeed, Toast.LENGTH_SHORT).show();
			downDirText.setText(path);
			AppSettings.getInstance().setDownloadDir(path);
		}
		else
		{
			Toast.makeText(mainActivity2, 
					R.string.text_modify_down_path_fail, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		onSaveInstanceState(new Bundle());
	}

	/**
	 * Copies stored values into the widgets and caches the three option modes for the apply
	 * methods. It must run while resumed is false, because each setChecked fires onCheckedChanged.
	 * The push switch is also wrapped in updatingPushSwitch, which its ButterKnife handler checks.
	 */
	private void loadSettings()
	{
		//调整图片尺寸
		divideMode = AppSettings.getInstance().getBitmapDivideMode();
		//左右切换
		slideDirection = AppSettings.getInstance().getSlideDirectionMode();
		backgroundMode = AppSettings.getInstance().getReaderBackground();

		leftRightSwitch.setChecked(AppSettings.getInstance().isLeftNail());
		
		showThumbCheck.setChecked(AppSettings.getInstance().isNavigationChart());
		nightModeCheck.setChecked(AppSettings.getInstance().isNightMode());

		promptWhileReadingCheck.setChecked(AppSettings.getInstance().isPromptWhileReading());
		screenLockCheck.setChecked(AppSettings.getInstance().isScreenOrientationLock());
		volumeControlCheck.setChecked(AppSettings.getInstance().isVolumeControl());
		deadlineText.setText(getString(R.string.history_deadline, AppSettings.getInstance().getHistoryDeadline()));
		
		allowCellCheck.setChecked(AppSettings.getInstance().isAllowCellnetDownload());

		updatingPushSwitch = true;
		setting_push_update_switch.setChecked(AppSettings.getInstance().isComicUpdateSwitch());
		updatingPushSwitch = false;

		// Recomputed on each resume, so the label matches the cache size at the moment the page
		// returns.
		cacheSizeText.setText(FileUtil.getCacheSize() + " MB");
	}

	/**
	 * Decides whether a separate SD card can hold downloads. It shows the current cache dir, then
	 * tries the same three folder candidates as saveDownloadDir against the SD root. noSdcard is
	 * set and the row shows the default label without an arrow when any of these holds: there is
	 * no SD path, no candidate can be created, or the result matches primary storage. noSdcard is
	 * only ever set to true, so once set it stays set for this fragment instance.
	 */
	private void checkDownloadDir() 
	{
		changeDownDirLayout.setVisibility(View.VISIBLE);
		
		downDirText.setText(AppUtils.getCacheDir(mainActivity2));
		
		String path = StorageUtils.getExternalSdCardPath(mainActivity2);
		if (TextUtils.isEmpty(path))
		{
			noSdcard = true;
			showDefaultDownloadDir();
			return;
		}

		String path0 = path;
		path = path + File.separator + "nornevo";
		
		File file = new File(path);

		if (!(file.exists() || file.mkdirs())) {

			/* 存储设置至/Android/data/net.nornevo.reader/下 */
			path =  path0 +  "/Android/data/net.nornevo.reader" + File.separator + "nornevo";
			file = new File(path);
			if (!(file.exists() || file.mkdirs())) {
				// This last candidate ignores the SD root, so it can succeed even when nothing on
				// the card is writable; the space comparison below then decides the outcome.
				path = "/mnt/sdcard" + File.separator + "nornevo";
				file = new File(path);
				if (!(file.exists() || file.mkdirs())) {
					noSdcard = true;
					showDefaultDownloadDir();
					return;
				}
			}
		}

		// 与内置存储空间大小相同, 视为同一存储
		File defaultParentFile = Environment.getExternalStorageDirectory();
		// Compares the folder's parent, e.g. "/storage/sdcard1" for "/storage/sdcard1/nornevo",
		// with primary external storage. Both total and usable space must match for the two to be
		// treated as the same storage.
		if (file.getParentFile().getTotalSpace() == defaultParentFile.getTotalSpace() && 
				file.getParentFile().getUsableSpace() == defaultParentFile.getUsableSpace())
		{
			noSdcard = true;
			showDefaultDownloadDir();
		}
	}

	/**
	 * INVISIBLE hides the arrow but keeps its layout space, so the row does not shift.
	 */
	private void showDefaultDownloadDir()
	{
		downDirTagText.setText(R.string.setting_down_directory);
		downDirArrow.setVisibility(View.INVISIBLE);
	}

	/**
	 * Repaints the three divide buttons from divideMode with the same styles onClick uses. An
	 * unknown mode falls to default and leaves whatever styling was already there.
	 */
	private void applyDivideMode()
	{
		switch(divideMode)
		{
		case 0:
			noDivideText.setBackgroundColor(0xFF5CACEE);
			noDivideText.setTextColor(0xFFFFFFFF);
			autoDivideText.setBackgroundResource(R.drawable.layout_border);
			autoDivideText.setTextColor(0xFF484848);
			forceDivideText.setBackgroundResource(R.drawable.layout_border);
			forceDivideText.setTextColor(0xFF484848);
			break;
		case 1:
			autoDivideText.setBackgroundColor(0xFF5CACEE);
			autoDivideText.setTextColor(0xFFFFFFFF);
			noDivideText.setBackgroundResource(R.drawable.layout_border);
			noDivideText.setTextColor(0xFF484848);
			forceDivideText.setBackgroundResource(R.drawable.layout_border);
			forceDivideText.setTextColor(0xFF484848);
			break;
		case 2:
			forceDivideText.setBackgroundColor(0xFF5CACEE);
			forceDivideText.setTextColor(0xFFFFFFFF);
			autoDivideText.setBackgroundResource(R.drawable.layout_border);
			autoDivideText.setTextColor(0xFF484848);
			noDivideText.setBackgroundResource(R.drawable.layout_border);
			noDivideText.setTextColor(0xFF484848);
			break;
		default:
			break;
		}
	}

	/**
	 * For 0 the right button gets the highlight and for 1 the left one. Any other value leaves
	 * both buttons unchanged.
	 */
	private void applySlideDirection()
	{
		switch(slideDirection)
		{
		case 0:
			slideRightText.setBackgroundColor(0xFF5CACEE);
			slideRightText.setTextColor(0xFFFFFFFF);
			slideLeftText.setBackgroundResource(R.drawable.layout_border);
			slideLeftText.setTextColor(0xFF484848);
			break;
		case 1:
			slideLeftText.setBackgroundColor(0xFF5CACEE);
			slideLeftText.setTextColor(0xFFFFFFFF);
			slideRightText.setBackgroundResource(R.drawable.layout_border);
			slideRightText.setTextColor(0xFF484848);
			break;
		default:
			break;
		}
	}

	/**
	 * Keyed by the cached backgroundMode. Unknown values fall to default and repaint nothing.
	 */
	private void applyBackgroundMode()
	{
		switch (backgroundMode)
		{
		case 0:
			whiteText.setBackgroundColor(0xFF5CACEE);
			whiteText.setTextColor(0xFFFFFFFF);

			blackText.setBackgroundResource(R.drawable.layout_border);
			blackText.setTextColor(0xFF484848);

			grayText.setBackgroundResource(R.drawable.layout_border);
			grayText.setTextColor(0xFF484848);
			break;
		case 1:
			blackText.setBackgroundColor(0xFF5CACEE);
			blackText.setTextColor(0xFFFFFFFF);

			whiteText.setBackgroundResource(R.drawable.layout_border);
			whiteText.setTextColor(0xFF484848);

			grayText.setBackgroundResource(R.drawable.layout_border);
			grayText.setTextColor(0xFF484848);
			break;
		case 2:
			grayText.setBackgroundColor(0xFF5CACEE);
			grayText.setTextColor(0xFFFFFFFF);

			whiteText.setBackgroundResource(R.drawable.layout_border);
			whiteText.setTextColor(0xFF484848);

			blackText.setBackgroundResource(R.drawable.layout_border);
			blackText.setTextColor(0xFF484848);
			break;
		default:
			break;
		}
	}

	/**
	 * Without a usable SD card, only an explanatory tip is shown. Otherwise the choice dialog
	 * opens only when DownloadTaskDao reports neither running tasks nor downloaded progress; if
	 * either exists, a tip saying a comic is downloading appears instead.
	 */
	private void changeDownloadDir() 
	{
		if (noSdcard)
		{
			DialogUtils2.showSimpleNetworkTip(
					mainActivity2, 
					getString(R.string.app_name), 
					getString(R.string.setting_download_no_sdcard));
		}
		else
		{
			if(!mainActivity2.isFinishing())
			{
				if (!DownloadTaskDao.hasDowningTasks(mainActivity2) 
						&& !DownloadTaskDao.hasDownloadedProgress(mainActivity2))
				{
					// Preselects the SD entry unless the stored sdcard_type is "inner". A missing
					// key defaults to "inner", which gives index 0.
					int index = ComicKongApp.getInstance().getString2("sdcard_type", "inner").equalsIgnoreCase("inner") ? 0 : 1;
					DialogUtils2.showDownloadDirChoice(mainActivity2, index, new DialogUtils2.DirChoiceListener() {
						@Override
						public void onDirChosen(int choice) {
							String path = null;
							// sdcard_type is written before saveDownloadDir runs, so it records
							// the choice even when the folder then fails. Any choice other than 0
							// or 1 passes a null path, which saveDownloadDir reports as a failure.
							switch (choice) {
								case 0:
									if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
										path = Environment.getExternalStorageDirectory().getAbsolutePath();
									ComicKongApp.getInstance().putString2("sdcard_type", "inner");
									break;
								case 1:
									path = StorageUtils.getExternalSdCardPath(mainActivity2);
									ComicKongApp.getInstance().putString2("sdcard_type", "outside");
									break;
								default:
									break;
							}
							saveDownloadDir(path);
						}
					});
				}
				else
				{
					DialogUtils2.showSimpleNetworkTip(mainActivity2, 
							getString(R.string.app_name), 
							getString(R.string.comic_is_downloading));
				}
			}
		}
	}

	@Override
	public boolean isBackEnabled() {
		return super.isBackEnabled();
	}

	@Override
	public Bundle buildArguments() {
		return null;
	}

	/**
	 * Runs when this page becomes the current one. It sets the host's title and clears its title
	 * flag.
	 */
	@Override
	public void onResumeFragment() {
		Logger2.debug(TAG, "onResumeFragment");
		mainActivity2.setTitle(R.string.slide_menu_setting);
		mainActivity2.setTitleFlag(false);
	}
}
