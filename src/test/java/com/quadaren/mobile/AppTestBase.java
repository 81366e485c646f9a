package com.quadaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.quadaren.mobile.activity.HomeActivity;
import com.quadaren.mobile.activity.LoaderActivity;
import com.quadaren.mobile.activity.LocationFragment;
import com.quadaren.mobile.activity.MainActivity;
import com.quadaren.mobile.model.CompanyManager;
import com.quadaren.mobile.model.OrderHistoryManager;
import com.quadaren.mobile.net.QuadaRenExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import stub.MapWebServer;
import stub.TaxiServer;

/**
 * Starts the taxi server and map web stand-ins on free ports, points the app at them, and drives
 * the screens as a user and the launcher would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** A Kyiv number: country code 380 and nine digits. */
	protected static final String PHONE = "380501234567";

	protected TaxiServer mServer;
	protected MapWebServer mMaps;
	protected QuadaRenApp mApp;
	private final List<ActivityController<MainActivity>> mMains = new ArrayList<ActivityController<MainActivity>>();

	@Before
	public void startStandIns() throws Exception {
		mServer = TaxiServer.start(0);
		mMaps = MapWebServer.start(0);
		mApp = (QuadaRenApp) RuntimeEnvironment.getApplication();
		mApp.getPrefs().edit().putString("server", "localhost").putInt("port", mServer.getPort())
				.putString("maps_url", "http://localhost:" + mMaps.getPort()).commit();
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		CompanyManager.setCompanies(null);
		OrderHistoryManager.setHistory(null);
		// As a phone has it: both providers on, so the map opens without the GPS dialog.
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		setLocation(50.4501, 30.5234);
	}

	@After
	public void stopStandIns() throws Exception {
		// The maps' timers poll in real time and would reach the next test's server.
		Field task = LocationFragment.class.getDeclaredField("mTimerTask");
		task.setAccessible(true);
		for (ActivityController<MainActivity> main : mMains) {
			TimerTask t = (TimerTask) task.get(mapOf(main.get()));
			if (t != null) {
				t.cancel();
			}
		}
		mServer.stop();
		mMaps.stop();
	}

	protected void setLocation(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, as the UI thread would, until cond holds (background work included). */
	protected void waitUntil(String what, Callable<Boolean> cond) throws Exception {
		long deadline = System.currentTimeMillis() + 25000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Registers PHONE with the server's "SMS" code and saves the session, as activation does. */
	protected void login() throws Exception {
		new QuadaRenExchange().regMe(PHONE);
		mApp.openSession(new QuadaRenExchange().login(PHONE, mServer.lastCode(PHONE)).getSession(),
				mServer.getPort(), PHONE);
	}

	private ShadowActivity.IntentForResult mLoaderRequest;

	/** Starts the LoaderActivity that caller asked for, as the system would. */
	protected LoaderActivity startLoader(Activity caller) {
		mLoaderRequest = shadowOf(caller).getNextStartedActivityForResult();
		assertNotNull("no loader was started", mLoaderRequest);
		assertEquals(LoaderActivity.class.getName(), mLoaderRequest.intent.getComponent().getClassName());
		Intent started = shadowOf(caller).peekNextStartedActivity();
		if (started != null && started.filterEquals(mLoaderRequest.intent)) {
			shadowOf(caller).getNextStartedActivity();
		}
		return Robolectric.buildActivity(LoaderActivity.class, mLoaderRequest.intent).setup().get();
	}

	/** Waits until the loader finishes and hands its result back to caller. */
	protected void deliver(Activity caller, LoaderActivity loader) throws Exception {
		waitUntil("the loader to finish", () -> loader.isFinishing());
		shadowOf(caller).receiveResult(mLoaderRequest.intent, shadowOf(loader).getResultCode(),
				shadowOf(loader).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected LoaderActivity runLoader(Activity caller) throws Exception {
		LoaderActivity loader = startLoader(caller);
		deliver(caller, loader);
		return loader;
	}

	/** Logs in, then starts the app as the launcher does, through the load (300) to the map. */
	protected MainActivity openMain() throws Exception {
		login();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		runLoader(home);
		return startMain(shadowOf(home).getNextStartedActivity());
	}

	protected MainActivity startMain(Intent intent) {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		mMains.add(main);
		shadowOf(Looper.getMainLooper()).idle();
		return main.get();
	}

	/** Turns the screen of the last main activity: it is made anew, as the system does. */
	protected MainActivity turnMain() {
		ActivityController<MainActivity> main = mMains.get(mMains.size() - 1).recreate();
		shadowOf(Looper.getMainLooper()).idle();
		return main.get();
	}

	protected static LocationFragment mapOf(MainActivity main) {
		return (LocationFragment) main.getSupportFragmentManager().findFragmentByTag("map");
	}

	/** One poll of the map's order state, as its timer runs it every 10 s. */
	protected void poll(LocationFragment map) throws Exception {
		Method check = LocationFragment.class.getDeclaredMethod("checkOrderState");
		check.setAccessible(true);
		check.invoke(map);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the latest dialog: the app's own message view or the platform message. */
	protected static String latestDialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null) {
			return null;
		}
		TextView msg = (TextView) d.findViewById(R.id.dialog_standart_msg);
		if (msg != null) {
			return msg.getText().toString();
		}
		return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
	}
}
