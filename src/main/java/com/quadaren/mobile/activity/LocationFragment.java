/*
 * Shows a map screen for ordering and tracking a taxi. It polls the server for the order state on
 * a background Timer thread and redraws the map and the main button on the UI thread. onCreateView
 * wires up the map, the buttons and the system services, and onResume registers for location
 * updates. When the map has no fix yet, firstFix starts the polling loop, and each loop runs
 * checkOrderState, which fetches the state, the nearby taxis or a driver route before posting a UI
 * update. Order, cancel and first-free flows go through LoaderActivity, and onActivityResult
 * updates mOrder, the button and the timer. mOrder and mPreOrder are shared by both threads, and
 * comparing them makes transition alerts show once.
 */
package com.quadaren.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.quadaren.mobile.R;
import com.quadaren.mobile.QuadaRenApp;
import com.quadaren.mobile.model.Company;
import com.quadaren.mobile.model.CompanyManager;
import com.quadaren.mobile.model.OrderManager;
import com.quadaren.mobile.model.Taxi;
import com.quadaren.mobile.net.QuadaRenExchange;
import com.quadaren.mobile.tasks.GetAddressTask;
import com.quadaren.mobile.tasks.GetPlacesAround;
import com.quadaren.mobile.util.Logger;
import com.quadaren.mobile.util.Util;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationFragment extends BaseMapFragment implements LocationListener {

	/**
	 * The on-place notification is posted under this id, and the GoodLuck and Finished states
	 * cancel it by the same id.
	 */
	private static int NOTIFICATION_ID = 100;

	private Activity activity;

	private Button mGetTaxi;
	private ImageView mGetTaxiBg;

	private LocationManager mLocationManager;

	private GoogleMap mMapView;

	private Polyline mPath;

	private OrderManager.Order mOrder, mPreOrder;
	private Taxi[] mTaxi;

	private Timer mTimer;
	private TimerTask mTimerTask;
	private long mTimerPeriod;
	private long mTimerDelay;

	private ImageButton mSetRating;

	/**
	 * Once set, this stays true for the fragment's life, so the "no taxis" alert appears at most
	 * once.
	 */
	private boolean mNoTaxiMessageShown = false;

	private NotificationManager mNotificationManager;

	/**
	 * When true, the "cancelled" alert for a zero-cost Finished order is not shown. Placing an
	 * order (request 600, or 100 with geopoints) clears it, and a cancel result or a handled
	 * Finished state sets it again.
	 */
	private boolean mCancelTaxiNotShow = true;
	/**
	 * -1 means no notification has been posted yet. Otherwise it holds the time in milliseconds
	 * used to limit notifications to one per two minutes.
	 */
	private long mNotificationRecentTime = -1;

	/**
	 * Written on the timer thread by checkOrderState or in onActivityResult, and drawn on the UI
	 * thread by addRoutePathOver; null makes addRoutePathOver show an error toast.
	 */
	private List<LatLng> mRoutePointsToDraw;

	/**
	 * Filled by the map's my-location callback and by initLocation, and read by the timer thread
	 * for taxi and route requests. Both are 0.0 until one of those runs.
	 */
	private double mLatitude, mLongitude;

	private String mAddress, mRemarks;

	private AlertDialog mAlertDialog;

	/**
	 * The map's own location feed is what actually moves the stored coordinates; onLocationChanged
	 * is called only so the fix gets logged.
	 */
	private GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
		@Override
		public void onMyLocationChange(Location loc) {
			mLongitude = loc.getLongitude();
			mLatitude = loc.getLatitude();
			onLocationChanged(loc);
		}
	};

	/**
	 * Taxi markers are titled with the company name, so a matching company opens its page. Driver
	 * markers are titled with the driver phone, so when no company matches, the active order
	 * supplies the company id and phone. This happens only for Taken or OnPlace orders; other
	 * states ignore the click.
	 */
	private GoogleMap.OnInfoWindowClickListener mOnInfoWindowsClickListener = new GoogleMap.OnInfoWindowClickListener() {
		@Override
		public void onInfoWindowClick(Marker marker) {
			Company comp = CompanyManager.findCompany(marker.getTitle());
			if (comp != null) {
				Intent intent = new Intent(getActivity().getApplicationContext(),
						CompanyActivity.class);
				intent.putExtra("company_id", comp.getId());
				startActivity(intent);
			} else {
				if (mOrder != null
						&& (mOrder instanceof OrderManager.Taken || mOrder instanceof OrderManager.OnPlace)) {
					Intent intent = new Intent(getActivity().getApplicationContext(),
							CompanyActivity.class);
					if (mOrder instanceof OrderManager.Taken) {
						OrderManager.Taken taken = (OrderManager.Taken) mOrder;
						intent.putExtra("company_id", taken.getCompanyId());
						if (taken.getDriverPhone() != null) {
							intent.putExtra("phone", taken.getDriverPhone());
						}
					} else if (mOrder instanceof OrderManager.OnPlace) {
						OrderManager.OnPlace onplace = (OrderManager.OnPlace) mOrder;
						intent.putExtra("company_id", onplace.getCompanyId());
						if (onplace.getDriverPhone() != null) {
							intent.putExtra("phone", onplace.getDriverPhone());
						}
					}
					startActivity(intent);
				}
			}
		}
	};

	/**
	 * The result comes back to onActivityResult as request 200. The extra tells LoaderActivity
	 * that a driver is already assigned when the order is Taken.
	 */
	private void cancelTaxi() {
		Intent intent = new Intent(getActivity(), LoaderActivity.class);
		if (mOrder != null && mOrder instanceof OrderManager.Taken) {
			intent.putExtra("orderHasDriver", true);
		}
		startActivityForResult(intent, 200);
	}

	/**
	 * Sets tag, label and icon together so the three always describe the same action.
	 */
	private void setMainButton(String tag, int resTextId, int resImageId) {
		mGetTaxi.setTag(tag);
		mGetTaxi.setText(resTextId);
		mGetTaxiBg.setImageResource(resImageId);
	}

	// load order and taxi
	private void checkOrderState() throws Exception {
		// Runs on the timer thread, so the network calls below block that thread and not the UI.
		// Every exception is caught and logged here, so the polling loop keeps running.
		try {
			// Replaces mOrder with the server's view on every poll; the UI block later compares it
			// to mPreOrder to detect transitions.
			mOrder = new QuadaRenExchange().state2(QuadaRenApp.getInstance().getSession());
			Logger.v("object " + mOrder);
			// change timer settings
			boolean clearTaxiList;
			// Searching, Open, Taken, OnPlace and GoodLuck count as an active order: the map is
			// cleared of taxi markers and only the driver is drawn. The timer is rebuilt only when
			// its period is not already 10000 ms.
			if (mOrder instanceof OrderManager.Taken || mOrder instanceof OrderManager.OnPlace
					|| mOrder instanceof OrderManager.GoodLuck
					|| mOrder instanceof OrderManager.Open || mOrder instanceof OrderManager.Searching) {
				if (mTimerPeriod != 10000L) {
					initTimer(10000L, 10000L);
				}
				clearTaxiList = true;
				Logger.v("quick timer " + mTimerPeriod);
			} else {
				clearTaxiList = false;
				// With no active order the nearby taxis are loaded instead; getTaxiList clears and
				// redraws the map itself, so clearTaxiList stays false here.
				try {
					getTaxiList();
				} catch (Exception e) {
				    Logger.e(e);
				}
				if (mTimerPeriod != 10000L) {
					initTimer(10000L, 10000L);
				}
				Logger.v("long timer " + mTimerPeriod);
			}

			if (mOrder instanceof OrderManager.Taken) {
				OrderManager.Taken order = (OrderManager.Taken)mOrder;
				double myLatitude = mLatitude;
				double myLongitude = mLongitude;
				try {
					// The route runs from the driver's position to the user's last known position.
					// It is fetched here, off the UI thread, and any failure leaves null so the UI
					// step shows a route error.
					mRoutePointsToDraw = Util.getDirections(order.getLat(), order.getLng(), myLatitude, myLongitude);
				}
				catch(Exception e) {
					mRoutePointsToDraw = null;
					Logger.e(e);
				}
			}

			// Kept so that mPreOrder records what this poll returned, even though the Finished
			// branch sets mOrder to null.
			final OrderManager.Order saveOrder = mOrder;

			// create UIThread
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (clearTaxiList) {
							// Clearing the map removes the old driver marker and the route
							// polyline, so each poll redraws them from scratch.
							clearTaxiList();
						}
						removeCurrentRoutePathOverlay();
						if (mOrder instanceof OrderManager.NoOrder) {
							Logger.v("no order");
							setMainButton("order", R.string.action_call_taxi_txt, R.drawable.taxi_call);
						} else if (mOrder instanceof OrderManager.Searching) {
							// if order not open yet
							Logger.v("searching");
							setMainButton("cancel", R.string.action_cancel_taxi_txt,
									R.drawable.taxi_cancel);
						} else if (mOrder instanceof OrderManager.Open) {
							Logger.v("cancel");
							setMainButton("cancel", R.string.action_cancel_taxi_txt,
									R.drawable.taxi_cancel);
						} else if (mOrder instanceof OrderManager.Taken) {
							Logger.v("Taken");
							// The alert and the button change happen only on the first poll that
							// sees Taken. For example, with previous state Open and current state
							// Taken, the alert shows once, and the next Taken poll skips it.
							if (!(mPreOrder instanceof OrderManager.Taken)) {
								mAlertDialog = standardAlertDialog(getString(R.string.alert),
										getString(R.string.location_taxi_taken),
										null);
								setMainButton("cancel", R.string.action_cancel_taxi_txt,
										R.drawable.taxi_cancel);
							}
							// если у нас появилась информация о водиле, нанесем его на карту
							OrderManager.Taken order = (OrderManager.Taken) mOrder;
							// The title is the driver phone, which makes the info-window click
							// fall back to the order's company. A null company from findCompany
							// throws, and the catch below turns that into a toast.
							mMapView.addMarker(new MarkerOptions()
									.position(getPoint(order.getLat(), order.getLng()))
									.title(order.getDriverPhone())
									.snippet(
											getString(R.string.location_marker_info,
													CompanyManager.findCompany(order.getCompanyId()).getName(),
													order.getBoardNumber()))
									.icon(BitmapDescriptorFactory.fromBitmap(CompanyManager
											.findCompany(order.getCompanyId()).getLogo32x32(
													getActivity()
															.getApplicationContext()))));
							addRoutePathOver();
						} else if (mOrder instanceof OrderManager.OnPlace) {
							Logger.v("OnPlace");
							// The on-place alert shows only on transition, but the button below is
							// reset on every poll.
							if (!(mPreOrder instanceof OrderManager.OnPlace)) {
								mAlertDialog = standardAlertDialog(getString(R.string.alert),
										getString(R.string.location_taxi_on_place),
										null);
							}
							setMainButton("onplace", R.string.action_onplace_taxi_txt,
									R.drawable.taxi_onplace);
							OrderManager.OnPlace order = (OrderManager.OnPlace) mOrder;
							mMapView.addMarker(new MarkerOptions()
									.position(getPoint(order.getLat(), order.getLng()))
									.title(order.getDriverPhone())
									.snippet(
											String.format("%s/борт %s",
													CompanyManager.findCompany(order.getCompanyId()).getName(),
													order.getBoardNumber()))
									.icon(BitmapDescriptorFactory.fromBitmap(CompanyManager
											.findCompany(order.getCompanyId()).getLogo32x32(
													getActivity()
															.getApplicationContext()))));
							// send notification
							if (!getActivity().hasWindowFocus()) {
								notifyAboutTaxi();
							}
						} else if (mOrder instanceof OrderManager.GoodLuck) {
							Logger.v("Good Luck");
							// The driver is no longer on the way, so a pending on-place
							// notification is removed.
							mNotificationManager.cancel(NOTIFICATION_ID);
							if (!(mPreOrder instanceof OrderManager.GoodLuck)) {
								mAlertDialog = standardAlertDialog(getString(R.string.alert),
										getString(R.string.location_taxi_good_luck),
										null);
							}
							setMainButton("goodluck", R.string.action_goodluck_taxi_txt,
									R.drawable.taxi_onplace);
							OrderManager.GoodLuck order = (OrderManager.GoodLuck) mOrder;
							mMapView.addMarker(new MarkerOptions()
									.position(getPoint(order.getLat(), order.getLng()))
									.title(order.getDriverPhone())
									.snippet(
											String.format("%s/борт %s",
													CompanyManager.findCompany(order.getCompanyId()).getName(),
													order.getBoardNumber()))
									.icon(BitmapDescriptorFactory.fromBitmap(CompanyManager
											.findCompany(order.getCompanyId()).getLogo32x32(
													getActivity()
															.getApplicationContext()))));
						} else if (mOrder instanceof OrderManager.Finished) {
							Logger.v("Finished");
							mNotificationManager.cancel(NOTIFICATION_ID);
							setMainButton("order", R.string.action_call_taxi_txt, R.drawable.taxi_call);
							final OrderManager.Finished f = (OrderManager.Finished) mOrder;
							boolean showReceipt = true;
							SharedPreferences prefs = QuadaRenApp.getInstance().getPrefs();
							// A stored "receipt_shown" date equal to this order's date means its
							// receipt was already shown.
							if (prefs.contains("receipt_shown") && prefs.getString("receipt_shown", "").equals(f.getDate())) {
								showReceipt = false;
							}
							Logger.v("status" + mCancelTaxiNotShow + " cost " + f.getCost());
							// The receipt opens only on the transition into Finished, for a
							// non-zero cost, when it was not shown before. A zero cost means
							// cancellation: the alert appears only when mCancelTaxiNotShow was
							// cleared by placing an order. For example, cost 0 after a request 600
							// order shows "cancelled", but cost 0 after a user cancel (200) does
							// not.
							if (!(mPreOrder instanceof OrderManager.Finished) && f.getCost() != 0 && showReceipt) {
								Intent i = new Intent(getActivity(), ReceiptActivity.class);
								i.putExtra("order", f);
								startActivity(i);
							} else if (f.getCost() == 0 && !mCancelTaxiNotShow) {
								mAlertDialog = standardAlertDialog(getString(R.string.alert), getString(R.string.location_taxi_cancelled), null);
							}
							mCancelTaxiNotShow = true;
							// Resetting to null makes the main button order a new taxi. mPreOrder
							// still becomes the Finished state, so the next Finished poll does not
							// reopen the receipt.
							mOrder = null;
						} else {
							Logger.v("Bulshit status. Can't detect");
						}
					} catch (Exception e) {
					    // A failure shows the exception message in a toast, or an empty string
					    // when the message is null.
					    Logger.e(e);
						Toast.makeText(getActivity(), getString(R.string.something_goes_wrong, e.getMessage() != null ? e.getMessage() : ""), Toast.LENGTH_SHORT).show();
					}
					// Runs even after an exception, so a failed redraw still counts as having seen
					// this state.
					mPreOrder = saveOrder;
				}
			});
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	private void addRoutePathOver() {
		if (mRoutePointsToDraw != null) {
			// The route is one polyline through all points, so removing mPath removes all of it.
			// The color 0xb4ff0000 is red at alpha 180/255.
			PolylineOptions path = new PolylineOptions().width(5).color(0xb4ff0000).geodesic(true);
			for (int i = 0; i < mRoutePointsToDraw.size(); i++) {
				path.add(mRoutePointsToDraw.get(i));
			}
			// Only the latest polyline handle is kept; removeCurrentRoutePathOverlay removes that
			// one.
			mPath = mMapView.addPolyline(path);
		} else {
			// Shown when directions could not be fetched or decoded.
			Toast.makeText(getActivity(), getString(R.string.technical_problems, getString(R.string.direction_error)), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called on the UI thread: it centres the camera once, then starts polling with no delay.
	 */
	private void firstFix() {
		//animate at the first time
		showCurrentLocation();
		initTimer(0, 10000);
	}

	/**
	 * The old task's flag is set before its timer is cancelled. A running check finishes its
	 * current pass, sleeps, and then its loop ends instead of running again. Each call starts a
	 * new Timer thread.
	 */
	private void initTimer(long delay, final long period) {
		Logger.v("init timer");
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimerDelay = delay;
		mTimerPeriod = period;

		Logger.v("init check timer with delay = " + mTimerDelay + "; period =" + mTimerPeriod);
		// The task is scheduled once, and the repetition comes from its own loop with
		// Thread.sleep(period). For example, initTimer(10000, 10000) polls 10 s after the call,
		// then every 10 s plus the time each poll takes.
		mTimerTask = new TimerTask() {
			// Volatile because cancel is called from the UI thread while run reads it on the timer
			// thread.
			private volatile boolean isCancelled = false;
			@Override
			public void run() {
				while (!isCancelled) {
					try {
						checkOrderState();
					} catch (Exception e) {
					    Logger.e(e);
					}
					try {
						// An interrupted sleep is only logged, and the loop goes on until the flag
						// is set.
						Thread.sleep(period);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
			}

			@Override
			public boolean cancel() {
				isCancelled = true;
				return super.cancel();
			}
		};

		mTimer = new Timer();
		mTimer.schedule(mTimerTask, delay);
	}

	private LatLng getCurrentPoint() {
		// Always builds a new point from the stored fields, so it is never null; before any fix it
		// is 0.0, 0.0.
		return getPoint(mLatitude, mLongitude);
	}

	public LatLng getPoint(double latitude, double longitude) {
		return new LatLng(latitude, longitude);
	}

	public GoogleMap getMapView() {
		return mMapView;
	}

	// notifications
	private boolean showNoTaxiMessage(Taxi[] taxi) {
		// True only once per fragment, when the taxi list is null or empty and there is no active
		// order (mOrder null or NoOrder).
		return !mNoTaxiMessageShown && (taxi == null || taxi.length == 0)
				&& (mOrder == null || mOrder instanceof OrderManager.NoOrder);
	}

	// helpers
	private void clearTaxiList() {
		// Removes every marker and polyline from the map, including the route drawn by
		// addRoutePathOver.
		mMapView.clear();
	}

	// load taxi to map
	private void getTaxiList() {
		LatLng loc = getCurrentPoint();
		// getCurrentPoint never returns null, so the request goes out with whatever coordinates
		// are stored, 0.0 before any fix.
		if (loc != null) {
		    final double latitude = loc.latitude;
			final double longitude = loc.longitude;
			Logger.v("taxis " + latitude + " ; " + longitude);
			try {
				// A blocking server call made on the timer thread; a null result leaves the map as
				// it was.
				mTaxi = new QuadaRenExchange().taxis2(QuadaRenApp.getInstance().getSession(), latitude, longitude);
				if (mTaxi == null) {
					Logger.v("taxis is null. please check it");
				} else {
					// create UIThread
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							clearTaxiList();
							// The empty-list alert replaces the markers, so a single empty result
							// shows the alert and draws nothing.
							if (showNoTaxiMessage(mTaxi)) {
								mNoTaxiMessageShown = true;
								mAlertDialog = standardAlertDialog(getString(R.string.alert), getString(R.string.no_taxis), null);
							} else {
								for (Taxi t : mTaxi) {
									// Each taxi is drawn in its own try, so one taxi whose company
									// is missing is skipped without losing the rest.
									try {
										Logger.v("company " + CompanyManager.findCompany(t.getCompanyId()) + " company id " + t.getCompanyId());
										Company comp = CompanyManager.findCompany(t.getCompanyId());
										Bitmap icon = comp.getLogo32x32(getActivity().getApplicationContext());
										// The snippet prints the boarding cost and the per-km cost
										// with no decimals; for example, 49.6 prints as 50.
										mMapView.addMarker(new MarkerOptions()
												.position(new LatLng(t.getLat(), t.getLng()))
												.title(t.getCompany().getName())
												.icon(BitmapDescriptorFactory.fromBitmap(icon))
												.snippet(String.format("посадка %.0f %s / %.0f %s за 1 км",
														comp.getTripInitialCost(), comp.getCurrency(), comp
																.getTripFurtherKmCost(), comp.getCurrency())));
									} catch (Exception e) {
									    Logger.e(e);
									}
								}
							}
						}
					});
				}
			} catch (Exception e) {
			    Logger.e(e);
			}
		} else {
			Logger.v("can't detect current location");
		}
	}

	private void initLocation() {
		// Uses the app-wide last location to jump the camera, without animation, at zoom 15. It is
		// skipped when no location is stored.
		Location loc = QuadaRenApp.getInstance().getLocation();
		if (loc != null) {
			mLatitude = loc.getLatitude();
			mLongitude = loc.getLongitude();
			mMapView.moveCamera(CameraUpdateFactory.newLatLngZoom(getCurrentPoint(), 15.0f));
		}
	}

	private void initMyLocation() {
		Logger.v("init my location");
		// create UIThread
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				firstFix();
			}
		});
	}

	/**
	 * Notifications
	 */
	private void notifyAboutTaxi() {
		// time passed from recent notification is more than 2 minutes? in milleseconds
		if (mNotificationRecentTime == -1
				|| mNotificationRecentTime + 120000 <= System.currentTimeMillis()) {
			// Sends only when no notification was posted yet, or at least 120000 ms have passed.
			// For example, one posted at t allows the next at t + 120000 or later.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity)
					.setSmallIcon(R.drawable.ic_launcher).setVibrate(new long[] { 1000, 1000, 10000 })
					.setDefaults(NotificationCompat.DEFAULT_ALL).setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.location_taxi_on_place));
			// Tapping the notification opens MainActivity with the "notifications" extra, which
			// onCreateView checks to cancel all notifications.
			Intent resultIntent = new Intent(activity, MainActivity.class);
			resultIntent.putExtra("notifications", true); // make sure to clear notifications when open application
			// The parent stack gives Back from MainActivity its declared parents instead of
			// leaving the app.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			// Recorded only when a notification was actually posted, so suppressed calls do not
			// push the window forward.
			mNotificationRecentTime = System.currentTimeMillis();
		}
	}

	private void removeCurrentRoutePathOverlay() {
		if (mPath != null) {
            // The handle is not cleared, so a later call calls remove on the same polyline again.
            mPath.remove();
        }
	}

	/**
	 * region callbacks
	 * 
	 * onActivity result to receive result after call taxi
	 */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 100 is an order that takes the nearest taxi, 600 is a normal or
		// first-free order, 200 is a cancel, and 300 is logged as coming from CompaniesActivity.
		// The result code is checked first, then the request code.
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
			case Activity.RESULT_OK:
				Logger.v("result ok");
				switch (requestCode) {
					case 100:
						// LoaderActivity can report a first free offer, which is confirmed in a
						// dialog and resent as request 600 with the saved address and remarks.
						if (data != null && data.hasExtra("firstFree")
								&& data.getExtras().getBoolean("firstFree")) {
							orderTaxiFirstFree();
						} else {
							// The geopoints extra means a driver was assigned at once, so the
							// driver and the route are drawn now instead of waiting for a poll.
							if (data.hasExtra("geopoints")) {
								try {
									mCancelTaxiNotShow = false; // it's a must (for finished)
									// если geopoints пришло, то водитель найден, перебиваем таймеры
									// быстрых обновлений
									initTimer(10000, 10000);
									// When the server already reported Taken, the poll has drawn
									// it, so nothing is redrawn here.
									if (!(mOrder instanceof OrderManager.Taken)) {
										clearTaxiList();
										removeCurrentRoutePathOverlay();
										// The geopoints string is turned into directions, and the
										// encoded result is decoded into points for
										// addRoutePathOver.
										mRoutePointsToDraw = Util.decodePoly(Util.getDirectionsAsEncodedString(data
												.getStringExtra("geopoints")));
										addRoutePathOver();
										Company comp = CompanyManager.findCompany(data.getExtras().getInt("company_id"));
										mMapView.addMarker(new MarkerOptions()
												.position(getPoint(data.getExtras().getDouble("driver_lat"), data.getExtras().getDouble("driver_lng")))
												.title(getString(R.string.location_marker_info,
														CompanyManager.findCompany(data.getExtras().getInt("company_id"))
																.getName(), data.getExtras().getString("driver_board_number")))
												.icon(BitmapDescriptorFactory.fromBitmap(comp.getLogo32x32(getActivity().getApplicationContext()))));
										OrderManager.Taken taken = new OrderManager.Taken();
										taken.setCompanyId(data.getExtras().getInt("company_id"));
										taken.setBoardNumber(data.getExtras().getString("driver_board_number"));
										taken.setDriverPhone(data.getExtras().getString("driver_phone"));
										taken.setLat(data.getExtras().getDouble("driver_lat"));
										taken.setLng(data.getExtras().getDouble("driver_lng"));
										// mOrder is Taken at once, so the main button cancels before the next poll.
										mOrder = mPreOrder = taken;
										mAlertDialog = standardAlertDialog(getString(R.string.alert), getString(R.string.location_taxi_taken), null);
									}
								} catch (Exception e) {
									Logger.e(e);
								}
							} else {
								// если geopoints не пришло, то данные обновятся на нормальном интервале
								initTimer(0, 10000);
							}

							// Runs for every non-first-free result of request 100, so the user can
							// cancel the order just placed.
							setMainButton("cancel", R.string.action_cancel_taxi_txt, R.drawable.taxi_cancel);
						}
						break;
					case 200:
						// A successful cancel drops the local order, restores the order button and
						// removes the route. The flag set here stops a later zero-cost Finished
						// poll from showing a second "cancelled" alert.
						mOrder = null;
						setMainButton("order", R.string.action_call_taxi_txt, R.drawable.taxi_call);
						mAlertDialog = standardAlertDialog(getString(R.string.alert), getString(R.string.location_taxi_cancelled), null);
						mCancelTaxiNotShow = true; // it's a must (for finished)
						removeCurrentRoutePathOverlay(); // remove overlay
						break;
					case 600:
						mCancelTaxiNotShow = false; // it's a must (for finished)
						// A local Searching placeholder lets the main button cancel before the
						// first poll returns the real state.
						mOrder = new OrderManager.Searching();
                        setMainButton("cancel", R.string.action_cancel_taxi_txt,
                                R.drawable.taxi_cancel);
						mAlertDialog = standardAlertDialog(getString(R.string.alert),
								getString(R.string.location_taxi_ordered), null);
						// меняем таймер
						initTimer(10000, 10000);
						break;
				}
				break;
			case Activity.RESULT_CANCELED:
				Logger.v("Result cancelled");
				if (data != null && data.hasExtra("message")) {
					// This dialog is not stored in mAlertDialog.
					standardAlertDialog(getString(R.string.alert),
							data.getExtras().getString("message"), null);
				}
				switch (requestCode) {
					case 100:
					case 600:
						setMainButton("order", R.string.action_call_taxi_txt, R.drawable.taxi_call);
						break;
					case 200:
						// A failed cancel leaves the order active, so the button keeps offering
						// cancel.
						setMainButton("cancel", R.string.action_cancel_taxi_txt, R.drawable.taxi_cancel);
						break;
					case 300:
						Logger.v("comes from CompaniesActivity; result cancelled");
						// включаем старый таймер
						if (mTimer != null) {
							initTimer(0, 10000);
						}
						break;
				}
				break;
		}
	}

	private void setUpMapIfNeeded() {
		if (mMapView == null) {
			// A null result leaves mMapView null with no listeners set, so a later call tries
			// again.
			SupportMapFragment smf = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map_view);
			mMapView = smf.getMap();
			if (mMapView != null) {
				mMapView.setOnMyLocationChangeListener(myLocationChangeListener);
				mMapView.setBuildingsEnabled(true);
				mMapView.setMyLocationEnabled(true);
				mMapView.getUiSettings().setZoomControlsEnabled(false);
				mMapView.getUiSettings().setMyLocationButtonEnabled(false);
				mMapView.setOnInfoWindowClickListener(mOnInfoWindowsClickListener);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The map is a child fragment of this layout, which is why setUpMapIfNeeded searches
		// getChildFragmentManager.
		View _viewRoot = inflater.inflate(R.layout.activity_location, null);
		this.activity = getActivity();

		super.setHeaderTitle(QuadaRenApp.getInstance().getPhoneNumber());

		this.mGetTaxi = (Button) _viewRoot.findViewById(R.id.main_get_taxi);
		this.mGetTaxiBg = (ImageView) _viewRoot.findViewById(R.id.main_get_taxi_icon);

		this.mGetTaxi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.v("Taken");
				// With no active order, the button starts an order. Searching, Open and Taken
				// cancel, while OnPlace, GoodLuck and Finished only log.
				if (mOrder != null && !(mOrder instanceof OrderManager.NoOrder)) {
					if (mOrder instanceof OrderManager.Searching
							|| mOrder instanceof OrderManager.Open
							|| mOrder instanceof OrderManager.Taken) {
						cancelTaxi();
					} else {
						Logger.v("nothing do" + mOrder.getClass().getSimpleName());
					}
				} else {
					orderTaxi();
				}
			}
		});

		ImageButton center = (ImageButton)_viewRoot.findViewById(R.id.main_current_location);

		center.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a driver on the way the camera frames both the user and the driver;
				// otherwise it centres on the user.
				if (mOrder instanceof OrderManager.Taken) {
					showTwoPointsOnMap();
				}
				else {
					showCurrentLocation();
				}
			}
		});

		setUpMapIfNeeded();

		this.mSetRating = (ImageButton)_viewRoot.findViewById(R.id.main_set_rating);
		// The minimum rating is stored as a string. Values outside 1..5 leave the star icon
		// unchanged.
		updateRatingFilter(Integer.parseInt(QuadaRenApp.getInstance().getMinDriverRating()));
		this.mSetRating.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAlertDialog = new AlertDialog.Builder(getActivity()).create();
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View dialoglayout = inflater.inflate(R.layout.sidemenu_rating_item, null);
				mAlertDialog.setView(dialoglayout);
				final RatingBar ratingBar = (RatingBar) dialoglayout.findViewById(R.id.sidemenu_rating_ratingbar);
				ratingBar.setRating(Float.parseFloat(QuadaRenApp.getInstance().getMinDriverRating()));
				ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
						// Ratings below one are forced back to one star. Others are rounded and
						// saved; for example, 3.5 rounds to 4 and sets the four-star icon.
						if (rating < 1) {
							ratingBar.setRating(1);
							QuadaRenApp.getInstance().setMinDriverRating("1");
							updateRatingFilter(1);
						} else {
							QuadaRenApp.getInstance().setMinDriverRating(String.valueOf(Math.round(rating)));
							updateRatingFilter(Math.round(rating));
						}
					}
				});
				mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				mAlertDialog.show();
			}
		});

		this.mLocationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);

		mNotificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// An intent from the on-place notification clears all notifications when the screen opens.
		if (activity.getIntent() != null && activity.getIntent().getBooleanExtra("notifications", false)) {
			this.mNotificationManager.cancelAll();
		}

		// Without loaded companies, markers and info windows cannot be built, so the user is sent
		// to HomeActivity and this activity closes.
		if (CompanyManager.getCompanies() == null) {
			startActivity(new Intent(activity, HomeActivity.class));
			activity.finish();
		} else {
			initLocation();
		}

		return _viewRoot;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the polling loop and its thread so that no checks run after the fragment is
		// destroyed.
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Provider fixes are only logged; the stored coordinates come from the map's own location
		// callback.
		Logger.v("Location changed lat = " + location.getLatitude() + " lon = " + location.getLongitude());
	}

	// menu events
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Any menu item signs the user out: the session is closed and the app returns to
		// HomeActivity.
		QuadaRenApp.getInstance().closeSession();

		startActivity(new Intent(activity, HomeActivity.class));
		activity.finish();

		return true;
	}

	@Override
	public void onProviderDisabled(String provider) {
		Logger.v("provider disabled " + provider);
		// Losing a provider prompts the user to turn location back on.
		enableGpsDialog();
	}

	@Override
	public void onProviderEnabled(String provider) {
		Logger.v("provider enabled " + provider);
		// A provider coming back restarts the first-fix sequence, recentring the camera and
		// polling at once.
		initMyLocation();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both providers report as often as they can (1 ms, 0 m) while the fragment is resumed;
		// onPause removes these updates.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0, this);
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1, 0, this);
		if (!isGpsActivated()) {
			Logger.v("geolocation is turned off");
			enableGpsDialog();
		}
		// Without a map fix, firstFix is started anyway to begin polling and centre the camera
		// when possible.
		if (mMapView.getMyLocation() == null) {
			initMyLocation();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Logger.v("status changed provider " + provider + "; status " + status);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The header is shared with other pages, so the phone number title is set again each time
		// this page becomes visible.
		if (isVisibleToUser) {
			super.setHeaderTitle(QuadaRenApp.getInstance().getPhoneNumber());
		}
	}

	private void orderTaxi() {
		// Ordering needs a map fix; isEmptyLocation already shows the toast when there is none.
		if (!isEmptyLocation()) {
			final AlertDialog input = createInputAddressDialog(getString(R.string.order_taxi_title));

			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both dialog buttons share this listener, and only the positive one sends an
					// order.
					if (which == AlertDialog.BUTTON_POSITIVE) {
                        AutoCompleteTextView address = (AutoCompleteTextView) input.findViewById(R.id.dialog_order_address);
                        EditText home = (EditText) input.findViewById(R.id.dialog_order_home);
                        EditText remarks = (EditText) input.findViewById(R.id.dialog_order_remarks);

                        final RatingBar ratingBar = (RatingBar) input.findViewById(R.id.dialog_order_ratingbar);
                        CheckBox useNearest = (CheckBox) input.findViewById(R.id.dialog_order_use_anyway);
						// Street and house number are both required.
						if (TextUtils.isEmpty(address.getText().toString()) || TextUtils.isEmpty(home.getText().toString())) {
							Toast.makeText(activity, R.string.order_taxi_invalid_address, Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(activity, LoaderActivity.class);

							// The position is read again at confirmation time, so the fix sent is
							// the one at the moment of the tap.
							Location loc = mMapView.getMyLocation();

							final double latitude = loc.getLatitude();
							final double longitude = loc.getLongitude();
							intent.putExtra("lat", latitude);
							intent.putExtra("lng", longitude);

							// Street and house are joined with a space, for example "Main St" and
							// "5" become "Main St 5". Address and remarks are kept for a later
							// first-free order.
							mAddress = address.getText().toString() + " " + home.getText().toString();
							mRemarks = remarks.getText().toString();
							intent.putExtra("address", mAddress);
							intent.putExtra("remarks", mRemarks);
							intent.putExtra("rating", String.valueOf(Math.round(ratingBar.getRating())));

							// The checkbox picks request 100 (nearest taxi) or 600 (normal order);
							// onActivityResult handles them differently.
							if (useNearest.isChecked()) {
								startActivityForResult(intent, 100);
							} else {
								startActivityForResult(intent, 600);
							}
						}
					}
				}
			};
			input.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.order_taxi_dialog),
					onClickListener);
			input.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancelled),
					onClickListener);

			Location loc = mMapView.getMyLocation();
			if (loc != null) {
				// Fills the address field from the current position in the background.
				new GetAddressTask(input, R.id.dialog_order_address).execute(getPoint(loc.getLatitude(), loc.getLongitude()));
			}
			try {
				input.show();
				if (loc != null) {
					// Places around are offered as remarks; the field exists once the dialog is shown.
					new GetPlacesAround((AutoCompleteTextView) input.findViewById(R.id.dialog_order_remarks))
							.execute(getPoint(loc.getLatitude(), loc.getLongitude()));
				}
			} catch (Exception e) {
				Logger.e(e);
			}
		}
	}

	/**
	 * Shows the toast as a side effect, so callers only need to stop when the result is true.
	 */
	private boolean isEmptyLocation() {
		boolean isEmpty = false;
        if (mMapView.getMyLocation() == null) {
            Toast.makeText(activity, R.string.no_location, Toast.LENGTH_SHORT).show();
            isEmpty = true;
        }
		return isEmpty;
	}

	private void updateRatingFilter(int rating) {
		switch (rating) {
			case 1: mSetRating.setImageResource(R.drawable.main_star1); break;
			case 2: mSetRating.setImageResource(R.drawable.main_star2); break;
			case 3: mSetRating.setImageResource(R.drawable.main_star3); break;
			case 4: mSetRating.setImageResource(R.drawable.main_star4); break;
			case 5: mSetRating.setImageResource(R.drawable.main_star5); break;
		}
	}

	/**
	 * Declining the offer resets the button because the order was never placed.
	 */
	private void orderTaxiFirstFree() {
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == AlertDialog.BUTTON_POSITIVE) {
					orderTaxiFirstFreeAction();
				} else {
					setMainButton("order", R.string.action_call_taxi_txt, R.drawable.taxi_call);
				}
			}
		};
		standardConfirmDialog(getString(R.string.alert),
				getString(R.string.taxi_first_free), onClickListener);
	}

	private void orderTaxiFirstFreeAction() {
		// Reuses the address and remarks from the last order dialog and sends no rating, under
		// request 600.
		if (!isEmptyLocation()) {
			Intent intent = new Intent(activity, LoaderActivity.class);
			Location loc = mMapView.getMyLocation();
			final double latitude = loc.getLatitude();
			final double longitude = loc.getLongitude();
			intent.putExtra("lat", latitude);
			intent.putExtra("lng", longitude);
			intent.putExtra("address", mAddress);
			intent.putExtra("remarks", mRemarks);
            // Call taxi asap without rating
			startActivityForResult(intent, 600);
		}
	}
	private void showCurrentLocation() {
		Location loc = mMapView.getMyLocation();
		if (loc != null) {
            // Animates to the map's own fix at zoom 15; nothing happens without a fix.
            mMapView.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 15.0f));
		}
	}

	private void showTwoPointsOnMap() {
		Location loc = mMapView.getMyLocation();
		// Called only when mOrder is Taken. The bounds contain both points, and 120 px of padding
		// keeps the markers clear of the screen edges.
		OrderManager.Taken ord = (OrderManager.Taken)mOrder;
		if (loc != null && ord != null) {
			double lat1 = loc.getLatitude();
			double lng1 = loc.getLongitude();
			double lat2 = ord.getLat();
			double lng2 = ord.getLng();
			LatLng[] items = new LatLng[] {new LatLng(lat1, lng1), new LatLng(lat2, lng2)};
			LatLngBounds bounds = LatLngBounds.builder().include(items[0]).include(items[1]).build();
			mMapView.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 120));
		} else {
			Toast.makeText(activity, R.string.no_location, Toast.LENGTH_SHORT).show();
		}
	}
}
