/*
 * Runs the main screen: a grid of books read from the database, a top bar with search, import,
 * bookmark and settings controls, and a drop-down menu. onCreate calls initViews, which stores the
 * screen size, gives each control a listener object holding this activity, binds a
 * GridCursorAdapter to a books query and may start AutoImportTask. Paths that change what the grid
 * should show, such as closing search or returning from the file manager, go through
 * reloadBookGrid, which swaps in a new adapter and closes the previous cursor kept in bookCursor.
 * onActivityResult routes by request code: quick-entry results are acted on after 500 ms,
 * file-manager returns reload the grid, and other successful results carrying a bitmap go to
 * CropResultTask. imageLoader is paused in onPause and resumed in onResume.
 */
package net.nornevo.reader;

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
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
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

import net.nornevo.reader.adapter.GridCursorAdapter;
import net.nornevo.reader.adapter.SearchSuggestAdapter;
import net.nornevo.reader.config.AppConfig;
import net.nornevo.reader.db.BookDatabase;
import net.nornevo.reader.file.FileInfo;
import net.nornevo.reader.file.FileManagerActivity;
import net.nornevo.reader.image.BookImageLoader;
import net.nornevo.reader.image.ImageLoader;
import net.nornevo.reader.settings.NornevoSettingsActivity;
import net.nornevo.reader.show.ShowActivityV2;

/**
 * This is the main screen of the App
 */
public class MainActivityV1 extends FragmentActivity {

    GridView bookGrid;
    private PopupWindow touchPopup;
    private ImageButton favButton;
    private ImageButton importButton;
    private ImageButton settingsButton;
    private ImageButton searchButton;
    private ImageButton backIcon;
    private ImageButton logoIcon;
    ImageButton moreButton;
    private ImageButton clearSearchButton;
    private ImageButton clearSearchButton2;
    private PopupWindow moreMenuPopup;
    private Button bookmarkButton;
    private Button popupSettingsButton;
    AutoCompleteTextView searchEdit;
    Context appContext;
    private RelativeLayout searchBarLayout;
    private RelativeLayout topLayout;
    private ImageLoader imageLoader;
    private Cursor bookCursor;
    /**
     * Compared in onActivityResult; results under this code with result codes 1 or 2 are passed to
     * scheduleRefresh.
     */
    public int quickEntryRequestCode = 10009;
    /**
     * Used by openFileManager, so the grid reloads when the file manager returns, whatever its
     * result code.
     */
    public int fileManagerRequestCode = 10010;
    /**
     * The watcher, runnable and both grid listeners are built during field initialisation, each
     * given this activity.
     */
    TextWatcher searchTextWatcher = new SearchTextWatcher(this);
    Runnable refreshRunnable = new RefreshRunnable(this);
    AdapterView.OnItemClickListener itemClickListener = new GridItemClickListener(this);
    AdapterView.OnItemLongClickListener itemLongClickListener = new GridItemLongClickListener(this);
    Handler uiHandler = new Handler();
    /**
     * Time in milliseconds of the back press that last showed the exit toast. Starting at 0 makes
     * the first press show the toast, since the current time minus 0 is far above 2000.
     */
    private long lastBackPressTime = 0;
    /**
     * Receives message 2007 from toggleSearchBar and is passed to FileManagerActivity.scanPath by
     * openFolder.
     */
    Handler searchHandler = new SearchHandler(this);

    /**
     * Returns the text after the last slash; with no slash lastIndexOf gives -1, so the whole
     * string is returned. Example: "/sdcard/books/a.zip" gives "a.zip".
     */
    private String getFileName(String filePath) {

        int startIndex = filePath.lastIndexOf("/");
        return filePath.substring(startIndex + 1);

    }

    /**
     * Starts the picker from createCropIntent; its result arrives in onActivityResult under
     * requestCode, and a returned bitmap is handed to CropResultTask with that code.
     */
    private void startCropPicker(int requestCode) {

        Intent cropIntent = createCropIntent();
        startActivityForResult(cropIntent, requestCode);

    }


    /**
     * Builds the dialog text from a FileInfo: the failure message when errorCode is positive,
     * folder title and counts for fileType 1, package title and page count for fileType 2; any
     * other type leaves title and message empty.
     */
    private void showFileInfoDialog(FileInfo fi) {

        StringBuffer sb = new StringBuffer();
        String title = new String();

        if (fi.errorCode > 0) {
            sb.append(getResources().getString(R.string.get_file_info_failed));
        } else {

            switch (fi.fileType) {
                case 1: {
                    title = getResources().getString(R.string.folder_detail_title, fi.name);
                    sb.append(getResources().getString(R.string.foler_info_detail, fi.subFolderCount, fi.imageCount, fi.pageCount));
                    break;
                }
                case 2: {
                    title = getResources().getString(R.string.package_detail_title, fi.name);
                    sb.append(getResources().getString(R.string.zip_info_detail, fi.pageCount));
                    break;
                }

            }

        }

        new AlertDialog.Builder(appContext).setTitle(title).setMessage(sb).setPositiveButton(R.string.confirm, new FileInfoConfirmListener(this)).show();
    }

    private void loadBookInfo(int position) {

        new LoadBookInfoTask(this, position).execute();

    }

    private void openFolder(String filePath) {

        FileManagerActivity.scanPath(filePath, this.searchHandler);

    }

    final void renameBook(int position) {
        showRenameDialog(position);
    }

    /**
     * The adapter item at position is read as a Cursor and its "name" column fills the field,
     * fully selected so typing replaces it. RenameConfirmListener receives the field and position
     * to apply the new name.
     */
    private void showRenameDialog(int position) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View landmarkDialogView = inflater.inflate(R.layout.dialog_rename_book, null);
        final EditText bookName = (EditText) landmarkDialogView.findViewById(R.id.book_name);

        Cursor cursor = (Cursor) bookGrid.getAdapter().getItem(position);
        bookName.setText(cursor.getString(cursor.getColumnIndex("name")));
        bookName.selectAll();

        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.menu_rename).setView(landmarkDialogView).setPositiveButton(android.R.string.ok, new RenameConfirmListener(this, bookName, position)).setNegativeButton(android.R.string.cancel, new RenameCancelListener(this)).create();
        // Requests the keyboard as soon as the dialog opens and resizes the window so the dialog
        // is not covered by it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }


    /**
     * Defers DelayedRefreshRunnable by 500 ms on uiHandler; for example, a quick-entry result code
     * of 1 runs a runnable built with 1 about half a second later.
     */
    private void scheduleRefresh(int actionType) {

        uiHandler.postDelayed(new DelayedRefreshRunnable(this, actionType), 500);

    }

    /**
     * access to external crop intent provided by the Android platform.
     */
    public static Intent createCropIntent() {

        // Asks a content picker for an image with crop extras: aspect ratio and output size both
        // 212 by 285, the same size BookImageLoader is built with in initViews, and return-data
        // set so the bitmap comes back in the result extras under "data", where onActivityResult
        // reads it.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 212);
        intent.putExtra("aspectY", 285);
        intent.putExtra("outputX", 212);
        intent.putExtra("outputY", 285);
        intent.putExtra("return-data", true);

        return intent;
    }


    /**
     * Must run after setContentView, since every findViewById depends on the main_page_1 layout.
     * The screen size is stored first; the popup is built before moreButton gets the listener that
     * opens it; the grid is bound last, then the optional auto-import starts.
     */
    private void initViews() {

        updateScreenSize();

        favButton = (ImageButton) findViewById(R.id.btn_fav);
        favButton.setOnClickListener(new FavClickListener(this));

        settingsButton = (ImageButton) findViewById(R.id.btn_settings);
        settingsButton.setOnClickListener(new SettingsClickListener(this));

        topLayout = (RelativeLayout) findViewById(R.id.top_lay_main);
        searchBarLayout = (RelativeLayout) findViewById(R.id.search_bar_lay);

        searchButton = (ImageButton) findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new SearchClickListener(this));

        backIcon = (ImageButton) findViewById(R.id.img_icon_back);
        backIcon.setOnClickListener(new BackIconClickListener(this));

        logoIcon = (ImageButton) findViewById(R.id.img_nornevo);

        clearSearchButton = (ImageButton) findViewById(R.id.btn_search_clear);
        clearSearchButton.setOnClickListener(new ClearSearchListener(this));

        searchEdit = (AutoCompleteTextView) findViewById(R.id.edit_search);

        // Suggestions appear after a single typed character.
        searchEdit.setThreshold(1);

        clearSearchButton = (ImageButton) findViewById(R.id.btn_search_clear);
        clearSearchButton.setOnClickListener(new ClearSearchAltListener(this));

        clearSearchButton2 = (ImageButton) findViewById(R.id.btn_search_clear2);
        clearSearchButton2.setOnClickListener(new ClearSearch2Listener(this));

        createPopupWindow();

        moreButton = (ImageButton) findViewById(R.id.btn_more);
        moreButton.setOnClickListener(new MoreClickListener(this));

        importButton = (ImageButton) findViewById(R.id.btn_import);
        importButton.setOnClickListener(new ImportClickListener(this));

        searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));

        searchEdit.setOnKeyListener(new SearchKeyListener(this));

        // The 212 by 285 size matches the crop output requested by createCropIntent.
        imageLoader = new BookImageLoader(this, 212, 285);
        bookGrid = (GridView) findViewById(R.id.localGrid);
        BookDatabase db = new BookDatabase(this);
        db.open('r');
        Cursor listCursor = db.queryBooks();
        bookGrid.setAdapter(new GridCursorAdapter(this, listCursor));
        // Kept so that reloadBookGrid can close it when a new query replaces it.
        bookCursor = listCursor;
        db.close();

        bookGrid.setOnItemClickListener(itemClickListener);
        bookGrid.setOnItemLongClickListener(itemLongClickListener);

        // AutoImportTask runs only when the global needsInitialImport flag is set at the time this
        // screen is built.
        if (AppConfig.needsInitialImport) {
            new AutoImportTask(this).execute();
        }

    }


    /**
     * Makes the search field focusable in touch mode, focuses it and asks the input method to show
     * the keyboard for it.
     */
    final void focusSearch() {

        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();

        InputMethodManager imm = (InputMethodManager) searchEdit.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEdit, 0);

    }


    /**
     * Hides the field and keyboard, shows the search button again, clears the text and reloads the
     * full grid; the logo gets a new LogoClickListener on each call.
     */
    final void closeSearch() {

        searchEdit.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);

        backIcon.setVisibility(View.INVISIBLE);

        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

        searchEdit.setText("");

        reloadBookGrid();

        logoIcon.setOnClickListener(new LogoClickListener(this));
    }

    final void openSettings() {
        Intent settingsIntent = new Intent(this, NornevoSettingsActivity.class);
        startActivity(settingsIntent);
    }

    final Intent createShowIntent() {
        return new Intent(this, ShowActivityV2.class);
    }

    /**
     * Runs a new query and binds a new adapter. The old cursor is closed only when it is a
     * different object that is still open, so a cursor already closed elsewhere is not closed
     * again. Does nothing before initViews has set bookGrid.
     */
    final void reloadBookGrid() {

        if (bookGrid != null) {
            BookDatabase db = new BookDatabase(this);
            db.open('r');
            Cursor listCursor = db.queryBooks();
            bookGrid.setAdapter(new GridCursorAdapter(this, listCursor));
            if (bookCursor != null && bookCursor != listCursor && !bookCursor.isClosed()) {
                bookCursor.close();
            }
            bookCursor = listCursor;
            db.close();
        }

    }

    private void updateScreenSize() {

        int screenWidth = getWindow().getWindowManager()
                .getDefaultDisplay().getWidth();
        int screenHeight = getWindow().getWindowManager()
                .getDefaultDisplay().getHeight();
        AppConfig.screenHeight = screenHeight;
        AppConfig.screenWidth = screenWidth;
    }


    /**
     * Started for a result so that onActivityResult can reload the grid on return.
     */
    final void openFileManager() {

        Intent fileManagerintent = new Intent(this, FileManagerActivity.class);
        startActivityForResult(fileManagerintent, fileManagerRequestCode);

    }


    /**
     * Hides the keyboard, shows the top bar, clears the text and reloads the grid; unlike
     * toggleSearchBar it leaves searchBarLayout's visibility as it is.
     */
    protected void hideSearchBar() {

        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        topLayout.setVisibility(View.VISIBLE);
        searchEdit.setText("");
        reloadBookGrid();

    }


    /**
     * Builds a new GridContextMenu on each call with the book's path and grid position, centred
     * over main_lay; focusable and outside-touchable with a background drawable so a tap outside
     * or the back key dismisses it.
     */
    protected void showGridContextMenu(View parentView, String bookPath, int position) {

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.grid_context_menu_1, null);

        GridContextMenu gridContextPopup = new GridContextMenu(this, popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, bookPath, position);
        gridContextPopup.setFocusable(true);

        gridContextPopup.setOutsideTouchable(true);
        gridContextPopup.setBackgroundDrawable(new BitmapDrawable());

        View mainLayout = this.findViewById(R.id.main_lay);
        gridContextPopup.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);

    }


    /**
     * Toggles the more menu: dismisses it if showing, otherwise drops it below top_lay_right moved
     * 100 pixels to the left.
     */
    protected void toggleMoreMenu() {

        if (moreMenuPopup.isShowing()) {
            moreMenuPopup.dismiss();
        } else {

            LinearLayout topLayout = (LinearLayout) findViewById(R.id.top_lay_right);
            moreMenuPopup.showAsDropDown(topLayout, -100, 0);

        }

    }


    /**
     * Empty text does nothing; any other text starts a SearchTask with it.
     */
    protected void performSearch() {

        String searchString = searchEdit.getText().toString();
        ComicKongApp.log("MainActivityV1  searchString is:!" + searchString);

        if (searchString != null && searchString.length() > 0) {
            new SearchTask(this, searchString).execute();
        }

    }

    /**
     * When the bar is shown, it slides out, the keyboard is hidden, the top bar comes back, the
     * text is cleared and the full grid is reloaded. Otherwise the bar slides in, the field gets a
     * fresh suggestion adapter and the top bar is hidden.
     */
    protected void toggleSearchBar() {

        if (searchBarLayout.isShown()) {

            searchBarLayout.setVisibility(View.GONE);
            searchBarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.menu_right_out_50));


            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            topLayout.setVisibility(View.VISIBLE);
            searchEdit.setText("");
            reloadBookGrid();


        } else {

            searchBarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.menu_right_in_50));
            searchBarLayout.setVisibility(View.VISIBLE);

            // Starts with a null cursor and maps the "name" column into the standard one-line
            // dropdown item's text1 view.
            SearchSuggestAdapter adapter = new SearchSuggestAdapter(this, android.R.layout.simple_dropdown_item_1line, null, "name", android.R.id.text1);
            searchEdit.setAdapter(adapter);

            topLayout.setVisibility(View.GONE);

            // focus the search field shortly after the bar is shown
            final Message msg = searchHandler.obtainMessage(2007);
            searchHandler.sendMessageDelayed(msg, 200);

        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean imeIsActive = imm.isActive();

        if (imeIsActive) {

            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

            }

        }

        return super.dispatchKeyEvent(event);

    }


    protected void openBookmarks() {

        startActivity(new Intent(this, BookMarkActivityV1.class));
    }


    /**
     * Built once from initViews; toggleMoreMenu later shows and hides the same popup, and
     * MoreMenuDismissListener is told when it closes.
     */
    protected void createPopupWindow() {


        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.main_pop_win_lay, null);

        moreMenuPopup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        moreMenuPopup.setFocusable(true);

        moreMenuPopup.setOutsideTouchable(true);
        moreMenuPopup.setBackgroundDrawable(new BitmapDrawable());
        moreMenuPopup.setOnDismissListener(new MoreMenuDismissListener(this));

        bookmarkButton = (Button) popupView.findViewById(R.id.btn_page_bookmark);
        bookmarkButton.setOnClickListener(new BookmarkPopupListener(this));

        popupSettingsButton = (Button) popupView.findViewById(R.id.btn_page_settings);

        popupSettingsButton.setOnClickListener(new PopupSettingsListener(this));

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        ComicKongApp.log("MainActivityV1  return in onActivityResult. requestCode is:" + requestCode + " resultCode is: " + resultCode);

        // Quick-entry results are scheduled and file-manager returns reload the grid; both return
        // early, so only other request codes reach the result switch below.
        if (requestCode == quickEntryRequestCode) {

            switch (resultCode) {

                case 1: {
                    scheduleRefresh(1);
                    break;

                }
                case 2: {
                    scheduleRefresh(2);
                    break;
                }

            }

            return;

        } else if (requestCode == fileManagerRequestCode) {
            reloadBookGrid();
            return;
        }

        switch (resultCode) {

            case RESULT_OK: {

                ComicKongApp.log("MainActivityV1  onActivityResult OKOKOK!");
                // For RESULT_OK, data must not be null, since getExtras is called on it directly.
                Bundle extras = data.getExtras();
                Bitmap photo = null;

                if (extras != null) {
                    photo = extras.getParcelable("data");

                    if (photo != null) {
                        // Only a non-null bitmap in the "data" extra is passed on, together with
                        // the request code it was returned under.
                        new CropResultTask(this, requestCode, photo).execute();

                    }
                }


                break;
            }

            case RESULT_CANCELED: {

                ComicKongApp.log("MainActivityV1  onActivityResult canceled!");
                break;

            }

        }

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this;
        setContentView(R.layout.main_page_1);
        initViews();

        com.umeng.b.b.a(this);

    }

    /**
     * Exit application on pressing the back hard key twice.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back on ACTION_DOWN is consumed. A press more than 2000 ms after the press that last
        // showed the toast shows it again and records the time; a press within 2000 ms finishes
        // and ends the process. Example: presses at 10000 and 11500 ms exit; presses at 10000 and
        // 12500 ms show two toasts. Other keys and actions use the default handling.
        boolean result;
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK: {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    final long now = System.currentTimeMillis();
                    if (now - lastBackPressTime > 2000L) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_double_back), Toast.LENGTH_SHORT).show();
                        lastBackPressTime = now;
                    } else {
                        finish();
                        System.exit(0);
                    }

                    result = true;

                } else {
                    result = super.onKeyDown(keyCode, event);
                }
                break;
            }
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }


    @Override
    public void onPause() {

        super.onPause();

        // Image loading is paused while the screen is not in front and turned back on in onResume.
        imageLoader.setPauseWork(true);

        com.umeng.a.a_2.a(this);

    }

    @Override
    public void onResume() {

        ComicKongApp.log("MainActivityV1in onResume");

        super.onResume();

        imageLoader.setPauseWork(false);

        com.umeng.a.a_2.b(this);
    }

    /**
     * Do actions outside the popup window on touch, collapse the popup menu
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Dismisses touchPopup if it is showing and drops the reference, then lets the default
        // touch handling run.
        if (touchPopup != null && touchPopup.isShowing()) {
            touchPopup.dismiss();
            touchPopup = null;
        }

        return super.onTouchEvent(event);

    }


}
