package com.quadaren.mobile.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quadaren.mobile.QuadaRenApp;
import com.quadaren.mobile.R;
import com.quadaren.mobile.model.Hello;
import com.quadaren.mobile.model.Login;
import com.quadaren.mobile.net.QuadaRenExchange;
import com.quadaren.mobile.net.ServerExchange;
import com.quadaren.mobile.util.Concurrent;
import com.quadaren.mobile.util.Util;

/**
 * First start: says hello with the phone's location, takes the phone number and the code sent to
 * it, and opens a session. With a saved session it only loads the companies and opens the map.
 */
public class ActivationActivity extends BaseActivity {

	private ViewGroup mContainer;
	private Hello mHello;
	private String mPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activation);
		mContainer = (ViewGroup) findViewById(R.id.activation_loader);
		if (QuadaRenApp.getInstance().getSession() != null) {
			load();
		} else {
			hello();
		}
	}

	private View showView(int layoutId) {
		mContainer.removeAllViews();
		return getLayoutInflater().inflate(layoutId, mContainer);
	}

	private void showTryAgain(String message, final boolean retryLoad) {
		View v = showView(R.layout.partial_try_again);
		((TextView) v.findViewById(R.id.try_again)).setText(message);
		v.findViewById(R.id.try_again_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (retryLoad) {
					load();
				} else {
					hello();
				}
			}
		});
	}

	private void hello() {
		final Location loc = QuadaRenApp.getInstance().getLocation();
		if (loc == null || !isOnline()) {
			showTryAgain(getString(loc == null ? R.string.no_location : R.string.no_internet), false);
			return;
		}
		showView(R.layout.partial_loader_main);
		executeAsync(new Concurrent.IAsyncExecute<Hello>() {
			@Override
			public Hello runInBackground() throws Exception {
				return new QuadaRenExchange().hello(loc.getLatitude(), loc.getLongitude());
			}

			@Override
			public void onException(Exception e) {
				showTryAgain(Util.getErrorMessage(e, ActivationActivity.this), false);
			}

			@Override
			public void onPostExecute(Hello result) {
				mHello = result;
				// The region's own server serves this phone from now on.
				QuadaRenApp.getInstance().setServer(result.getIp(), result.getPort());
				showPhoneView();
			}
		});
	}

	private void showPhoneView() {
		View v = showView(R.layout.partial_enter_phone);
		((TextView) v.findViewById(R.id.activation_location)).setText(mHello.getRegionName());
		((TextView) v.findViewById(R.id.activation_country_code)).setText("+" + mHello.getPhoneCode());
		final EditText number = (EditText) v.findViewById(R.id.activation_phone_number);
		v.findViewById(R.id.activation_go_phone_number).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = number.getText().toString().trim();
				if (phone.length() != mHello.getPhoneLength()) {
					standardAlertDialog(getString(R.string.activation_phone_wrong),
							getString(R.string.activation_phone_length, mHello.getPhoneLength()), null);
				} else {
					regMe(mHello.getPhoneCode() + phone);
				}
			}
		});
	}

	private void showCodeView() {
		View v = showView(R.layout.partial_enter_code);
		final EditText code = (EditText) v.findViewById(R.id.activation_code);
		v.findViewById(R.id.activation_go_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login(code.getText().toString().trim());
			}
		});
		v.findViewById(R.id.activation_another_phone_number).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhoneView();
			}
		});
	}

	/**
	 * A server's fail text is shown over the current view; a network failure shows the try-again
	 * view.
	 */
	private void onFailure(Exception e) {
		if (e instanceof ServerExchange.ServerExchangeException) {
			handleException(e);
		} else {
			showTryAgain(Util.getErrorMessage(e, this), false);
		}
	}

	private void regMe(final String phone) {
		executeAsync(new Concurrent.IAsyncExecute<String>() {
			@Override
			public String runInBackground() throws Exception {
				return new QuadaRenExchange().regMe(phone);
			}

			@Override
			public void onException(Exception e) {
				onFailure(e);
			}

			@Override
			public void onPostExecute(String result) {
				mPhone = phone;
				showCodeView();
			}
		});
	}

	private void login(final String code) {
		executeAsync(new Concurrent.IAsyncExecute<Login>() {
			@Override
			public Login runInBackground() throws Exception {
				return new QuadaRenExchange().login(mPhone, code);
			}

			@Override
			public void onException(Exception e) {
				onFailure(e);
			}

			@Override
			public void onPostExecute(Login result) {
				if (result == null) {
					standardAlertDialog(getString(R.string.alert), getString(R.string.user_not_found), null);
				} else {
					QuadaRenApp.getInstance().openSession(result.getSession(), result.getUsePort(), mPhone);
					load();
				}
			}
		});
	}

	/**
	 * Companies, logos and history come through LoaderActivity (300) before the map opens.
	 */
	private void load() {
		showView(R.layout.partial_loader_main);
		startActivityForResult(new Intent(this, LoaderActivity.class), 300);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != 300) {
			return;
		}
		if (resultCode == RESULT_OK) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		} else {
			showTryAgain(data != null && data.hasExtra("message") ? data.getStringExtra("message")
					: getString(R.string.no_internet), true);
		}
	}
}
