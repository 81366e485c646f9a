/*
 * Robolectric tests of the main screen's companies, blacklist and history tabs, CompanyActivity
 * and the logo cache, run against the stub server. Tests switch tabs through the TabHost by tag
 * and idle the main looper, so the tab's fragment exists before it is looked up. List rows are
 * built straight from each adapter, and star icons are identified by the drawable resource they
 * were created from. Server-side state is arranged with direct QuadaRenExchange calls on the
 * session, or with mServer steps, before a screen opens and runLoader loads it.
 */
package com.quadaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quadaren.mobile.activity.CompanyActivity;
import com.quadaren.mobile.activity.HomeActivity;
import com.quadaren.mobile.activity.MainActivity;
import com.quadaren.mobile.activity.OrderHistoryActivity;
import com.quadaren.mobile.model.BlackListEntry;
import com.quadaren.mobile.model.Company;
import com.quadaren.mobile.model.CompanyManager;
import com.quadaren.mobile.model.OrderManager;
import com.quadaren.mobile.net.QuadaRenExchange;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Set;

/**
 * The companies, blacklist and history tabs, the company screen and the logo download (jobs 10-14).
 */
public class TabsTest extends AppTestBase {

	/**
	 * Every order placed here uses this location unless a test passes another one.
	 */
	private static final double LAT = 50.4501, LNG = 30.5234;

	private Fragment openTab(MainActivity main, String tag) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static View row(ListView list, int i) {
		// With no view to reuse, each call builds a new row from the adapter's current data, so a
		// second call shows what the adapter kept rather than what the clicked view shows.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int resOf(Drawable d) {
		// Robolectric records the resource id a drawable was created from, which tells one star
		// image from another.
		return shadowOf(d).getCreatedFromResId();
	}

	private static int star(View companyRow) {
		return resOf(((ImageView) companyRow.findViewById(R.id.company_favourite)).getDrawable());
	}

	/** The width of the bitmap an ImageView shows: 32 or 64 for a stored logo. */
	private static int logoWidth(View v, int id) {
		// The cast assumes the ImageView shows a BitmapDrawable, which holds for stored logos.
		return ((BitmapDrawable) ((ImageView) v.findViewById(id)).getDrawable()).getBitmap().getWidth();
	}

	private static String md5(File f) throws Exception {
		// Lowercase hex, the same form as the logo checksum a company carries.
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
	}

	/** Orders at lat, lng through nearest2: the nearest free driver takes it at once. */
	private static void order(String s, double lat, double lng) throws Exception {
		// The stub answers an accepted order with "ok;".
		assertTrue(new QuadaRenExchange().nearest2(s, lat, lng, "Крещатик 1", "", "1").startsWith("ok;"));
	}

	private static String finishedDate(String s) throws Exception {
		// The cast requires the last order to be finished; the date read here goes into the
		// expected history row.
		return ((OrderManager.Finished) new QuadaRenExchange().state2(s)).getDate();
	}

	/**
	 * Opens the company screen, checks the phone it shows, presses call, and returns the tel: data
	 * of the ACTION_CALL intent it starts.
	 */
	private String dial(Intent intent, String phone) {
		CompanyActivity a = Robolectric.buildActivity(CompanyActivity.class, intent).setup().get();
		assertEquals(phone, text(a.getWindow().getDecorView(), R.id.tv_company_info_phone));
		a.findViewById(R.id.ib_company_info_call).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		return call.getDataString();
	}

	@Test
	public void companiesTabTogglesStarsSavesOnLeavingAndOpensACompany() throws Exception {
		MainActivity main = openMain();
		ListView list = (ListView) openTab(main, "companies").getView().findViewById(R.id.companies_data);
		View[] rows = { row(list, 0), row(list, 1), row(list, 2) };
		assertEquals("Такси Экспресс", text(rows[0], R.id.company_name));
		// The info line reads first cost / km covered by it / cost per further km.
		assertEquals("40 грн / 3 км / 8 грн", text(rows[0], R.id.company_info));
		assertEquals("Городское такси", text(rows[1], R.id.company_name));
		assertEquals("35 грн / 2 км / 9 грн", text(rows[1], R.id.company_info));
		// List rows show the small, 32-pixel logo.
		assertEquals(32, logoWidth(rows[1], R.id.company_logo));
		// star5 marks a preferred company and star1 one that is not.
		assertEquals(R.drawable.star5, star(rows[0]));

		list.performItemClick(rows[1], 1, list.getAdapter().getItemId(1));
		Intent company = shadowOf(main).getNextStartedActivity();
		assertEquals(CompanyActivity.class.getName(), company.getComponent().getClassName());
		// Row 1 opens the company screen for company 2.
		assertEquals(2, company.getIntExtra("company_id", 0));

		rows[0].findViewById(R.id.company_favourite).performClick();
		rows[1].findViewById(R.id.company_favourite).performClick();
		assertEquals(R.drawable.star1, star(rows[0]));
		// The freshly built row also shows star1, so the toggle changed the adapter's data and not
		// only the clicked view.
		assertEquals(R.drawable.star1, star(row(list, 0)));
		rows[2].findViewById(R.id.company_favourite).performClick();
		// Un-starring company 3, the last one still preferred, is refused with a dialog and its
		// star stays.
		assertEquals(main.getString(R.string.companies_one_company_required), latestDialogText());
		assertEquals(R.drawable.star5, star(rows[2]));
		rows[1].findViewById(R.id.company_favourite).performClick();
		assertEquals(R.drawable.star5, star(rows[1]));

		openTab(main, "map");
		runLoader(main);
		// Leaving the tab for the map saves the stars through a loader, and the server now holds
		// companies 2 and 3.
		assertEquals(Set.of(2, 3), mServer.preferred(PHONE));
	}

	@Test
	public void tabsKeepWorkingWhenTheScreenTurns() throws Exception {
		MainActivity main = openMain();
		ListView list = (ListView) openTab(main, "companies").getView().findViewById(R.id.companies_data);
		// Un-stars company 1, the same change as in the previous test, before the screen is
		// recreated.
		row(list, 0).findViewById(R.id.company_favourite).performClick();
		main = turnMain();
		// the turned screen opens on the map, so the changed star is saved
		runLoader(main);
		assertEquals(Set.of(2, 3), mServer.preferred(PHONE));
		openTab(main, "companies");
		// The header title shows the companies tab still works on the recreated screen.
		assertEquals(main.getString(R.string.companies_title), text(main.getWindow().getDecorView(), R.id.header_title));
	}

	@Test
	public void companyScreenShowsTariffPhoneAndLogoAndDialsTheShownPhone() throws Exception {
		MainActivity main = openMain();
		Intent intent = new Intent(main, CompanyActivity.class).putExtra("company_id", 3);
		CompanyActivity screen = Robolectric.buildActivity(CompanyActivity.class, intent).setup().get();
		View a = screen.getWindow().getDecorView();
		// Company 3's trip line reads first cost / km covered by it, and its plan line reads the
		// further cost per km.
		assertEquals("50 грн / 4 км", text(a, R.id.tv_company_info_trip));
		assertEquals("10 грн / 1 км", text(a, R.id.tv_company_info_plan));
		// The company screen shows the large, 64-pixel logo.
		assertEquals(64, logoWidth(a, R.id.iv_company_info_logo));
		assertEquals("tel:+380443456789", dial(intent, "+380443456789"));
		// A phone passed in the intent is shown and dialed instead of the company's own number.
		assertEquals("tel:+380501110005", dial(intent.putExtra("phone", "+380501110005"), "+380501110005"));
		screen.enableHeaderBack(false);
		// enableHeaderBack(false) hides only the back button; the title stays visible.
		assertEquals(View.GONE, a.findViewById(R.id.header_go_back).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.header_title).getVisibility());
	}

	@Test
	public void blacklistTabListsDriversAndRemovesOneAfterAsking() throws Exception {
		login();
		String s = mApp.getSession();
		// Each round orders, blacklists the driver who took the order, and cancels as the client
		// with rating 4.
		for (int i = 0; i < 2; i++) {
			// the first blacklisted driver is skipped the second time
			order(s, LAT, LNG);
			new QuadaRenExchange().bladd(s, false);
			new QuadaRenExchange().cancel2(s, mApp.getString(R.string.cancel_order_client_text), "", 4);
		}
		MainActivity main = openMain();
		openTab(main, "blacklist");
		runLoader(main);
		ListView list = main.findViewById(R.id.blacklist_list);
		assertEquals(2, list.getAdapter().getCount());
		// Each title has two lines: the company name, then the board.
		assertEquals("Компания Городское такси\nБорт BB201", text(row(list, 0), R.id.blacklist_item_title));
		assertEquals("Компания Такси Экспресс\nБорт AA101", text(row(list, 1), R.id.blacklist_item_title));
		assertEquals(32, logoWidth(row(list, 1), R.id.blacklist_item_image));

		// Clicking a row asks for confirmation. The question is the second child of the dialog's
		// custom view.
		list.performItemClick(row(list, 0), 0, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Удалить борт BB201 из черного списка?",
				((TextView) ((ViewGroup) shadowOf(ask).getView()).getChildAt(1)).getText().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming removes the driver through a loader, which reloads the list. The server also
		// keeps only the other board.
		runLoader(main);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Компания Такси Экспресс\nБорт AA101", text(row(list, 0), R.id.blacklist_item_title));
		BlackListEntry[] left = new QuadaRenExchange().blls(s);
		assertEquals(1, left.length);
		assertEquals("AA101", left[0].BoardNumber);
	}

	/** name|date|price|rating|star|logo width of a history row. */
	private static String historyRow(ListView list, int i) {
		View r = row(list, i);
		return text(r, R.id.user_history_name) + "|" + text(r, R.id.user_history_date) + "|" + text(r, R.id.user_history_price)
				+ "|" + text(r, R.id.user_history_rating) + "|" + resOf(r.findViewById(R.id.user_history_favourite).getBackground())
				+ "|" + logoWidth(r, R.id.user_history_logo);
	}

	@Test
	public void historyTabAndScreenShowPaidAndCancelledOrders() throws Exception {
		login();
		String s = mApp.getSession();
		order(s, LAT, LNG);
		mServer.arrive(PHONE);
		mServer.board(PHONE);
		// Ends a 6 km trip, and the rating of 5 is attached to that finished order.
		mServer.finish(PHONE, 6, 60);
		new QuadaRenExchange().rate(s, 5, "Спасибо");
		// Expected row for the paid order: the company name, the date from its finished state, the
		// cost the stub charged, the rating with its star, and the small logo.
		String paid = "Городское такси|" + finishedDate(s) + "|73 грн|5|" + R.drawable.star5 + "|32";
		order(s, 50.4410, 30.5310);
		new QuadaRenExchange().cancel2(s, mApp.getString(R.string.cancel_order_client_text), "", 4);
		// A client-cancelled order shows the cancelled text in place of a price, and the rating 4
		// given when cancelling.
		String cancelled = "Комфорт Плюс|" + finishedDate(s) + "|" + mApp.getString(R.string.cancelled) + "|4|"
				+ R.drawable.star4 + "|32";

		MainActivity main = openMain();
		openTab(main, "history");
		runLoader(main);
		OrderHistoryActivity screen = Robolectric.buildActivity(OrderHistoryActivity.class).setup().get();
		runLoader(screen);
		// The tab and the standalone history screen must show the same rows, the later order
		// first.
		for (Activity a : new Activity[] { main, screen }) {
			ListView list = a.findViewById(R.id.order_history_data);
			assertEquals(2, list.getAdapter().getCount());
			assertEquals(cancelled, historyRow(list, 0));
			assertEquals(paid, historyRow(list, 1));
		}
		// a company no longer listed: its order shows no name, not that of the row reused for it
		ListView list = screen.findViewById(R.id.order_history_data);
		// The paid order's row is kept to be passed back in as the reused view.
		View paidRow = row(list, 1);
		CompanyManager.setCompanies(new Company[] { CompanyManager.findCompany(2) });
		// Only company 2 remains listed, so row 0's company is unknown, and the reused view must
		// not keep company 2's name.
		assertEquals("", text(list.getAdapter().getView(0, paidRow, list), R.id.user_history_name));
	}

	@Test
	public void loadKeepsLogosWhoseMd5MatchesAndFetchesChangedOnes() throws Exception {
		openMain();
		for (Company c : CompanyManager.getCompanies()) {
			// Opening the main screen has stored both logo sizes for each company.
			assertTrue(mApp.getFileStreamPath("company_" + c.getId() + "_32x32.png").length() > 0);
			// The stored large logo matches the company's checksum.
			assertEquals(c.getLogoMd5(), md5(mApp.getFileStreamPath("company_" + c.getId() + "_64x64.png")));
		}
		File kept = mApp.getFileStreamPath("company_1_64x64.png");
		File changed = mApp.getFileStreamPath("company_2_64x64.png");
		// An old modification time marks the file, so a rewrite would show up.
		assertTrue(kept.setLastModified(1000000L));
		// Changing company 2's bytes breaks its checksum match.
		Files.write(changed.toPath(), new byte[] { 1, 2, 3 });

		// Loading again from the home screen checks the logos a second time.
		runLoader(Robolectric.buildActivity(HomeActivity.class).setup().get());
		assertEquals(1000000L, kept.lastModified());
		// The unchanged file was left untouched, and the changed one was fetched again until it
		// matches its checksum.
		assertEquals(CompanyManager.findCompany(2).getLogoMd5(), md5(changed));
	}
}
