/*
 * Settings tab whose rows open the about page, a feedback email, the user-manual address,
 * recommended apps, and binding or unbinding of the weiboAccount. The account is read from
 * net.a.a.a.a.a_2.b in initViews and again on every onResume through refreshWeiboStatus. The
 * status row shows either a bind prompt or a finished prompt that includes weiboUserName, and
 * handler message 5001 redraws it with the current name. A popup menu from the top-right button
 * leads back to the main page or to bookmarks, and back must be pressed twice to exit.
 */
package net.nornevo.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.a.a.c;

import net.nornevo.reader.config.AppConfig;
import net.nornevo.reader.settings.AboutUsActivity;
import net.nornevo.reader.settings.RecomAppActivity;

public class MainTabSettings extends Activity {
	ImageButton moreButton;
	private PopupWindow popupMenu;
	private RelativeLayout recomLayout;
	RelativeLayout feedbackLayout;
	RelativeLayout aboutUsLayout;
	RelativeLayout shareLayout;
	ImageButton backButton;
	RelativeLayout userManualLayout;

	private Button mainPageButton;
	private Button bookmarkButton;

	TextView weiboStatusText;

	private com.a.a.a.b_2 weiboAuth;

	/**
	 * Public and static, so the account is shared across instances; it is replaced on setup, on
	 * every resume and on each binding toggle.
	 */
	public static com.a.a.a.a_2 weiboAccount;

	/**
	 * Starts empty, so the finished prompt shows whatever name is held when the text is set;
	 * message 5001 redraws it later.
	 */
	String weiboUserName = "";

	private long lastBackPressTime = 0;

	/**
	 * Builds the loader from the static weiboAccount. A null or empty uid skips the request, and a
	 * uid that is not a valid long throws NumberFormatException from parseLong.
	 */
	final void loadWeiboUserInfo(com.a.a.a.a_2 weiboToken, String weiboUid) {
		c loader = new c(weiboAccount);

		if (weiboUid != null && weiboUid.length() > 0) {
			loader.a(Long.parseLong(weiboUid), new UserInfoListener(this));
		}
	}

	private void initViews() {

		// The recommended-apps marker is shown only when AppConfig reports such apps.
		if (AppConfig.hasRecomApps) {
			showRecomIcon();
		}

		backButton = (ImageButton) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToMain();
			}
		});

		aboutUsLayout = (RelativeLayout) findViewById(R.id.lay_about_us);
		aboutUsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAboutUs();
			}
		});

		feedbackLayout = (RelativeLayout) findViewById(R.id.lay_feedback);
		feedbackLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});

		userManualLayout = (RelativeLayout) findViewById(R.id.lay_user_manual);
		userManualLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUserManual();
			}
		});

		shareLayout = (RelativeLayout) findViewById(R.id.lay_share);
		shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleWeiboBinding();
			}
		});

		recomLayout = (RelativeLayout) findViewById(R.id.lay_recom_page);
		recomLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRecomApps();
			}
		});

		weiboStatusText = (TextView) findViewById(R.id.txt_bind_weibo);
		// init the weibo accounts
		weiboAuth = com.a.a.a.b_2.a("YOUR_WEIBO_APP_KEY",
				"http://weibo-redirect.example");
		weiboAccount = net.a.a.a.a.a_2.b(getApplicationContext());
		// When a() is true the stored uid is used to ask for user info, and the text is set at
		// once with the current weiboUserName.
		if (weiboAccount.a()) {

			String weiboUid = net.a.a.a.a.a_2.c(this);
			loadWeiboUserInfo(weiboAccount, weiboUid);
			weiboStatusText.setText(getResources().getString(
					R.string.weibo_auth_finished_prompt, weiboUserName));
		} else {
			weiboStatusText.setText(getResources().getString(
					R.string.weibo_auth_prompt));
		}

		moreButton = (ImageButton) findViewById(R.id.btn_more);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu();
			}
		});

		initPopupMenu();
	}

	/**
	 * Starts the main activity and finishes this one, so settings is not left on the back stack.
	 */
	final void backToMain() {
		startActivity(new Intent(this, MainActivityV1.class));
		finish();
	}

	/**
	 * Repeats the account setup from initViews. It runs from onResume, so on first start it
	 * follows initViews, and a binding change made elsewhere shows when the user returns.
	 */
	private void refreshWeiboStatus() {

		weiboStatusText = (TextView) findViewById(R.id.txt_bind_weibo);
		// init the weibo accounts
		weiboAuth = com.a.a.a.b_2.a("YOUR_WEIBO_APP_KEY",
				"http://weibo-redirect.example");
		weiboAccount = net.a.a.a.a.a_2.b(getApplicationContext());
		if (weiboAccount.a()) {

			String weiboUid = net.a.a.a.a.a_2.c(this);
			loadWeiboUserInfo(weiboAccount, weiboUid);
			weiboStatusText.setText(getResources().getString(
					R.string.weibo_auth_finished_prompt, weiboUserName));
		} else {
			weiboStatusText.setText(getResources().getString(
					R.string.weibo_auth_prompt));
		}
	}

	protected void openRecomApps() {
		startActivity(new Intent(this, RecomAppActivity.class));
	}

	protected void toggleMenu() {
		if (popupMenu.isShowing()) {
			popupMenu.dismiss();
		} else {
			LinearLayout topRightButton = (LinearLayout) findViewById(R.id.top_lay_right);
			// Drops the menu 60 px left of the top-right layout.
			popupMenu.showAsDropDown(topRightButton, -60, 0);
		}
	}

	/**
	 * Re-reads the account before deciding. If a() is true, a confirmation dialog hands unbinding
	 * to CancelBindListener; otherwise weiboAuth starts binding with AuthDialogListener, so
	 * weiboAuth must already be set by initViews.
	 */
	protected void toggleWeiboBinding() {

		weiboAccount = net.a.a.a.a.a_2.b(getApplicationContext());
		if (weiboAccount.a()) {

			AlertDialog aDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.cancel_bind_weibo)
					.setMessage(R.string.alert_msg_cancel_bind_weibo)
					.setPositiveButton(R.string.btn_ok,
							new CancelBindListener(this))
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialoginterface, int i) {

								}
							}).show();
		} else {
			weiboAuth.a(this, new AuthDialogListener(this));
		}
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 5001 redraws the finished prompt with the current weiboUserName.
			switch (msg.what) {
			case 5001:
				weiboStatusText.setText(getResources().getString(
						R.string.weibo_auth_finished_prompt, weiboUserName));
				break;
			}
		}
	};

	protected void initPopupMenu() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupWindowLayout = inflater.inflate(R.layout.settings_pop_win_lay,
				null);

		popupMenu = new PopupWindow(popupWindowLayout,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupMenu.setFocusable(true);
		popupMenu.setOutsideTouchable(true);
		popupMenu.setBackgroundDrawable(new BitmapDrawable());
		popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {

			}
		});

		// bind event for main page button
		mainPageButton = (Button) popupWindowLayout
				.findViewById(R.id.btn_page_main);
		mainPageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backToMain();
			}
		});

		bookmarkButton = (Button) popupWindowLayout
				.findViewById(R.id.btn_page_bookmark);
		bookmarkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openBookmarksAndFinish();
			}
		});

	}

	/**
	 * Finishes after starting bookmarks, so back does not return to settings.
	 */
	protected void openBookmarksAndFinish() {
		Intent i = new Intent(this, BookMarkActivityV1.class);
		startActivity(i);
		finish();
	}

	/**
	 * Opens the user_manual_address string as a URI with ACTION_VIEW.
	 */
	protected void openUserManual() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri contentUrl = Uri.parse(getResources().getString(
				R.string.user_manual_address));
		intent.setData(contentUrl);
		startActivity(intent);
	}

	protected void sendFeedback() {
		String email = getResources().getString(R.string.feedback_address);
		String subject = getResources().getString(R.string.opinion_feedback);
		String bodyText = getResources().getString(R.string.feedback_txt);

		// Prefills recipient, subject and body from string resources; the recipient must be an
		// array for EXTRA_EMAIL, and a chooser lets the user pick the app.
		Intent data = new Intent(Intent.ACTION_SEND);
		data.setType("plain/text");
		data.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		data.putExtra(Intent.EXTRA_SUBJECT, subject);
		data.putExtra(Intent.EXTRA_TEXT, bodyText);
		startActivity(Intent.createChooser(data, "发送邮件..."));

	}

	protected void openAboutUs() {
		startActivity(new Intent(this, AboutUsActivity.class));
	}

	/**
	 * Shows the recommended-apps marker; hideRecomIcon hides it again.
	 */
	public void showRecomIcon() {
		Log.d("gkd", "will addRecomAppIcon");
		ImageView recomIcon = (ImageView) findViewById(R.id.recom_icon);
		recomIcon.setVisibility(View.VISIBLE);
	}

	public void hideRecomIcon() {
		ImageView recomIcon = (ImageView) findViewById(R.id.recom_icon);
		recomIcon.setVisibility(View.GONE);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ComicKongApp.log("BindWeiboPreference onCreate ");

		setContentView(R.layout.main_tab_settings);

		initViews();
	}

	/**
	 * Same double-back rule as the local tab: a second back key-down within 2000 ms finishes and
	 * ends the process, and otherwise a toast is shown and the time is reset.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		ComicKongApp.log("BindWeiboPreference" + "in onKeyDown");

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (System.currentTimeMillis() - lastBackPressTime > 2000) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.toast_double_back),
							Toast.LENGTH_SHORT).show();
					lastBackPressTime = System.currentTimeMillis();
				} else {
					this.finish();
					System.exit(0);
				}
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		com.umeng.a.a_2.a(this);
	}

	@Override
	public void onResume() {
		ComicKongApp.log("BindWeiboPreference onResume ");

		// The account status is refreshed before super.onResume so the row is current whenever the
		// screen returns.
		refreshWeiboStatus();
		super.onResume();
		com.umeng.a.a_2.b(this);
	}
}
