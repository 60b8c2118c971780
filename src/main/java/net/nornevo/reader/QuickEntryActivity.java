/*
 * Hosts the app's five main screens as tabs, each tab running its own activity, and manages a
 * popup menu and a notification dot on the fourth tab. initTabs registers a receiver for the
 * broadcast NetEntryActivity sends. It then builds each tab indicator from the same inflated item
 * layout, creates the popup and selects the first tab. Back must be pressed twice in quick
 * succession to exit, and a touch on the activity closes the popup.
 */
package net.nornevo.reader;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.b.b;

import net.nornevo.reader.settings.RecomAppActivity;

public class QuickEntryActivity extends TabActivity {
    PopupWindow menuPopup;

    /**
     * Icons are listed in tab order (shelf, search, mine, find, settings), so index i of each
     * array belongs to tab i.
     */
    int[] tabIconNormal = new int[]{R.drawable.btn_tab_shelf_normal,
            R.drawable.btn_tab_search_normal, R.drawable.btn_tab_mine_normal,
            R.drawable.btn_tab_find_normal, R.drawable.btn_tab_settings_normal};

    int[] tabIconPressed = new int[]{R.drawable.btn_tab_shelf_pressed,
            R.drawable.btn_tab_search_pressed, R.drawable.btn_tab_mine_pressed,
            R.drawable.btn_tab_find_pressed, R.drawable.btn_tab_settings_pressed};
    private RecomReceiver recomReceiver;

    private void bindMenuButton(View view) {
        ((ImageButton)view.findViewById(R.id.btn_menu_list)).setOnClickListener(new MenuButtonListener(this));
    }

    private void initTabs() {
        recomReceiver = new RecomReceiver(this);
        registerRecomReceiver();
        this.getResources();
        TabHost tabHost = this.getTabHost();

        Intent bookList = new Intent().setClass(this, NetEntryActivity.class);
        // The first tab starts selected, so its indicator is built with the pressed icon and the
        // focused text colour, while the other tabs use their plain icons.
        View shelfView = LayoutInflater.from(this).inflate(R.menu.main_tab_item, null);
        ((ImageView) shelfView.findViewById(R.id.tab_icon)).setImageResource(R.drawable.btn_tab_shelf_pressed);
        TextView textView = (TextView) shelfView.findViewById(R.id.tab_label);
        textView.setText(this.getString(R.string.tab_book_city));
        textView.setTextColor(this.getBaseContext().getResources().getColorStateList(R.color.txt_tab_bar_focused));
        // Each tab gets a tag and an Intent, and TabHost launches that activity as the tab's
        // content.
        tabHost.addTab(tabHost.newTabSpec("main").setIndicator(shelfView)
                        .setContent(bookList));

        View searchView = LayoutInflater.from(this).inflate(
                R.menu.main_tab_item, null);
        ((ImageView) searchView.findViewById(R.id.tab_icon))
                .setImageResource(R.drawable.btn_tab_search);
        ((TextView) searchView.findViewById(R.id.tab_label)).setText(this
                .getString(R.string.tab_search));
        Intent searchActivity = new Intent().setClass(this,
                SearchEntryActivity.class);
        tabHost.addTab(tabHost.newTabSpec("search")
                .setIndicator(searchView).setContent(searchActivity));
        View mineView = LayoutInflater.from(this).inflate(
                R.menu.main_tab_item, null);
        ((ImageView) mineView.findViewById(R.id.tab_icon))
                .setImageResource(R.drawable.btn_tab_mine);
        ((TextView) mineView.findViewById(R.id.tab_label)).setText(this
                .getString(R.string.tab_mine));
        Intent myComics = new Intent().setClass(this, MainTabLocalActivity.class);
        tabHost.addTab(tabHost.newTabSpec("mine").setIndicator(mineView)
                .setContent(myComics));
        View recomEntryView = LayoutInflater.from(this).inflate(
                R.menu.main_tab_item, null);
        ((ImageView) recomEntryView.findViewById(R.id.tab_icon))
                .setImageResource(R.drawable.btn_tab_find);
        ((TextView) recomEntryView.findViewById(R.id.tab_label)).setText(this
                .getString(R.string.tab_find_more));
        Intent recomApp = new Intent().setClass(this,RecomAppActivity.class);
        tabHost.addTab(tabHost.newTabSpec("find")
                .setIndicator(recomEntryView).setContent(recomApp));

        View settingView = LayoutInflater.from(this).inflate(R.menu.main_tab_item,null);
        ((ImageView) settingView.findViewById(R.id.tab_icon)).setImageResource(R.drawable.btn_tab_settings);
        ((TextView) settingView.findViewById(R.id.tab_label)).setText(this.getString(R.string.tab_more));

        Intent settings = new Intent().setClass(this, MainTabSettings.class);
        tabHost.addTab(tabHost.newTabSpec("settings").setIndicator(settingView).setContent(settings));

        this.initPopupMenu();

        tabHost.setOnTabChangedListener(new TabChangeListener(this));
        tabHost.setCurrentTab(0);
    }


    /**
     * Wraps the inflated menu layout in a popup sized to its content (-2 is WRAP_CONTENT in both
     * directions). The popup accepts touches inside it but is not outside-touchable.
     */
    public void initPopupMenu() {
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.grid_menu_2, null);
        this.menuPopup = new PopupWindow(view, -2, -2);

        this.menuPopup.setBackgroundDrawable(new BitmapDrawable());
        bindMenuButton(view);

        this.menuPopup.setTouchable(true);
        this.menuPopup.setOutsideTouchable(false);
    }

    /**
     * Uses the same action string that NetEntryActivity.sendRecomBroadcast sends, so that
     * broadcast reaches recomReceiver.
     */
    public void registerRecomReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.com.nornevo.recomadd");
        this.registerReceiver(recomReceiver, intentFilter);
    }

    /**
     * Child 3 of the tab widget is the fourth tab added, "find", and its indicator holds the
     * recom_icon view. Both dot methods depend on that tab order.
     */
    public void showRecomDot() {
        TabHost tabHost = this.getTabHost();
        ViewGroup viewGroup = tabHost.getTabWidget();
        ImageView imageView = (ImageView) ((View) viewGroup.getChildAt(3)).findViewById(R.id.recom_icon);
        imageView.setVisibility(View.VISIBLE);
    }

    public void hideRecomDot() {
        TabHost tabHost = this.getTabHost();
        ViewGroup viewGroup = tabHost.getTabWidget();
        ImageView imageView = (ImageView) ((View) viewGroup.getChildAt(3)).findViewById(R.id.recom_icon);
        imageView.setVisibility(View.GONE);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_entry2);
        initTabs();
        b.a(this);
    }

    /**
     * Key 4 is KEYCODE_BACK and action 0 is ACTION_DOWN. A press more than 2000 ms after the last
     * toast shows the toast again. A press closer than that finishes the activity and ends the
     * process with System.exit. Other keys go to the default handling.
     */
    public boolean onKeyDown(int n, KeyEvent keyEvent) {
        ComicKongApp.log("QuickEntryActivityin onKeyDown");
        boolean bl = false;
        // Back must be pressed twice within two seconds to exit
        if (n == 4 && keyEvent.getAction() == 0) {
            ComicKongApp.log("QuickEntryActivityin onKeyDown GET KEYCODE_BACK");
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.toast_double_back), 0).show();
                lastBackPressTime = System.currentTimeMillis();
                bl = true;
            } else {
                this.finish();
                System.exit(0);
                bl = true;
            }
        } else {
            bl = super.onKeyDown(n, keyEvent);
        }
        return bl;
    }

    public void onPause() {
        super.onPause();
        com.umeng.a.a_2.a(this);
    }

    public void onResume() {
        super.onResume();
        com.umeng.a.a_2.b(this);
    }

    /**
     * Dismisses the popup and drops the reference, so after the first dismissal menuPopup stays
     * null until initPopupMenu runs again.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (this.menuPopup != null && this.menuPopup.isShowing()) {
            this.menuPopup.dismiss();
            this.menuPopup = null;
        }
        return super.onTouchEvent(motionEvent);
    }

    /**
     * 0 means there was no earlier press, so the first back press only shows the toast.
     */
    private long lastBackPressTime = 0;
}
