/*
 * Runs one server request chosen by the "request_code" extra, shows a matching message while it
 * runs, and finishes with RESULT_OK or RESULT_CANCELED for the activity that started it. Every
 * request goes through executeAsync, which checks connectivity first and otherwise hands the task
 * to the base class. Background work calls QuadaRenExchange with the app session, and
 * onPostExecute stores results in CompanyManager, BlackListManager or OrderHistoryManager before
 * finishing. Some requests chain: loading companies goes on to logo downloads and then order
 * history, and deleting from the blacklist reloads it. Failures go to handleException, which
 * returns RESULT_CANCELED with a "message" extra for callers to display.
 */
package com.quadaren.mobile.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quadaren.mobile.R;
import com.quadaren.mobile.QuadaRenApp;
import com.quadaren.mobile.model.BlackListEntry;
import com.quadaren.mobile.model.BlackListManager;
import com.quadaren.mobile.model.Company;
import com.quadaren.mobile.model.CompanyManager;
import com.quadaren.mobile.model.History;
import com.quadaren.mobile.model.OrderHistoryManager;
import com.quadaren.mobile.model.OrderManager;
import com.quadaren.mobile.net.ServerExchange;
import com.quadaren.mobile.net.QuadaRenExchange;
import com.quadaren.mobile.util.Concurrent;
import com.quadaren.mobile.util.Logger;
import com.quadaren.mobile.util.Util;

import java.io.OutputStream;

public class LoaderActivity extends BaseActivity {    

	private TextView mMessage;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loader);
		// -1 marks an unknown request code, for which no message text is set.
		int messageId = -1;
		mMessage = (TextView) findViewById(R.id.loader_message);
		Intent intent = getIntent();
		// Codes match those the callers pass to startActivityForResult, e.g. 300 from
		// CompaniesFragment, 500 from saveCompaniesIfNeeded and 400 from OrderHistoryActivity.
		switch (intent.getExtras().getInt("request_code")) {
			case 100: {
				messageId = R.string.loader_get_taxi_nearest;
				getTaxi();
			}
			break;
			
			case 600: {
				messageId = R.string.loader_get_taxi_first_free;
				getTaxiFirstFree();
				break;
			}
			
			case 200: {
				messageId = R.string.loader_cancel_taxi;
				cancelTaxi();
			}
			break;
			
			case 300: {
				messageId = R.string.loader_companies;
				loadCompanies();
			}
			break;
			
			case 500: {
				messageId = R.string.loader_companies_save_prefs;
				savePrefs();
			}
			break;

			case 400: {
				messageId = R.string.loader_order_history;
				getOrderHistory();
			}
			break;
			
			case 800: {
				messageId = R.string.loader_receipt_like;
				rate();
			}
			break;
			
			case 700: {
				messageId = R.string.loader_receipt_like;
				receiptLike();
			}
			break;
			
			case 900: {
				messageId = R.string.loader_companies;
				loadBlacklist();
			}
			break;
			
			case 1000: {	
				messageId = R.string.loader_companies;
				deleteFromBlacklist();
			}
			break;

		// Unknown codes return RESULT_CANCELED with no "message" extra, so callers show no alert.
		default:  
			setResult(RESULT_CANCELED);
			finish();
		}
		if (messageId != -1) 
			mMessage.setText(getString(messageId));
	}
	
	/**
	 * Sends a like for the current session. The returned flag is not checked, so any call that
	 * completes yields RESULT_OK.
	 */
	private void receiptLike() {
		executeAsync(new Concurrent.IAsyncExecute<Boolean>() {
			@Override
			public Boolean runInBackground() throws Exception {
				return new QuadaRenExchange()
					.like(QuadaRenApp.getInstance().getSession());
			}

			@Override
			public void onPostExecute(Boolean result) {
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onException(Exception e) {
				handleException(e);
			}
		});
	}
	
	private void deleteFromBlacklist() {
		final Intent intent = getIntent();
		// Read on the UI thread and captured as finals for the background task.
		final int companyId = intent.getExtras().getInt("company_id");
		final int driverId = intent.getExtras().getInt("driver_id");
		executeAsync(new Concurrent.IAsyncExecute<Boolean>() {
			@Override
			public Boolean runInBackground() throws Exception {
				// On success, loadBlacklist's own onPostExecute sets RESULT_OK and finishes.
				return new QuadaRenExchange().bldel(QuadaRenApp.getInstance().getSession(), companyId, driverId);
			}

			@Override
			public void onPostExecute(Boolean result) {
				// A false reply returns RESULT_CANCELED with an explanatory message instead of
				// reloading.
				if(!result) {
					Intent data = new Intent();
					data.putExtra("message", getString(R.string.error_del_from_blacklist));
					setResult(RESULT_CANCELED, data);
					finish();
				} else {
					// if everything ok - then reload blacklist, from the UI thread
					loadBlacklist();
				}
			}

			@Override
			public void onException(Exception e) {
				handleException(e);
			}
		});
	}
	
	/**
	 * If "addtoblacklist" is set, calls bladd with the "orderisclosed" flag before sending the
	 * "score" and "comment" extras with rate. An exception in either call goes to handleException,
	 * and the rate result itself is ignored.
	 */
	private void rate() {
		executeAsync(new Concurrent.IAsyncExecute<Boolean>() {
			@Override
			public Boolean runInBackground() throws Exception {
				Intent intent = getIntent();
				Integer score = (Integer) intent.getExtras().get("score");
				String comment = (String) intent.getExtras().get("comment");
				boolean addToBlackList = intent.getExtras().getBoolean("addtoblacklist");
				boolean orderIsClosed = intent.getExtras().getBoolean("orderisclosed");
				if(addToBlackList)
					new QuadaRenExchange().bladd(QuadaRenApp.getInstance().getSession(), orderIsClosed);
				return new QuadaRenExchange().rate(QuadaRenApp.getInstance().getSession(), score, comment);
			}

			@Override
			public void onPostExecute(Boolean result) {
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onException(Exception e) {
				handleException(e);
			}
		});
	}

	private void loadBlacklist() {
		executeAsync(new Concurrent.IAsyncExecute<BlackListEntry[]>() {
			@Override
			public BlackListEntry[] runInBackground() throws Exception {
				return new QuadaRenExchange().blls(QuadaRenApp.getInstance().getSession());
			}

			@Override
			public void onPostExecute(BlackListEntry[] result) {
				// Replaces the shared blacklist with the server's entries before reporting
				// success.
				BlackListManager.setEntries(result);
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onException(Exception e) {
				handleException(e);
			}
		});
	}


	private void savePrefs() {
		executeAsync(new Concurrent.IAsyncExecute<Boolean>() {
			@Override
			public Boolean runInBackground() throws Exception {
				// Sends the "companies" id array built by CompaniesFragment.saveCompaniesIfNeeded;
				// the reply flag is not checked.
				return new QuadaRenExchange().pref(QuadaRenApp.getInstance().getSession(), 
						getIntent().getExtras().getIntArray("companies"));
			}

			@Override
			public void onPostExecute(Boolean result) {
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onException(Exception e) {
				handleException(e);
			}
		});
	}
	
	/**
	 * When offline, no request is made: the alert's button and a cancel such as a back press both
	 * return RESULT_CANCELED without a message. When online, the task runs through the base
	 * class's executeAsyncNoVerbose.
	 */
	@Override
	public <T> void executeAsync(Concurrent.IAsyncExecute<T> exec) {
		if (!isOnline()) {
			standardAlertDialog(getString(R.string.alert), getString(R.string.no_internet),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_CANCELED);
							finish();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							setResult(RESULT_CANCELED);
							finish();
						}	
					});
		}
		else {
			super.executeAsyncNoVerbose(exec); 
		}
	}

    /**
     * Polls the order state and returns an Intent describing the outcome through RESULT_OK. The
     * loop stops when the activity is finishing, in which case the result data is null.
     */
    private void getTaxi() {
		executeAsync(new Concurrent.IAsyncExecute<Intent>() {
			@Override
			public Intent runInBackground() throws Exception {
				// poll the order state until a driver takes the order or no drivers are available,
				// or until the user leaves the loader
				while (!isFinishing()) {
					Intent intent = new Intent();
					OrderManager.Order order = new QuadaRenExchange().state2(QuadaRenApp.getInstance().getSession());
					// With no active order, a nearest-driver request is placed with the caller's
					// coordinates, address, remarks and rating. Unless no drivers are available,
					// the next pass polls state2 again.
					if (order instanceof OrderManager.NoOrder || order instanceof OrderManager.Finished) {
						double lat = getIntent().getExtras().getDouble("lat");
						double lng = getIntent().getExtras().getDouble("lng");
						String address = getIntent().getExtras().getString("address");
						String remarks = getIntent().getExtras().getString("remarks");
						String rating = getIntent().getExtras().getString("rating");
						String nearestRes = new QuadaRenExchange().nearest2(
								QuadaRenApp.getInstance().getSession(), 
								lat, lng, address, remarks, rating);
						// The reply must begin with "ok". After "ok;" is removed and the rest
						// trimmed, "ok; nodrivers" becomes "nodrivers", which ends the loop with
						// "firstFree" true.
						if(nearestRes.startsWith("ok") == false)
							throw new ServerExchange.ServerExchangeException(getString(R.string.error_command_fails));
						nearestRes = nearestRes.replace("ok;", "").trim();
						if(nearestRes.equals("nodrivers")) {
							intent.putExtra("firstFree", true);
							return intent;
						} else {
							intent.putExtra("firstFree", false);
						}
					} else if (order instanceof OrderManager.Taken) {
						OrderManager.Taken orderTaken = (OrderManager.Taken) order;
						// Directions run from the driver's position to the client's requested
						// point. The driver's phone, board number, coordinates and company id go
						// to the caller.
						intent.putExtra("geopoints", Util.getDirectionsAsString(orderTaken.getLat(), orderTaken.getLng(),
								getIntent().getExtras().getDouble("lat"), getIntent().getExtras().getDouble("lng")));
						intent.putExtra("driver_phone", orderTaken.getDriverPhone());
						intent.putExtra("driver_board_number", orderTaken.getBoardNumber());
						// Add Driver's coords to intent
						intent.putExtra("driver_lat", orderTaken.getLat());
						intent.putExtra("driver_lng", orderTaken.getLng());
						intent.putExtra("company_id", orderTaken.getCompanyId());
						return intent;
					} else if (order instanceof OrderManager.GoodLuck || order instanceof OrderManager.OnPlace) {
						return intent;
					}
					// Any other state waits 10 s and polls again.
					Thread.sleep(10000);
				}
				return null;
			}

			@Override
			public void onPostExecute(Intent result) {
				setResult(RESULT_OK, result);
				finish();
			}

			@Override
			public void onException(Exception e) {
				// Server-reported errors finish the loader. Any other exception shows the
				// internet-error alert, whose button restarts getTaxi from the first poll.
				if (e instanceof ServerExchange.ServerExchangeException)
					handleException(e);
				else {
					Logger.e(e);
					standardAlertDialog(getString(R.string.alert), getString(R.string.error_internet),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getTaxi();
							}
					});
				}
			}
		});
	}
    
	/**
	 * Places a first-free-driver order. A false reply returns RESULT_CANCELED with an explanatory
	 * "message", and a true one returns RESULT_OK with an empty Intent.
	 */
	private void getTaxiFirstFree() {
		executeAsync(new Concurrent.IAsyncExecute<Boolean>() {
			@Override
			public Boolean runInBackground() throws Exception {
				double lat = getIntent().getExtras().getDouble("lat");
				double lng = getIntent().getExtras().getDouble("lng");
				String address = getIntent().getExtras().getString("address");
				String remarks = getIntent().getExtras().getString("remarks");
				return new QuadaRenExchange().firstFree2(
						QuadaRenApp.getInstance().getSession(), 
						lat, lng, address, remarks);
			}

			@Override
			public void onPostExecute(Boolean result) {
				Intent data = new Intent();
				if(!result)
					data.putExtra("message", 
							getString(R.string.error_first_free_no_ok));
				Logger.v(result?"firstFree taxi returns ok ":"firstFree taxi couldn't get ok");
				setResult(result?RESULT_OK:RESULT_CANCELED, data);
				finish();
			}

			@Override
			public void onException(Exception e) {
				handleException(e);
			}
		});
	}

    /**
     * Shows the cancel confirmation built by createCancelOrderDialog, passing whether the order
     * already has a driver. Only the positive button sends the cancellation.
     */
    private void cancelTaxi() {
    	Intent data = getIntent();
    	final AlertDialog alertDialog = createCancelOrderDialog(
    			getString(R.string.location_taxi_cancel_confirmation), 
    			data.getBooleanExtra("orderHasDriver", false)); 
  
		        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// The dialog's views are looked up here, after show() has built its
							// content.
							final RadioButton byClient = (RadioButton) alertDialog
									.findViewById(R.id.dialog_cancel_client);
							final CheckBox addToBlacklist = (CheckBox) alertDialog
									.findViewById(R.id.dialog_cancel_addto_blacklist);
							final EditText comment = (EditText) alertDialog
									.findViewById(R.id.dialog_cancel_user_review);
							final RatingBar ratingbar = (RatingBar) alertDialog
									.findViewById(R.id.dialog_cancel_rating);
							executeAsync(new Concurrent.IAsyncExecute<Boolean>() {
								@Override
								public Boolean runInBackground() throws Exception {
									// The client radio button decides who cancelled. A client
									// cancel always sends rating 4; otherwise the stars are
									// rounded, e.g. 3.5 becomes 4 and 2.4 becomes 2.
									String who = (String) (byClient.isChecked() ? getString(R.string.cancel_order_client_text)
											: getText(R.string.cancel_order_driver_text));
									String textComment = comment.getText().toString();
									int round = Math.round(ratingbar.getRating());
									if (TextUtils.isEmpty(textComment)) 
										textComment = "";
									// Blacklisting is requested before the cancel, with false for
									// the flag that rate() takes from "orderisclosed".
									if(addToBlacklist.isChecked())
										new QuadaRenExchange().bladd(QuadaRenApp.getInstance().getSession(), false);
									return new QuadaRenExchange().cancel2(
											QuadaRenApp.getInstance().getSession(), who, textComment, 
											who.equals(getString(R.string.cancel_order_client_text)) ? 4
													: round);
									
								}

								@Override
								public void onPostExecute(Boolean result) {
									setResult(RESULT_OK);
									finish();
								}
								
								@Override
								public void onException(Exception e) {
									handleException(e);
								}
							});
						} else {
							// Any other button returns RESULT_CANCELED without a message.
							setResult(RESULT_CANCELED);
							finish();
						}
					}
				};
				
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), onClickListener);
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), onClickListener);
		        try {
		        	alertDialog.show();
		        } catch (Exception e) {
		        	Logger.e(e);
		        }

	}
	
    /**
     * Stores the fetched companies, then continues with downloadLogos, which in turn loads order
     * history. RESULT_OK is set only at the end of that chain.
     */
    private void loadCompanies() {
   		executeAsync(new Concurrent.IAsyncExecute<Company[]>() {
			@Override
			public Company[] runInBackground() throws Exception {
				return new QuadaRenExchange().companies(QuadaRenApp.getInstance().getSession());
			}

			@Override
			public void onPostExecute(Company[] result) {
				Logger.v("companies " + result.length);
				CompanyManager.setCompanies(result);
				downloadLogos();
			}

			@Override
			public void onException(Exception e) {
				handleException(e);
			}
		});
	}
 

	/**
	 * For each company without cached logos, writes both sizes into private files named from its
	 * id, e.g. id 7 gives "company_7_32x32.png" and "company_7_64x64.png". Any exception stops the
	 * loop and fails the whole load through handleException.
	 */
	private void downloadLogos() {
		executeAsync(new Concurrent.IAsyncExecute<Void>() {
			@Override
			public Void runInBackground() throws Exception {
				OutputStream out32 = null;
				OutputStream out64 = null;
				for (Company c : CompanyManager.getCompanies()) {
					try {
						if (c.logoDownloadSkip(LoaderActivity.this)) 
							Logger.v("exits logo for company name " + c.getName());
						else { 
							out32 =  openFileOutput(
									"company_" + c.getId() + "_32x32.png", 
									MODE_PRIVATE);
		 					out64 =  openFileOutput("company_" + c.getId() + "_64x64.png", 
		 							MODE_PRIVATE);
							Logger.v("company id = " + c.getId());
							new QuadaRenExchange().logo(QuadaRenApp.getInstance().getSession(), c.getId(), out32, out64);
						}
					} finally {
						if (out32 != null) 
							out32.close();
						if (out64 != null) 
							out64.close();
					}
				}
				return null;
			}

			@Override
			public void onPostExecute(Void result) {
				getOrderHistory();
			}

			@Override
			public void onException(Exception e) {
				handleException(e);
			}
		});
	}

    	
	/**
	 * Logs the error and returns it as RESULT_CANCELED, with a readable "message" and the
	 * exception itself under "exception".
	 */
	@Override
	public void handleException(Exception e) {
		Logger.e(e);
		Intent data = new Intent();
		data.putExtra("message", Util.getErrorMessage(e, this)); 
		data.putExtra("exception", e); 
		setResult(RESULT_CANCELED, data);
		finish();
	}

    /**
     * Replaces the shared order history. It is reached directly for request 400 and at the end of
     * the company load.
     */
    private void getOrderHistory() {
		executeAsync(new Concurrent.IAsyncExecute<History[]>() {
			@Override
			public History[] runInBackground() throws Exception {
				return new QuadaRenExchange().hist2(QuadaRenApp.getInstance().getSession());
			}

			@Override
			public void onPostExecute(History[] result) {
				OrderHistoryManager.setHistory(result);
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onException(Exception e) {
				handleException(e);
			}
		});
	}

}
