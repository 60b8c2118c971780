/*
 * Layout-based settings screen with rows for about, feedback, user manual, share and Weibo
 * binding, plus a dropdown linking to the main and bookmark pages. onCreate inflates the layout
 * and runs initViews. initViews clears the WebView cache directory, gives each row a listener
 * object that holds this activity, and builds the popup. onResume calls refreshWeiboStatus, so the
 * Weibo label is recomputed at creation and each time the screen resumes. Those listeners call
 * back into the protected and package-level methods here, and the static weiboAuth is reassigned
 * on every refresh or toggle.
 */
package net.nornevo.reader.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CacheManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.a.a.b_2;

import java.io.File;

import net.nornevo.reader.BookMarkActivityV1;
import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.MainActivityV1;
import net.nornevo.reader.R;

public class NornevoSettingsActivity extends Activity {
  /**
   * Static, so it outlives any one activity instance and holds the value from the latest refresh
   * or toggle.
   */
  public static com.a.a.a.a_2 weiboAuth;
  ImageButton backButton;
  RelativeLayout aboutUsLayout;
  RelativeLayout shareLayout;
  RelativeLayout feedbackLayout;
  RelativeLayout userManualLayout;
  ImageButton moreButton;
  private PopupWindow morePopup;
  private Button mainPageButton;
  private Button bookmarkButton;

  private b_2 weiboSdk;

  TextView weiboStatusText;
  /**
   * Substituted into the bound-state prompt. It starts empty, so a prompt set right after
   * loadWeiboUser uses whatever value the field holds at that moment.
   */
  String weiboUserName = "";

  Handler handler = new ActivityHandler(this);

  /**
   * Requests the user by numeric id only when uid is non-null and non-empty; WeiboUserCallback
   * holds this activity. A uid that is not a number makes Long.parseLong throw
   * NumberFormatException.
   */
  final void loadWeiboUser(com.a.a.a.a_2 token, String uid) {
    com.a.a.a.a.c userLoader = new com.a.a.a.a.c(weiboAuth);
    if (uid != null && uid.length() > 0)
      userLoader.a(Long.parseLong(uid), new WeiboUserCallback(this));
  }

  private void initViews() {
    // Each listed entry is deleted before the directory itself, because File.delete removes a
    // directory only when it is empty.
    File cacheBaseDir = CacheManager.getCacheFileBaseDir();
    if (cacheBaseDir != null && cacheBaseDir.exists()
        && cacheBaseDir.isDirectory()) {
      File[] filelist = cacheBaseDir.listFiles();
      for (File f : filelist) {
        f.delete();
      }
      cacheBaseDir.delete();
    }

    backButton = (ImageButton) findViewById(R.id.btn_back);
    backButton.setOnClickListener(new SettingsBackListener(this));
    aboutUsLayout = (RelativeLayout) findViewById(R.id.lay_about_us);
    aboutUsLayout.setOnClickListener(new AboutUsClickListener(this));
    feedbackLayout = (RelativeLayout) findViewById(R.id.lay_feedback);
    feedbackLayout.setOnClickListener(new FeedbackClickListener(this));
    userManualLayout = (RelativeLayout) findViewById(R.id.lay_user_manual);
    userManualLayout.setOnClickListener(new UserManualClickListener(this));
    shareLayout = (RelativeLayout) findViewById(R.id.lay_share);
    shareLayout.setOnClickListener(new ShareClickListener(this));
    weiboStatusText = (TextView) findViewById(R.id.txt_bind_weibo);
    // refreshWeiboStatus repeats this setup and the label branch below, so onResume can update the
    // label again.
    weiboSdk = b_2.a("YOUR_WEIBO_APP_KEY", "http://b.example");
    weiboAuth = net.a.a.a.a.a_2
      .b(this.getApplicationContext());
    // When a() is true, the stored uid is used to request the user and the finished prompt is
    // formatted with weiboUserName. Otherwise the plain authorization prompt is shown.
    if (weiboAuth.a()) {
      String uid = net.a.a.a.a.a_2.c(this);
      loadWeiboUser(weiboAuth, uid);
      weiboStatusText.setText(getResources().getString(
          R.string.weibo_auth_finished_prompt, weiboUserName));
    } else {
      weiboStatusText.setText(getResources().getString(
          R.string.weibo_auth_prompt));
    }

    moreButton = (ImageButton) findViewById(R.id.btn_more);
    moreButton.setOnClickListener(new MoreClickListener(this));
    // Builds the single popup instance that toggleMorePopup later shows or dismisses.
    initPopupWindow();
  }

  /**
   * Finishing after starting the main page takes settings off the back stack, so back from the
   * main page does not return here.
   */
  final void openMainPage(){
    Intent it = new Intent(this, MainActivityV1.class);
    startActivity(it);
    this.finish();
  }

  /**
   * Looks up the label again and rebuilds the SDK object and the authorization on each resume, so
   * a binding made or cancelled since creation appears when the screen returns.
   */
  private void refreshWeiboStatus() {
    weiboStatusText = (TextView) findViewById(R.id.txt_bind_weibo);
    weiboSdk = b_2.a("YOUR_WEIBO_APP_KEY", "http://b.example");
    weiboAuth = net.a.a.a.a.a_2.b(this
        .getApplicationContext());
    if (weiboAuth.a()) {
      String uid = net.a.a.a.a.a_2.c(this);
      loadWeiboUser(weiboAuth, uid);
      weiboStatusText.setText(getResources().getString(
          R.string.weibo_auth_finished_prompt, weiboUserName));
    } else {
      weiboStatusText.setText(getResources().getString(
          R.string.weibo_auth_prompt));
    }
  }

  /**
   * If the popup is showing, it is dismissed. Otherwise it drops down below the right title area,
   * shifted 60 pixels left. Because it is focusable and outside-touchable, a tap outside also
   * closes it.
   */
  protected void toggleMorePopup() {
    if (morePopup.isShowing()) {
      morePopup.dismiss();
    } else {
      LinearLayout topLayout = (LinearLayout) findViewById(R.id.top_lay_right);
      morePopup.showAsDropDown(topLayout, -60, 0);
    }
  }

   /**
    * Reads the authorization again on each call so the branch follows the current state. If a() is
    * true, a confirm dialog opens whose two buttons report through listeners holding this
    * activity. If false, weiboSdk starts authorization.
    */
   protected void toggleWeiboBinding() {
    weiboAuth = net.a.a.a.a.a_2.b(this
        .getApplicationContext());
    if (weiboAuth.a()) {
      new AlertDialog.Builder(this).setTitle(R.string.cancel_bind_weibo)
          .setMessage(R.string.alert_msg_cancel_bind_weibo)
          .setPositiveButton(R.string.btn_ok, new SettingsConfirmCancelListener(this))
          .setNegativeButton(R.string.btn_cancel, new SettingsKeepBindListener(this))
          .show();
    } else {
      weiboSdk.a(this, new SettingsBindAuthListener(this));
    }
  }

  protected void initPopupWindow() {
    LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
    View view = inflater.inflate(R.layout.settings_pop_win_lay, null);
    // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the popup takes the size of its inflated
    // content in both directions.
    morePopup = new PopupWindow(view, -2, -2);
    morePopup.setFocusable(true);
    morePopup.setOutsideTouchable(true);
    // A non-null background drawable lets setOutsideTouchable dismiss the popup on an outside tap
    // on older platform versions.
    morePopup.setBackgroundDrawable(new BitmapDrawable());
    morePopup.setOnDismissListener(new PopupDismissListener(this));
    mainPageButton = (Button) view.findViewById(R.id.btn_page_main);
    mainPageButton.setOnClickListener(new MainPageClickListener(this));
    bookmarkButton = (Button) view.findViewById(R.id.btn_page_bookmark);
    bookmarkButton.setOnClickListener(new BookmarkClickListener(this));
  }

  /**
   * Like openMainPage, finishes this activity so bookmarks replace settings instead of stacking on
   * top of it.
   */
  protected void openBookmarks(){
    Intent it = new Intent(this, BookMarkActivityV1.class);
    startActivity(it);
    this.finish();
  }

  /**
   * Opens the manual address from resources with the ACTION_VIEW action, letting the system choose
   * the app. If no app handles it, startActivity throws ActivityNotFoundException.
   */
  protected void openUserManual() {
    Intent it = new Intent();
    it.setAction("android.intent.action.VIEW");
    Uri content_url = Uri.parse(getResources().getString(
        R.string.user_manual_address));
    it.setData(content_url);
    startActivity(it);
  }

  /**
   * EXTRA_EMAIL takes a String array, so the single feedback address is wrapped in one. The
   * chooser lets the user pick the sending app.
   */
  protected void sendFeedback() {
    String sendTo = getResources().getString(R.string.feedback_address);
    String subject = getResources().getString(R.string.opinion_feedback);
    String content = getResources().getString(R.string.feedback_txt);
    Intent it = new Intent(android.content.Intent.ACTION_SEND);
    it.setType("plain/text");
    it.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { sendTo });
    it.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    it.putExtra(android.content.Intent.EXTRA_TEXT, content);
    startActivity(Intent.createChooser(it, "发送邮件..."));
  }

  protected void openAboutUs() {
    Intent it = new Intent(this, AboutUsActivity.class);
    startActivity(it);
  }

  @Override
  public void onCreate(Bundle arg0) {
    super.onCreate(arg0);
    ComicKongApp.log("BindWeiboPreference onCreate ");
    setContentView(R.layout.nornevo_settings);
    initViews();
  }

  @Override
  public void onResume() {
    ComicKongApp.log("BindWeiboPreference onResume ");
    // Runs before super.onResume, so the label is updated every time the activity comes back, not
    // only after onCreate.
    refreshWeiboStatus();
    super.onResume();
  }

}
