/*
 * Shows the saved bookmarks as an expandable list read from the book database, with top-bar
 * buttons and a drop-down popup for moving to other screens. onCreate calls initViews, which
 * stores the screen size in AppConfig, gives each button a listener object that holds this
 * activity, builds the popup and binds a BookmarkCursorAdapter to a bookmark query. onResume
 * rebuilds the adapter through refreshList, so the list is reloaded each time the screen returns.
 * The live cursor is kept in bookmarkCursor: refreshList closes the old one after swapping in the
 * new adapter, and onDestroy closes the last. Results from a child started with childRequestCode
 * are acted on half a second later through handler.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import net.nornevo.reader.adapter.BookmarkCursorAdapter;
import net.nornevo.reader.config.AppConfig;
import net.nornevo.reader.db.BookDatabase;
import net.nornevo.reader.file.FileInfo;
import net.nornevo.reader.settings.NornevoSettingsActivity;
import net.nornevo.reader.show.ShowActivityV2;

/**
 * Book marks
 */
public class BookMarkActivityV1 extends Activity {

    /**
     * Compared in onActivityResult; only results returned under this exact request code with
     * result codes 1 or 2 are handed to scheduleResultAction.
     */
    public int childRequestCode = 987654322;
    private ImageButton backButton;
    private ImageButton cleanButton;
    ImageButton moreButton;
    private ImageButton favButton;
    private ImageButton settingsButton;
    private ImageButton mainPageButton;
    ExpandableListView bookmarkList;
    private Cursor bookmarkCursor;
    Context appContext;
    private PopupWindow bookmarkPopup;
    private Button popupMainPageButton;
    private Button popupSettingsButton;
    private PopupWindow touchPopup;
    /**
     * Created during field initialisation, so it already exists when initViews attaches it to the
     * list.
     */
    private AdapterView.OnItemLongClickListener longClickListener = new BookmarkItemLongClickListener(this);

    /**
     * Main-thread handler used by scheduleResultAction to delay work by 500 ms.
     */
    Handler handler = new Handler();
    Handler bookmarkHandler = new BookMarkHandler(this);

    /**
     * Posts a DelayedResultRunnable carrying actionType instead of acting inside onActivityResult
     * itself; for example, a child result code of 2 becomes a runnable built with 2 that runs
     * about half a second after this call.
     */
    private void scheduleResultAction(int actionType) {

        handler.postDelayed(new DelayedResultRunnable(this, actionType), 500);

    }

    /**
     * Builds the dialog text from a FileInfo. A positive errorCode gives only the failure message
     * with an empty title; fileType 1 gives a folder title plus sub-folder, image and page counts;
     * fileType 2 gives a package title plus page count; any other type leaves both title and
     * message empty. The dialog is built on appContext, so onCreate must have run first.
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

        new AlertDialog.Builder(appContext).setTitle(title).setMessage(sb).setPositiveButton(R.string.confirm, new BookmarkFileInfoConfirmListener(this)).show();
    }

    /**
     * Must run after setContentView, since every findViewById here depends on the bookmark_page
     * layout. The screen size is stored first, then the buttons and popup are wired, and last the
     * list is bound and checked for emptiness.
     */
    private void initViews() {

        initDisplayMetrics();

        moreButton = (ImageButton) findViewById(R.id.btn_more);
        moreButton.setOnClickListener(new BookmarkMoreClickListener(this));

        cleanButton = (ImageButton) findViewById(R.id.btn_clean);
        cleanButton.setOnClickListener(new CleanClickListener(this));

        favButton = (ImageButton) findViewById(R.id.btn_fav);
        favButton.setOnClickListener(new BookmarkFavClickListener(this));

        settingsButton = (ImageButton) findViewById(R.id.btn_settings);
        settingsButton.setOnClickListener(new BookmarkSettingsClickListener(this));

        mainPageButton = (ImageButton) findViewById(R.id.btn_main_page);
        mainPageButton.setOnClickListener(new MainPageClickListener(this));

        backButton = (ImageButton) findViewById(R.id.btn_fl_back);
        backButton.setOnClickListener(new BackClickListener(this));

        initPopupWindow();

        bookmarkList = (ExpandableListView) findViewById(R.id.bookmark_expen_list);

        BookDatabase db = new BookDatabase(this);
        // The database is opened with mode 'r' only for the query; the returned cursor is what the
        // adapter reads from afterwards.
        db.open('r');
        Cursor listCursor = db.queryBookmarks();
        BookmarkCursorAdapter adapter = new BookmarkCursorAdapter(listCursor, this, R.layout.bookmarklist_parent_item, R.layout.bookmarklist_child_item, null, null, null, null);
        bookmarkList.setAdapter(adapter);
        // Kept so that refreshList can close it when it is replaced and onDestroy can close it at
        // the end.
        bookmarkCursor = listCursor;

        db.close();

        bookmarkList.setOnChildClickListener(new ChildClickListener(this));
        bookmarkList.setOnItemLongClickListener(this.longClickListener);

        // Runs after the adapter is set, because the empty check reads the adapter's group count.
        checkEmptyList();

    }


    /**
     * Returns at once when the adapter has at least one group; otherwise it makes lay_no_bookmark
     * visible. Nothing in this class hides that layout again.
     */
    final void checkEmptyList() {

        if (bookmarkList.getAdapter().getCount() > 0) {
            return;
        }

        RelativeLayout emptyLayout = (RelativeLayout) findViewById(R.id.lay_no_bookmark);
        emptyLayout.setVisibility(View.VISIBLE);

    }

    final void openSettings() {
        Intent settingsIntent = new Intent(this, NornevoSettingsActivity.class);
        startActivity(settingsIntent);
    }

    /**
     * Finishing after starting MainActivityV2 takes this screen off the back stack, so the back
     * key does not return here.
     */
    final void openMainPage() {
        Intent fileListIntent = new Intent(this, MainActivityV2.class);
        startActivity(fileListIntent);
        finish();
    }


    final Intent createShowIntent() {
        return new Intent(this, ShowActivityV2.class);
    }


    /**
     * Rebuilds the adapter from a fresh query. The previous cursor is closed only after the new
     * adapter has been set, so the list is not left reading a closed cursor. Does nothing while
     * bookmarkList is still null, that is, before initViews has run.
     */
    final void refreshList() {

        ComicKongApp.log("BookMarkActivityV1 in refreshList");

        if (bookmarkList != null) {

            BookDatabase db = new BookDatabase(this);
            db.open('r');
            Cursor listCursor = db.queryBookmarks();

            BookmarkCursorAdapter adapter = new BookmarkCursorAdapter(listCursor, this, R.layout.bookmarklist_parent_item, R.layout.bookmarklist_child_item, null, null, null, null);
            bookmarkList.setAdapter(adapter);
            if (bookmarkCursor != null) {
                bookmarkCursor.close();
            }
            bookmarkCursor = listCursor;

            db.close();
        }

    }

    /**
     * Copies the window's display width and height into the static AppConfig fields that other
     * code reads.
     */
    private void initDisplayMetrics() {

        int screenWidth = getWindow().getWindowManager()
                .getDefaultDisplay().getWidth();
        int screenHeight = getWindow().getWindowManager()
                .getDefaultDisplay().getHeight();
        AppConfig.screenHeight = screenHeight;
        AppConfig.screenWidth = screenWidth;

    }

    /**
     * Does nothing when the list has no groups; otherwise asks for confirmation, with
     * CleanConfirmListener and CleanCancelListener handling the two buttons.
     */
    protected void clearBookmarks() {

        if (bookmarkList.getAdapter().getCount() <= 0) {
            return;
        }

        String title = appContext.getResources().getString(R.string.clean_bookmark_info);
        String message = appContext.getResources().getString(R.string.clean_bookmark_content);

        new AlertDialog.Builder(appContext).setTitle(title).setMessage(message).setPositiveButton(R.string.confirm, new CleanConfirmListener(this)).setNegativeButton(R.string.btn_cancel, new CleanCancelListener(this)).show();
    }

    /**
     * Builds the more-menu popup once. Focusable plus outside-touchable, together with a
     * background drawable, lets a tap outside or the back key dismiss it; PopupDismissListener is
     * told when that happens.
     */
    protected void initPopupWindow() {

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.bookmark_pop_win_lay,null);

        bookmarkPopup = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        bookmarkPopup.setFocusable(true);

        bookmarkPopup.setOutsideTouchable(true);
        bookmarkPopup.setBackgroundDrawable(new BitmapDrawable());
        bookmarkPopup.setOnDismissListener(new PopupDismissListener(this));

        popupMainPageButton = (Button) popupView.findViewById(R.id.btn_page_main);
        popupMainPageButton.setOnClickListener(new PopupMainPageListener(this));

        popupSettingsButton = (Button) popupView.findViewById(R.id.btn_page_settings);
        popupSettingsButton.setOnClickListener(new BookmarkPopupSettingsListener(this));

    }

    /**
     * Toggles the popup: dismisses it if showing, otherwise drops it below top_lay_right moved 60
     * pixels to the left.
     */
    protected void toggleMorePopup() {

        if (bookmarkPopup.isShowing()) {
            bookmarkPopup.dismiss();
        } else {

            LinearLayout topLayout = (LinearLayout) findViewById(R.id.top_lay_right);
            bookmarkPopup.showAsDropDown(topLayout, -60, 0);

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        ComicKongApp.log("BookMarkActivityV1  return in onActivityResult. requestCode is:" + requestCode + " resultCode is: " + resultCode);

        // Child results return here after being scheduled, so they never reach the generic result
        // switch below; result codes other than 1 and 2 are ignored.
        if (requestCode == childRequestCode) {

            switch (resultCode) {

                case 1: {
                    scheduleResultAction(1);
                    break;

                }
                case 2: {
                    scheduleResultAction(2);
                    break;
                }

            }

            return;

        }

        switch (resultCode) {

            case RESULT_OK: {

                ComicKongApp.log("BookMarkActivityV1  onActivityResult OKOKOK!");
                // For RESULT_OK, data must not be null, since getExtras is called on it directly.
                Bundle extras = data.getExtras();
                Bitmap photo = null;

                if (extras != null) {
                    photo = extras.getParcelable("data");
                }

                break;
            }

            case RESULT_CANCELED: {

                ComicKongApp.log("BookMarkActivityV1  onActivityResult canceled!");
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
        // Set before initViews so dialogs built on appContext have a context.
        appContext = this;

        setContentView(R.layout.bookmark_page);

        initViews();

    }


    @Override
    public void onPause() {

        super.onPause();
        com.umeng.a.a_2.a(this);

    }

    @Override
    public void onResume() {

        ComicKongApp.log("BookMarkActivityV1 in onResume");
        // Called before super.onResume, so the list is reloaded on every return to the screen,
        // including the first resume right after onCreate.
        refreshList();

        super.onResume();
        com.umeng.a.a_2.b(this);

    }

    @Override
    protected void onDestroy() {

        // Closes the cursor last kept by initViews or refreshList and clears the field so it is
        // not closed twice.
        if (bookmarkCursor != null) {
            bookmarkCursor.close();
            bookmarkCursor = null;
        }
        super.onDestroy();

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
