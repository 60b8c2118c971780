/*
 * Receives callbacks from an archive job running on a worker thread. It answers password requests,
 * and it collects reported errors into one dialog that shows a running count. In password-check
 * mode, set by entryPasswordCheckMode and cleared by quitPasswordCheckMode, getPassword and
 * taskCompleted only notify the listener and show no dialog. Otherwise getPassword posts a
 * password dialog to the UI thread and polls the shared volatile fields until the dialog's buttons
 * set them.
 */
package com.seldarex.unarchiver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldarex.arcfilemanager.FileManagerFragment;

import java.util.ArrayList;

import net.nornevo.reader.R;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.utils.AppUtils;

public class ProgressDialog2{
    private Context mContext;
    private P7Zip.OnPasswordCheckListener mOnPasswordCheckListener;
    /**
     * Volatile because the dialog buttons write these on the UI thread while getPassword polls
     * them on the worker thread.
     */
    private volatile String mArchivePassword;
    private volatile boolean mPasswordCancelled;
    private int mTotalErrorCount;
    private Dialog mErrorDialog;
    private TextView mTotalErrorTV;
    
    public ProgressDialog2(Context context,
            FileManagerFragment fileManager,
            int mode, boolean putInRecycleBin) {
        mContext = context;
    }
    
    public void entryPasswordCheckMode(P7Zip.OnPasswordCheckListener
            onPasswordCheckListener) {
        mOnPasswordCheckListener = onPasswordCheckListener;
    }
    
    public void quitPasswordCheckMode() {
        mOnPasswordCheckListener = null;
    }
    
    public void archiveError(String path){
    }

    public int existsCallback(String path){
        return 6;
    }

    /**
     * Must run off the UI thread, because it sleeps until input arrives through a dialog posted to
     * that thread. It returns null in password-check mode, the typed password after OK, or an
     * empty string after cancel.
     */
    public String getPassword(){
        String ret = null;
        if(mOnPasswordCheckListener != null) {
            mOnPasswordCheckListener.onFileEncrypt();
        } else {
            // Both fields are reset before the dialog is posted, so values left from an earlier
            // prompt cannot end this wait at once.
            mArchivePassword = null;
            mPasswordCancelled = false;
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showGetPasswordDialog();
                }
            });

            //stop and wait for password 
            while(true) {
                try {
                    // Polls once per second, so the call can return up to about a second after the
                    // user acts. An interrupt is only printed and the loop keeps waiting.
                    Thread.currentThread().sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(mPasswordCancelled || !AppUtils.isNullOrNotAvailable(mArchivePassword)) {
                    break;
                }
            }
            //password is available or the prompt was cancelled, return    
            ret = mArchivePassword;
        }
        
        return ret;
    }
    
    public void showErrorDialog(String path) {
        // The count is raised on the calling thread, and the UI-thread task reads it when it runs.
        mTotalErrorCount++;

        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is built only once. Later errors reuse it and just refresh the count
                // text.
                if(mErrorDialog == null) {
                    showTotalErrorDialog();
                }

                // A dialog that is already open is not shown again, and nothing is shown while the
                // activity is finishing.
                if(!mErrorDialog.isShowing() && !((Activity)mContext).isFinishing()){
                    mErrorDialog.show();
                }
                
                //update UI
                if(mTotalErrorTV != null) {
                    mTotalErrorTV.setText(mContext.getString(R.string.total_error)
                            + mTotalErrorCount);
                }
            }
        });
    }
    
    public void showGetPasswordDialog() {

        final Dialog dialog = new Dialog(mContext,
                android.R.style.Theme_Holo_Dialog);
        dialog.setTitle(R.string.enter_password);
        dialog.setContentView(R.layout.password_dialog_layout);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Not cancelable, so the dialog can only close through OK or Cancel, which are the paths
        // that set the fields getPassword waits on.
        dialog.setCancelable(false);

        final EditText passwordText = (EditText)dialog.findViewById(R.id.password_text);
        CheckBox showPassword = (CheckBox)dialog.findViewById(R.id.show_password);

        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton chkBox, boolean enabled) {
                // Checked shows the password as plain text. Unchecked masks it again.
                if (enabled){
                    passwordText.setInputType(InputType.TYPE_CLASS_TEXT);
                } else{
                    passwordText.setInputType(InputType.TYPE_CLASS_TEXT 
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mArchivePassword = passwordText.getText().toString();
                if (mArchivePassword == null || mArchivePassword.length() == 0) {
                    // Empty input leaves the dialog open with a hint instead of dismissing it.
                    Toast.makeText(mContext, R.string.enter_password,
                            Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                }
            }
        });


        dialog.findViewById(R.id.dialogButtonCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel also finishes the activity, which must be a Reader because of the cast.
                mArchivePassword = "";
                mPasswordCancelled = true;
                dialog.dismiss();
                ((Reader)mContext).finish();
            }
        });

        if(!((Reader)mContext).isFinishing()){
            dialog.show();
        } else {
            // When the activity is already finishing, no dialog appears, so the cancel state is
            // set directly to release the waiting thread.
            mArchivePassword = "";
            mPasswordCancelled = true;
        }
    }
    
    public void showTotalErrorDialog() {

        mErrorDialog = new Dialog(mContext,
                android.R.style.Theme_Holo_Dialog);
        mErrorDialog.setTitle(R.string.error_tip);
        mErrorDialog.setContentView(R.layout.error_dialog_layout);
        mErrorDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mErrorDialog.setCancelable(true);

        // Kept in a field so showErrorDialog can update the count each time it is called.
        mTotalErrorTV = (TextView)mErrorDialog.findViewById(R.id.total_error);

        mErrorDialog.findViewById(R.id.dialogButtonCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mErrorDialog.dismiss();
            }
        });
    }

    
    
    public void taskCompleted(){
        if(mOnPasswordCheckListener != null) {
            // Only in password-check mode. Otherwise completion has no effect here.
            mOnPasswordCheckListener.onNoEncrypt();
        }
    }

    public int updateStatusInfo(int percent,String fileName){
        return 0;
    }

    public void totalErrorCB(ArrayList<String> errorList){
        // Each path counts as one error, and the path text itself is not shown. For example, a
        // list of three adds three to the count and posts three UI updates.
        for(int i = 0;i < errorList.size();i++) {
            showErrorDialog(errorList.get(i));
        }
    }

}
