/*
 * Entry screen of the passcode settings, with one label that turns the passcode on or off and one
 * that opens the change screen. The toggle label's text, chosen by whether AppSettings holds a
 * passcode, decides which page a click opens. updateLabels runs on every resume, so the labels
 * reflect changes made by the pages this screen opens.
 */
package net.nornevo.reader.pwd;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.utils.AppSettings;

public class PasscodeSettingsFragment extends PasscodeBaseFragment implements View.OnClickListener {

    private TextView switchPasscodeLabel;//切换开关按钮，开关密码
    private TextView changePasscodeLabel;//修改密码

    @Override
    public Bundle buildArguments() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.activity_pwd_lock, container, false);
        bindViews(view);

        return view;
    }

    private void bindViews(View rootView) {
        switchPasscodeLabel = (TextView) rootView.findViewById(R.id.lbl_switch_passcode);
        switchPasscodeLabel.setOnClickListener(this);

        changePasscodeLabel = (TextView) rootView.findViewById(R.id.lbl_change_passcode);
        changePasscodeLabel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == switchPasscodeLabel) {
            // The branch compares the shown text with the turn-on string, so it depends on
            // updateLabels having run; e.g. with no stored passcode the label reads
            // turn_passcode_on and a click opens PWDON.
            if (getString(R.string.turn_passcode_on).equals(switchPasscodeLabel.getText().toString())) {//开启密码
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickOpenPassword");
                mainActivity.addPage(PageType.PWDON.getCode(), (Bundle) null);
            } else {//关闭密码
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickCancelPassword");
                mainActivity.addPage(PageType.PWDOFF.getCode(), (Bundle) null);
            }
        } else if (view == changePasscodeLabel) {
            mainActivity.addPage(PageType.PWDMODIFY.getCode(), (Bundle) null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs again on return from each page opened in onClick, picking up a passcode that was
        // just set or cleared.
        updateLabels();
    }

    private void updateLabels() {
        if (TextUtils.isEmpty(AppSettings.getInstance().getLockPassword())) {//之前未开启密码
            switchPasscodeLabel.setText(R.string.turn_passcode_on);

            // The change label stays disabled while no passcode is stored.
            changePasscodeLabel.setEnabled(false);
        } else {
            switchPasscodeLabel.setText(R.string.turn_passcode_off);

            changePasscodeLabel.setEnabled(true);
        }
    }
}
