/*
 * An Android activity that receives order hand-offs from other apps, stores them as a session, and
 * reports back to the calling app. Every onResume first checks that a terminal ID is stored;
 * without one it shows the error view and clears the order session. An intent with "i3SOS" and
 * "data" extras is treated as a returning result: it logs the data, reports a cancel-progress code
 * for any element whose payment_status is false, shows a summary, and after two seconds relaunches
 * the package saved in RETURN_PACKAGE. An intent with "order_id" starts a new order: amounts are
 * normalised, each field is stored in UserPreference, progress is reported, and after two seconds
 * the stored PROCESS picks ActivityListOrder or ActivityDispense. Any other intent clears the
 * session and ends the process.
 */
package com.valvoto.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentanor.i3sos.R;
import com.valvoto.settings.ActivitySettings;
import com.valvoto.settings.UserPreferenceTerminal;
import com.valvoto.vm.ActivityDispense;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import log.HttpRequestProgress;
import log.LogToApp;
import log.LogToI3d;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONException;

import utils.UserPreference;

public class ActivityValidation extends Activity {

	Context context;
	TextView txt_intent_data;
	private String LOG_TAG = "VALIDATION";
	/**
	 * YES and NO are the values passed as CURRENT_STATUS_PAYMENT to UpdateProgress.
	 */
	private String YES = "2";
	private String NO = "1";
	/**
	 * Process codes passed as CURRENT_PROCESS_ID to UpdateProgress. CANCEL is sent when a returned
	 * payment_status is false, and REQUEST_PAYMENT is sent once a new order is stored.
	 */
	private String CURRENT_PROCESS_CANCEL_PAYMENT = "23";
	private String CURRENT_PROCESS_REQUEST_PAYMENT = "25";
	private String CURRENT_PROCESS_REQUEST_RESET = "24";
	/**
	 * These field names shadow their class names, so every UserPreference.x call in this class
	 * goes to the instance. UserPreference holds the per-order session and UserPreferenceTerminal
	 * holds terminal settings. Both must be init'd in onResume before any read.
	 */
	public UserPreference UserPreference = new UserPreference();
	public UserPreferenceTerminal UserPreferenceTerminal = new UserPreferenceTerminal();
	RelativeLayout view_error_terminal, view_loading;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.validate);
		// Keeps the screen awake through the two-second countdowns that end in a hand-off.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// allow network calls on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// Applied in onCreate, before onResume calls i3SOSLog and UpdateProgress directly on the
		// main thread.
		StrictMode.setThreadPolicy(policy);

		view_error_terminal = (RelativeLayout) findViewById(R.id.view_error_terminal);
		view_loading = (RelativeLayout) findViewById(R.id.view_loading);
	}

	// function for view display
	public void isTerminalReady(boolean yes) {
		// true means a terminal is configured, so the loading view shows and the error view hides;
		// false does the reverse. It relies on the views found in onCreate.
		if (yes) {
			view_error_terminal.setVisibility(View.GONE);
			view_loading.setVisibility(View.VISIBLE);
		} else {
			view_error_terminal.setVisibility(View.VISIBLE);
			view_loading.setVisibility(View.GONE);
		}
	}

	public void onResume() {
		super.onResume();
		// context is first set here, not in onCreate. Toasts, isNetworkAvailable and the intents
		// built in the timers depend on it, so they only work after onResume.
		context = ActivityValidation.this;
		// SharedPreference instance
		UserPreference.init(ActivityValidation.this);
		UserPreferenceTerminal.init(context);
		// Initialize - TextView
		txt_intent_data = (TextView) findViewById(R.id.txt_intent_data);
		// Intent instance
		Intent intent = getIntent();

		// An empty string is taken to mean no terminal has been configured.
		String terminalid = UserPreferenceTerminal.getStringShared("SETTINGS_TERMINAL_ID");
		Toast.makeText(context, terminalid, Toast.LENGTH_SHORT).show();
		if (terminalid.length() == 0) {
			isTerminalReady(false);
			// close session
			UserPreference.removeAllOrderSession();
		} else {
			isTerminalReady(true);

			// "i3SOS" marks a result coming back to this activity. Without a "data" extra, nothing
			// is done beyond a log line.
			if (intent.hasExtra("i3SOS")) {
				// check data exists
				if (intent.hasExtra("data")) {
					String i3SOS = intent.getStringExtra("i3SOS");
					String data = intent.getStringExtra("data");
					String isComplete = intent.getStringExtra("isComplete");
					// These session values were stored by the new-order branch of an earlier
					// launch. Here they are only displayed, logged and attached to crash data.
					String orderid = UserPreference.getStringShared("ORDER_ID");
					String process = UserPreference.getStringShared("PROCESS");
					String return_package = UserPreference.getStringShared("RETURN_PACKAGE");
					String return_callback = UserPreference.getStringShared("RETURN_CALLBACK");
					String dispense_status = UserPreference.getStringShared("DISPENSE_STATUS");
					String email = UserPreference.getStringShared("XOX_CUST_EMAIL");
					String mobile = UserPreference.getStringShared("XOX_CUST_MOBILE_NO");
					String tempOrderJson = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");

					// add data for crash handle
					ErrorReporter r = ACRA.getErrorReporter();
					try {
						// Tags later ACRA crash reports with the current order id. Any failure
						// here is printed and ignored.
						r.putCustomData("ORDER_ID", orderid);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// send log to i3SOS server
					i3SOSLog(data);

					// check if data are contain payment status
					if (data != null && data.length() > 5) {
						// Payloads of five characters or fewer are not parsed for payment status.
						try {
							Log.d(LOG_TAG, "------>" + data);
							// Wrapping the data in brackets lets one object or several
							// comma-separated objects parse as an array; for example,
							// {"payment_status":false} becomes a one-element array. A
							// JSONException from malformed data or a missing key stops the loop
							// and is only printed.
							JSONArray json = new JSONArray("[" + data + "]");
							for (int i = 0; i < json.length(); i++) {
								// Each element whose flag is false sends one CANCEL progress
								// update, so two failed elements send two updates.
								boolean payment_status = json.getJSONObject(i).getBoolean("payment_status");
								Log.d(LOG_TAG, "payment_status => " + payment_status);
								// check payment status
								if (payment_status == false) {
									// send signal update status to i3SOS
									// server
									UpdateProgress(CURRENT_PROCESS_CANCEL_PAYMENT, YES,
											"CURRENT_PROCESS_CANCEL_PAYMENT");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// This summary is built from session values read above. toIntentPackage clears
					// the session only after its delay, so the values are still present here.
					String result = "\n\n" + "i3SOS            : " + i3SOS + "\nisComplete"
							+ "       : " + isComplete + "\n" + "DATA             : " + data
							+ "\n-------------------------------------------\nORDER ID         : " + orderid
							+ "\n" + "PROCESS          : " + process + "\nRETURN_PACKAGE"
							+ "   : " + return_package + "\nRETURN_CALLBACK" + "  : " + return_callback
							+ "\nDISPENSE_STATUS" + "  : " + dispense_status + "\nEMAIL          "
							+ "  : " + email + "\nMOBILE NO.   " + "    : " + mobile
							+ "\nTEMP_ORDER_JSON" + "  : " + tempOrderJson + "\n\n\n";
					// view data
					viewValidationResult(result);
					Log.d(LOG_TAG, "result - " + result);
					// return data intent package
					toIntentPackage(data);

				} else {
					// no data
					Log.d(LOG_TAG, "Result not found!.");
				}
			} else {
				// "order_id" marks a new order from another app. The session is cleared first so
				// no value from a previous order survives.
				if (intent.hasExtra("order_id")) {
					// close session
					UserPreference.removeAllOrderSession();
					Log.d(LOG_TAG, "CALLING FROM ANOTHER APP.");
					String client_id = intent.getStringExtra("client_id");
					String order_id = intent.getStringExtra("order_id");
					String keycode = intent.getStringExtra("keycode");
					String currency = intent.getStringExtra("currency");
					String integrationCode = intent.getStringExtra("integrationCode");
					String clientCode = intent.getStringExtra("clientCode");
					String subtotal = intent.getStringExtra("subtotal");
					String grandTotal;
					// When CORPORATE_PANTRY is present, any passed grandTotal is ignored and the
					// total is forced to zero.
					if (intent.hasExtra("CORPORATE_PANTRY")) {
						grandTotal = "0.00";
					} else {
						grandTotal = intent.getStringExtra("grandTotal");
					}
					String totalTax = intent.getStringExtra("totalTax");
					String round = intent.getStringExtra("round");
					String domain = intent.getStringExtra("domain");
					String tempOrderJson = intent.getStringExtra("tempOrderJson");
					String RETURN_PACKAGE = intent.getStringExtra("RETURN_PACKAGE");
					String RETURN_CALLBACK = intent.getStringExtra("RETURN_CALLBACK");
					String PROCESS = intent.getStringExtra("PROCESS");
					String DATA = intent.getStringExtra("DATA");
					String DISPENSE_STATUS = intent.getStringExtra("DISPENSE_STATUS");
					String email = intent.getStringExtra("email");
					String mobile = intent.getStringExtra("mobile");

					String grandTotal1, subtotal1, totalTax1;
					// All three amounts must parse, and each is reformatted to two decimals, e.g.
					// "12.5" becomes "12.50". A missing (null) or non-numeric value throws a
					// RuntimeException, so the activity finishes before anything is stored.
					try {
						Double gt = Double.parseDouble(grandTotal);
						grandTotal1 = String.format("%.2f", gt);
						Double st = Double.parseDouble(subtotal);
						subtotal1 = String.format("%.2f", st);
						Double tt = Double.parseDouble(totalTax);
						totalTax1 = String.format("%.2f", tt);
					} catch (RuntimeException e) {
						Log.d(LOG_TAG, "Invalid order amount.");
						finish();
						return;
					}

					// check if has null data
					if (PROCESS == null || PROCESS.equals("") || PROCESS.equals("RETAIL_PAYMENT_DISPENSE")) {
						// if process null
						PROCESS = "FOOD_AND_BEVERAGE";
					}

					// Get terminal's settings
					String config_terminal_id = UserPreferenceTerminal.getStringShared("SETTINGS_TERMINAL_ID");
					Toast.makeText(context, config_terminal_id, Toast.LENGTH_SHORT).show();
					// With no terminal ID, the user is sent to ActivitySettings and the order is
					// not stored.
					if (config_terminal_id.length() == 0) {
						// not found terminal's settings inside the system
						Intent to = new Intent(context, ActivitySettings.class);
						startActivity(to);
						finish();
					} else {
						// found terminal's settings inside of system
						// storing order_id
						DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						DateFormat dateFormatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date date = new Date();
						String currentdatetime = dateFormat.format(date);
						// ORDER_DATETIME is stored in the yyyy-MM-dd HH:mm:ss form.
						currentdatetime = dateFormatTime.format(date);

						// Session keys written here are read later by i3SOSLog, UpdateProgress,
						// onAction and toIntentPackage, so these writes must come before those
						// calls.
						UserPreference.putString("ORDER_DATETIME", currentdatetime);
						UserPreference.putString("ORDER_CLIENT_ID", client_id);
						UserPreference.putString("ORDER_ID", order_id);
						UserPreference.putString("ORDER_KEYCODE", keycode);
						UserPreference.putString("ORDER_CURRENCY", currency);
						UserPreference.putString("ORDER_INTEGRATION_CODE", integrationCode);
						UserPreference.putString("ORDER_CLIENT_CODE", clientCode);
						UserPreference.putString("ORDER_SUB_TOTAL", subtotal1);
						UserPreference.putString("ORDER_GRAND_TOTAL", grandTotal1);
						UserPreference.putString("ORDER_TOTAL_TAX", totalTax1);
						UserPreference.putString("ORDER_ROUND", round);
						UserPreference.putString("ORDER_DOMAIN", domain);
						UserPreference.putString("ORDER_TEMP_ORDER_JSON", tempOrderJson);
						UserPreference.putString("RETURN_PACKAGE", RETURN_PACKAGE);
						UserPreference.putString("RETURN_CALLBACK", RETURN_CALLBACK);
						UserPreference.putString("PROCESS", PROCESS);
						UserPreference.putString("DATA", DATA);
						UserPreference.putString("DISPENSE_STATUS", DISPENSE_STATUS);
						UserPreference.putString("XOX_CUST_EMAIL", email);
						UserPreference.putString("XOX_CUST_MOBILE_NO", mobile);

						// The flag is stored only when the caller sent it, and is removed
						// otherwise.
						if (intent.hasExtra("CORPORATE_PANTRY")) {
							String corporate_pantry = intent.getStringExtra("CORPORATE_PANTRY");
							Log.d(LOG_TAG, "corporate_pantry = " + corporate_pantry);
							UserPreference.putString("CORPORATE_PANTRY", corporate_pantry);
						} else {
							UserPreference.removeString("CORPORATE_PANTRY");
						}

						String result = "\n\n" + "i3SOS            : " + RETURN_PACKAGE
								+ " \n-------------------------------------------\nORDER ID" + "         : "
								+ order_id + "\nPROCESS          : " + PROCESS + "\n" + "RETURN_PACKAGE"
								+ "   : " + RETURN_PACKAGE + "\nRETURN_CALLBACK  : " + RETURN_CALLBACK + "\n"
								+ "DISPENSE_STATUS" + "  : " + DISPENSE_STATUS + "\nDATA             : "
								+ DATA + "\nEMAIL            : " + email + "\nMOBILE NO.       : "
								+ mobile + "\nTEMP_ORDER_JSON  : " + tempOrderJson + "\n\n\n";

						viewValidationResult(result);
						// send command to i3SOS server
						String log1 = "{\"code\":\"New Order\",\"order_id\":\"" + order_id + "\"}";
						// This runs after the session writes, because i3SOSLog and UpdateProgress
						// read ORDER_ID, ORDER_KEYCODE and ORDER_TEMP_ORDER_JSON back from
						// UserPreference.
						i3SOSLog(log1);
						// send update current status
						UpdateProgress(CURRENT_PROCESS_REQUEST_PAYMENT, YES, "FIRST TIME...");

						Log.d(LOG_TAG, "result - " + result);
						// check event if is_complete(first time)
						onAction(false);
					}
				} else {
					// close session
					UserPreference.removeAllOrderSession();
					// Reached when the intent carries neither "i3SOS" nor "order_id". The session
					// is cleared, and the activity finishes and then exits the process.
					String config_terminal_id = UserPreferenceTerminal.getStringShared("SETTINGS_TERMINAL_ID");
					Log.d(LOG_TAG, "config_terminal_id = " + config_terminal_id);
					Toast.makeText(context, config_terminal_id, Toast.LENGTH_SHORT).show();
					// close activity
					finish();
					System.exit(0);
				}
			}

		}
	}

	/*
	 * This function : on action function. format: - isComplete : true |
	 * false(DEFAULT) - process : FOOD_AND_BEVERAGE, SRP_PAYMENT, TOPUP_PAYMENT,
	 * NEWREG_PAYMENT, DISPENSE, RETAIL_PAYMENT_DISPENSE
	 */
	public void onAction(final boolean isComplete) {
		// ready to proceed to payment
		long mili = 2000;
		// A two-second countdown ticking each second. Only onFinish acts: it reads PROCESS from
		// the session at that moment, so it depends on onResume having stored it. Because the
		// new-order branch maps null, empty and RETAIL_PAYMENT_DISPENSE to FOOD_AND_BEVERAGE, all
		// of those reach the list-order screen.
		CountDownTimer time = new CountDownTimer(mili, 1000) {

			public void onTick(long millisUntilFinished) {
				Log.d(LOG_TAG, "onAction() - " + millisUntilFinished / 1000);
			}

			public void onFinish() {
				String process = UserPreference.getStringShared("PROCESS");
				Log.d(LOG_TAG, "onAction() - process = " + process);
				if (isComplete == false) {
					// The five payment processes open ActivityListOrder, DISPENSE goes to the
					// dispense screen, and any other value leaves this activity showing.
					if (process == "FOOD_AND_BEVERAGE" || process.equals("FOOD_AND_BEVERAGE")
							|| process == "SRP_PAYMENT" || process.equals("SRP_PAYMENT")
							|| process.equals("TOPUP_PAYMENT") || process == "TOPUP_PAYMENT"
							|| process == "NEWREG_PAYMENT" || process.equals("NEWREG_PAYMENT")
							|| process == "RETAIL_PAYMENT_DISPENSE" || process.equals("RETAIL_PAYMENT_DISPENSE")) {
						// direct to list order
						Log.d(LOG_TAG, "onAction()/onFinish() - " + process);
						Intent to = new Intent(context, ActivityListOrder.class);
						startActivity(to);
						finish();
					} else if (process == "DISPENSE" || process.equals("DISPENSE")) {
						// direct to dispense page
						Log.d(LOG_TAG, "onAction()/onFinish() - DISPENSE.");
						// next to dispense machines
						ReadyToDispenses();
					} else {
						// processing Exception...(cannot read data)
						Log.d(LOG_TAG, "onAction()/onFinish() - Process not found.");
					}
				} else {
					// With isComplete true, the countdown only logs and no screen change happens.
					Log.d(LOG_TAG, "onAction()/onFinish() - isComplete : true");
				}
			}
		}.start();

	}

	// dispense and pickup
	public void ReadyToDispenses() {
		// activity dispense machines
		Intent to = new Intent(context, ActivityDispense.class);
		// Replaces this activity with ActivityDispense so Back does not return here.
		startActivity(to);
		finish();
	}

	public void toIntentPackage(final String data) {
		long mili = 2000;
		// After two seconds, the return fields are read from the session before
		// removeAllOrderSession clears it; that order must stay. The launch intent of
		// RETURN_PACKAGE receives the order id, callback, process, the given data and the dispense
		// status. Then finish and System.exit(0) end the whole process.
		CountDownTimer time = new CountDownTimer(mili, 1000) {

			public void onTick(long millisUntilFinished) {
				Log.d(LOG_TAG, "toIntentPackage() - " + millisUntilFinished / 1000);
			}

			public void onFinish() {
				// Callback to third party application
				String orderid = UserPreference.getStringShared("ORDER_ID");
				String process = UserPreference.getStringShared("PROCESS");
				String return_package = UserPreference.getStringShared("RETURN_PACKAGE");
				String return_callback = UserPreference.getStringShared("RETURN_CALLBACK");
				String dispense_status = UserPreference.getStringShared("DISPENSE_STATUS");

				// Without a return package there is no caller to notify, so the session is cleared
				// and the process ends.
				if (return_package == null || return_package.equals("")) {
					// close session
					UserPreference.removeAllOrderSession();
					// close activity
					finish();
					System.exit(0);
				} else {

					// close session
					UserPreference.removeAllOrderSession();

					Intent intent = getPackageManager().getLaunchIntentForPackage(return_package);
					// A package with no launch intent gets no callback, but the session is still
					// cleared and the process still exits.
					if (intent != null) {
						// We found the activity, now start the activity

						intent.putExtra("order_id", orderid);
						intent.putExtra("RETURN_PACKAGE", return_package);
						intent.putExtra("RETURN_CALLBACK", return_callback);
						intent.putExtra("PROCESS", process);
						intent.putExtra("DATA", data);
						intent.putExtra("DISPENSE_STATUS", dispense_status);
						startActivity(intent);
					}
					// close activity
					finish();
					System.exit(0);
				}
			}
		}.start();
	}

	// view the activity data
	public void viewValidationResult(String result) {
		// txt_intent_data is looked up in onResume, so this must not run before it.
		txt_intent_data.setText(result);
	}

	/**
	 * ORDER_ID is read at call time, so in the result branch it is the stored order, and in the
	 * new-order branch it is the id just written. CODE is passed along as a label and also logged.
	 */
	public void UpdateProgress(String CURRENT_PROCESS_ID, String CURRENT_STATUS_PAYMENT, String CODE) {
		Log.d(LOG_TAG, "CODE = " + CODE);
		String order_id = UserPreference.getStringShared("ORDER_ID");
		LogToI3d.progress(order_id,CURRENT_PROCESS_ID,CURRENT_STATUS_PAYMENT,CODE);
	}

	// new android for handling network connection
	public boolean isNetworkAvailable() {
		// Returns true whenever the system reports an active network. The NetworkInfo connection
		// state is not consulted.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	// fill in default terminal settings where missing
	public void initDataTerminal() {
		// terminal_id
		String SETTINGS_TERMINAL_ID = UserPreferenceTerminal.getStringShared("SETTINGS_TERMINAL_ID");
		// Payment URL
		String SETTINGS_PAYMENT_LOG = UserPreferenceTerminal.getStringShared("SETTINGS_PAYMENT_LOG");
		// Dispense URL
		String SETTINGS_DISPENSE_LOG = UserPreferenceTerminal.getStringShared("SETTINGS_DISPENSE_LOG");
		// Progress URL
		String SETTINGS_PROGRESS_LOG = UserPreferenceTerminal.getStringShared("SETTINGS_PROGRESS_LOG");

		if (SETTINGS_TERMINAL_ID.length() == 0) {
			UserPreferenceTerminal.putString("SETTINGS_TERMINAL_ID", "M102-TD-5597");
		}
		if (SETTINGS_PAYMENT_LOG.length() == 0) {
			UserPreferenceTerminal.putString("SETTINGS_PAYMENT_LOG",
					"http://localhost:9090/i3d/vending/api/payment_log?");
		}
		if (SETTINGS_DISPENSE_LOG.length() == 0) {
			UserPreferenceTerminal.putString("SETTINGS_DISPENSE_LOG",
					"http://localhost:9090/i3d/vending/api/dispense_log?");
		}
		if (SETTINGS_PROGRESS_LOG.length() == 0) {
			UserPreferenceTerminal.putString("SETTINGS_PROGRESS_LOG",
					"http://localhost:9090/i3d/vending/api/order_process?");
		}

	}

	/**
	 * Takes a View so it can serve as a click handler. It clears the order session before opening
	 * settings and closing this screen.
	 */
	public void onSetting(View v) {
		// close session
		UserPreference.removeAllOrderSession();
		Intent to = new Intent(context, ActivitySettings.class);
		startActivity(to);
		finish();
	}

	/**
	 * Posts a progress update through HttpRequestProgress, with params in the order order_id,
	 * curr_status, curr_process_id. Any exception is logged by its message and leaves the result
	 * null.
	 */
	private class ExecuteUpdateProgress extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected String doInBackground(String... params) {
			String result = null;
			try {
				String order_id = params[0];
				String curr_status = params[1];
				String curr_process_id = params[2];
				result = HttpRequestProgress.post(context, order_id, curr_status, curr_process_id);
			} catch (Exception e) {
				Log.d(LOG_TAG, e.getMessage());
			}
			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d(LOG_TAG, "ExecuteUpdateProgress() - " + result);
		}
	}

	/**
	 * Sends nothing when isNetworkAvailable is false. Otherwise it sends content_data with fixed
	 * labels plus the session's order id, keycode and temp order JSON; exceptions are printed and
	 * not rethrown.
	 */
	public void i3SOSLog(String content_data) {
		if (isNetworkAvailable() == true) {
			try {
				String app_type = "i3DVMGKash";
				String log_type = "Add Cart";
				String payment_type = "NULL";
				String order_id = UserPreference.getStringShared("ORDER_ID");
				String keycode = UserPreference.getStringShared("ORDER_KEYCODE");
				String temp_order_json = UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON");
				LogToApp.send(app_type, log_type, order_id, keycode, content_data, temp_order_json, payment_type);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
