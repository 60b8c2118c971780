/*
 * Builds a two-button confirmation dialog whose title and confirm label default to a delete
 * prompt. Both can be changed through the setters before the dialog is shown, and only the
 * positive button runs the callback.
 */
package net.nornevo.reader.main.navigations.comicdetails;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * 确认对话框: a title and one confirm button (plus 取消). The callback runs when the button is
 * pressed.
 */
public class ComicConfirmFragment extends DialogFragment {

    private String title = "确定要删除吗？";
    private String buttonText = "删除";
    private ConfirmCallback confirmCallback;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setConfirmCallback(ConfirmCallback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }

    /**
     * The fields are read when the dialog is built, so setters called after it is shown do not
     * change an open dialog. None of the fields are put into saved state.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no callback set, confirming only closes the dialog.
                        if (confirmCallback != null) {
                            confirmCallback.onConfirm();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .create();
    }

    public interface ConfirmCallback {
        void onConfirm();
    }
}
