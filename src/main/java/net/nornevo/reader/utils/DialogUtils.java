/*
 * Builds and shows platform AlertDialogs: showAlert is the message-only case of showConfirmDialog,
 * and button presses are reported through ConfirmListener. An empty title falls back to a resource
 * string, and no dialog is shown when its Activity is finishing.
 */
package net.nornevo.reader.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import net.nornevo.reader.R;

public class DialogUtils {

    /**
     * 显示提示弹窗
     */
    public static void showAlert(Context context, String title, String message) {
        // With a null listener no buttons are added, so this alert can only be closed by
        // cancelling it, for example with the back key.
        showConfirmDialog(context, title, message, null, null, null);
    }

    public static void showConfirmDialog(Context context, CharSequence title, CharSequence message,
                                         CharSequence positiveText, CharSequence negativeText,
                                         final ConfirmListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (TextUtils.isEmpty(title)) {
            builder.setTitle(R.string.alert_title);
        } else {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        // Both buttons are added only when there is a listener, and an empty label gets a fixed
        // default text. Cancelling the dialog without pressing a button calls neither callback.
        if (listener != null) {
            builder.setPositiveButton(TextUtils.isEmpty(positiveText) ? "确定" : positiveText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is dismissed before the callback runs, so it is already
                            // gone whatever the callback does, even if it throws.
                            dialog.dismiss();
                            listener.onConfirm();
                        }
                    });
            builder.setNegativeButton(TextUtils.isEmpty(negativeText) ? "取消" : negativeText,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            listener.onCancel();
                        }
                    });
        }

        // Any context that is not an Activity always shows the dialog; a finishing Activity gets
        // none, because its window is going away.
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            builder.create().show();
        }
    }

    /**
     * 弹窗按钮监听
     */
    public interface ConfirmListener {

        void onConfirm();

        void onCancel();
    }
}
