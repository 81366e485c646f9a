package com.quadaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.quadaren.mobile.activity.CompanyActivity;
import com.quadaren.mobile.activity.LoaderActivity;
import com.quadaren.mobile.activity.LocationFragment;
import com.quadaren.mobile.activity.MainActivity;
import com.quadaren.mobile.activity.OrderHistoryActivity;
import com.quadaren.mobile.model.Company;
import com.quadaren.mobile.model.CompanyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class MapTest extends AppTestBase {

	@Test
	public void mapShowsTaxisAroundAndOpensTheirCompany() throws Exception {
		MainActivity main = openMain();
		final GoogleMap map = mapOf(main).getMapView();
		waitUntil("the taxis", () -> map.getMarkers().size() == 6);
		Marker m = map.getMarkers().get(0);
		Company c = CompanyManager.findCompany(m.getTitle());
		assertEquals(String.format("посадка %.0f %s / %.0f %s за 1 км", c.getTripInitialCost(), c.getCurrency(),
				c.getTripFurtherKmCost(), c.getCurrency()), m.getSnippet());
		assertNotNull(CompanyManager.findCompany(map.getMarkers().get(5).getTitle()));

		setLocation(50.46, 30.53);
		main.findViewById(R.id.main_current_location).performClick();
		assertEquals(new LatLng(50.46, 30.53), map.getCamera().target);

		map.clickInfoWindow(m);
		Intent company = shadowOf(main).getNextStartedActivity();
		assertEquals(CompanyActivity.class.getName(), company.getComponent().getClassName());
		assertEquals(c.getId(), company.getIntExtra("company_id", -1));
	}

	@Test
	public void noTaxisAlertShowsOnce() throws Exception {
		setLocation(55.75, 37.62);
		MainActivity main = openMain();
		LocationFragment map = mapOf(main);
		waitUntil("the alert", () -> main.getString(R.string.no_taxis).equals(latestDialogText()));
		Dialog alert = ShadowDialog.getLatestDialog();
		alert.dismiss();
		poll(map);
		assertSame(alert, ShadowDialog.getLatestDialog());
		assertEquals(0, map.getMapView().getMarkers().size());
	}

	@Test
	public void ratingButtonSetsMinimumDriverRating() throws Exception {
		MainActivity main = openMain();
		LocationFragment map = mapOf(main);
		waitUntil("the first poll", () -> map.getMapView().getMarkers().size() == 6);
		ImageButton star = main.findViewById(R.id.main_set_rating);
		assertEquals(R.drawable.main_star1, shadowOf(star.getDrawable()).getCreatedFromResId());
		star.performClick();
		((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.sidemenu_rating_ratingbar)).setRating(3);
		assertEquals("3", mApp.getMinDriverRating());
		assertEquals(R.drawable.main_star3, shadowOf(star.getDrawable()).getCreatedFromResId());
		poll(map);
		assertEquals(4, map.getMapView().getMarkers().size());
	}

	@Test
	@Config(qualifiers = "w320dp-h100dp")
	public void sideMenuSwitchesTabsAndSetsRating() throws Exception {
		MainActivity main = openMain();
		main.findViewById(R.id.header_slidemenu_but).performClick();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		ListAdapter rows = list.getAdapter();
		assertEquals(4, rows.getCount());
		list.performItemClick(rows.getView(2, null, list), 2, rows.getItemId(2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("history", ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());

		main.findViewById(R.id.header_slidemenu_but).performClick();
		list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// a short screen shows two rows: scrolled down, the last row is the rating row, not a reused item row
		list.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		View last = list.getChildAt(list.getChildCount() - 1);
		assertEquals(3, list.getPositionForView(last));
		assertNotNull(last.findViewById(R.id.sidemenu_rating_ratingbar));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("companies", ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		((RatingBar) list.getAdapter().getView(3, null, list).findViewById(R.id.sidemenu_rating_ratingbar)).setRating(4);
		assertEquals("4", mApp.getMinDriverRating());
	}

	@Test
	public void gpsOffAsksForSettingsOrExit() throws Exception {
		MainActivity main = openMain();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown == null || !shown.isShowing());
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.gps_required), latestDialogText());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void loaderReportsOfflineAndServerFailures() throws Exception {
		login();
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class).setup().get();
		LoaderActivity loader = startLoader(history);
		assertEquals(mApp.getString(R.string.no_internet), latestDialogText());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		deliver(history, loader);
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(loader).getResultCode());
		assertTrue(history.isFinishing());

		shadowOf(cm).setActiveNetworkInfo(online);
		mApp.openSession("nosuchsession", mServer.getPort(), PHONE);
		history = Robolectric.buildActivity(OrderHistoryActivity.class).setup().get();
		runLoader(history);
		assertEquals("Сессия не найдена, войдите заново", latestDialogText());
	}
}
