/*
 * Shows the signed-in user's profile and acts as the hub for editing it. Its rows open the
 * nickname, gender, signature and password pages, the avatar row opens a camera-or-gallery
 * chooser, and the logout button ends the session. The profile text is filled once in onCreateView
 * and again in onResume, so values saved by the edit pages show when this page comes back. A new
 * avatar passes through two activity results: a pick (100) or a capture (101), then a system crop
 * (102). After the crop, the bitmap is shown, written to a cache file and uploaded. Logout clears
 * local state first, then tells the server and queues the token for a repeating alarm.
 */
package net.nornevo.reader.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.database.DownloadTaskDao;
import net.nornevo.reader.main.MenuFragment;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.task.AvatarUploadTask;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.AlarmHelper;
import net.nornevo.reader.utils.AppSettings;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.DeviceUtils;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.SyncScheduler;
import net.nornevo.reader.utils.UserRegistration;
import net.nornevo.reader.utils.ImageUtils;

public class UserInformationFragment extends SavedFragment
{
    private ComicSimpleDraweeView avatarView;
    private TextView introductionView;
    private TextView nickNameView;
    private TextView emailView;
    private TextView genderView;

    /**
     * One listener serves all six clickable views and chooses the action by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final int id = v.getId();

            if (id == R.id.lyt_avatar) {
                showAvatarPicker();
            } else if (id == R.id.tv_personedit_edit_name) {
                mainActivity.addPage(PageType.USERNICKNAME.getCode(), null);
            } else if (id == R.id.tv_personedit_edit_sex) {
                mainActivity.addPage(PageType.USERSEX.getCode(), null);
            } else if (id == R.id.tv_personedit_edit_signature) {
                mainActivity.addPage(PageType.USERSIGNATURE.getCode(), null);
            } else if (id == R.id.tv_personedit_edit_password) {
                mainActivity.addPage(PageType.MODIFYPASSWORD.getCode(), null);
            } else if (id == R.id.btn_logout) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickLogoutButton");
                // Downloads marked as in progress are set back to waiting before the account is
                // cleared.
                DownloadTaskDao.resetDowningToWaiting(mainActivity);

                // Read before the local logout, so the unregister call at the end still gets the
                // previous user's record.
                final UserInfo me = AccountUtils.getCurrentUser();

                // The local session is cleared before the menu is refreshed and the page is
                // switched, so both run after the session is gone.
                AccountHelper.logout(mainActivity);
                ((MenuFragment) mainActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_menu)).refreshAdapter();
                mainActivity.replacePage(PageType.LOGIN.getCode(), null);
                LocalBroadcastManager
                        .getInstance(ComicKongApp.getInstance())
                        .sendBroadcast(new Intent("net.nornevo.reader.ACTION_GET_USER"));
                mainActivity.sendBroadcast(new Intent("net.nornevo.reader.ACTION_ADD_DOWNLOAD"));
                // Cancelling the scheduled sync is posted to run in the background instead of on
                // the click's thread.
                ComicKongApp.getInstance().postToBackground(new Runnable() {
                    public void run() {
                        SyncScheduler.cancelScheduledSync();
                    }
                });

                // Read after the local logout. This value is sent with the logout request and then
                // added to the retry queue in onComplete.
                final String token = AccountUtils.getToken();
                UserApi.logout(
                    token,
                    DeviceUtils.getUniqueDeviceId(),
                    new UserApi.ResultCallback() {
                        @Override
                        public void onSuccess(String data) { }
        
                        // On failure the token is queued and a repeating UserLogoutService alarm
                        // (3600 s) sends it again. The response is not checked.
                        @Override
                        public void onComplete(UserApi.ApiResponse response) {
                            // The queue is a comma-separated string. It first passes through
                            // removeFromList with this token, then the token is added after a
                            // comma, or stored alone when the result is empty. For example, if
                            // removeFromList returns "a,b" and the token is "c", the stored value
                            // is "a,b,c".
                            String queue = ComicKongApp.getInstance().getString2("logout_token_queue", (String) null);
                            queue = AccountUtils.removeFromList(queue, token);
                            ComicKongApp.getInstance().putString2("logout_token_queue", TextUtils.isEmpty(queue) ? token : queue + "," + token);
                            AlarmHelper.startRepeating(
                                    mainActivity,
                                    3600,
                                    UserLogoutService.class,
                                    UserLogoutService.ACTION_LOGOUT);
                        }
                    });
                AppSettings.getInstance().setRegisterAod(true);

                UserRegistration.unregister(mainActivity, me);
            }
        }
    };

    @Override
    public Bundle buildArguments() {
        return null;
    }

    @Override
    public void onResumeFragment() {
        mainActivity.setTitle(R.string.txt_person_info);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.activity_user_information, container, false);
        bindViews(view);
        // bindViews must run first, because populateUserInfo writes into the views it looks up.
        populateUserInfo();

        return view;
    }

    private void bindViews(View v)
    {
        avatarView = (ComicSimpleDraweeView)v.findViewById(R.id.img_avatar);
        emailView = (TextView)v.findViewById(R.id.person_edit_emil);
        nickNameView = (TextView)v.findViewById(R.id.lbl_nick_name);
        genderView = (TextView)v.findViewById(R.id.person_edit_tv_gender);
        introductionView = (TextView)v.findViewById(R.id.person_edit_tv_introduction);

        v.findViewById(R.id.lyt_avatar).setOnClickListener(clickListener);
        v.findViewById(R.id.tv_personedit_edit_name).setOnClickListener(clickListener);
        v.findViewById(R.id.tv_personedit_edit_sex).setOnClickListener(clickListener);
        v.findViewById(R.id.tv_personedit_edit_signature).setOnClickListener(clickListener);
        v.findViewById(R.id.tv_personedit_edit_password).setOnClickListener(clickListener);
        v.findViewById(R.id.btn_logout).setOnClickListener(clickListener);
    }

    private void populateUserInfo()
    {
        UserInfo userInfo = AccountHelper.loadUserInfo(mainActivity);
        if (userInfo != null)
        {
            emailView.setText(userInfo.email);
            nickNameView.setText(userInfo.nickName);
            // The raw stored gender is shown here; onResume runs after onCreateView and replaces
            // it with a localized label.
            genderView.setText(userInfo.gender);
            introductionView.setText(userInfo.introduction);
            avatarView.setImageURI(UriUtil.parseUriOrNull(userInfo.avatar));
        }        
    }

    @Override
    public void onResume()
    {
        super.onResume();

        UserInfo userInfo = AccountHelper.loadUserInfo(mainActivity);
        if (userInfo != null)
        {
            // An empty or null value sets an empty string, so text from a previous user record is
            // not left on screen.
            if (!TextUtils.isEmpty(userInfo.email))
            {
                emailView.setText(userInfo.email);
            }
            else
            {
                emailView.setText("");
            }

            if (!TextUtils.isEmpty(userInfo.nickName))
            {
                nickNameView.setText(userInfo.nickName);
            }
            else
            {
                nickNameView.setText("");
            }

            String gender = userInfo.gender;
            // Case-insensitive, so "male" and "MALE" both show the male label. Any other value,
            // null included, shows the secrecy label.
            if ("MALE".equalsIgnoreCase(gender)) {
                genderView.setText(R.string.male);
            } else if ("FEMALE".equalsIgnoreCase(gender)) {
                genderView.setText(R.string.female);
            } else {
                genderView.setText(R.string.secrecy);
            }

            if (!TextUtils.isEmpty(userInfo.introduction))
            {
                introductionView.setText(userInfo.introduction);
            }
            else
            {
                introductionView.setText("");
            }
        }
    }

    private void showAvatarPicker() {
        final AvatarPickerDialog dialog = new AvatarPickerDialog();
        dialog.setListener(new AvatarPickerDialog.AvatarSourceListener() {
            @Override
            public void onSourceSelected(int sourceType) {
                // The dialog is dismissed first; any sourceType other than 0 or 1 does nothing
                // more.
                dialog.dismiss();

                if (sourceType == 0) {
                    // 拍照
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (AppUtils.isExternalStorageMounted()) {
                        // The camera writes to a fixed tmp.jpg on external storage only when
                        // storage is mounted; case 101 later reads that same path.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp.jpg")));
                    }
                    // Nothing is started if the host activity is finishing, so no result comes
                    // back.
                    if (!getActivity().isFinishing()) {
                        startActivityForResult(intent, 101);
                    }
                } else if (sourceType == 1) {
                    // 从相册中选择
                    Intent photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    if (!getActivity().isFinishing()) {
                        startActivityForResult(photoIntent, 100);
                    }
                }
            }
        });

        dialog.show(getFragmentManager(), "avatar_modify_fragment");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored for all three request codes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100: {
                    // Gallery pick: the returned URI goes straight to cropping.
                    final Uri data_uri = data.getData();
                    // Both crop sides use the same dimension resource, giving a square output that
                    // matches the 1:1 aspect.
                    final int size = (int) ComicKongApp.getInstance().getResources().getDimension(R.dimen.camera_avatar_crop_length);
                    cropImage(data_uri, size, size);
                    break;
                }

                case 101: {
                    // If storage is not mounted, no file path was set for the capture, so the crop
                    // step is skipped.
                    if (AppUtils.isExternalStorageMounted()) {
                        final Uri data_uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp.jpg"));
                        final int size = (int) ComicKongApp.getInstance().getResources().getDimension(R.dimen.camera_avatar_crop_length);
                        cropImage(data_uri, size, size);
                    }
                    break;
                }

                // Crop result: an analytics event is logged before the bitmap is handled.
                case 102:
                    MobclickAgent.onEvent(ComicKongApp.getInstance(), "changeIcon");
                    handleCropResult(data);
                    break;

                default:
                    break;
            }
        }
    }

    private void cropImage(Uri uri, int outputX, int outputY) {
        // Implicit crop action. The extras ask for a square crop of outputX by outputY, returned
        // inline as a bitmap under the data key that handleCropResult reads.
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("noFaceDetection", true); // no face detection
        intent.putExtra("return-data", true);

        // Request code 102 sends the crop result into the crop branch of onActivityResult.
        startActivityForResult(intent, 102);
    }

    private void handleCropResult(Intent data) {
        // A missing intent, extras bundle or bitmap ends the flow without a message.
        if (data == null) return;
        final Bundle extras = data.getExtras();
        if (extras == null) return;

        final Bitmap photo = extras.getParcelable("data");
        // The cropped bitmap is shown right away, before it is saved and uploaded.
        if (photo != null) {
            // 更新原图
            ImageUtils.showBitmap(avatarView, photo);

            // 保存到本地
            final File file = FileUtil.getNamedCacheFile(DateFormat.format("yyyyMMddhhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg", false);
            // The file name comes from the current time; a null file skips both saving and
            // uploading.
            if (file != null) {
                FileUtil.saveBitmap(photo, file);
            }

            // 上传
            if (file != null) {
                // The upload URL is the user API base URL, then the user id string, then the query
                // built from an empty parameter array; the task is started with execute.
                new AvatarUploadTask(mainActivity,
                    file.getAbsolutePath(),
                    UserApi.buildBaseUrl().toString() + AccountUtils.getUserIdString() + ApiConfig.buildQuery(new String[0]))
                .execute();
            }
        }
    }
}
