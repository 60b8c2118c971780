package net.nornevo.reader;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.widget.Toast;

import net.nornevo.reader.utils.AppSettings;
import net.nornevo.reader.utils.NightModeUtils;

/**
 * Base of every themed activity: registers itself with ComicKongApp (activity list and the
 * activity in front), and holds the toast, progress and night-mode helpers its subclasses call.
 */
public class BaseActivity extends FragmentActivity {

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ComicKongApp.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ComicKongApp.getInstance().setCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		hideProgress();
		ComicKongApp app = ComicKongApp.getInstance();
		app.removeActivity(this);
		if (app.getCurrentActivity() == this) {
			app.setCurrentActivity(null);
		}
		super.onDestroy();
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showMessage(String text) {
		showToast(text);
	}

	public void showProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.base_progress_loading));
			progressDialog.setCancelable(false);
		}
		if (!isFinishing() && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void dismissProgress() {
		hideProgress();
	}

	public void showLoading() {
		showProgress();
	}

	public void hideLoading() {
		hideProgress();
	}

	/**
	 * Passes the day/night choice (AppSettings theme mode, 0 = day) to the views that draw the
	 * night overlay.
	 */
	public void applyTheme() {
		NightModeUtils.setNightMode(AppSettings.getInstance().getThemeMode() != 0);
	}

	/**
	 * Diagonal of the screen in inches, from the pixel size and the physical dpi.
	 */
	public double getScreenSizeInches() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		double x = dm.widthPixels / (double) dm.xdpi;
		double y = dm.heightPixels / (double) dm.ydpi;
		return Math.sqrt(x * x + y * y);
	}
}
