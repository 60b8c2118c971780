/*
 * Uploads a local image file as the user's avatar in a multipart POST, then stores the returned
 * avatar address. A progress indicator is shown on the UI thread before the work, the upload runs
 * in the background, and the indicator is hidden afterwards with the result only logged. On a 200
 * reply, the new address goes into the user record in the database and into the saved account
 * info. A local broadcast then tells listeners to reload the user.
 */
package net.nornevo.reader.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.nornevo.reader.BaseActivity;
import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.account.AccountHelper;
import net.nornevo.reader.database.UserDao;
import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加图片Task
 */
public class AvatarUploadTask extends AsyncTask<Object, Void, String> {

	private BaseActivity activity;
	
	/**
	 * The connection and stream are fields so the finally block can close them whichever step
	 * failed.
	 */
	private HttpURLConnection connection = null;
	private DataOutputStream outputStream = null;
	private String filePath = "";
	private String lineEnd = "\r\n";
	private String twoHyphens = "--";
	/**
	 * Multipart boundary; the Content-Type header and each boundary line in the body must use the
	 * same string.
	 */
	private String boundary = "*****";
	private String url = "";

	@Override
	protected String doInBackground(Object... params) {
		return uploadAvatar(params);
	}

	@Override
	protected void onPostExecute(String result) {
		showResult(result);
	}

	public AvatarUploadTask(BaseActivity activity, String filePath, String url) {
		this.activity = activity;
		this.filePath = filePath;
		this.url = url;
	}

	@Override
	protected void onPreExecute() {
		activity.showProgress();
	}

	// 返回文件路径，文件不存在或为空时返回null
	protected String uploadAvatar(Object... params) {
		// Returns filePath only after a 200 reply and the profile update. A missing or empty file,
		// any other status or any exception gives null.
		FileInputStream is = null;
		String result = null;
		File file=new File(filePath);
		if(!file.exists()){
			result = null;
			return result;
		}
		if(file.length()==0){
			result = null;
			return result;
		}
		try {
			is = new FileInputStream(new File(filePath));
			URL url = new URL(this.url);

			connection = (HttpURLConnection) url.openConnection();

			// 每次写入256KB
			connection.setChunkedStreamingMode(1024 * 256);
			// 允许输入输出流
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// 使用POST方法
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);

			// The server receives the stored account token in an Authorization header prefixed
			// with "token ".
			connection.setRequestProperty("Authorization", "token " + AccountUtils.getToken());

			outputStream = new DataOutputStream(connection.getOutputStream());
			// Body layout: boundary line, then a part header naming the field avatar with the full
			// local path as filename, then a blank line and the raw file bytes, then CRLF and the
			// closing boundary with trailing dashes.
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			// avatar是上传文件的key
			outputStream.writeBytes("Content-Disposition: form-data; name=\"avatar\";"
					+ "filename=\"" + filePath + "\"" + lineEnd);
			outputStream.writeBytes(lineEnd);

			//写二进制
			int bufferSize = Math.min(is.available(), 1024 * 256);
			byte[] buffer = new byte[bufferSize];

			// Copies up to 256 KB per read, sized from available(); the loop stops at the first
			// read that returns zero or less.
			int length = is.read(buffer, 0, bufferSize);

			while (length > 0) {
				outputStream.write(buffer, 0, length);
				bufferSize = Math.min(is.available(), 1024 * 256);
				length = is.read(buffer, 0, bufferSize);
			}

			// 添加分割
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			// 如果返回正常
			if (connection.getResponseCode() == 200) {
				// 读取数据
				InputStream is2 = connection.getInputStream();
				StringBuffer returnBuffer = new StringBuffer();
				// Reads the response body in 256-byte pieces, decoding each piece as UTF-8.
				byte[] buffer2 = new byte[256];
				int ch = 0;
				while ((ch = is2.read(buffer2)) > 0) {
					returnBuffer.append(new String(buffer2, 0, ch, "UTF-8"));
				}

				// 关闭流
				is2.close();
				
				JSONObject obj = null;
				try {
					obj = new JSONObject(returnBuffer.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The avatar field of the JSON reply holds the new address.
				String avatar_url = obj.optString("avatar");
				
				//修改用户头像地址
				UserInfo user2 = AccountHelper.loadUserInfo(activity);
				user2.avatar = avatar_url;
				UserDao.updateAvatarPath(activity, user2);
				//保存用户资料
				AccountHelper.saveUserInfo(activity, user2);
				
				 //发送广播
                Intent localIntent = new Intent("net.nornevo.reader.ACTION_GET_USER");
                // Sent through the application's LocalBroadcastManager, so only receivers
                // registered in this process get it.
                LocalBroadcastManager.getInstance(ComicKongApp.getInstance()).sendBroadcast(localIntent);

				Logger2.e("*upload avatar*", filePath);
				result = filePath;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			// Closes the file first, then flushes and closes the output stream; the connection is
			// dropped last.
			try {
				if (is != null) {
					is.close();
				}

				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * Runs on the UI thread after the upload; the result is only logged.
	 */
	protected void showResult(String result) {
		Logger2.log("UploadTask", "result=====" + result);
		activity.hideProgress();
	}
}
