/*
 * Shows a bottom-anchored sheet with three choices (camera, media, cancel) and reports the tapped
 * one to a registered AvatarSourceListener as an int source code. onCreateView binds the views and
 * routes their clicks to this fragment, and onActivityCreated positions and animates the window.
 * setListener must be called before the first click, because onClick calls the listener directly.
 */
package net.nornevo.reader.account;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import net.nornevo.reader.R;
import net.nornevo.reader.utils.MyDialogFragment;

/**
 * 选择头像的对话框
 * 
 */
public class AvatarPickerDialog extends MyDialogFragment implements View.OnClickListener {

	private AvatarSourceListener listener;
	private TextView tv_camera, tv_media, tv_cancel;

	/**
	 * 从相机中选取
	 */
	public static final int SOURCE_CAMERA = 0;
	/**
	 * 从媒体中选取
	 */
	public static final int SOURCE_MEDIA = 1;
	/**
	 * 取消
	 */
	public static final int SOURCE_CANCEL = 2;

	/**
	 * 请求相机 
	 */
	public static final int REQUEST_CAMERA = 100;
	/**
	 * 获取图片 
	 */
	public static final int REQUEST_MEDIA = 101;
	/**
	 * 裁剪图片
	 */
	public static final int REQUEST_CROP = 102;
	
	public static final String TEMP_FILE_NAME = "tmp.jpg";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lyt_dialog_avater, container,
				false);
		tv_camera = (TextView) view.findViewById(R.id.tvcamera);
		tv_media = (TextView) view.findViewById(R.id.tvmedia);
		tv_cancel = (TextView) view.findViewById(R.id.tvcancel);
		tv_camera.setOnClickListener(this);
		tv_media.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The dialog window is changed only here, after the dialog exists, to pin it to the bottom
		// edge and apply the custom enter and exit animation.
		Window wd = getDialog().getWindow();
		wd.setGravity(Gravity.BOTTOM);
		wd.setWindowAnimations(R.style.my_dialog_style);
	}

	@Override
	public void onClick(View v) {
		// Views are matched by reference against the fields bound in onCreateView, and a click on
		// any other view is ignored.
		if (v == tv_camera) {
			listener.onSourceSelected(SOURCE_CAMERA);
		} else if (v == tv_media) {
			listener.onSourceSelected(SOURCE_MEDIA);
		} else if (v == tv_cancel) {
			listener.onSourceSelected(SOURCE_CANCEL);
		}
	}

	public void setListener(AvatarSourceListener listener) {
		this.listener = listener;
	}

	public interface AvatarSourceListener {
		/**
		 * 当选择了头像的来源
		 */
		public void onSourceSelected(int source);
	}
}
