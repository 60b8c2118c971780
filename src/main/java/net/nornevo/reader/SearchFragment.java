/*
 * Runs the search entry page: a category list fetched from the server, a search box, and a
 * suggestion panel that shows either the saved search history or server autocomplete terms. The
 * text box drives everything. Focus, typing and the clear icon fill the shared suggestions list
 * from history tasks or loadSuggestions. Submitting, by button, keyboard action or tapping a
 * suggestion, saves the keyword and opens the search result page. Tapping a category opens the
 * same page in category mode. The category list is kept under "catList" in saved state and in the
 * fragment arguments, so a recreated view can reuse it instead of fetching again.
 */
package net.nornevo.reader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.api.ComicApi;
import net.nornevo.reader.api.ComicApi.StringCallback;
import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.database.SearchHistoryTable;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.model.SearchHistory;
import net.nornevo.reader.ui.PageTipView;
import net.nornevo.reader.ui.ProgressBarItem;
import net.nornevo.reader.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends SavedFragment {

	/**
	 * These keys go into the bundle handed to the search result page. MODE_KEY holds 1 for a
	 * keyword search, paired with FILTER_KEY, or 2 for a category listing, paired with CAT_KEY.
	 */
	public static final String MODE_KEY = "mode";
	public static final String FILTER_KEY = "filter";
	public static final String CAT_KEY = "cat";

	private AutoCompleteTextView searchEdit;

	/**
	 * Set by loadCategories or restored in onCreateView, and written out under "catList" by both
	 * onSaveInstanceState and buildArguments.
	 */
	private List<CategoryItem> categories;

	private ListView categoryList;

	private PageTipView tipView;

	private ProgressBarItem loadingView;

	private TextView startSearchButton;

	private Drawable clearIcon;

	private ListView suggestList;
	private LinearLayout suggestLayout;

	private View shadowView;

	/**
	 * Backing list for suggestAdapter, shared by history results and autocomplete results. Writers
	 * mutate it in place and then notify the adapter rather than replacing the list, because the
	 * adapter was built around this instance.
	 */
	private ArrayList<String> suggestions = new ArrayList<String>();
	private ArrayAdapter<String> suggestAdapter;
	private TextView suggestFooter;

	/**
	 * False while the box is empty, so an autocomplete response that arrives after the text was
	 * cleared does not overwrite the history shown in its place.
	 */
	private boolean suggestEnabled = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater.inflate(R.layout.activity_search_entry, container, false);
		initViews(root);

		// Restore order: saved instance state first, then the "catList" argument written by
		// buildArguments, and a network fetch only if both are missing.
		if (savedInstanceState == null) {
			loadCategories();
		} else {
			Bundle bundle = getArguments();
			categories = (List<CategoryItem>) savedInstanceState.getSerializable("catList");
			if (categories == null && bundle != null) {
				categories = (List<CategoryItem>) bundle.getSerializable("catList");
			}
			if (categories == null) {
				loadCategories();
			} else {
				categoryList.setAdapter(new CategoryAdapter(ComicKongApp.getInstance(), categories));
			}
		}

		return root;
	}

	private void initViews(View root) {
		categoryList = (ListView)root.findViewById(R.id.cat_list);
		categoryList.setOnItemClickListener(itemClickListener);

		suggestLayout = (LinearLayout)root.findViewById(R.id.lay_associate_list);
		suggestList = (ListView)root.findViewById(R.id.associate_search_list);
		suggestList.setOnItemClickListener(itemClickListener);
		// The footer below this list is the clear-history control, and it is shown only when
		// history entries are listed.
		suggestAdapter = new ArrayAdapter<String>(mainActivity, R.layout.item_search_list, suggestions);
        suggestList.setAdapter(suggestAdapter);

        suggestFooter = (TextView)root.findViewById(R.id.associate_list_footer);
        suggestFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new ClearHistoryTask().execute();
			}
		});

        shadowView = root.findViewById(R.id.search_list_shadow_view);
        shadowView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSuggestPanel();
			}
		});

        loadingView = (ProgressBarItem)root.findViewById(R.id.progress_loading);

        startSearchButton = (TextView)root.findViewById(R.id.btn_start_search);
        startSearchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(mainActivity);
				performSearch();
				hideSuggestPanel();
			}
		});

        searchEdit = (AutoCompleteTextView)root.findViewById(R.id.edit_search);
        // With a threshold of 1, the widget's own dropdown may react from the first typed
        // character.
        searchEdit.setThreshold(1);
        searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the search action is consumed, so other editor actions keep their default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					performSearch();
					handled = true;
				}

				return handled;
			}
		});
        searchEdit.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Enter is reported as handled on both key down and key up so neither reaches the
				// default handler, but the search runs only on the down event, giving one search
				// per press.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						performSearch();
					}
					handled = true;
				}

				return handled;
			}
		});

        searchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus opens the panel and fills it with saved history. Losing focus does
				// nothing here; hideSuggestPanel closes it.
				if (hasFocus) {
					showSuggestPanel();
					new LoadHistoryTask().execute();
				}
			}
		});

        clearIcon = ComicKongApp.getInstance().getResources().getDrawable(R.drawable.icon_del);
        // The watcher shows or hides clearIcon, and the touch listener treats taps near the right
        // edge as presses on that icon.
        searchEdit.addTextChangedListener(textWatcher);
        searchEdit.setOnTouchListener(clearTouchListener);

		tipView = (PageTipView)root.findViewById(R.id.page_tip_view);
        tipView.setButton(R.string.click_refresh, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The retry button hides the tip and repeats the category request, which shows the
				// loading view again.
				tipView.setVisibility(View.GONE);
				loadCategories();
			}
		});
	}

	private void performSearch() {
		// Surrounding whitespace is dropped, so "  " counts as empty and only shows a toast.
		String keyword = searchEdit.getText().toString().trim();

		// The analytics event is sent before the empty check, so empty submissions are recorded
		// too.
		MobclickAgent.onEvent(ComicKongApp.getInstance(), "pushSearch", keyword);

		if (TextUtils.isEmpty(keyword)) {
			Toast.makeText(mainActivity, R.string.search_content_empty, Toast.LENGTH_SHORT)
				.show();
		} else {
			new SaveHistoryTask(keyword).execute();

			Bundle bundle = new Bundle();
			bundle.putSerializable(MODE_KEY, 1);
			bundle.putSerializable(FILTER_KEY, keyword);
			// Mode 1 tells the result page to search by the keyword stored under FILTER_KEY.
			mainActivity.addPage(PageType.SEARCHRESULT.getCode(), bundle);
		}
	}

	private void loadCategories() {
		showLoading();
		// The URL is BASE_URL + API_PATH + "/" + API_VERSION + "/index/cat/list", followed
		// by whatever the query string built from an empty parameter array adds.
		StringBuffer buffer = new StringBuffer(ApiConfig.BASE_URL);
        buffer.append(ApiConfig.API_PATH)
        	.append("/").append(ApiConfig.API_VERSION)
        	.append("/index/cat/list")
        	.append(ApiConfig.buildQuery(new String[]{}));
        ComicApi.loadUrl(buffer.toString(),
        	new StringCallback() {
        		@Override
        		public void onSuccess(String response) {
        			hideLoading();
        			// With a null response the loading view is hidden but neither the list nor the
        			// tip changes.
        			if (response != null) {
        				categories = new ArrayList<CategoryItem>();
        				try {
	        	    		JSONArray jsonArray = new JSONArray(response);
	        	    		for (int i = 0; i < jsonArray.length(); ++i) {
	        	    			JSONObject obj = jsonArray.getJSONObject(i);
	        	    			CategoryItem info = new CategoryItem();
	        	    			// Each array element needs "name" and "count" strings. A missing
	        	    			// key throws JSONException and ends parsing in the catch below.
	        	    			info.name = ApiConfig.formatTerm(obj.getString("name"));
	        	    			info.count = ApiConfig.formatTerm(obj.getString("count"));
	        	    			categories.add(info);
	        	    		}
        				} catch (JSONException ex) {
        					ex.printStackTrace();
        					// On a parse failure the retry tip is shown and the list adapter is
        					// left as it was.
        					tipView.setVisibility(View.VISIBLE);
        					tipView.setTipText(R.string.prompt_connect_fail);
        					return;
        				}

        				if(categories!=null){
        					if (categories.size() > 0) {
                				// The first parsed entry is never displayed; for example, a
                				// response of 5 categories shows 4.
                				categories.remove(0);
         					}

                			categoryList.setAdapter(
                    				new CategoryAdapter(ComicKongApp.getInstance(), categories
                    			));
        				}
        			}
        		}

        		@Override
        		public void onError(String msg) {
        			hideLoading();
        			tipView.setVisibility(View.VISIBLE);
        			tipView.setTipText(R.string.prompt_connect_fail);
        		}
        	}, "ComicClassify url"
        );
	}

	private void hideLoading() {
		loadingView.setVisibility(View.GONE);
	}

	private void showLoading() {
		loadingView.setVisibility(View.VISIBLE);
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Emptying the box hides the clear icon, turns off autocomplete and shows history
			// again. Any non-empty text shows the icon and requests autocomplete for the trimmed
			// text.
			if (TextUtils.isEmpty(s)) {
				suggestEnabled = false;
				searchEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				new LoadHistoryTask().execute();
			} else {
				suggestEnabled = true;
				searchEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
				String keyword = searchEdit.getText().toString().trim();
				if (!TextUtils.isEmpty(keyword)) {
					loadSuggestions(keyword);
				} else {
					// Reached when the text is whitespace only: the raw text is non-empty but
					// trims to nothing, so no request is made.
					Toast.makeText(mainActivity, "搜索的关键字为空", Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private OnTouchListener clearTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					int eventX = (int) event.getX();
					// A release whose x position is more than width minus 68 pixels counts as a
					// tap on the clear icon. It is consumed only when there was text to clear, so
					// other taps keep normal cursor behavior.
					if (eventX > v.getWidth() - 68) {
						//消除小圆叉
						if (!TextUtils.isEmpty(searchEdit.getText())) {
							searchEdit.setText("");
							handled = true;
							showSuggestPanel();
							new LoadHistoryTask().execute();
						}
					}
					break;
			}
			return handled;
		}
	};

	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// This listener serves both lists. Category rows yield CategoryItem and suggestion
			// rows yield String, and that type decides the branch.
			Object obj = parent.getAdapter().getItem(position);
			if (obj != null) {
				if (obj instanceof CategoryItem) {
					CategoryItem item = (CategoryItem)obj;

					MobclickAgent.onEvent(ComicKongApp.getInstance(), "enterRanklist", item.name);

					Bundle bundle = new Bundle();
					// Mode 2 tells the result page to list the category named under CAT_KEY.
					bundle.putSerializable(MODE_KEY, 2);
					bundle.putSerializable(CAT_KEY, item.name);
			    	mainActivity.addPage(PageType.SEARCHRESULT.getCode(), bundle);
				} else {
					String keyword = (String)obj;
					// Both setText calls pass through textWatcher. The empty one starts a history
					// load, and the keyword one requests autocomplete before performSearch reads
					// the box.
					searchEdit.setText("");
					searchEdit.setText(keyword);
					suggestLayout.setVisibility(View.GONE);
					new SaveHistoryTask(keyword).execute();
					performSearch();
				}

				// Runs for both branches after the page is added, clearing the box and closing the
				// panel.
				hideSuggestPanel();
			}
		}
	};

	private void loadSuggestions(String keyword) {
		String keyStr = null;
		try {
			// The keyword is URL-encoded as UTF-8 before it goes into the keyphrase query
			// parameter. If the encoding is unavailable, no request is made.
			keyStr = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		StringBuffer buffer = new StringBuffer(ApiConfig.BASE_URL);
        buffer.append(ApiConfig.API_PATH)
        	.append("/").append(ApiConfig.API_VERSION)
        	.append("/").append("search/")
        	.append("autocomplete")
        	.append("/?keyphrase=").append(keyStr)
        	.append("&format=json");
        ComicApi.loadUrl(buffer.toString(),
        	new StringCallback() {
        		@Override
        		public void onSuccess(String response) {
        			// An empty body counts as no match. Parse failures show the same toast and
        			// leave the current suggestions in place.
        			if (TextUtils.isEmpty(response)) {
        				Toast.makeText(ComicKongApp.getInstance(), ComicKongApp.getInstance().getString(R.string.no_find_key), Toast.LENGTH_SHORT)
        					.show();
        			} else {
        				ArrayList<String> list = new ArrayList<String>();
        				try {
	        	    		JSONArray jsonArray = new JSONArray(response);
	        	    		int count = jsonArray.length();
	        	    		for (int i = 0; i < count; ++i) {
	        	    			JSONObject obj = jsonArray.getJSONObject(i);
	        	    			// Each element needs a "term" string. Terms pass through
	        	    			// ApiConfig.formatTerm, as category fields do.
	        	    			list.add(ApiConfig.formatTerm(obj.getString("term")));
	        	    		}
        				} catch (JSONException ex) {
        					ex.printStackTrace();
        					Toast.makeText(ComicKongApp.getInstance(), ComicKongApp.getInstance().getString(R.string.no_find_key), Toast.LENGTH_SHORT)
        						.show();
        					return;
        				}

        				// Results are applied only if the box still has text when the response
        				// arrives. The footer is hidden because it belongs to history entries.
        				if (suggestEnabled) {
    						suggestFooter.setVisibility(View.GONE);
    						suggestions.clear();
    						suggestAdapter.notifyDataSetChanged();
    						suggestions.addAll(list);
    						suggestAdapter.notifyDataSetChanged();
        				}
        			}
        		}

        		@Override
        		public void onError(String msg) {
        			hideLoading();
        			tipView.setVisibility(View.VISIBLE);
        			tipView.setTipText(R.string.prompt_connect_fail);
        		}
        	}, "AssociateKey url"
        );
	}

	/**
	 * Serializable so the category list can be put into Bundles under "catList".
	 */
	static class CategoryItem implements Serializable {
		private static final long serialVersionUID = 6423988974856680103L;

		public String name;
		public String count;
	}

	public class CategoryAdapter extends ArrayAdapter<CategoryItem> {

		public CategoryAdapter(Context context, List<CategoryItem> categories) {
			// Resource id 0 is passed because getView inflates its own row layout and never uses
			// the ArrayAdapter default.
			super(context, 0, categories);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when none is recycled. A reused row carries its
			// ViewHolder in its tag, which avoids repeated findViewById calls.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_search_entry_cat_list, null);
				holder = new ViewHolder();
				holder.nameView = (TextView)convertView.findViewById(R.id.name);
				holder.countView = (TextView)convertView.findViewById(R.id.count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CategoryItem info = getItem(position);
			holder.nameView.setText(info.name);
			holder.countView.setText(info.count);

			return convertView;
		}

		class ViewHolder {
			TextView nameView;
			TextView countView;
		}
	}

	private class SaveHistoryTask extends AsyncTask<Void, Void, Void> {

		private String keyword;

		public SaveHistoryTask(String keyword) {
			this.keyword = keyword;
		}

		@Override
		protected Void doInBackground(Void... v) {
			// Empty keywords are not stored. The query and save run off the main thread, and only
			// the visible lists are touched in onPostExecute.
			if (!TextUtils.isEmpty(keyword)) {
				SearchHistory history = new SearchHistory();
				history.keyword = keyword;
				history.searchTime = AppUtils.getCurrentTime();
				SearchHistoryTable.saveSearchHistory(mainActivity, history);
			}
			return null;
		}
	}

	private class LoadHistoryTask extends AsyncTask<Void, Void, ArrayList<String>> {
		@Override
		protected ArrayList<String> doInBackground(Void... v) {
			// The call asks SearchHistoryTable for history with the flag set to true, and its
			// result is shown as-is in showHistory.
			return SearchHistoryTable.querySearchHistory(mainActivity, true);
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			showHistory(result);
		}

		protected void showHistory(ArrayList<String> result) {
			// The panel is emptied first, so a null or empty result leaves it blank with the
			// footer unchanged.
			suggestions.clear();
			suggestAdapter.notifyDataSetChanged();
			if (result != null && result.size() > 0) {
				suggestFooter.setVisibility(View.VISIBLE);
				suggestions.addAll(result);
				suggestAdapter.notifyDataSetChanged();
			}
		}
	}

	private class ClearHistoryTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... v) {
			return SearchHistoryTable.deleteSearchHistory(mainActivity, true);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onClearDone(result);
		}

		protected void onClearDone(Boolean succeed) {
			// Only a true result hides the footer and empties the list. Otherwise the shown
			// entries stay.
			if (succeed) {
				suggestFooter.setVisibility(View.GONE);
				suggestions.clear();
				suggestAdapter.notifyDataSetChanged();
			}
		}
	}

	private void showSuggestPanel() {
		shadowView.setVisibility(View.VISIBLE);
		suggestLayout.setVisibility(View.VISIBLE);
	}

	private void hideSuggestPanel() {
		shadowView.setVisibility(View.GONE);
		suggestLayout.setVisibility(View.GONE);
		// Clearing the text fires textWatcher's empty branch, which turns off autocomplete and
		// starts a LoadHistoryTask even though the panel is now hidden.
		searchEdit.setText("");
		searchEdit.clearFocus();
		AppUtils.hideKeyboard(mainActivity);
	}

	@Override
	public Bundle buildArguments() {
		Bundle bundle = new Bundle();
		// Stores the same list as onSaveInstanceState, and onCreateView reads it back from the
		// arguments when saved state lacks it. A null list is stored as null.
		bundle.putSerializable("catList", (ArrayList<CategoryItem>)categories);
		return bundle;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// onCreateView reads this key on recreation to skip the category request.
    	outState.putSerializable("catList", (ArrayList<CategoryItem>)categories);
    }

    @Override
    public void onResumeFragment() {
    	// Called when this page becomes the current one, and it resets the host title to the
    	// search title.
    	mainActivity.setTitle(getString(R.string.title_search));
    }
}
