/*
 * Builds a two-tab screen: tab 0 hosts QuickEntryActivity and tab 1 hosts NetEntryActivity, each
 * with an indicator inflated from tab_item whose icon gets its own click listener. onCreate sets
 * the main_tab layout before initTabs, since getTabHost needs that layout.
 */
package net.nornevo.reader;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

public class MainTabActivity extends TabActivity {
	TabHost  tabHost;

	private void initTabs(){
		this.getResources();
		tabHost = getTabHost();
		Intent intent1 = new Intent().setClass(this, QuickEntryActivity.class);

		View navigation1 = LayoutInflater.from(this).inflate(R.layout.tab_item, null);

		ImageView icon1 = (ImageView) navigation1.findViewById(R.id.tab_item);

		// The icon is made clickable and focusable so its own listener receives taps on the
		// indicator.
		icon1.setClickable(true);
		icon1.setFocusable(true);
		icon1.setOnClickListener(new TabClickListener(this));


		TabHost.TabSpec spec1 = tabHost.newTabSpec("artists");
		spec1.setContent(intent1);
		spec1.setIndicator( navigation1);
		tabHost.addTab(spec1);

		Intent intent2 = new Intent().setClass(this, NetEntryActivity.class);

		View navigation2 = LayoutInflater.from(this).inflate(R.layout.tab_item, null);

		ImageView icon2 = (ImageView) navigation2.findViewById(R.id.tab_item);

		icon2.setClickable(true);
		icon2.setFocusable(true);
		icon2.setOnClickListener(new TabClickListener2(this));


		TabHost.TabSpec spec2 = tabHost.newTabSpec("artists2");
		spec2.setContent(intent2);
		spec2.setIndicator( navigation2);

		tabHost.addTab(spec2);

		// The quick-entry tab is shown first.
		tabHost.setCurrentTab(0);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_tab);
		initTabs();
	}


}
