/*
 * Builds and shows the app's modal dialogs for extra fees, item menus, confirmations, network
 * notices, text and number input, connection failure and download-folder choice. Each static
 * method inflates a layout into a new Dialog and wires its buttons. Most buttons dismiss the
 * dialog and then call back through one of the small listener interfaces declared here. The window
 * width is set to a fraction of the screen width, and the dialog is shown only if the activity is
 * not finishing. No state is kept between calls, since each dialog's anonymous click handlers
 * capture their own views and listener.
 */
package net.nornevo.reader.utils;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.model.Comic;
import net.nornevo.reader.model.Comparable.TimeStampComp;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.model.animation.Animation;

/**
 * Holds only static builders. Every dialog here is a fresh Dialog with the
 * dialog_select_download_time style, so the class has nothing to initialise or clean up.
 */
public class DialogUtils2
{
    /**
     * Callbacks for the two-step extra-fee flow. onSuspend comes only from the first dialog,
     * onContinue only from the confirmation step, and onCancel from either step.
     */
    public interface ExtraFeeListener
    {
        public void onSuspend();

        public void onContinue();

        public void onCancel();
    }

    public static void showExtraFeeDialog(
            final Activity activity, final ExtraFeeListener listener)
    {
        final Dialog dialog = new Dialog(activity,
                R.style.dialog_select_download_time);
        View view = LayoutInflater.from(activity).inflate(
                R.layout.dialog_extra_fee_1, null);
        // Continue does not notify the listener here. It closes this dialog and opens
        // showExtraFeeConfirm with the same listener, which is the only place onContinue can fire.
        view.findViewById(R.id.lbl_continue).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View arg0)
                    {
                        dialog.dismiss();
                        showExtraFeeConfirm(activity, listener);
                    }
                });
        // Suspend and cancel both end the flow at the first step, after dismissing.
        view.findViewById(R.id.lbl_suspend).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View arg0)
                    {
                        dialog.dismiss();
                        // The listener may be null; the click then only dismisses the dialog.
                        if (listener != null) {
                            listener.onSuspend();
                        }
                    }
                });
        view.findViewById(R.id.lbl_cancel).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View arg0)
                    {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });

        dialog.setContentView(view);

        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The width is 70% of the display width, truncated to int. For example, a 1080-pixel
        // display gives 756.
        lp.width = (int) (width * 0.7); // 宽度
        dialogWindow.setAttributes(lp);
        // Because the dialog is cancelable, a back press closes it without calling any listener
        // method.
        dialog.setCancelable(true);
        // For a finishing activity the dialog is built but never shown, since Android can reject a
        // window for an activity that is going away.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * The second step of the fee flow, which can also be called directly. It offers only continue
     * and cancel.
     */
    public static void showExtraFeeConfirm(
            final Activity activity, final ExtraFeeListener listener)
    {
        final Dialog dialog = new Dialog(activity,
                R.style.dialog_select_download_time);
        View view = LayoutInflater.from(activity).inflate(
                R.layout.dialog_extra_fee_2, null);
        view.findViewById(R.id.lbl_continue).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View arg0)
                    {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onContinue();
                        }
                    }
                });
        view.findViewById(R.id.lbl_cancel).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View arg0)
                    {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });

        dialog.setContentView(view);

        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (width * 0.7); // 宽度
        dialogWindow.setAttributes(lp);
        dialog.setCancelable(true);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Actions from the item menu. The separate cancel button closes the menu without calling
     * either method.
     */
    public interface ItemMenuListener
    {
        public void onDetail();

        public void onDelete();
    }

    public static void showItemMenu(
            final Activity activity, final TimeStampComp item,
            final ItemMenuListener listener, int... sourceType)
    {
        final Dialog dialog = new Dialog(activity,
                R.style.dialog_select_download_time);
        View view = LayoutInflater.from(activity).inflate(
                R.layout.dialog_bookshelf_pop, null);

        TextView title_tv = (TextView) view
                .findViewById(R.id.history_pop_title);
        View lay_comic_info = view.findViewById(R.id.lay_comic_info);
        TextView history_record_info = (TextView) view
                .findViewById(R.id.history_record_info);
        TextView delete = (TextView) view
                .findViewById(R.id.delete_single_history);
        View btn_cancel = view.findViewById(R.id.btn_cancel_menu);
        // With no sourceType argument, or a first value of 1, the item is cast to Comic. Any other
        // first value casts it to Animation, so the caller must pass an item of the matching
        // class.
        if (sourceType.length == 0 || sourceType[0] == 1) {
            Comic comic = (Comic) item;
            title_tv.setText(comic.name);
            // The comic info block is hidden only for uploaded comics. Animations never touch it.
            if (comic.sourceType == SourceType.UPLOAD) {
                lay_comic_info.setVisibility(View.GONE);
            }
        } else {
            // For animations the same detail and delete rows are relabelled, and the title comes
            // from getTitle rather than a field.
            Animation animation = (Animation) item;
            history_record_info.setText(R.string.animation_detail);
            delete.setText(R.string.delete_animation);
            title_tv.setText(animation.getTitle());
        }
        // Detail and delete dismiss first and then notify the listener, whichever branch built the
        // labels.
        history_record_info.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                if (listener != null) {
                    listener.onDetail();
                }
            }
        });
        delete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                if (listener != null) {
                    listener.onDelete();
                }
            }
        });

        // Cancel only dismisses; neither listener method runs.
        btn_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);

        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (width * 0.7); // 宽度
        dialogWindow.setAttributes(lp);
        dialog.setCancelable(true);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Two-outcome callback shared by the two-button, delete, merge and host-input dialogs.
     */
    public interface ConfirmListener
    {
        public void onConfirm();

        public void onCancel();
    }

    public static void showTwoButtonDialog(
            final Activity activity, String title, String msg,
            String confirmText, String cancelText,
            final ConfirmListener listener)
    {
        final Dialog dialog = new Dialog(activity,
                R.style.dialog_select_download_time);
        // Reuses the second fee layout and overwrites its title, message and both button labels
        // with the arguments. Unlike showNetworkTip, the texts are set without empty checks.
        View view = LayoutInflater.from(activity).inflate(
                R.layout.dialog_extra_fee_2, null);

        TextView title_tv = (TextView) view.findViewById(R.id.lbl_title);
        title_tv.setText(title);
        TextView msg_tv = (TextView) view.findViewById(R.id.lbl_msg);
        msg_tv.setText(msg);
        TextView confirmTV = (TextView) view.findViewById(R.id.lbl_continue);
        confirmTV.setText(confirmText);
        confirmTV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                dialog.dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        TextView cancelTV = (TextView) view.findViewById(R.id.lbl_cancel);
        cancelTV.setText(cancelText);
        cancelTV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        dialog.setContentView(view);

        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (width * 0.7); // 宽度
        dialogWindow.setAttributes(lp);
        dialog.setCancelable(true);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * The returned Dialog lets the caller close it, which matters when a custom confirm listener
     * is given.
     */
    public static Dialog showNetworkTip(
            final Activity activity, String title, String msg,
            OnClickListener confirmListener)
    {
        final Dialog dialog = new Dialog(activity,
                R.style.dialog_select_download_time);
        View view = LayoutInflater.from(activity).inflate(
                R.layout.dialog_net_work_tip, null);
        TextView tvNetWorkTitle = (TextView) view
                .findViewById(R.id.lbl_net_work_title);
        // A null or empty title or message leaves the layout's own default text in place.
        if (!TextUtils.isEmpty(title)) {
            tvNetWorkTitle.setText(title);
        }
        TextView tvNetWorkMsg = (TextView) view
                .findViewById(R.id.lbl_net_work_msg);
        if (!TextUtils.isEmpty(msg)) {
            tvNetWorkMsg.setText(msg);
        }
        TextView tvNetWorkConfirm = (TextView) view
                .findViewById(R.id.lbl_net_work_confirm);
        // A supplied listener replaces the default dismissing handler, so the dialog closes on
        // confirm only if that listener dismisses it, for example through the returned Dialog.
        tvNetWorkConfirm
                .setOnClickListener(confirmListener == null ? new View.OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                } : confirmListener);

        dialog.setContentView(view);

        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (width * 0.7); // 宽度
        dialogWindow.setAttributes(lp);
        dialog.setCancelable(true);
        if (!activity.isFinishing()) {
            dialog.show();
        }
        // Returned even when the activity was finishing and show was skipped.
        return dialog;
    }

    public static void showSimpleNetworkTip(
            final Activity activity, String title, String msg)
    {
        // Passing null selects the built-in confirm handler, which just dismisses.
        showNetworkTip(activity, title, msg, null);
    }

    public static Dialog showDeleteConfirm(
            final Activity activity, String msg, final ConfirmListener listener)
    {
        final Dialog dialog = new Dialog(activity,
                R.style.dialog_select_download_time);
        View view = LayoutInflater.from(activity).inflate(
                R.layout.dialog_delete, null);
        TextView msgTV = (TextView) view
                .findViewById(R.id.textView_delete_message);
        if (!TextUtils.isEmpty(msg)) {
            msgTV.setText(msg);
        }

        // Requires a non-null listener: both buttons call it directly after dismissing.
        TextView confirm = (TextView) view
                .findViewById(R.id.delete_dailog_ok);
        confirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                dialog.dismiss();
                listener.onConfirm();
            }
        });
        TextView cancel = (TextView) view
                .findViewById(R.id.delete_dailog_cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                dialog.dismiss();
                listener.onCancel();
            }
        });

        dialog.setContentView(view);

        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (width * 0.7); // 宽度
        dialogWindow.setAttributes(lp);
        dialog.setCancelable(true);
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    public static Dialog showMergeDataConfirm(
            Activity activity, String msg, ConfirmListener listener)
    {
        // Builds the ordinary delete confirmation first, so both buttons keep the delete dialog's
        // callbacks.
        Dialog dialog = showDeleteConfirm(activity, msg, listener);

        // The OK button can be found through the window because showDeleteConfirm has already set
        // the content view. Only its label changes to the merge text.
        TextView okView = (TextView) dialog.getWindow().findViewById(
                R.id.delete_dailog_ok);
        okView.setText(R.string.import_merge_data);
        return dialog;
    }

    public static void showHostInput(
            Activity activity, String title, final ConfirmListener listener)
    {
        final Dialog dialog = new Dialog(activity,
                R.style.dialog_select_download_time);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_input,
                null);

        TextView titleView = (TextView) view
                .findViewById(R.id.textView_title_mydialog);
        if (!TextUtils.isEmpty(title))
            titleView.setText(title);
        final EditText hostInput = (EditText) view
                .findViewById(R.id.textView_delete_message);
        // This variable first holds the OK button and is reassigned to the cancel button below.
        TextView cancel = (TextView) view
                .findViewById(R.id.delete_dailog_ok);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                dialog.dismiss();
                String host = hostInput.getText().toString();
                // Only non-empty input is stored under google_host_name, followed by reloadHost
                // and then reloadUrls. Empty input skips all three steps.
                if (!TextUtils.isEmpty(host)) {
                    ComicKongApp.getInstance().putString2(
                            "google_host_name", host);
                    ApiConfig.reloadHost();
                    ApiConfig.reloadUrls();
                }
                // onConfirm fires whether or not a host was saved, so the listener cannot tell
                // from this call alone. The listener must be non-null.
                listener.onConfirm();
            }
        });
        cancel = (TextView) view.findViewById(R.id.delete_dailog_cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                dialog.dismiss();
                listener.onCancel();
            }
        });

        dialog.setContentView(view);

        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (width * 0.7); // 宽度
        dialogWindow.setAttributes(lp);
        dialog.setCancelable(true);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Result of the days dialog. onDaysChosen only ever receives a value already checked to lie
     * between 30 and 365.
     */
    public interface DaysInputListener
    {
        public void onDaysChosen(int choice);

        public void onCancel();
    }

    /**
     * The dialog stays open until a valid number is confirmed or cancel is pressed. Invalid
     * entries leave it on screen with a toast.
     */
    public static void showDaysInput(
            final Activity activity, String title,
            final DaysInputListener listener)
    {
        final Dialog dialog = new Dialog(activity,
                R.style.dialog_select_download_time);
        View view = LayoutInflater.from(activity).inflate(
                R.layout.dialog_number_input, null);

        final EditText input = (EditText) view
                .findViewById(R.id.textView_input_message);

        final TextView confirm = (TextView) view
                .findViewById(R.id.delete_dailog_ok);
        confirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                String daysStr = input.getText().toString();
                // When AppUtils.isNullOrNotAvailable flags the text, the field is cleared and no
                // toast or callback follows.
                if (!AppUtils.isNullOrNotAvailable(daysStr)) {
                    try {
                        int days = Integer.parseInt(daysStr);
                        // The range is inclusive. 30 and 365 close the dialog and report the
                        // value, while 29 or 366 show the error toast and keep it open.
                        if (days >= 30 && days <= 365) {
                            dialog.dismiss();
                            listener.onDaysChosen(days);
                        } else {
                            Toast.makeText(activity,
                                    R.string.text_history_deadline_err,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (NumberFormatException e) {
                        // Text such as 12a, or digits beyond int range, ends up here and shows the
                        // same error as an out-of-range number.
                        Toast.makeText(activity,
                                R.string.text_history_deadline_err,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    input.setText("");
                }
            }
        });
        TextView cancel = (TextView) view
                .findViewById(R.id.delete_dailog_cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                dialog.dismiss();
                listener.onCancel();
            }
        });

        dialog.setContentView(view);

        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (width * 0.7); // 宽度
        dialogWindow.setAttributes(lp);
        dialog.setCancelable(true);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * A connection-failure notice with a message fixed in code. Both buttons only dismiss and
     * there is no listener, so callers that need to react must use the returned Dialog.
     */
    public static Dialog showConnectFailDialog(final Activity activity)
    {
        final Dialog dialog = new Dialog(activity,
                R.style.dialog_select_download_time);
        View view = LayoutInflater.from(activity).inflate(
                R.layout.activity_reader_connect_fail_dialog_layout, null);

        TextView textView_delete_message = (TextView) view
                .findViewById(R.id.textView_delete_message);
        textView_delete_message.setText("加载失败，请检查连接");

        TextView sure = (TextView) view.findViewById(R.id.delete_dailog_ok);
        sure.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                dialog.dismiss();
            }
        });
        TextView cancel = (TextView) view
                .findViewById(R.id.delete_dailog_cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);

        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Half the display width, narrower than the other dialogs. For example, 1080 pixels gives
        // 540.
        lp.width = (int) (width * 0.5); // 宽度
        dialogWindow.setAttributes(lp);
        // Not cancelable, so back does not close it; only the two buttons do.
        dialog.setCancelable(false);
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * Receives 0 for the inner storage row and 1 for the outer one.
     */
    public interface DirChoiceListener
    {
        public void onDirChosen(int index);
    }

    public static void showDownloadDirChoice(
            Activity activity, int index, final DirChoiceListener listener)
    {
        final Dialog dialog = new Dialog(activity,
                R.style.dialog_select_download_time);
        View dialogView = LayoutInflater.from(activity).inflate(
                R.layout.popwindow_download_choice, null);
        final ImageView innerIcon = (ImageView) dialogView
                .findViewById(R.id.popwindow_download_inner_sdcard);
        final ImageView outsideIcon = (ImageView) dialogView
                .findViewById(R.id.popwindow_download_outside_sdcard);
        // Index 0 marks inner storage as current; any other value marks the outer one.
        if (index == 0) {
            innerIcon.setVisibility(View.VISIBLE);
            outsideIcon.setVisibility(View.GONE);
        } else {
            innerIcon.setVisibility(View.GONE);
            outsideIcon.setVisibility(View.VISIBLE);
        }
        // 内置选项

        dialogView.findViewById(R.id.popwindow_download_inner_layout)
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        // The icons are switched and the listener is told before the dialog is
                        // dismissed, the reverse of the dismiss-then-notify order used by the
                        // other dialogs here.
                        Logger2.e("showDownLoadDirChoicePop", "点击内置的存储卡");
                        innerIcon.setVisibility(View.VISIBLE);
                        outsideIcon.setVisibility(View.GONE);
                        if (listener != null) {
                            listener.onDirChosen(0);
                        }
                        dialog.dismiss();
                    }
                });
        // 外置的选项
        dialogView.findViewById(R.id.popwindow_download_outside_layout)
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        // Mirrors the inner row with the icons swapped and index 1.
                        Logger2.e("showDownLoadDirChoicePop", "点击外置的存储卡");
                        innerIcon.setVisibility(View.GONE);
                        outsideIcon.setVisibility(View.VISIBLE);
                        if (listener != null) {
                            listener.onDirChosen(1);
                        }
                        dialog.dismiss();
                    }
                });

        dialog.setContentView(dialogView);

        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // 70% of the display width, the same sizing as most dialogs in this class.
        lp.width = (int) (width * 0.7); // 宽度
        dialogWindow.setAttributes(lp);
        dialog.setCancelable(true);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
