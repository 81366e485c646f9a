package com.quadaren.mobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

import com.quadaren.mobile.R;
import com.quadaren.mobile.adapter.SideMenuItem;
import com.quadaren.mobile.adapter.SlideMenuItemAdapter;

/**
 * Holds the header and the tabs (map, companies, blacklist, history).
 */
public class MainActivity extends FragmentActivity {

	private static final String[] SIDE_MENU_TABS = { "companies", "blacklist", "history" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.header_slidemenu_but).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSideMenu();
			}
		});
	}

	/**
	 * The header's back button, in the screens that the tabs share with activities.
	 */
	public void onClickAction(View v) {
		onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_location, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_location_session_close) {
			LocationFragment map = (LocationFragment) getSupportFragmentManager().findFragmentByTag("map");
			return map.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rows 0..2 switch tabs; row 3 is the adapter's own minimum driver rating row.
	 */
	private void showSideMenu() {
		SideMenuItem[] items = new SideMenuItem[] {
				new SideMenuItem(getString(R.string.action_companies), R.drawable.menu_companies, 0),
				new SideMenuItem(getString(R.string.action_blacklist), R.drawable.menu_blacklist, 1),
				new SideMenuItem(getString(R.string.action_history), R.drawable.menu_history, 2),
				new SideMenuItem(getString(R.string.action_min_drivers_rating), 0, 3) };
		new AlertDialog.Builder(this).setAdapter(new SlideMenuItemAdapter(this, items),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which < SIDE_MENU_TABS.length) {
							((TabHost) findViewById(android.R.id.tabhost)).setCurrentTabByTag(SIDE_MENU_TABS[which]);
						}
					}
				}).show();
	}
}
