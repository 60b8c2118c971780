/*
 * Entry screen for searching: a search box that starts ResultActivity in keyword mode and a
 * category list that starts it in category mode. The category list comes from the static
 * AppConfig.catList. A CategoryListTask fetches it when it is null or empty; otherwise it is shown
 * at once. A blank keyword produces a toast instead of a search. Back key presses are intercepted
 * in onKeyDown, so a single press does not close the screen.
 */
package net.nornevo.reader;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.a.a_2;
import net.nornevo.reader.f.AppConfig;

public class SearchEntryActivity extends FragmentActivity {
	private RelativeLayout noWifiLayout;
	private Button wifiButton;
	private RelativeLayout connectFailLayout;
	private Button refreshButton;
	private ProgressBar loadingBar;
	private Button searchButton;
	AutoCompleteTextView searchEdit;
	private ListView resultList;
	Drawable clearIcon;
	/**
	 * These listeners are created with the field initializers, before onCreate, and attached to
	 * the widgets in initWidgets.
	 */
	private TextWatcher textWatcher = new SearchTextWatcher2(this);
	private View.OnTouchListener touchListener = new SearchTouchListener(this);
	AdapterView.OnItemClickListener categoryClickListener = new CategoryItemClickListener2(this);

	/**
	 * Maps a code from checkKeyword to a message; only 1, the empty keyword, has one, and the
	 * duration 0 is Toast.LENGTH_SHORT.
	 */
	private void showToast(int which) {
		switch (which) {
		case 1:
			Toast.makeText(this, R.string.search_content_empty, 0).show();
			break;
		}
	}

	/**
	 * Returns 0 for a usable keyword and 1 for null or empty; search passes it already trimmed, so
	 * "   " also yields 1.
	 */
	private int checkKeyword(String keyword) {
		int result = 0;
		if (keyword == null || keyword.length() <= 0) {
			result = 1;
		}
		return result;
	}

	private void initWidgets() {
		ComicKongApp.log("SearchEntryActivity in initWidgets");
		initNoWifiWidgets();
		resultList = ((ListView) findViewById(R.id.cat_list));
		resultList.setOnItemClickListener(categoryClickListener);

		loadingBar = (ProgressBar) findViewById(R.id.progress_loading);

		searchButton = (Button) findViewById(R.id.btn_search);
		searchButton.setOnClickListener(new SearchButtonClickListener(this));

		searchEdit = (AutoCompleteTextView) findViewById(R.id.edit_search);
		// Suggestions may appear after a single typed character.
		searchEdit.setThreshold(1);
		searchEdit.setOnEditorActionListener(new SearchEditorActionListener2(this));
		searchEdit.setOnKeyListener(new SearchKeyListener2(this));
		// Loaded and stored in a field here; nothing in this method places it on the search box.
		clearIcon = getResources().getDrawable(R.drawable.icon_del);
		searchEdit.addTextChangedListener(textWatcher);
		searchEdit.setOnTouchListener(touchListener);

		initCatList();
	}

	private void initNoWifiWidgets() {
		noWifiLayout = ((RelativeLayout) findViewById(R.id.lay_no_wifi));
		wifiButton = ((Button) findViewById(R.id.btn_wifi));
		wifiButton.setOnClickListener(new SearchWifiClickListener(this));

		connectFailLayout = ((RelativeLayout) findViewById(R.id.lay_connect_fail));
		refreshButton = ((Button) findViewById(R.id.btn_refresh));
		refreshButton.setOnClickListener(new SearchRefreshClickListener(this));
	}

	final void openWifiSettings() {
		startActivity(new Intent("android.settings.WIFI_SETTINGS"));
	}

	private Intent getResultIntent() {
		return new Intent(this, ResultActivity.class);
	}

	final void initCatList() {
		ComicKongApp.log("SearchEntryActivity  initCatList Consts.mCatList is:" + AppConfig.catList);
		// Null and empty both trigger a fetch; a non-empty list is shown directly.
		if (AppConfig.catList == null || AppConfig.catList.size() == 0) {
			new CategoryListTask(this).execute(new Void[0]);
		} else {
			showCatList();
		}
	}

	private void showCatListRefresh() {
		showRefreshCatalogPrompt();
	}

	protected void hideNoWifiLayout() {
		this.noWifiLayout.setVisibility(View.GONE);
	}

	protected void openCategory(String category) {
		Intent resultIntent = getResultIntent();
		Bundle args = new Bundle();
		// Mode 2 and the "cat" key are what ResultActivity reads for a category listing.
		args.putInt("mode", 2);
		args.putString("cat", category);
		resultIntent.putExtras(args);

		startActivity(resultIntent);
	}

	protected void hideConnectFailLayout() {
		this.connectFailLayout.setVisibility(View.GONE);
	}

	protected void showConnectingLayout() {
		TextView promptView = (TextView) findViewById(R.id.txt_connect_prompt);
		promptView.setText("");
		this.connectFailLayout.setVisibility(View.VISIBLE);
	}

	protected void showRefreshCatalogPrompt() {
		TextView promptView = (TextView) findViewById(R.id.txt_connect_prompt);
		promptView.setText(R.string.prompt_refresh_catalog);
		this.connectFailLayout.setVisibility(View.VISIBLE);
	}

	protected void search() {
		String keyword = searchEdit.getText().toString().trim();
		// This call comes before the check, so blank keywords are passed to it too.
		a_2.a(getApplicationContext(), "pushSearch", keyword);
		int which = checkKeyword(keyword);
		if (which != 0) {
			showToast(which);
		} else {
			Intent resultIntent = getResultIntent();
			Bundle args = new Bundle();
			args.putInt("mode", 1);
			// The extra holds the trimmed text, the same value the check above uses.
			args.putString("filter", keyword);
			resultIntent.putExtras(args);

			startActivity(resultIntent);
		}
	}

	public void showCatList() {
		// A non-null but empty list still gets an adapter; only null shows the refresh prompt.
		if (AppConfig.catList != null) {
			resultList.setAdapter(new CategoryAdapter(getApplicationContext()));
		} else {
			showCatListRefresh();
		}
	}

	public void hideLoading() {
		loadingBar.setVisibility(View.GONE);
	}

	public void showLoading() {
		loadingBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_search_page);
		initWidgets();
	}

	private long lastBackPressTime = 0L;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ComicKongApp.log("SearchEntryActivityin onKeyDown");
		boolean res = true;
		// a second back press within two seconds exits the app
		if ((keyCode == 4) && (event.getAction() == 0)) {
			// lastBackPressTime starts at 0, so the first press always takes this branch. Example:
			// presses at 10000 and 11500 ms differ by 1500 and exit; a second press at 12500
			// differs by 2500, shows the toast again and restarts the window.
			if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_double_back), Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				finish();
				// System.exit(0) ends the whole process after finish, not just this activity.
				System.exit(0);
			}
		} else {
			// Other keys, and back events whose action is not ACTION_DOWN (0), get the default
			// handling; 4 is KEYCODE_BACK.
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	@Override
	public void onPause() {
		super.onPause();
		a_2.a(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		a_2.b(this);
	}
}
