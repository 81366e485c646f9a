package com.quadaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.quadaren.mobile.activity.HomeActivity;
import com.quadaren.mobile.activity.MainActivity;
import com.quadaren.mobile.model.CompanyManager;
import com.quadaren.mobile.model.OrderHistoryManager;
import com.quadaren.mobile.net.QuadaRenExchange;
import com.quadaren.mobile.net.ServerExchange;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

public class ActivationTest extends AppTestBase {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartRegistersThePhoneAndOpensTheMap() throws Exception {
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitUntil("the phone view", () -> home.findViewById(R.id.activation_phone_number) != null);
		assertEquals("Киев", text(home, R.id.activation_location));
		assertEquals("+380", text(home, R.id.activation_country_code));

		EditText number = home.findViewById(R.id.activation_phone_number);
		number.setText("50123");
		home.findViewById(R.id.activation_go_phone_number).performClick();
		assertEquals(home.getString(R.string.activation_phone_length, 9), latestDialogText());
		number.setText("501234567");
		home.findViewById(R.id.activation_go_phone_number).performClick();
		waitUntil("the code view", () -> home.findViewById(R.id.activation_code) != null);

		EditText code = home.findViewById(R.id.activation_code);
		code.setText(mServer.lastCode(PHONE).equals("0000") ? "1111" : "0000");
		final Dialog before = ShadowDialog.getLatestDialog();
		home.findViewById(R.id.activation_go_code).performClick();
		waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() != before);
		assertEquals("Неверный код", latestDialogText());
		assertNull(mApp.getSession());

		code.setText(mServer.lastCode(PHONE));
		home.findViewById(R.id.activation_go_code).performClick();
		waitUntil("the load", () -> shadowOf(home).peekNextStartedActivityForResult() != null);
		runLoader(home);
		assertNotNull(mApp.getSession());
		assertEquals(PHONE, mApp.getPhoneNumber());
		assertEquals(3, CompanyManager.getCompanies().length);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = startMain(next);
		assertEquals(PHONE, text(main, R.id.header_title));
		assertEquals("map", ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}

	@Test
	public void networkFailureOffersTryAgain() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		mApp.setServer("localhost", closed.getLocalPort());
		closed.close();
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitUntil("the try-again view", () -> home.findViewById(R.id.try_again) != null);
		assertEquals(home.getString(R.string.error_socket_exception), text(home, R.id.try_again));
		mApp.setServer("localhost", mServer.getPort());
		home.findViewById(R.id.try_again_bt).performClick();
		waitUntil("the phone view", () -> home.findViewById(R.id.activation_phone_number) != null);
	}

	@Test
	public void savedSessionSkipsActivation() throws Exception {
		login();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertNull(home.findViewById(R.id.activation_phone_number));
		runLoader(home);
		assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
		assertNotNull(OrderHistoryManager.getHistory());
	}

	@Test
	public void exitSessionLogsOutAndReturnsToActivation() throws Exception {
		MainActivity main = openMain();
		final String session = mApp.getSession();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals(mApp.getString(R.string.menu_location_exit_session),
				menu.findItem(R.id.menu_location_session_close).getTitle().toString());
		shadowOf(main).clickMenuItem(R.id.menu_location_session_close);
		assertNull(mApp.getSession());
		assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		waitUntil("the server to end the session", () -> {
			try {
				new QuadaRenExchange().state2(session);
				return false;
			} catch (ServerExchange.ServerExchangeException e) {
				return true;
			}
		});
	}
}
