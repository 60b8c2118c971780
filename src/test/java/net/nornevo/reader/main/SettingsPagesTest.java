/*
 * Tests the settings tab, drawer position 5, under Robolectric. openSettings builds MainActivity
 * and opens the tab, and idle advances the main looper by 300 ms of virtual time so posted work
 * and short delays run. enter puts a whole passcode into the field at once. The tests cover the
 * reader background kept in AppSettings and shown in the button colours, setting, changing and
 * turning off the passcode, and log upload. With a log present, the test runs the AWS
 * TransferService the app starts and reads the object back from the S3 URL; without one, nothing
 * changes and no service starts.
 */
package net.nornevo.reader.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.net.URL;
import java.time.Duration;

import net.nornevo.reader.R;
import net.nornevo.reader.api.ApiTestSupport;
import net.nornevo.reader.pwd.PasscodeSettingsFragment;
import net.nornevo.reader.ui.LogUploadDialog;
import net.nornevo.reader.utils.AppSettings;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.S3Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;


/**
 * The settings tab from the drawer: a reader option kept and shown again, the passcode set,
 * changed and turned off, and the log upload reaching the stub's S3 store, or leaving the dialog as
 * it was when the download folder holds no log.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest extends ApiTestSupport {

    /**
     * Only virtual time moves here, with no real sleep. The upload test sleeps on its own as well.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static MainActivity openSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Position 5 is settings.
        tab(activity, 5);
        assertTrue(activity.getCurrentFragment() instanceof SettingsFragment);
        return activity;
    }

    private static void tab(MainActivity activity, int position) {
        ((GridView) activity.findViewById(R.id.fragment_menu_gridView)).performItemClick(null, position, position);
        idle();
    }

    /**
     * Setting the whole string at once fires the page's text handling, just as typing the last
     * digit would.
     */
    private static void enter(MainActivity activity, String digits) {
        ((TextView) activity.findViewById(R.id.txt_pwd)).setText(digits);
        idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void readerBackgroundIsKeptAndShownAfterReopening() {
        MainActivity activity = openSettings();
        activity.findViewById(R.id.setting_reader).performClick();
        activity.findViewById(R.id.setting_reader_black).performClick();
        // Choosing the black background stores 1.
        assertEquals(1, AppSettings.getInstance().getReaderBackground());

        // Switching to history and back rebuilds the settings page, so the colours below come from
        // the stored value.
        tab(activity, 3);
        tab(activity, 5);
        // The chosen option shows white text, and the other shows dark grey 0xFF484848.
        assertEquals(0xFFFFFFFF, ((TextView) activity.findViewById(R.id.setting_reader_black)).getCurrentTextColor());
        assertEquals(0xFF484848, ((TextView) activity.findViewById(R.id.setting_reader_white)).getCurrentTextColor());
    }

    @Test
    public void passcodeIsSetChangedAndTurnedOff() {
        MainActivity activity = openSettings();
        activity.findViewById(R.id.lay_setting_pwd).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof PasscodeSettingsFragment);
        // Changing the passcode is disabled while none is set.
        assertFalse(activity.findViewById(R.id.lbl_change_passcode).isEnabled());

        activity.findViewById(R.id.lbl_switch_passcode).performClick();
        idle();
        // The new code is entered twice to confirm it.
        enter(activity, "1234");
        enter(activity, "1234");
        assertEquals("1234", AppSettings.getInstance().getLockPassword());
        assertEquals(activity.getString(R.string.turn_passcode_off), text(activity, R.id.lbl_switch_passcode));

        activity.findViewById(R.id.lbl_change_passcode).performClick();
        idle();
        // Changing takes the current code first, then the new one twice.
        enter(activity, "1234");
        enter(activity, "5678");
        enter(activity, "5678");
        assertEquals("5678", AppSettings.getInstance().getLockPassword());

        activity.findViewById(R.id.lbl_switch_passcode).performClick();
        idle();
        // Turning the passcode off asks for the current code, and then the stored passcode becomes
        // the empty string.
        enter(activity, "5678");
        assertEquals("", AppSettings.getInstance().getLockPassword());
        assertEquals(activity.getString(R.string.turn_passcode_on), text(activity, R.id.lbl_switch_passcode));
    }

    @Test
    public void logUploadPutsTheZipIntoTheS3Store() throws Exception {
        // a phone's external storage, holding the log the app's logger writes there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage marked as mounted, the log goes in the log folder under the app's cache
        // directory. The mkdirs assertion makes sure the folder is new.
        File logs = new File(AppUtils.getCacheDir(RuntimeEnvironment.getApplication()), "log");
        assertTrue(logs.mkdirs());
        Files.write(new File(logs, "log_comic.html").toPath(), "<html>INFO reader started</html>".getBytes("UTF-8"));
        MainActivity activity = openSettings();
        activity.findViewById(R.id.lay_log_upload).performClick();
        idle();
        // The dialog is found by the tag "UploadDialog" that the page adds it with.
        LogUploadDialog upload = (LogUploadDialog) activity.getSupportFragmentManager().findFragmentByTag("UploadDialog");
        Dialog dialog = upload.getDialog();
        dialog.findViewById(R.id.dialog_button_ok).performClick();

        // the SDK starts its TransferService; the test runs the service the manifest declares for it, as Android would
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Resolves the intent against the manifest so the test runs the service Android would
        // pick.
        ResolveInfo declared = activity.getPackageManager().resolveService(start, 0);
        assertEquals(TransferService.class.getName(), declared.serviceInfo.name);
        Robolectric.buildService(TransferService.class, start).create().startCommand(0, 1);
        TextView state = (TextView) dialog.findViewById(R.id.textView_state_msg);
        // Polls up to 100 rounds, 50 ms sleep plus idle each, until the status reads "upload
        // succeeded". Each round lets the transfer's callbacks reach the dialog.
        for (int i = 0; i < 100 && !"状态：上传成功".equals(state.getText().toString()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("状态：上传成功", state.getText().toString());

        // Looks up the transfer by the dialog's request id to learn the object key, then reads
        // that key from the bucket path on the test server.
        String key = S3Helper.getTransferUtility(activity).getTransferById(upload.uploadRequestId).getKey();
        try (InputStream in = new URL(server.s3BaseUrl() + "/nornevo/diagnostic-report/android/" + key).openStream()) {
            // A zip file starts with the bytes 'P' 'K'.
            assertEquals('P', in.read()); // a zip
            assertEquals('K', in.read());
        }
    }

    @Test
    public void logUploadWithNoLogFolderLeavesTheDialogAsItWas() throws Exception {
        // The download folder is set to a new temporary directory with no log folder in it.
        File downloads = Files.createTempDirectory("downloads").toFile(); // 下载目录 with no log/ in it
        AppSettings.getInstance().setDownloadDir(downloads.getAbsolutePath());
        MainActivity activity = openSettings();
        activity.findViewById(R.id.lay_log_upload).performClick();
        idle();
        Dialog dialog = ((LogUploadDialog) activity.getSupportFragmentManager().findFragmentByTag("UploadDialog")).getDialog();
        TextView state = (TextView) dialog.findViewById(R.id.textView_state_msg);
        // Keeps the status text from before the OK click to compare against afterwards.
        String before = state.getText().toString();
        dialog.findViewById(R.id.dialog_button_ok).performClick();
        idle();
        assertEquals(before, state.getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_button_ok).getVisibility());
        // No service start was requested, so no upload began.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
