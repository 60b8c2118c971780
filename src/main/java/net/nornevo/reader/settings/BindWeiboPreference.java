/*
 * A settings row that is never saved and shows whether Weibo authorization is held. When tapped,
 * it either asks to cancel the binding or starts authorization. The two-argument constructor picks
 * the title once, from the result of weiboAuth.a(). onClick reads weiboAuth again, so its branch
 * follows the state at tap time, not at construction.
 */
package net.nornevo.reader.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.a.a.a.b_2;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;

public class BindWeiboPreference extends Preference {
  /**
   * Static, so every instance shares it, and each construction and each click overwrites it.
   */
  public static com.a.a.a.a_2 weiboAuth;

  Context context;

  private b_2 weiboApi;

  public BindWeiboPreference(Context context, AttributeSet attr) {
    super(context, attr);
    this.context = context;
    weiboApi = b_2.a("YOUR_WEIBO_APP_KEY", "http://b.example");
    weiboAuth = net.a.a.a.a.a_2.b(this.context);
    if (weiboAuth.a()) {
      ComicKongApp.log("BindWeiboPreference onBindView 1");
      setTitle(context.getResources().getString(R.string.weibo_auth_finished_prompt));
    }
    else{
      ComicKongApp.log("BindWeiboPreference onBindView 2");
      setTitle(context.getResources().getString(R.string.weibo_auth_prompt));
    }
  }

  /**
   * Unlike the two-argument constructor, this one stores the context and logs, but leaves the
   * title and weiboApi as they are.
   */
  public BindWeiboPreference(Context context, AttributeSet attr, int defStyle) {
    super(context, attr, defStyle);
    this.context = context;
    ComicKongApp.log("BindWeiboPreference BindWeiboPreference 3");
  }

  @Override
  public boolean isPersistent() {
    // Returning false stops the preference framework from saving a value for this key, so the
    // row's state comes only from weiboAuth.
    return false;
  }

  @Override
  protected void onBindView(View view) {
    super.onBindView(view);
    ComicKongApp.log("BindWeiboPreference onBindView ");
  }

  @Override
  protected void onClick() {
    super.onClick();
    ComicKongApp.log("BindWeiboPreference onClick ");
    weiboAuth = net.a.a.a.a.a_2.b(context);
    if (weiboAuth.a()) {
      new AlertDialog.Builder(context)
        .setTitle(R.string.cancel_bind_weibo)
        .setMessage(R.string.alert_msg_cancel_bind_weibo)
        .setPositiveButton(R.string.btn_ok, new ConfirmCancelListener(this))
        .setNegativeButton(R.string.btn_cancel, new KeepBindListener(this)).show();
    }
    else {
      weiboApi.a(context, new BindAuthListener(this));
    }
  }
}
