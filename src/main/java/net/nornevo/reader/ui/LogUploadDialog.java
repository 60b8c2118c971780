/*
 * Zips the app's log folder and uploads it to S3 from a dialog, then shows the transfer's file
 * size, progress and state in the dialog's views. Button clicks call startUpload. It posts the
 * file size and an initial WAITING state to messageHandler, then attaches an UploadListener that
 * turns S3 transfer callbacks into messages for the same handler. handleMessage switches between
 * three button layouts: the start/retry row, the in-progress cancel row and the completion row.
 * startUpload stores transferUtility and uploadRequestId so the in-progress cancel button can stop
 * the latest transfer. Old zip files are deleted only after a COMPLETED state.
 */
package net.nornevo.reader.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Logger2;
import net.nornevo.reader.utils.S3Helper;

public class LogUploadDialog extends DialogFragment {

    /** Handler消息类型：状态变化、进度、文件大小、错误 **/
    public static final int MSG_STATE_CHANGED = 1, MSG_PROGRESS = 2, MSG_FILE_SIZE = 3, MSG_ERROR = 4;
    private Button okButton, cancelButton, retryButton, cancelInProgressButton, okCompletedButton;
    private LineProgressBar progressBar;
    private TransferUtility transferUtility;

    /**
     * -1 means no upload has started yet, and the in-progress cancel click does nothing then. Each
     * startUpload overwrites it, so cancel targets only the newest transfer.
     */
    public int uploadRequestId = -1; // 上传事务ID

    private TextView fileSizeText, stateText; // 日志文件大小、状态文本

    private LinearLayout buttonLayout; // 可重试状态按钮布局
    private RelativeLayout completedLayout; // 上传成功按钮布局
    private RelativeLayout cancelLayout; // 取消中1个按钮布局

    public static final int MSG_ENABLE_CANCEL = 10; // 取消可使能消息

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No title and a transparent window background. Outside taps are ignored, so only the
        // dialog's own buttons close it.
        getDialog().requestWindowFeature(STYLE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));// 去掉外观上的黑边
        getDialog().setCanceledOnTouchOutside(false);
        View v = inflater.inflate(R.layout.dialog_progress, container);

        fileSizeText = (TextView) v.findViewById(R.id.textView_filesize_msg);
        stateText = (TextView) v.findViewById(R.id.textView_state_msg);
        buttonLayout = (LinearLayout) v.findViewById(R.id.llay_button);
        completedLayout = (RelativeLayout) v.findViewById(R.id.llay_button_completed);
        cancelLayout = (RelativeLayout) v.findViewById(R.id.llay_button_cancel);
        okButton = (Button) v.findViewById(R.id.dialog_button_ok);
        cancelButton = (Button) v.findViewById(R.id.dialog_button_cancel);

        // This button only closes the dialog. Stopping a running transfer is the job of
        // cancelInProgressButton.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                getDialog().dismiss();
            }
        });

        // Start and retry both call startUpload, which builds a fresh zip each time.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startUpload();
            }
        });

        cancelInProgressButton = (Button) v.findViewById(R.id.dialog_button_cancel_in_progress);
        cancelInProgressButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Logger2.e("liangchen", "requestId=" + uploadRequestId);
                // Cancelling is only possible once startUpload has stored both fields. The
                // resulting CANCELED state comes back through UploadListener and brings back the
                // start row.
                if (transferUtility != null && uploadRequestId != -1) {
                    transferUtility.cancel(uploadRequestId);
                }
            }
        });

        retryButton = (Button) v.findViewById(R.id.dialog_button_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startUpload();
            }
        });

        okCompletedButton = (Button) v.findViewById(R.id.dialog_button_ok_completed);
        okCompletedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                getDialog().dismiss();
            }
        });

        progressBar = (LineProgressBar) v.findViewById(R.id.dialog_line_progress);
        // The bar starts empty. Later values arrive as MSG_PROGRESS percentages.
        progressBar.setProgress(0.0F);
        return v;
    }
    
    /**
     * 删除旧日志
     */
    private void deleteOldLogZips() {
        // 删除旧日志
        String dirPath = AppUtils.getCacheDir(ComicKongApp.getInstance());
        // Deletes files in <cache>/log/ whose names contain ".zip". It returns without doing
        // anything if either folder is missing or if no file matches.
        File dir = new File(dirPath);
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }

        String logDir = dirPath + "/log/";
        File diagnosticDir = new File(logDir);
        if (diagnosticDir == null || !diagnosticDir.exists() || !diagnosticDir.isDirectory()) {
            return;
        }
        // 删除所有zip文件
        File[] files = diagnosticDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                // This is a substring match, so a name like "a.zip.bak" also matches.
                return file.getName().contains(".zip");
            }
        });

        if (files == null || files.length <= 0) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            Logger2.e("liangchen", "delete file name=" + files[i].getName());
            // A file that cannot be deleted stays in place, and the loop moves on to the next one.
            files[i].delete();
        }

    }

    /**
     * Handler() binds to the looper of the thread that constructs this fragment. Messages sent
     * here are handled on that thread, which is where the views are touched.
     */
    public Handler messageHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {

            if (msg.what == MSG_STATE_CHANGED) {
                TransferState state = (TransferState) msg.obj;
                if (state == TransferState.COMPLETED) {
                    // 上传完成
                    stateText.setText("状态：上传成功");
                    buttonLayout.setVisibility(View.GONE);
                    cancelLayout.setVisibility(View.GONE);
                    completedLayout.setVisibility(View.VISIBLE);
                    // Zips are cleared only after success. A failed, paused or canceled upload
                    // leaves them for the next attempt.
                    deleteOldLogZips();
                } else if (state == TransferState.FAILED) {
                    // 上传失败
                    stateText.setText("状态：上传失败，请重试");
                    showRetryButtons();
                } else if (state == TransferState.WAITING) {
                    stateText.setText("状态：上传中...");
                    buttonLayout.setVisibility(View.GONE);
                    cancelLayout.setVisibility(View.VISIBLE);
                    // The cancel button is enabled 2 s after each WAITING state via
                    // enableCancelRunnable. showUploadingButtons turns it off again after a
                    // cancel.
                    messageHandler.postDelayed(enableCancelRunnable, 2 * 1000);
                } else if (state == TransferState.CANCELED) {
                    stateText.setText("状态：上传被取消");
                    // After a cancel the start row comes back and the cancel button is disabled,
                    // so a new upload begins again from okButton.
                    showUploadingButtons();
                } else if (state == TransferState.PAUSED) {
                    stateText.setText("状态：上传意外暂停");
                    showRetryButtons();
                }
            } else if (msg.what == MSG_PROGRESS) {
                // obj must be a Float, as sent by onProgressChanged. Any other type fails the
                // cast.
                float progress = (Float) msg.obj;
                progressBar.setProgress(progress);
            } else if (msg.what == MSG_FILE_SIZE) {
                FileSizeInfo info = (FileSizeInfo) msg.obj;
                // For example, this shows "日志文件大小:0.12MB" for a file of 123456 bytes.
                fileSizeText.setText("日志文件大小:" + info.size + info.unit);
            } else if (msg.what == MSG_ERROR) {
                stateText.setText("状态：上传发生错误，请重试");
                showRetryButtons();
            } else if (msg.what == MSG_ENABLE_CANCEL) {
                cancelInProgressButton.setEnabled(true);
            }
        }
    };

    private Runnable enableCancelRunnable = new Runnable() {

        public void run() {
            // The runnable only posts a message, so the button is enabled inside handleMessage
            // like every other view change.
            messageHandler.sendEmptyMessage(MSG_ENABLE_CANCEL);
        }
    };

    /**
     * 显示可重试状态按钮
     */
    public void showRetryButtons() {
        // Swaps okButton for retryButton in the first row and hides the cancel row. The cancel
        // button's enabled state is left as it is.
        cancelLayout.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * 显示开始上传按钮（上传中的取消按钮不可用）
     */
    public void showUploadingButtons() {
        // Shows okButton in place of retryButton and disables the cancel button until the next
        // WAITING state enables it.
        cancelLayout.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        cancelInProgressButton.setEnabled(false);
    }

    public void startUpload() {
        // Fetched on every start and kept in a field for the in-progress cancel click.
        transferUtility = S3Helper.getTransferUtility(ComicKongApp.getInstance());

        String dirPath = AppUtils.getCacheDir(ComicKongApp.getInstance());
        /** 上传之前检查log目录是否存在 **/
        File file = new File(dirPath);
        // Only the base cache folder is checked here. A missing or empty log folder is handled by
        // the null-path check on the zip below.
        if (file == null || !file.exists() || !file.isDirectory()) {
            Logger2.e("liangchen", "日志目录不存在");
            return;
        }

        // A null path counts as "no zip", and the dialog stays as it is.
        String filePath = FileUtil.createDiagnosticZip(dirPath + "/log/");
        File zipFile = filePath == null ? null : new File(filePath);
        if (zipFile == null || !zipFile.exists() || !zipFile.isFile()) {
            Logger2.e("liangchen", "日志不存在");
            return;
        }

        // An empty zip is neither uploaded nor reported, so the dialog state does not change.
        if (zipFile.length() > 0) {
            // 设置日志文件size显示
            android.os.Message msg = android.os.Message.obtain();
            msg.what = MSG_FILE_SIZE;

            FileSizeInfo info = new FileSizeInfo();

            // The size is in kilobytes using a 1000 divisor, and from 50 KB up it is shown in MB.
            // For example, 123456 bytes gives 123.456, which becomes "0.12" MB, while 20000 bytes
            // gives "20.00" KB.
            double size = zipFile.length() / 1000.0d;

            if (size >= 50) {
                DecimalFormat df = new DecimalFormat("0.00");
                info.size = df.format(size / 1000);
                info.unit = "MB";
            } else {
                DecimalFormat df = new DecimalFormat("0.00");
                info.size = df.format(size);
                info.unit = "KB";
            }
            msg.obj = info;
            messageHandler.sendMessage(msg);

            // The object key is the zip's name with every ".zip" replaced by ".diag", so
            // "logs.zip" becomes "logs.diag". The bucket path is fixed.
            TransferObserver observer = transferUtility.upload(
                    "nornevo/diagnostic-report/android",
                    zipFile.getName().replace(".zip", ".diag"),
                    zipFile);
            uploadRequestId = observer.getId(); // 上传事务ID
            android.os.Message message = android.os.Message.obtain();
            message.what = MSG_STATE_CHANGED;
            // WAITING is posted at once, so the dialog switches to the in-progress layout before
            // any listener callback arrives.
            message.obj = TransferState.WAITING;
            messageHandler.sendMessage(message);

            Logger2.e("liangchen", "state==" + observer.getState());
            observer.setTransferListener(new UploadListener());
        } else {
            Logger2.e("liangchen", "日志大小size为0");
        }
    }

    public class FileSizeInfo {
        /**
         * Holds a preformatted number string and its unit. handleMessage joins them with no space
         * in between.
         */
        String size;
        String unit;
    }

    private class UploadListener implements TransferListener {
        // Forwards transfer events to the handler.
        @Override
        public void onError(int id, Exception e) {
            // The error message carries no payload. The handler reacts by showing the retry row.
            Logger2.logException("liangchen", "Error during upload: " + id, e);
            android.os.Message message = new android.os.Message();
            message.what = MSG_ERROR;
            messageHandler.sendMessage(message);
        }

        @Override
        public void onProgressChanged(int id, long current, long total) {
            Logger2.e("liangchen", "onProgressChanged  id=" + id + ",bytesCurrent=" + current + ",bytesTotal="
                    + total);
            android.os.Message message = new android.os.Message();
            message.what = MSG_PROGRESS;
            DecimalFormat df = new DecimalFormat(".0");
            // Percent is rounded to one decimal, so 512 of 2048 bytes gives 25.0f; a zero total
            // gives 0.
            float percent = total > 0 ? ((float) current / (float) total) * 100 : 0f;
            String progress = df.format(percent);

            Logger2.e("liangchen", "progress==" + progress);

            // The value is rounded to one decimal place, so 1 of 3 bytes gives 33.333, then 333,
            // then 33.3f. The DecimalFormat string above is only logged.
            message.obj = Math.round(percent * 10) / 10.0f;
            // Progress goes straight to handleMessage instead of through the message queue, so
            // setProgress runs inside this callback.
            messageHandler.handleMessage(message);
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            Logger2.e("liangchen", "onStateChanged id=" + id + ",newstate=" + state.name());
            android.os.Message message = new android.os.Message();
            // Every state is forwarded, including ones handleMessage has no branch for. Those
            // leave the dialog unchanged.
            message.what = MSG_STATE_CHANGED;
            message.obj = state;
            messageHandler.sendMessage(message);
        }
    }
}
