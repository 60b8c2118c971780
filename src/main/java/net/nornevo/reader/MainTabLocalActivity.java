/*
 * Shows the books stored in the local database as a thumbnail grid and drives everything the user
 * does with them. On creation the view setup queries BookDatabase, hands the cursor to a
 * BookAdapter that draws thumbnails through a shared ImageLoader, and installs it on the grid;
 * reloadBooks later swaps in a fresh adapter and cursor and closes the old cursor. Tapping a cell
 * opens the reader with that cell's path, and a long press opens a context popup. The search bar
 * feeds SearchBooksTask, and closing the bar reloads the full list. selectMode (250 normal, 251
 * multi-select) is kept in step with the adapter, the selection panel and the popup menu label.
 */
package net.nornevo.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.nornevo.reader.adapter.BookAdapter;
import net.nornevo.reader.adapter.BookItem;
import net.nornevo.reader.adapter.SearchSuggestAdapter;
import net.nornevo.reader.config.AppConfig;
import net.nornevo.reader.db.BookDatabase;
import net.nornevo.reader.file.FileInfo;
import net.nornevo.reader.file.FileManagerActivity;
import net.nornevo.reader.image.BookImageLoader;
import net.nornevo.reader.image.CacheOptions;
import net.nornevo.reader.image.DiskCacheFactory;
import net.nornevo.reader.image.ImageLoader;
import net.nornevo.reader.settings.NornevoSettingsActivity;
import net.nornevo.reader.show.ShowActivityV2;

/**
 * Activity for the local-books tab; the fields below hold views found once during setup, which
 * most handlers read without null checks.
 */
public class MainTabLocalActivity extends FragmentActivity {

	ImageButton moreButton;
	AutoCompleteTextView searchEdit;
	Drawable clearIcon;
	private Button selectAllButton;
	private Button deleteBooksButton;

	private PopupWindow topMenu;
	private PopupWindow actionPopup;
	private ImageButton bookmarkButton;
	private ImageButton favButton;
	private ImageButton settingsButton;
	private RelativeLayout topLayout;
	private RelativeLayout searchBarLayout;
	private ImageButton searchIconButton;
	private ImageButton backButton;
	private ImageButton logoButton;
	private ImageButton importButton;
	private Button searchButton;

	private Button multiSelectMenuButton;
	private Button netButton;

	/**
	 * Keeps the right-hand compound drawable in step with the text: no icon when the field is
	 * empty, the clear icon otherwise, so the touch listener below finds the icon only when there
	 * is text to clear.
	 */
	private TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (s != null && s.length() == 0) {

				// hide clear icon
				searchEdit.setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, null);
			}

			if (s != null && s.length() > 0) {
				searchEdit.setCompoundDrawablesWithIntrinsicBounds(null, null,
						clearIcon, null);
			}

		}
	};

	/**
	 * On finger-up, tests whether the touch landed on the clear icon and empties the field if so,
	 * which makes the text watcher hide the icon again; it always returns false, so the field
	 * still gets its normal touch handling.
	 */
	private View.OnTouchListener searchTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int eventAction = event.getAction();
			boolean result = false;

			switch (eventAction) {
			case MotionEvent.ACTION_UP:
				Drawable[] drawables = searchEdit.getCompoundDrawables();
				// Slot 2 is the right-hand drawable; when it is null no icon is showing and the
				// touch is ignored.
				if (drawables == null || drawables.length <= 0
						|| drawables[2] == null) {
					return false;
				}

				int x = (int) event.getX();
				int y = (int) event.getY();
				float height = 34;

				if (drawables[2] != null) {
					x -= height;
					// With height 34 the hit box runs from startY = (34 - 24) / 2 = 5 to endY =
					// 29, and after subtracting 34 from x it spans 24..48, so a raw touch at x =
					// 60, y = 10 clears the text while x = 90 does not.
					int startY = (int) ((height - 24) / 2);
					int endY = startY + 24;
					if (x >= 24 && x <= 48 && y >= startY && y <= endY) {
						searchEdit.setText("");
					}
				}
			// After the hit test the ACTION_UP case continues into default and leaves the switch,
			// so result is still false.
			default:
				break;
			}

			return result;
		}
	};

	/**
	 * Does the same icon toggling as searchTextWatcher and also debounces searching through
	 * deferredRunnable.
	 */
	TextWatcher textWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (s != null && s.length() == 0) {

				// hide the clear icon
				searchEdit.setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, null);
			}

			if (s != null && s.length() > 0) {
				// show the clear icon
				searchEdit.setCompoundDrawablesWithIntrinsicBounds(null, null,
						clearIcon, null);
			}

			// Removing the pending runnable before reposting restarts the 150 ms wait on every
			// change, so keys typed 100 ms apart give one search, 150 ms after the last key.
			handler.removeCallbacks(deferredRunnable);

			handler.postDelayed(deferredRunnable, 150);
		}
	};

	/**
	 * Reads the text when it runs, not when it was posted, so it searches the latest input; an
	 * empty field starts no task.
	 */
	Runnable deferredRunnable = new Runnable() {
		@Override
		public void run() {
			String searchString = searchEdit.getText().toString();
			if (searchString.length() > 0) {
				new SearchBooksTask(MainTabLocalActivity.this, searchString)
						.execute();
			}
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
			// In multi-select mode a tap opens nothing.
			if (selectMode == 251) {
				return;
			}

			// Closes the search bar and its keyboard before leaving, so the normal top bar is
			// showing when the user comes back.
			if (searchBarLayout.isShown()) {
				searchBarLayout.setVisibility(View.GONE);
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
				topLayout.setVisibility(View.VISIBLE);
			}

			Intent showIntent = createShowIntent();
			// The path comes from the tapped cell's book_path TextView, not from adapter data, so
			// every cell layout must fill that view.
			showIntent.putExtra("fileName", ((TextView) view.findViewById(R.id.book_path)).getText().toString());
			startActivity(showIntent);
		}
	};
	/**
	 * Collects the name and path from the cell's views and passes the cell's x/y within the grid;
	 * returning true consumes the long press so no click follows it.
	 */
	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view,
				int position, long id) {

			String bookName;

			TextView nameText = (TextView) view.findViewById(R.id.book_name);
			bookName = nameText.getText().toString();

			TextView pathText = (TextView) view.findViewById(R.id.book_path);
			String bookPath = pathText.getText().toString();

			showContextMenu(view, bookPath, bookName, (int) view.getX(),
					(int) view.getY());

			return true;
		}
	};

	/**
	 * Main-thread handler shared by the search debounce and the delayed error toast.
	 */
	Handler handler = new Handler();
	BookAdapter adapter;
	/**
	 * Cursor that currently backs the adapter; it is kept only so reloadBooks can close it once a
	 * new cursor is installed.
	 */
	private Cursor currentCursor;

	ImageLoader imageLoader;

	/**
	 * Pauses thumbnail loading during a fling. Any other scroll state resumes it and redraws the
	 * grid, so cells passed over during the fling bind again.
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			boolean isFling = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
			imageLoader.setPaused(isFling);
			if (!isFling) {
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always show the toast.
	 */
	private long lastBackPressTime = 0;

	/**
	 * Message 2007 raises the search keyboard; toggleSearchBar sends it 200 ms after opening the
	 * bar. The handler is also passed to FileManagerActivity.openPath.
	 */
	Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2007:
				showSearchKeyboard();
				break;
			}
		}
	};

	private View multiSelectPanel;
	// 250: normal mode, 251: multi-select mode
	int selectMode = 250;
	boolean searchMode = false;

	private Context context;

	/**
	 * Returns the text after the last '/', or the whole string when there is none (lastIndexOf
	 * gives -1, so substring(0)); "/sdcard/a/b.zip" gives "b.zip", and a trailing slash gives "".
	 */
	private String fileNameOf(String s) {
		int lastSep = s.lastIndexOf("/");
		return s.substring(lastSep + 1);
	}

	/**
	 * onActivityResult uses these two codes to route results; any other request code is handled as
	 * a cover-image pick and forwarded to CoverImageTask.
	 */
	public int requestCodeError = 10009;
	public int fileManagerRequestCode = 10010;

	/**
	 * The request code travels with the cropped bitmap to CoverImageTask when the result comes
	 * back.
	 */
	private void startImagePicker(int requestCode) {

		Intent intent = createCropIntent();
		startActivityForResult(intent, requestCode);
	}

	/**
	 * A positive errorCode shows only a failure message. Type 1 shows folder, file and image
	 * counts, and type 2 shows the image count of a package. For any other type the title and
	 * message stay empty.
	 */
	private void showFileInfoDialog(FileInfo fileInfoDetailV1) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		StringBuffer dialogContent = new StringBuffer();
		String title = new String();

		if (fileInfoDetailV1.errorCode > 0) {
			dialogContent.append(getResources().getString(
					R.string.get_file_info_failed));
		} else {
			switch (fileInfoDetailV1.type) {
			case 1:
				title = getResources().getString(R.string.folder_detail_title,
						fileInfoDetailV1.name);
				dialogContent.append(getResources().getString(
						R.string.foler_info_detail, fileInfoDetailV1.folderCount,
						fileInfoDetailV1.fileCount, fileInfoDetailV1.imageCount));
				break;
			case 2:
				title = getResources().getString(R.string.package_detail_title,
						fileInfoDetailV1.name);
				dialogContent.append(getResources().getString(
						R.string.zip_info_detail, fileInfoDetailV1.imageCount));
				break;
			}
		}

		// The confirm button does nothing beyond the dialog's own dismissal.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		AlertDialog dialog = builder.setTitle(title)
				.setMessage(dialogContent)
				.setPositiveButton(R.string.confirm, listener).show();
	}

	private void computeFileInfo(int position) {
		new FileInfoTask(this, position).execute();
	}

	// 去文件管理器中打开该目录
	private void openFolder(String folderPath) {
		FileManagerActivity.openPath(folderPath, searchHandler);
	}

	final void renameBook(int position) {
		showRenameDialog(position);
	}

	/**
	 * Prefills the current name and selects it so typing replaces it. position indexes
	 * adapter.books, so it must be valid for the adapter currently installed.
	 * RenameConfirmListener receives the field, the old name and the position.
	 */
	private void showRenameDialog(final int position) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View renameView = factory.inflate(R.layout.dialog_rename_book,
				null);

		final EditText nameEdit = (EditText) renameView
				.findViewById(R.id.book_name);
		BookItem book = (BookItem) adapter.books.get(position);
		String oldName = book.getName();
		nameEdit.setText(oldName);
		nameEdit.selectAll();

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.menu_rename)
				.setView(renameView)
				.setPositiveButton(android.R.string.ok,
						new RenameConfirmListener(this, nameEdit, oldName,
								position))
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int item) {
							}
						}).create();// 创建对话框
		// 解决EditText无法输入问题
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		dialog.show();// 显示对话框
	}

	/**
	 * Posts the error toast on the shared handler 500 ms later instead of showing it at once.
	 */
	private void showErrorMessage(int errorCode) {
		ComicKongApp.log("MainTabLocalActivity get error message I: " + errorCode);
		final Runnable deleteOriginalRunnable = new ErrorToastRunnable(this,
				errorCode);
		handler.postDelayed(deleteOriginalRunnable, 500);
	}

	/**
	 * Builds an image-pick intent with crop extras asking for a 180:240 (3:4) crop at 180x240, the
	 * same size the thumbnail loader is built with; onActivityResult expects the bitmap in the
	 * "data" extra.
	 */
	public static Intent createCropIntent() {

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		int outputX = 180, outputY = 240;
		// aspectX reuses outputX (180), matching aspectY 240.
		intent.putExtra("aspectX", outputX);
		int aspectY = 240;
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * Order matters here: the popup menu exists before the more button can toggle it, clearIcon is
	 * loaded before the watchers that show it, and imageLoader and adapter exist before the scroll
	 * listener that uses both.
	 */
	private void initViews() {

		updateScreenSize();

		bookmarkButton = (ImageButton) findViewById(R.id.img_icon_bookmark);
		bookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openBookmarksAndFinish();
			}
		});

		favButton = (ImageButton) findViewById(R.id.btn_fav);
		favButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMultiSelect();
			}
		});

		settingsButton = (ImageButton) findViewById(R.id.btn_settings);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSettings();
			}
		});

		topLayout = (RelativeLayout) findViewById(R.id.top_lay_main);
		searchBarLayout = (RelativeLayout) findViewById(R.id.search_bar_lay);

		searchIconButton = (ImageButton) findViewById(R.id.btn_search);
		searchIconButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSearchBar();
				showSearchKeyboard();
			}
		});

		backButton = (ImageButton) findViewById(R.id.img_icon_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchBarLayout != null && searchBarLayout.isShown()) {
					toggleSearchBar();
				}
			}
		});
		logoButton = (ImageButton) findViewById(R.id.img_nornevo);

		searchEdit = (AutoCompleteTextView) findViewById(R.id.edit_search);
		// Suggestions start after a single typed character.
		searchEdit.setThreshold(1);
		searchButton = (Button) findViewById(R.id.btn_start_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchLocalBooks();
			}
		});

		initPopupMenu();

		moreButton = (ImageButton) findViewById(R.id.btn_more);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleTopMenu();
			}
		});

		importButton = (ImageButton) findViewById(R.id.btn_import);
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFileManager();
			}
		});

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Action ids 0 (unspecified) and 3 (search) count only when they come with an
				// Enter key-down event; returning false lets the default handling continue.
				if ((actionId == 0 || actionId == 3)
						&& event != null
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

					searchLocalBooks();

				}
				return false;
			}

		});

		searchEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Enter key-down in the field starts a search and is consumed.
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& event.getAction() == KeyEvent.ACTION_DOWN) {

					searchLocalBooks();
					return true;
				}

				return false;
			}
		});

		clearIcon = getResources().getDrawable(R.drawable.icon_del);

		searchEdit.addTextChangedListener(searchTextWatcher);
		searchEdit.setOnTouchListener(searchTouchListener);

		// Thumbnails are requested at 180x240, the same size createCropIntent asks for.
		imageLoader = new BookImageLoader(this, 180, 240);
		CacheOptions options = new CacheOptions(".thumbs");
		options.mode = 1;
		options.enabled = false;
		imageLoader.setCacheDir(AppConfig.imageCacheDir);
		imageLoader.setImageCache(DiskCacheFactory.create(this, options));

		localGrid = (GridView) findViewById(R.id.localGrid);

		// The database object is closed as soon as the grid has its adapter; the cursor stays with
		// the adapter and is closed only when reloadBooks replaces it.
		BookDatabase db = new BookDatabase(this);
		db.open('r');

		adapter = new BookAdapter(this, imageLoader);
		Cursor cursor = db.queryBooks();
		adapter.setCursor(cursor);
		currentCursor = cursor;

		localGrid.setAdapter(adapter);
		db.close();

		localGrid.setOnItemClickListener(itemClickListener);
		localGrid.setOnItemLongClickListener(itemLongClickListener);
		localGrid.setOnScrollListener(scrollListener);

		multiSelectPanel = findViewById(R.id.multi_select_panel);

		selectAllButton = (Button) findViewById(R.id.btn_multi_select);
		selectAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleSelectAll();
			}
		});

		deleteBooksButton = (Button) findViewById(R.id.btn_del_books);
		deleteBooksButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				processSelectedBooks();
			}
		});

		// Internal directory setup runs in the background only while AppConfig flags it as needed.
		if (AppConfig.needInitInternalDir) {
			new InitInternalDirTask(this).execute();
		}

	}

	/**
	 * The button's label is the only record of select-all state: if it reads btn_all_unsel,
	 * everything is unselected and the label flips back, and otherwise everything is selected.
	 */
	final void toggleSelectAll() {
		if (selectAllButton.getText().equals(
				getResources().getString(R.string.btn_all_unsel))) {
			adapter.unselectAll();
			adapter.notifyDataSetChanged();
			selectAllButton.setText(getResources().getString(
					R.string.btn_all_sel));
		} else {
			selectAllButton.setText(getResources().getString(
					R.string.btn_all_unsel));
			adapter.selectAll();
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Sets the mode both here and on the adapter; reloadBooks copies selectMode onto each new
	 * adapter so the two stay in step.
	 */
	private void enterMultiSelect() {
		selectMode = 251;
		if (localGrid.getAdapter() != null) {
			((BookAdapter) localGrid.getAdapter()).setMode(251);
		}
		multiSelectPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears the adapter's selections as well as the mode, so a later entry starts with nothing
	 * selected.
	 */
	private void exitMultiSelect() {

		if (localGrid.getAdapter() != null) {
			((BookAdapter) localGrid.getAdapter()).setMode(250);
			((BookAdapter) localGrid.getAdapter()).unselectAll();
		}
		selectMode = 250;

		multiSelectPanel.setVisibility(View.GONE);
	}

	/**
	 * The field is made focusable and focused first so the soft keyboard attaches to it.
	 */
	final void showSearchKeyboard() {
		searchEdit.setFocusableInTouchMode(true);
		searchEdit.requestFocus();
		((InputMethodManager) searchEdit.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE)).showSoftInput(searchEdit, 0);
	}

	/**
	 * Leaves multi-select first, as the other navigation methods do, so the grid is in normal mode
	 * when the user returns.
	 */
	final void openSettings() {
		if (selectMode == 251) {
			exitMultiSelect();
		}

		Intent i = new Intent(this, NornevoSettingsActivity.class);
		startActivity(i);
	}

	final Intent createShowIntent() {
		return new Intent(MainTabLocalActivity.this, ShowActivityV2.class);
	}

	/**
	 * Builds a new adapter over a fresh query and carries the current selectMode over; selections
	 * are not carried over. The old cursor is closed only after the grid holds the new adapter, so
	 * the grid is never bound to a closed cursor. Before localGrid exists this does nothing.
	 */
	final void reloadBooks() {
		if (localGrid != null) {
			BookDatabase db = new BookDatabase(MainTabLocalActivity.this);
			db.open('r');
			Cursor bookCursor = db.queryBooks();
			adapter = new BookAdapter(MainTabLocalActivity.this, bookCursor,
					imageLoader);

			adapter.setMode(this.selectMode);

			localGrid.setAdapter(adapter);
			db.close();
			if (currentCursor != null) {
				currentCursor.close();
			}
			currentCursor = bookCursor;
		}
	}

	/**
	 * Publishes the display size in AppConfig's static fields for other code to read.
	 */
	private void updateScreenSize() {

		// 读取屏幕显示大小
		int screenWidth = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		int screenHeight = getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();
		AppConfig.screenHeight = screenHeight;
		AppConfig.screenWidth = screenWidth;
	}

	final void openFileManager() {
		if (selectMode == 251) {
			exitMultiSelect();
		}
		Intent fileManagerIntent = new Intent(this, FileManagerActivity.class);
		startActivityForResult(fileManagerIntent, fileManagerRequestCode);
	}

	protected void openBookmarks() {

		Intent i = new Intent(this, BookMarkActivityV1.class);
		startActivity(i);
	}

	/**
	 * The popup is centred on main_lay; the cell position is passed to ContextMenuPopup. The
	 * background drawable, focusable and outside-touchable settings let a touch outside close it.
	 */
	protected void showContextMenu(View view, String bookPath, String bookName,
			int positionX, int positionY) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View contextMenu = inflater.inflate(R.layout.grid_context_menu_1, null);

		PopupWindow popWind = new ContextMenuPopup(this, contextMenu,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, bookPath,
				bookName, positionX, positionY);

		popWind.setFocusable(true);
		popWind.setOutsideTouchable(true);
		popWind.setBackgroundDrawable(new BitmapDrawable());

		popWind.showAtLocation(findViewById(R.id.main_lay), Gravity.CENTER, 0, 0);
	}

	protected void openQuickEntry() {
		if (selectMode == 251) {
			exitMultiSelect();
		}

		startActivity(new Intent(this, QuickEntryActivity.class));
	}

	/**
	 * With nothing selected only a toast is shown; otherwise the selected list goes to
	 * DeleteBooksTask.
	 */
	protected void processSelectedBooks() {
		if (adapter != null) {
			ArrayList checkedBooks = adapter.getSelectedBooks();
			int length = checkedBooks.size();
			if (length <= 0) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.prompt_sel_none_books),
						Toast.LENGTH_SHORT).show();
			} else {
				new DeleteBooksTask(this, checkedBooks).execute();
			}
		}
	}

	protected void toggleMultiSelect() {
		if (selectMode == 250) {
			enterMultiSelect();
		} else {
			exitMultiSelect();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm.isActive()) {
			event.getKeyCode();
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * The multi-select label is refreshed on every open so it matches selectMode; the menu drops
	 * down 100 px left of the top-right layout.
	 */
	protected void toggleTopMenu() {
		if (topMenu.isShowing()) {
			topMenu.dismiss();
		} else {

			if (selectMode == 250) {
				multiSelectMenuButton.setText(getString(R.string.multi_select_mode));
			} else {
				multiSelectMenuButton.setText(getString(R.string.out_multi_select_mode));
			}

			LinearLayout topRightButton = (LinearLayout) findViewById(R.id.top_lay_right);
			topMenu.showAsDropDown(topRightButton, -100, 0);
		}
	}

	/**
	 * Starts a search with the current text; an empty field starts nothing.
	 */
	protected void searchLocalBooks() {

		com.umeng.a.a_2.a(getApplicationContext(), "searchFromLocal");
		String searchString = searchEdit.getText().toString();
		ComicKongApp
				.log("MainTabLocalActivity  searchString is:!" + searchString);

		if (searchString != null && searchString.length() > 0) {
			new SearchBooksTask(this, searchString).execute();
		}

	}

	/**
	 * Closing hides the bar and keyboard, clears the text and reloads the full list so search
	 * results do not remain. Opening attaches a suggestion adapter with no cursor and asks
	 * searchHandler for the keyboard 200 ms later.
	 */
	protected void toggleSearchBar() {
		if (searchBarLayout.isShown()) {
			// 键盘隐藏并退出界面
			searchBarLayout.setVisibility(View.GONE);
			searchBarLayout.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.menu_right_out_50));
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			topLayout.setVisibility(View.VISIBLE);
			searchEdit.setText("");

			// refresh
			reloadBooks();
		} else {
			searchBarLayout.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.menu_right_in_50));
			searchBarLayout.setVisibility(View.VISIBLE);

			SearchSuggestAdapter suggestAdapter = new SearchSuggestAdapter(this,
					android.R.layout.simple_dropdown_item_1line, null, "name",
					android.R.id.text1);
			searchEdit.setAdapter(suggestAdapter);

			searchMode = true;
			topLayout.setVisibility(View.GONE);

			Message m = searchHandler.obtainMessage(2007);
			searchHandler.sendMessageDelayed(m, 200);

		}
	}

	/**
	 * Finishes this activity after starting the bookmarks screen, so back does not return here.
	 */
	protected void openBookmarksAndFinish() {
		if (selectMode == 251) {
			exitMultiSelect();
		}

		Intent i = new Intent(this, BookMarkActivityV1.class);
		startActivity(i);
		finish();
	}

	GridView localGrid;

	protected void initPopupMenu() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View popupWindowLayout = inflater.inflate(R.layout.main_pop_win_lay,
				null);

		topMenu = new PopupWindow(popupWindowLayout, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		topMenu.setFocusable(true);
		topMenu.setOutsideTouchable(true);
		topMenu.setBackgroundDrawable(new BitmapDrawable());

		// Dismissing the top menu also drops actionPopup, so onTouchEvent does not act on an
		// earlier popup.
		topMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				actionPopup = null;
			}
		});

		// bind event for page bookmark button
		pageBookmarkButton = (Button) popupWindowLayout
				.findViewById(R.id.btn_page_bookmark);
		pageBookmarkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openBookmarksAndFinish();
			}
		});

		netButton = (Button) popupWindowLayout.findViewById(R.id.btn_net);
		netButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openQuickEntry();
			}
		});

		// bind event for page settings button
		pageSettingsButton = (Button) popupWindowLayout
				.findViewById(R.id.btn_page_settings);
		pageSettingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openSettings();
			}
		});

		// bind event for multi-select button
		multiSelectMenuButton = (Button) popupWindowLayout
				.findViewById(R.id.btn_multi_select);
		multiSelectMenuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleMultiSelect();
			}
		});
	}

	private Button pageBookmarkButton;
	private Button pageSettingsButton;

	/**
	 * Routes by request code. For the error code, results 1 to 3 become delayed error toasts. The
	 * file-manager code reloads the grid. Any other code with RESULT_OK passes the returned bitmap
	 * and the request code to CoverImageTask.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		ComicKongApp.log("MainTabLocalActivity  return in onActivityResult."
				+ " requestCode is:" + requestCode + " resultCode is: "
				+ resultCode);

		if (requestCode == requestCodeError) {
			switch (resultCode) {
			case 1:
				showErrorMessage(1);
				break;

			case 2:
				showErrorMessage(2);
				break;

			case 3:
				showErrorMessage(3);
				break;

			default:
				break;
			}

		} else if (requestCode == fileManagerRequestCode) {
			reloadBooks();
		} else {

			switch (resultCode) {
			case RESULT_OK:
				ComicKongApp.log("MainTabLocalActivity  onActivityResult OKOKOK!");

				Bundle extras = data.getExtras();
				if (extras != null) {
					// A missing "data" bitmap skips the cover update silently.
					Bitmap coverImg = (Bitmap) extras.getParcelable("data");

					if (coverImg != null) {
						new CoverImageTask(this, requestCode, coverImg).execute();
					}
				}
				break;

			case RESULT_CANCELED:
				ComicKongApp
						.log("MainTabLocalActivity  onActivityResult canceled!");
				break;

			}
		}
	}

	/**
	 * context is set and the layout inflated before initViews, which looks up views and builds
	 * dialogs through them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.main_tab_local);

		initViews();
		com.umeng.b.b.a(this);
	}

	/**
	 * Back must be pressed twice within 2000 ms to exit. A press at t=10000 shows the toast, one
	 * at 11500 (1500 ms later) finishes and ends the process, and one at 12500 instead shows the
	 * toast again and resets the time. Only back key-down is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		ComicKongApp.log("MainTabLocalActivityin onKeyDown");

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (System.currentTimeMillis() - lastBackPressTime > 2000) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.toast_double_back),
							Toast.LENGTH_SHORT).show();
					lastBackPressTime = System.currentTimeMillis();
				} else {
					this.finish();
					System.exit(0);
				}
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Thumbnail loading is paused while the activity is not in front and resumed in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		imageLoader.setPaused(true);
		com.umeng.a.a_2.a(this);
	}

	@Override
	public void onResume() {
		ComicKongApp.log("MainTabLocalActivityin onResume");
		super.onResume();
		imageLoader.setPaused(false);
		com.umeng.a.a_2.b(this);
	}

	/**
	 * Any touch that reaches the activity closes the action popup if it is showing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (actionPopup != null && actionPopup.isShowing()) {
			actionPopup.dismiss();
			actionPopup = null;
		}

		return super.onTouchEvent(event);
	}

}
