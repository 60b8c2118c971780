/*
 * Runs the main book shelf screen: a grid of books read from BookDatabase through BookAdapter,
 * with covers drawn by a disk-cached image loader, plus a search bar, a drop-down "more" popup, a
 * multi-select panel and a two-press back exit. onCreate builds everything in initViews, and most
 * user actions arrive through small listener and task classes that are handed this activity and
 * call back into its package-private and protected methods. displayMode (250 normal, 251
 * multi-select) is shared state: each method that leaves the screen first drops multi-select, and
 * reloadBookGrid copies the mode onto each fresh adapter. Results from child screens come back
 * through onActivityResult, which reloads the grid, schedules a delayed refresh or passes a
 * cropped bitmap to a background task.
 */
package net.nornevo.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.Toast;

import java.util.ArrayList;

import net.nornevo.reader.image.BookImageLoader;
import net.nornevo.reader.image.CacheOptions;
import net.nornevo.reader.image.DiskCacheFactory;
import net.nornevo.reader.image.ImageLoader;
import net.nornevo.reader.db.BookDatabase;
import net.nornevo.reader.adapter.BookAdapter;
import net.nornevo.reader.adapter.BookItem;
import net.nornevo.reader.adapter.SearchSuggestAdapter;
import net.nornevo.reader.config.AppConfig;
import net.nornevo.reader.file.FileInfo;
import net.nornevo.reader.file.FileManagerActivity;
import net.nornevo.reader.settings.NornevoSettingsActivity;
import net.nornevo.reader.show.ShowActivityV2;

public class MainActivityV2 extends FragmentActivity
{
	/**
	 * Request code for QuickEntryActivity; onActivityResult turns its result codes 1 and 2 into a
	 * delayed refresh of that type.
	 */
	public int quickEntryRequestCode = 10009;
	/**
	 * Request code for FileManagerActivity; any result for it reloads the grid, whatever the
	 * result code.
	 */
	public int fileManagerRequestCode = 10010;

	// local device grid
	GridView localGrid;
	ImageLoader bookLoader;
	AutoCompleteTextView searchEdit ;

	private ImageButton logoIcon;
	private ImageButton backIcon;
	private ImageButton favButton;
	private ImageButton settingsButton;
	private ImageButton searchButton;
	private ImageButton importButton;
	ImageButton moreButton;
	Context appContext;
	BookAdapter bookAdapter ;
	/**
	 * Cursor behind the adapter on the grid; reloadBookGrid closes it only after handing the grid
	 * a new adapter, so the grid is never left reading a closed cursor.
	 */
	private Cursor bookCursor;
	private ImageButton clearSearchButton;
	private ImageButton clearSearchButton2;
	boolean isSearching = false;

	private Button pageBookmarkButton;
	private Button popupMultiSelectButton;
	private Button pageSettingsButton;
	private Button netButton;

	private Button multiSelectButton;
	private Button deleteBooksButton;
	private Button startSearchButton;

	private View multiSelectPanel;
	private RelativeLayout searchBarLayout;
	private RelativeLayout topLayout;

	// popup
	private PopupWindow moreMenuPopup;
	/**
	 * Dismissed and cleared by onTouchEvent when a touch reaches the activity.
	 */
	private PopupWindow touchPopup;

	// 250 = normal grid, 251 = multi-select
	int displayMode = 250;

	/**
	 * Listener objects are created once per activity, and each one receives this activity so it
	 * can call back into it.
	 */
	TextWatcher searchTextWatcher = new SearchTextWatcher(this);

	Runnable refreshRunnable = new RefreshRunnable(this);	

	AdapterView.OnItemClickListener itemClickListener = new GridItemClickListener(this);	

	AdapterView.OnItemLongClickListener itemLongClickListener = new GridItemLongClickListener(this);	

	/**
	 * Created while the activity is constructed, so it posts to the main thread; scheduleRefresh
	 * uses it for delayed refreshes.
	 */
	Handler uiHandler = new Handler();

	AbsListView.OnScrollListener scrollListener = new GridScrollListener(this);

	/**
	 * Time of the back press that last showed the exit toast; starting at zero means the first
	 * press always shows the toast.
	 */
	private long lastBackPressTime = 0;    	
	/**
	 * Receives file-info results from FileManagerActivity.requestFileInfo and the message 2007
	 * that toggleSearchBar posts when the bar opens.
	 */
	Handler searchHandler = new SearchResultHandler(this);

	private String getFileName(String target) {
		int index = target.lastIndexOf("/");
		return target.substring(index+1);
	}

	private void startCropPicker(int requestCode) {
		startActivityForResult(createCropIntent(), requestCode);
	}	

	private void showFileInfoDialog(FileInfo fileInfo)
	{
		StringBuffer infoMsg = new StringBuffer();
		String title = new String();
		if(fileInfo.errorCode > 0)
		{
			infoMsg.append(getResources().getString(R.string.get_file_info_failed));
		}
		else
		{
			switch (fileInfo.type)
			{
			case 1: // folder
			{
				title = getResources().getString(R.string.folder_detail_title, fileInfo.name);
				infoMsg.append(getResources().getString(R.string.foler_info_detail, fileInfo.folderCount, fileInfo.fileCount, fileInfo.imageCount));
				break;
			}
			case 2: // zip package
			{
				title = getResources().getString(R.string.package_detail_title, fileInfo.name);
				infoMsg.append(getResources().getString(R.string.zip_info_detail, fileInfo.imageCount));
				break;
			}
			default:
				break;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle(title);
		builder.setMessage(infoMsg)
		.setPositiveButton(R.string.confirm, new ErrorDialogOkListener(this));
		builder.show();
	}

	private void loadBookInfo(int position) {
		new FolderInfoTask(this, position ).execute();
	}

	private void openFolder(String mPath) {
		FileManagerActivity.requestFileInfo(mPath, searchHandler);
	}

	/**
	 * The position indexes bookAdapter.items, so it must be valid for the adapter currently on the
	 * grid.
	 */
	final void renameBook(int position){
		showRenameDialog(position);
	}	    

	private void showRenameDialog(int position) {
		View createBookSheltforView = LayoutInflater.from(this).inflate(
				R.layout.dialog_rename_book, null);
		final EditText nameEdit = (EditText) createBookSheltforView
				.findViewById(R.id.book_name);
		// The field starts with the current name fully selected, so typing replaces it;
		// RenameOkListener gets the field, the old name and the position.
		String oldName = ((BookItem) bookAdapter.items.get(position)).getName();
		nameEdit.setText(oldName);
		nameEdit.selectAll();

		AlertDialog createAlertDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.menu_rename).setView(createBookSheltforView)
		.setPositiveButton(android.R.string.ok,
				new RenameOkListener(
						this, nameEdit, oldName, position))
						.setNegativeButton(android.R.string.cancel, new RenameCancelListener(this)).create();
		// Requests the keyboard as soon as the dialog appears and lets the window resize so the
		// dialog stays above it.
		createAlertDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		createAlertDialog.show();
	}

	/**
	 * Posts a DelayedRefreshRunnable of the given type on uiHandler 500 ms later; onActivityResult
	 * uses this with types 1 and 2.
	 */
	private void scheduleRefresh( int type){
		Runnable r = new DelayedRefreshRunnable(this, type);
		uiHandler.postDelayed(r, 500);
	}

	/**
	 * Builds an image picker request asking for a crop at a 180:240 aspect and a 180x240 result
	 * returned inline as the "data" extra, which is the extra onActivityResult reads and the same
	 * size the cover loader decodes to.
	 */
	public static Intent createCropIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 180);  
		intent.putExtra("aspectY", 240);
		intent.putExtra("outputX", 180);
		intent.putExtra("outputY", 240);
		intent.putExtra("return-data", true);
		return intent;
	}    

	/**
	 * Builds the screen once from onCreate; every findViewById here needs setContentView to have
	 * run first.
	 */
	private void initViews() {
		// Stores the display size in AppConfig before the loader and adapter that follow are
		// created.
		updateScreenSize();

		favButton = (ImageButton) findViewById(R.id.btn_fav);
		favButton.setOnClickListener(new FavClickListener(this));

		settingsButton = (ImageButton) findViewById(R.id.btn_settings);
		settingsButton.setOnClickListener(new SettingsClickListener(this));

		topLayout = (RelativeLayout)findViewById(R.id.top_lay_main);
		searchBarLayout = (RelativeLayout)findViewById(R.id.search_bar_lay);

		searchButton = (ImageButton) findViewById(R.id.btn_search);
		searchButton.setOnClickListener(new SearchClickListener(this));

		backIcon = (ImageButton)findViewById(R.id.img_icon_back);
		backIcon.setOnClickListener(new BackIconClickListener(this));

		logoIcon = (ImageButton)findViewById(R.id.img_nornevo);

		clearSearchButton = (ImageButton)findViewById(R.id.btn_search_clear);
		clearSearchButton.setOnClickListener(new ClearSearchClickListener(this));

		searchEdit = (AutoCompleteTextView) findViewById(R.id.edit_search);
		searchEdit.setThreshold(1);

		clearSearchButton = (ImageButton)findViewById(R.id.btn_search_clear);
		clearSearchButton.setOnClickListener(new ClearSearchClickListener2(this));

		startSearchButton = (Button)findViewById(R.id.btn_start_search);
		startSearchButton.setOnClickListener(new StartSearchClickListener(this));

		clearSearchButton2 = (ImageButton)findViewById(R.id.btn_search_clear2);
		clearSearchButton2.setOnClickListener(new ClearSearchClickListener3(this));

		// The popup is built before moreButton gets its listener, so toggleMoreMenu always finds
		// moreMenuPopup set.
		initPopupMenus();

		moreButton = (ImageButton)findViewById(R.id.btn_more);
		moreButton.setOnClickListener(new MoreClickListener(this));

		importButton = (ImageButton) findViewById(R.id.btn_import);
		importButton.setOnClickListener(new ImportClickListener(this));
		
		searchEdit.setOnEditorActionListener(new SearchEditorActionListener(
				this));

		searchEdit.setOnKeyListener(new SearchKeyListener(this));

		// Covers are decoded at 180x240, matching createCropIntent's output size.
		bookLoader = new BookImageLoader(this, 180, 240);

		// Thumbnails are cached on disk in a ".thumbs" cache while memory caching is switched off.
		CacheOptions optionsLocal = new CacheOptions(
				".thumbs");
		optionsLocal.appVersion = 1;
		optionsLocal.memoryCacheEnabled = false;
		bookLoader.setLoadingImage(AppConfig.defaultCover);

		bookLoader.setImageCache(DiskCacheFactory.create(this,
				optionsLocal));

		localGrid = (GridView) findViewById(R.id.localGrid);
		// The database is opened only for the query and closed after the adapter takes the cursor;
		// reloadBookGrid repeats these same steps.
		BookDatabase bookDatabase = new BookDatabase(this);
		bookDatabase.open('r');

		bookAdapter = new BookAdapter(this, bookLoader);
		Cursor c = bookDatabase.queryBooks();
		bookAdapter.setCursor(c);
		// Kept so the next reloadBookGrid can close it.
		bookCursor = c;
		localGrid.setAdapter(bookAdapter);

		bookDatabase.close();
		localGrid.setOnItemClickListener(itemClickListener);
		localGrid.setOnItemLongClickListener(itemLongClickListener);
		localGrid.setOnScrollListener(scrollListener);

		multiSelectPanel = this.findViewById(R.id.multi_select_panel);
		multiSelectButton = (Button) findViewById(R.id.btn_multi_select);
		multiSelectButton.setOnClickListener(new MultiSelectClickListener(this));

		deleteBooksButton = (Button) findViewById(R.id.btn_del_books);
		deleteBooksButton.setOnClickListener(new DeleteBooksClickListener(this));

		// The optional startup scan starts only after the grid and its adapter are in place.
		if(AppConfig.scanOnStartup){
			new StartupScanTask(this).execute();
		}
	}	

	/**
	 * Uses the button label as the selection state: if it reads the "unselect all" string, the
	 * selection is cleared and the label returns to "select all"; otherwise every item is selected
	 * and the label flips. Both branches redraw the grid.
	 */
	final void toggleSelectAll(){
		if(this.multiSelectButton.getText().equals(
				getResources().getString(R.string.btn_all_unsel))){			
			this.bookAdapter.clearSelection();
			this.bookAdapter.notifyDataSetChanged();
			this.multiSelectButton.setText(getResources().getString(R.string.btn_all_sel));
		}else{
			this.multiSelectButton.setText(getResources().getString(R.string.btn_all_unsel));
			this.bookAdapter.selectAll();
			this.bookAdapter.notifyDataSetChanged();
		}    		
	}

	/**
	 * The activity and the adapter are switched together so click handling and item drawing agree;
	 * the panel holding select-all and delete then appears.
	 */
	private void enterMultiSelectMode(){
		this.displayMode = 251;
		if(localGrid.getAdapter() != null){
			((BookAdapter) localGrid.getAdapter()).setMode(251);
		}
		multiSelectPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * The selection is cleared as well, so entering multi-select again starts with nothing
	 * selected.
	 */
	private void exitMultiSelectMode(){
		if(localGrid.getAdapter() != null){
			((BookAdapter) localGrid.getAdapter()).setMode(250);
			((BookAdapter) localGrid.getAdapter()).clearSelection();
		}
		this.displayMode = 250;
		multiSelectPanel.setVisibility(View.GONE);
	}

	/**
	 * In touch mode requestFocus only takes effect on a view that is focusable in touch mode, and
	 * showSoftInput needs the view to hold focus.
	 */
	final void showSearchKeyboard(){    	
		searchEdit.setFocusableInTouchMode(true);
		searchEdit.requestFocus();

		InputMethodManager imm = (InputMethodManager) searchEdit.getContext().
				getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEdit, 0);
	}

	/**
	 * Leaves multi-select before navigating, as openFileManager, openQuickEntry and openBookmarks
	 * also do.
	 */
	final void openSettings()
	{
		if(displayMode == 251){
			exitMultiSelectMode();
		}
		startActivity(new Intent(this, NornevoSettingsActivity.class));
	}

	final Intent createShowIntent()	{
		return new Intent(this, ShowActivityV2.class);
	}

	/**
	 * Builds a new adapter over a fresh query instead of swapping the cursor, and copies
	 * displayMode so multi-select survives; it does nothing before initViews has set localGrid.
	 */
	final void reloadBookGrid(){
		if(localGrid != null){
			BookDatabase bookDatabase = new BookDatabase(this);
			bookDatabase.open('r') ;
			Cursor c = bookDatabase.queryBooks();
			bookAdapter = new BookAdapter(this, c, bookLoader);
			bookAdapter.setMode(displayMode);
			localGrid.setAdapter(bookAdapter);
			// The old cursor is closed only after the grid has switched adapters.
			if(bookCursor != null){
				bookCursor.close();
			}
			bookCursor = c;
			bookDatabase.close();
		}
	}
	private void updateScreenSize() {
		int screenWidth = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		AppConfig.screenHeight = getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();
		AppConfig.screenWidth = screenWidth;
	}
	final void openFileManager()
	{
		if(displayMode == 251){
			exitMultiSelectMode();
		}
		startActivityForResult(new Intent(this, FileManagerActivity.class), fileManagerRequestCode );
	}

	protected void openQuickEntry() {
		if(displayMode == 251){
			exitMultiSelectMode();
		}
		startActivityForResult(new Intent(this, QuickEntryActivity.class), quickEntryRequestCode);
	}

	/**
	 * Shows a GridContextMenu centred over the main layout, carrying the item's id, name, number
	 * and type for its actions; being focusable, touchable outside and given a background drawable
	 * lets an outside touch or back dismiss it.
	 */
	protected void showGridContextMenu(View anchor, String itemId,
			String itemName, int id, int type) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.grid_context_menu_1, null);
		GridContextMenu contextMenu = new GridContextMenu(this, view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, itemId, itemName, id, type);
		contextMenu.setFocusable(true);
		contextMenu.setOutsideTouchable(true);
		contextMenu.setBackgroundDrawable(new BitmapDrawable());
		contextMenu.showAtLocation(findViewById(R.id.main_lay), Gravity.CENTER, 0, 0);
	}

	/**
	 * Shows a toast when nothing is selected; otherwise DeleteSelectedTask receives the selected
	 * ids.
	 */
	protected void deleteSelectedBooks(){
		if(bookAdapter != null){
			ArrayList ids = bookAdapter.getSelectedIds();			
			if(ids.size() <= 0){
				Toast.makeText(getApplicationContext(),
						getString(R.string.prompt_sel_none_books),
						Toast.LENGTH_SHORT).show();
			}else{
				new DeleteSelectedTask(this, ids).execute();
			}
		}
	}

	protected void toggleMultiSelect(){
		if(displayMode == 250)
		{
			enterMultiSelectMode();
		}
		else
		{
			exitMultiSelectMode();
		}
	}

	/**
	 * Hides the keyboard, brings back the top bar, empties the query and reloads the full shelf,
	 * while leaving the search bar itself visible.
	 */
	protected void closeSearch(){
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.searchEdit.getWindowToken(), 0);

		this.topLayout.setVisibility(View.VISIBLE);
		this.searchEdit.setText("");
		reloadBookGrid();

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		boolean isOpen=imm.isActive();
		if(isOpen){
			int keycode=event.getKeyCode();
			switch (keycode) {
			case KeyEvent.KEYCODE_ENTER:
			{

			}
			break;

			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Each time the popup opens, its multi-select label is refreshed from displayMode, and the
	 * popup drops below the top-right bar shifted 100 px to the left.
	 */
	protected void toggleMoreMenu() {

		if(this.moreMenuPopup.isShowing()){
			this.moreMenuPopup.dismiss();
		}else{
			if(this.displayMode == 250){
				this.popupMultiSelectButton.setText(
						getString(R.string.multi_select_mode));
			}else{
				this.popupMultiSelectButton.setText(
						getString(R.string.out_multi_select_mode));
			}
			LinearLayout topRightBar = (LinearLayout)findViewById(R.id.top_lay_right);
			this.moreMenuPopup.showAsDropDown(topRightBar, -100, 0);
		}
	}

	/**
	 * Empty input starts no search; otherwise SearchTask runs with the typed text.
	 */
	protected void performSearch(){
		String key = this.searchEdit.getText().toString();
		ComicKongApp.log("MainActivityV2  searchString is:!" + key);
		if( key != null && key.length() > 0 ){
			new SearchTask(this, key).execute();
		}
	}

	/**
	 * Closing hides the bar with a slide-out animation and then repeats closeSearch's steps.
	 * Opening attaches a fresh suggestion adapter over the "name" column, hides the top bar and
	 * posts message 2007 to searchHandler 200 ms later.
	 */
	protected void toggleSearchBar(){

		if(this.searchBarLayout.isShown()){
			this.searchBarLayout.setVisibility(View.GONE);
			this.searchBarLayout.startAnimation(
					AnimationUtils.loadAnimation(this, R.anim.menu_right_out_50));

			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.searchEdit.getWindowToken(), 0);

			this.topLayout.setVisibility(View.VISIBLE);
			this.searchEdit.setText("");
			reloadBookGrid();
		}else{
			this.searchBarLayout.startAnimation(
					AnimationUtils.loadAnimation(this, R.anim.menu_right_in_50));
			this.searchBarLayout.setVisibility(View.VISIBLE);
			SearchSuggestAdapter adapter = new SearchSuggestAdapter(this, 
					android.R.layout.simple_dropdown_item_1line, null, "name", android.R.id.text1);
			this.searchEdit.setAdapter(adapter);
			isSearching = true;
			this.topLayout.setVisibility(View.GONE);
			Message msg;
			msg = searchHandler.obtainMessage(2007);
			searchHandler.sendMessageDelayed(msg, 200);
		}
	}

	/**
	 * Unlike the other navigation methods, this one also finishes the activity after starting the
	 * bookmark screen.
	 */
	protected void openBookmarks(){
		if(displayMode == 251){
			exitMultiSelectMode();
		}
		startActivity(new Intent(this, BookMarkActivityV1.class));
		this.finish();
	}

	/**
	 * Builds the "more" popup once and wires its four buttons; background drawable plus
	 * outside-touchable lets a tap outside close it.
	 */
	protected void initPopupMenus(){
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.main_pop_win_lay, null);
		this.moreMenuPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.moreMenuPopup.setFocusable(true);
		this.moreMenuPopup.setOutsideTouchable(true);
		this.moreMenuPopup.setBackgroundDrawable(new BitmapDrawable());
		this.moreMenuPopup.setOnDismissListener(new MoreMenuDismissListener(this));
		
		this.pageBookmarkButton = (Button)view.findViewById(R.id.btn_page_bookmark);
		this.pageBookmarkButton.setOnClickListener(new PageBookmarkClickListener(this));

		this.netButton = (Button)view.findViewById(R.id.btn_net);
		this.netButton.setOnClickListener(new NetClickListener(this));

		this.pageSettingsButton = (Button)view.findViewById(R.id.btn_page_settings);
		this.pageSettingsButton.setOnClickListener(new PageSettingsClickListener(this));

		// Looked up inside the popup view, so this is a different button from the activity's
		// multiSelectButton even though the id is the same.
		this.popupMultiSelectButton = (Button)view.findViewById(R.id.btn_multi_select);
		this.popupMultiSelectButton.setOnClickListener(new PopupMultiSelectClickListener(this));
	}

	/**
	 * Any request code other than the two above is handled as a crop pick: on RESULT_OK, a bitmap
	 * in the "data" extra goes to CropResultTask together with its request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ComicKongApp.log("MainActivityV2  return in onActivityResult. requestCode is:" + requestCode + " resultCode is: " + resultCode);
		if( requestCode == quickEntryRequestCode ){
			switch(resultCode){
			case 1:
				scheduleRefresh(1);
				break;
			case 2:
				scheduleRefresh(2);
				break;
			default:
				break;
			}
		}else if( requestCode == fileManagerRequestCode ){
			reloadBookGrid();
		}
		else
		{

			switch (resultCode)
			{
			case Activity.RESULT_OK:
			{
				ComicKongApp.log("MainActivityV2  onActivityResult OKOKOK!");
				Bundle extras = data.getExtras();
				if (extras != null) 
				{
					Bitmap photo = extras.getParcelable("data");

					if (photo != null) 
					{
						new CropResultTask(this, requestCode, photo).execute();
					}
				}
				break;
			}

			case Activity.RESULT_CANCELED:
				ComicKongApp.log("MainActivityV2  onActivityResult canceled!");
			default:
				break;

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this;
		this.setContentView(R.layout.main_page_1);
		initViews();
		com.umeng.b.b.a(this);
	}
	/**
	 * In multi-select, back only leaves that mode; otherwise the two-press rule below decides
	 * whether to exit, and other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if(this.displayMode == 251)
			{
				this.exitMultiSelectMode();
			}
			else
			{
				// A second press within 2000 ms of the last toast exits: presses at t=0 and t=1500
				// exit, while at t=0 and t=2500 the second press just shows the toast again and
				// resets the time.
				if((System.currentTimeMillis() - lastBackPressTime) > 2000)
				{
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.toast_double_back),
									Toast.LENGTH_SHORT).show();
					lastBackPressTime = System.currentTimeMillis();
				}
				else
				{
					finish();
					System.exit(0);
				}
			}
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cover loading is held while the screen is paused; onResume lets it continue.
		bookLoader.setPauseWork(true);
		com.umeng.a.a_2.a(this);
	}

	@Override
	public void onResume() {
		ComicKongApp.log("MainActivityV2in onResume");

		super.onResume();
		bookLoader.setPauseWork(false);
		com.umeng.a.a_2.b(this);
	}

	/**
	 * Any touch reaching the activity closes touchPopup if it is showing, before the default
	 * handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(this.touchPopup != null && this.touchPopup.isShowing()){
			this.touchPopup.dismiss();
			this.touchPopup = null;
		}
		return super.onTouchEvent(event);
	}
}
