/*
 * Builds the about screen. Creating the view logs an analytics event, then bindViews wires two
 * links. Each link logs its own event and opens WeiboActivity with a "url" and a "title" extra.
 * bindViews also fills the version label and sets a fixed build label. The host activity's title
 * is set each time the fragment resumes.
 */
package net.nornevo.reader.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.File;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.CrashHandler;
import net.nornevo.reader.utils.FileUtil;

public class AboutUsActivity extends SavedFragment {

    private long lastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater,container,savedInstanceState);

        View rootView = inflater.inflate(R.layout.activity_about_us, container, false);
        bindViews(rootView);

        // This event uses the application instance and is sent once each time the view is created.
        MobclickAgent.onEvent(ComicKongApp.getInstance(), "aboutUs");

        return rootView;
    }

    private void bindViews(View root) {

        root.findViewById(R.id.btn_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickHomePageForAboutUsPage");

                // mainActivity is the hosting activity supplied by the base fragment. This link
                // takes its URL from a string resource, while the title extra is a fixed label.
                Intent i = new Intent(mainActivity, WeiboActivity.class);
                i.putExtra("url", getString(R.string.web_link));
                i.putExtra("title", "主页");
                startActivity(i);
            }
        });

        root.findViewById(R.id.lbl_weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickWeiboForAboutUsPage");

                // Unlike the home-page link, this URL is a fixed literal rather than a resource.
                Intent i = new Intent(mainActivity, WeiboActivity.class);
                i.putExtra("url", "http://weibo.example/app");
                i.putExtra("title", "微博");
                startActivity(i);
            }
        });

        // Looking up the version name can throw NameNotFoundException. In that case, or when the
        // name is empty, the version label keeps its layout text. Otherwise the name gets a "v"
        // prefix, so "1.2" shows as "v1.2".
        try {
            String version = AppUtils.getAppVersionName(ComicKongApp.getInstance());

            if (!TextUtils.isEmpty(version)) {
                ((TextView) root.findViewById(R.id.txt_version)).setText("v" + version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ((TextView)root.findViewById(R.id.txt_build)).setText("20160204173000");
    }

    private void exportDatabase() {
        try {
            final File dbFile = mainActivity.getDatabasePath("nornevo");
            String backupPath = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name);

            FileUtil.copyDirectory(dbFile.getParent(), backupPath);


            String report = CrashHandler.getInstance().buildCrashReport(null);
            String downDir = AppUtils.getCacheDir(mainActivity);
            long avail = new File(downDir).getUsableSpace();
            report += "downDir:" + downDir + ";getUsableSpace:" + Formatter.formatFileSize(mainActivity, avail);

            FileUtil.writeStringToFile(report, backupPath + File.separator + "nornevo.nornevo");


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Bundle buildArguments() {
        // This fragment passes no argument bundle.
        return null;
    }

    @Override
    public void onResumeFragment() {
        // The title is set on every resume, not only at creation, so it comes back whenever this
        // screen returns to the front.
        mainActivity.setTitle(R.string.about_us);
    }
}
