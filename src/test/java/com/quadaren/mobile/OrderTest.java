/*
 * Robolectric tests that run the taxi order flow against the stub TaxiServer: the order dialog,
 * the loaders that send an order, map polling through the order's states, cancelling, the receipt
 * and the like request. Most tests call openMap and then drive the UI by clicking views, idling
 * the main looper and calling runLoader or poll. Other tests first arrange the server side with
 * direct QuadaRenExchange calls on the logged-in session. Each test then checks what the user sees
 * (dialog text, main button label, started activities) and the order record the stub keeps for
 * PHONE.
 */
package com.quadaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quadaren.mobile.activity.LoaderActivity;
import com.quadaren.mobile.activity.LocationFragment;
import com.quadaren.mobile.activity.MainActivity;
import com.quadaren.mobile.activity.ReceiptActivity;
import com.quadaren.mobile.model.CompanyManager;
import com.quadaren.mobile.net.QuadaRenExchange;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.TaxiServer;

public class OrderTest extends AppTestBase {

	/**
	 * Set by openMap, except in receiptShowsTheTripAndSendsTheRating, which assigns it straight
	 * from openMain; mainButton and order read it.
	 */
	private MainActivity mMain;
	/**
	 * Set only by openMap; the tracking and cancel tests poll this fragment to move the app to the
	 * next order state.
	 */
	private LocationFragment mMap;

	/**
	 * Every order in this class uses these coordinates, so the server record and the map markers
	 * all refer to one place.
	 */
	private void openMap() throws Exception {
		mMain = openMain();
		mMap = mapOf(mMain);
		setLocation(50.4501, 30.5234);
	}

	/**
	 * The label follows the order state: the tests expect the cancel text while an order is open,
	 * the on-place text after arrival, and the call text once no order is active.
	 */
	private String mainButton() {
		return ((Button) mMain.findViewById(R.id.main_get_taxi)).getText().toString();
	}

	/** Fills the order dialog (the street is prefilled) and sends it: 100 with "use anyway", else 600. */
	private void order(String house, boolean useAnyway, float rating) throws Exception {
		// With no active order the main button opens the order dialog, which this method takes as
		// the latest dialog shown.
		mMain.findViewById(R.id.main_get_taxi).performClick();
		AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
		AutoCompleteTextView street = input.findViewById(R.id.dialog_order_address);
		// The street is filled in asynchronously from the location, so typing before it arrives
		// would send an incomplete address.
		waitUntil("the street", () -> street.getText().length() > 0);
		((EditText) input.findViewById(R.id.dialog_order_home)).setText(house);
		((CheckBox) input.findViewById(R.id.dialog_order_use_anyway)).setChecked(useAnyway);
		((RatingBar) input.findViewById(R.id.dialog_order_ratingbar)).setRating(rating);
		// The click only posts the work; idling the main looper runs it before the caller goes on
		// to runLoader.
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finished trip of PHONE's, ordered as the app does and ended on the drivers' side. */
	private void finishedTrip() throws Exception {
		// Places the order directly with the session rather than through the dialog. The stub then
		// moves PHONE's order through arrival, boarding and finish, and 10.5 is the trip length
		// that the receipt later shows as "10.50 км".
		new QuadaRenExchange().nearest2(mApp.getSession(), 50.4501, 30.5234, "Крещатик 1", "", "1");
		mServer.arrive(PHONE);
		mServer.board(PHONE);
		mServer.finish(PHONE, 10.5, 130);
	}

	@Test
	public void orderDialogPrefillsSuggestsChecksAndOrders() throws Exception {
		openMap();
		mMain.findViewById(R.id.main_get_taxi).performClick();
		AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
		AutoCompleteTextView street = input.findViewById(R.id.dialog_order_address);
		AutoCompleteTextView remarks = input.findViewById(R.id.dialog_order_remarks);
		// The dialog first fills the street from the location set in openMap, and then offers two
		// nearby places as remark suggestions.
		waitUntil("the street", () -> "Крещатик".equals(street.getText().toString()));
		waitUntil("places around", () -> remarks.getAdapter() != null && remarks.getAdapter().getCount() == 2);
		assertEquals("Майдан Независимости", remarks.getAdapter().getItem(0));
		ListAdapter streets = street.getAdapter();
		((Filterable) streets).getFilter().filter("ЦУ");
		// Filtering the street adapter's suggestions down to one match shows that street
		// suggestions are fetched for typed text.
		waitUntil("street suggestions", () -> streets.getCount() == 1 && "ЦУМ".equals(streets.getItem(0)));
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The street is set but the house is still empty, so sending is refused with a toast and
		// no order is placed.
		assertEquals(mApp.getString(R.string.order_taxi_invalid_address), ShadowToast.getTextOfLatestToast());

		order("1", false, 1);
		runLoader(mMain);
		// Once the loader has run, the dialog reports the order as placed and the main button
		// switches to cancelling it.
		assertEquals(mApp.getString(R.string.location_taxi_ordered), latestDialogText());
		assertEquals(mApp.getString(R.string.action_cancel_taxi_txt), mainButton());
		TaxiServer.Order o = mServer.lastOrder(PHONE);
		// The server stores the street and house joined by a space, and the order stays searching
		// because rating 1 without "use anyway" had no taker here.
		assertEquals("Крещатик 1", o.address);
		assertEquals("searching", o.state);
	}

	@Test
	public void noDriversOffersFirstFree() throws Exception {
		openMap();
		// With only company 2 preferred, the nearest-driver search finds no one, and the app
		// offers to take the first free car instead.
		new QuadaRenExchange().pref(mApp.getSession(), new int[] { 2 });
		order("1", true, 5);
		runLoader(mMain);
		assertEquals(mApp.getString(R.string.taxi_first_free), latestDialogText());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the first-free offer runs a second loader that places the order, and that
		// order keeps searching.
		shadowOf(Looper.getMainLooper()).idle();
		runLoader(mMain);
		assertEquals(mApp.getString(R.string.location_taxi_ordered), latestDialogText());
		assertEquals("searching", mServer.lastOrder(PHONE).state);
	}

	@Test
	public void trackingFollowsTheTripToTheReceipt() throws Exception {
		openMap();
		// Rating 1 with "use anyway" lets a driver take the order at once, so the first state
		// shown is taken, with a route polyline and the driver's marker.
		order("1", true, 1);
		runLoader(mMain);
		assertEquals(mApp.getString(R.string.location_taxi_taken), latestDialogText());
		assertTrue(mMap.getMapView().getPolylines().size() > 0);
		TaxiServer.Order o = mServer.lastOrder(PHONE);
		// The marker label is built from the company name and board number of the driver who took
		// the order; it may appear as title or snippet.
		String driver = mApp.getString(R.string.location_marker_info, CompanyManager.findCompany(o.companyId).getName(), o.board);
		assertTrue(mMap.getMapView().getMarkers().stream()
				.anyMatch(m -> driver.equals(m.getTitle()) || driver.equals(m.getSnippet())));

		mServer.arrive(PHONE);
		// After each server-side step a single poll reads the new state and updates the dialog,
		// the main button and the notification.
		poll(mMap);
		assertEquals(mApp.getString(R.string.location_taxi_on_place), latestDialogText());
		assertEquals(mApp.getString(R.string.action_onplace_taxi_txt), mainButton());
		NotificationManager nm = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// Tapping the arrival notification must bring the user back to MainActivity.
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		mServer.board(PHONE);
		poll(mMap);
		assertEquals(mApp.getString(R.string.location_taxi_good_luck), latestDialogText());
		mServer.finish(PHONE, 10.5, 130);
		poll(mMap);
		// The finished state starts ReceiptActivity and returns the main button to calling a taxi.
		Intent receipt = shadowOf(mMain).getNextStartedActivity();
		assertEquals(ReceiptActivity.class.getName(), receipt.getComponent().getClassName());
		assertEquals(mApp.getString(R.string.action_call_taxi_txt), mainButton());
		poll(mMap);
		// A later poll must not start the receipt a second time, so a finished order is acted on
		// once.
		assertNull(shadowOf(mMain).getNextStartedActivity());
	}

	@Test
	public void tripEndedElsewhereAtNoCostShowsCancelled() throws Exception {
		openMap();
		order("1", false, 1);
		runLoader(mMain);
		// Cancelling outside the UI ends the order at no cost. The next poll must report it as
		// cancelled and open no receipt.
		new QuadaRenExchange().cancel(mApp.getSession());
		poll(mMap);
		assertEquals(mApp.getString(R.string.location_taxi_cancelled), latestDialogText());
		assertNull(shadowOf(mMain).getNextStartedActivity());
	}

	@Test
	public void cancelByDriverRatesAndBlacklists() throws Exception {
		openMap();
		order("1", false, 1);
		runLoader(mMain);
		// This poll lets the app learn the order state, so the main button click opens the cancel
		// flow rather than a new order.
		poll(mMap);
		mMain.findViewById(R.id.main_get_taxi).performClick();
		// startLoader and deliver split the loader run, so the cancel dialog can be filled in
		// before its result is handled.
		LoaderActivity loader = startLoader(mMain);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((RadioButton) dialog.findViewById(R.id.dialog_cancel_driver)).setChecked(true);
		((RatingBar) dialog.findViewById(R.id.dialog_cancel_rating)).setRating(2);
		((CheckBox) dialog.findViewById(R.id.dialog_cancel_addto_blacklist)).setChecked(true);
		((EditText) dialog.findViewById(R.id.dialog_cancel_user_review)).setText("опоздал");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		deliver(mMain, loader);
		assertEquals(mApp.getString(R.string.location_taxi_cancelled), latestDialogText());
		assertEquals(mApp.getString(R.string.action_call_taxi_txt), mainButton());
		TaxiServer.Order o = mServer.lastOrder(PHONE);
		// A cancel by the driver costs nothing; the record keeps the reason text and the 2-star
		// rating, and the checked box puts the board on the blacklist.
		assertEquals(0, o.cost, 0);
		assertEquals(mApp.getString(R.string.cancel_order_driver_text), o.cancelledBy);
		assertEquals(2, o.rating);
		assertEquals(o.board, new QuadaRenExchange().blls(mApp.getSession())[0].BoardNumber);
	}

	@Test
	public void receiptShowsTheTripAndSendsTheRating() throws Exception {
		login();
		finishedTrip();
		mMain = openMain();
		// The trip ended before the main screen opened, so opening it alone must start the
		// receipt.
		waitUntil("the receipt", () -> shadowOf(mMain).peekNextStartedActivity() != null);
		// The started intent is replayed into a real ReceiptActivity so its fields can be checked.
		ReceiptActivity receipt = Robolectric.buildActivity(ReceiptActivity.class,
				shadowOf(mMain).getNextStartedActivity()).setup().get();
		TaxiServer.Order o = mServer.lastOrder(PHONE);
		// The int cast drops the fraction, so a cost of 73.9 would be shown as "73 грн".
		assertEquals(String.format("%s грн", (int) o.cost), text(receipt, R.id.receipt_total));
		assertEquals("10.50 км", text(receipt, R.id.receipt_trip_length));
		((RatingBar) receipt.findViewById(R.id.recept_rating)).setRating(4);
		((EditText) receipt.findViewById(R.id.receipt_comment)).setText("спасибо");
		((CheckBox) receipt.findViewById(R.id.receipt_add_to_blacklist)).setChecked(true);
		// The like button sends the rating, the comment and the blacklist request in one loader;
		// the activity finishes once it is done.
		receipt.findViewById(R.id.receipt_like).performClick();
		runLoader(receipt);
		assertTrue(receipt.isFinishing());
		assertEquals(4, o.rating);
		assertEquals("спасибо", o.comment);
		assertEquals(o.board, new QuadaRenExchange().blls(mApp.getSession())[0].BoardNumber);
	}

	@Test
	public void likeIsSentForTheLastOrder() throws Exception {
		login();
		finishedTrip();
		// Request code 700 runs only the like request for the session's last order, and the loader
		// activity finishes by itself.
		LoaderActivity like = Robolectric.buildActivity(LoaderActivity.class,
				new Intent(mApp, LoaderActivity.class).putExtra("request_code", 700)).setup().get();
		waitUntil("the like", () -> like.isFinishing());
		assertTrue(mServer.lastOrder(PHONE).liked);
	}

	@Test
	public void leavingTheSearchStopsItsPolling() throws Exception {
		login();
		String s = mApp.getSession();
		// no driver of a preferred company: the open order keeps searching
		new QuadaRenExchange().pref(s, new int[] { 99 });
		// Places the order before the search screen opens, so the loader resumes polling an order
		// that is already searching.
		new QuadaRenExchange().firstFree2(s, 50.4501, 30.5234, "Крещатик 1", "");
		// Request code 100 with the location, address, remarks and rating extras is the same
		// search the order dialog starts with "use anyway" checked.
		LoaderActivity search = Robolectric.buildActivity(LoaderActivity.class, new Intent(mApp, LoaderActivity.class)
				.putExtra("request_code", 100).putExtra("lat", 50.4501).putExtra("lng", 30.5234)
				.putExtra("address", "Крещатик 1").putExtra("remarks", "").putExtra("rating", "1")).setup().get();
		// Gives the loader time to start polling before the user leaves.
		Thread.sleep(1000);
		search.onBackPressed();
		assertTrue(search.isFinishing());
		// a poll after this would find no active order and place a new one
		new QuadaRenExchange().pref(s, new int[] { 1, 2, 3 });
		// Cancelling leaves no active order, which is exactly the case in which a still-running
		// poll would order again.
		new QuadaRenExchange().cancel(s);
		TaxiServer.Order cancelled = mServer.lastOrder(PHONE);
		// This waits several polling rounds. If polling had survived the back press, the new order
		// would replace lastOrder, and the identity check below would fail.
		Thread.sleep(11000);
		assertSame(cancelled, mServer.lastOrder(PHONE));
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
