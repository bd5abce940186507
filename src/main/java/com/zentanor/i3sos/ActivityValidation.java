/*
 * Handles payment requests and payment results that other apps send through Intent extras. A new
 * request (order_id extra) clears the old order session and saves the order fields to
 * UserPreference. It then parses ORDER_META_DATA into the App's shared Event and routes by PROCESS
 * to payment, dispense or voucher redemption. A returning result (i3SOS plus data extras) is
 * logged and reported as progress, then handed back to the saved return package before the process
 * exits. A Runnable posted on the Event's handler uploads collected logcat output about every ten
 * seconds while the activity lives.
 */
package com.zentanor.i3sos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.comm.VendingEvents;
import com.lorrirex.vending.comm.qrcode_voucher.VoucherQrCodeProcessor;
import com.lorrirex.vending.data.OrderMetaData;
import com.lorrirex.vending.data.Payment;
import com.lorrirex.vending.data.ReturnData;
import com.lorrirex.vending.log.LogToApp;
import com.lorrirex.vending.log.LogToI3d;
import com.lorrirex.vending.utils.LogCat;
import com.lorrirex.vending.utils.SysPara;
import com.lorrirex.vending.utils.Utils;
import com.zentanor.i3sos.settings.ActivitySettings;
import com.zentanor.i3sos.settings.UserPreferenceTerminal;
import com.zentanor.i3sos.vmdispense.DispenseActivity;
import com.zentanor.i3sos.voucher.VoucherDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * onResume picks the branch from the launching Intent's extras: i3SOS means results are coming
 * back, order_id means a new request, and neither means exit.
 */
public class ActivityValidation extends Activity {
	/**
	 * Per-order session store: the ORDER_*, RETURN_*, PROCESS and PAY_* keys written in onResume
	 * are read back in onAction, toIntentPackage, UpdateProgress and _LogToApp, and
	 * removeAllOrderSession wipes them.
	 */
	public UserPreference UserPreference = new UserPreference();
	/**
	 * Terminal settings store, separate from the order session; it holds SETTINGS_TERMINAL_ID and
	 * the log endpoint keys filled by initDataTerminal.
	 */
	public UserPreferenceTerminal UserPreferenceTerminal = new UserPreferenceTerminal();
	/**
	 * Assigned only in onResume, so isNetworkAvailable, onAction and the other methods using it
	 * need onResume to have run first.
	 */
	Context context;
	TextView txt_intent_data;
	RelativeLayout view_error_terminal;
	RelativeLayout view_loading;
	private final String LOG_TAG = "VALIDATION";

	/**
	 * Cached Event from the App; the log Runnable fetches it again on each run before reading
	 * orderMetaData.
	 */
	private Event ev;

	private App app;

	/**
	 * Keeps the screen on while the order is handled. ev is assigned before sendLog.run() because
	 * the reschedule posts through ev.handler.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.validate);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		view_error_terminal = (RelativeLayout) findViewById(R.id.view_error_terminal);
		view_loading = (RelativeLayout) findViewById(R.id.view_loading);
		new BlockStatusBar(this, false);
		app = (App) getApplication();
		ev = ((App) getApplication()).getEvent();

		sendLog.run();
	}

	/**
	 * Exactly one of the two views is visible: loading when a terminal id is usable, the terminal
	 * error view otherwise.
	 */
	public void isTerminalReady(boolean isReady) {
		if(isReady) {
			view_error_terminal.setVisibility(View.GONE);
			view_loading.setVisibility(View.VISIBLE);
		} else {
			view_error_terminal.setVisibility(View.VISIBLE);
			view_loading.setVisibility(View.GONE);
		}
	}

	private void sendLog() {
		// Posts the upload Runnable 10000 ms ahead. Because the Runnable calls this after each
		// collection, the uploads form a loop roughly ten seconds apart.
		ev.handler.postDelayed(sendLog, 10000);
	}

	/**
	 * Runs one last upload at once, then removes any pending post of the Runnable from the
	 * handler.
	 */
	public void stopLog() {
		sendLog.run();
		ev.handler.removeCallbacks(sendLog);
	}

	// Uploads the collected logcat output, then schedules the next upload
	public Runnable sendLog = new Runnable() {
		public void run() {
			// The upload happens in the collect callback. With no order metadata set, the order id
			// is sent empty and the keycode as "-".
			LogCat.collect(builder -> {try {
				ev = ((App)getApplication()).getEvent();
				LogToApp.send(
						"LogCat"
						, "LogCat"
						, ev.orderMetaData.get() != null ? ev.orderMetaData.get().order_id : ""
						, ev.orderMetaData.get() != null ? ev.orderMetaData.get().keycode : "-"
						, builder.toString()
						, ""
						, ""
				);
			} catch (Exception e) {
				// Send failures are only printed, so the loop still reschedules below.
				e.printStackTrace();
			}

			// Rescheduling from inside the callback means the next upload is timed from when this
			// collection finishes.
			sendLog();
		});
		}
	};

	/**
	 * All routing happens here and reads getIntent(), so it runs again against the same Intent
	 * each time the activity resumes.
	 */
	public void onResume() {
		super.onResume();
		context = this;
		UserPreference.init(this);
		UserPreferenceTerminal.init(context);
		txt_intent_data = ((TextView) findViewById(R.id.txt_intent_data));
		Intent intent = getIntent();

		// ***********************************************************
		// Set config_terminal_id - Start
		// ***********************************************************
		String config_terminal_id = intent.getStringExtra("PAYMENT_TERMINAL_ID");
		// The extra is stored even when it is absent (null).
		UserPreferenceTerminal.putString("SETTINGS_TERMINAL_ID", config_terminal_id);
		// Only an empty string counts as an unconfigured terminal; it shows the error view and
		// clears the order session. A missing extra (null) goes on to the loading view.
		if (config_terminal_id != null && config_terminal_id.length() == 0) {
			isTerminalReady(false);
			UserPreference.removeAllOrderSession();
			return;
		}
		isTerminalReady(true);
		// ***********************************************************
		// Set config_terminal_id - End
		// ***********************************************************

		if (intent.hasExtra("i3SOS")) {
			// The data extra holds one or more JSON objects separated by commas, without the
			// enclosing brackets.
			if (intent.hasExtra("data")) {
				String RETURN_PACKAGE = intent.getStringExtra("i3SOS");
				String DATAS = intent.getStringExtra("data");
				String isComplete = intent.getStringExtra("isComplete");
				String ORDER_ID = UserPreference.getStringShared("ORDER_ID");
				String PROCESS = UserPreference.getStringShared("PROCESS");
				String RETURN_PACKAGE_SHARED = UserPreference
						.getStringShared("RETURN_PACKAGE");
				String RETURN_CALLBACK = UserPreference
						.getStringShared("RETURN_CALLBACK");
				String DISPENSE_STATUS = UserPreference
						.getStringShared("DISPENSE_STATUS");
				String XOX_CUST_EMAIL = UserPreference
						.getStringShared("XOX_CUST_EMAIL");
				String XOX_CUST_MOBILE_NO = UserPreference
						.getStringShared("XOX_CUST_MOBILE_NO");
				String ORDER_TEMP_ORDER_JSON = UserPreference
						.getStringShared("ORDER_TEMP_ORDER_JSON");

				ErrorReporter errorReporter = ACRA.getErrorReporter();
				try {
					// Attaches the session's order id to ACRA crash reports.
					errorReporter.putCustomData("ORDER_ID", ORDER_ID);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Sent through _LogToApp, so it is tagged with the order id and keycode stored for
				// the original request.
				_LogToApp("Order Data 1", DATAS);

				// Only strings longer than five characters are parsed. Wrapping in brackets turns
				// {"payment_status":true},{"payment_status":false} into a two-element array.
				if (DATAS.length() > 5 && DATAS != null) {
					try {
						Log.d(LOG_TAG, "------>" + DATAS);
						JSONArray jsonSysEvents = new JSONArray("[" + DATAS + "]");

						for (int i = 0; i < jsonSysEvents.length(); i++) {

							// getBoolean throws when the key is missing; the catch below then ends
							// the loop for the rest of the array.
							boolean payment_status = jsonSysEvents
									.getJSONObject(i)
									.getBoolean("payment_status");
							Log.d("VALIDATION", "payment_status => "
									+ payment_status);

							// paymentStatus true or false
							if (payment_status != true) {
								// Each object whose payment_status is false reports a cancel (task
								// 23, sub 2).
								UpdateProgress("23", "2", "Cancelling payment (ActivityValidate)");

							}

						}
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}

				String resultIntent = new StringBuilder()
						.append("\n\ni3SOS            : " + RETURN_PACKAGE)
						.append("\nisComplete       : " + isComplete)
						.append("\nDATA             : " + DATAS)
						.append("\n-------------------------------------------")
						.append("\nORDER ID         : " + ORDER_ID)
						.append("\nPROCESS          : " + PROCESS)
						.append("\nRETURN_PACKAGE   : " + RETURN_PACKAGE_SHARED)
						.append("\nRETURN_CALLBACK  : " + RETURN_CALLBACK)
						.append("\nDISPENSE_STATUS  : " + DISPENSE_STATUS)
						.append("\nEMAIL            : " + XOX_CUST_EMAIL)
						.append("\nMOBILE NO.       : " + XOX_CUST_MOBILE_NO)
						.append("\nTEMP_ORDER_JSON  : " + ORDER_TEMP_ORDER_JSON)
						.append("\n\n\n").toString();
				// The summary only goes to the on-screen TextView and the debug log.
				viewValidationResult(resultIntent);
				Log.d(LOG_TAG, "result - " + resultIntent);

				// "1": the order is complete (paid, then dispensed or handed back); 11 sends the
				// customer's e-receipt number to the order API.
				if ("1".equals(isComplete)) ev.orderMetaData.trigger(11);

				// Hands the raw result string back to the calling app after a one-second delay.
				toIntentPackage(DATAS);

			} else {

				Log.d("VALIDATION", "Result not found!.");
			}
		} else {
			if (intent.hasExtra("order_id")) {

				// clean all order session
				UserPreference.removeAllOrderSession();

				Log.d("VALIDATION", "CALLING FROM ANOTHER APP.");

				String order_client_id = intent.getStringExtra("client_id");
				String order_id = intent.getStringExtra("order_id");
				String order_keycode = intent.getStringExtra("keycode");
				String order_currency = intent.getStringExtra("currency");
				String order_integration_code = intent.getStringExtra("integrationCode");
				String order_client_code = intent.getStringExtra("clientCode");
				String order_sub_total = intent.getStringExtra("subtotal");
				String order_grand_total;

				// debug builds use a fixed test amount, unless paying by pantry QR
				if (intent.hasExtra("PAY_PANTRY_QR")) {
					order_grand_total = intent.getStringExtra("grandTotal");
				} else if (intent.hasExtra("i3D_DEBUG_BUILD")) {
					order_grand_total = "0.10";
				} else {
					order_grand_total = intent.getStringExtra("grandTotal");
				}

				String order_total_tax = intent.getStringExtra("totalTax");
				String order_round = intent.getStringExtra("round");
				String order_domain = intent.getStringExtra("domain");
				// The value without the added slash is what gets stored as ORDER_DOMAIN below.
				String order_domain_original = order_domain;

				// the API path needs a trailing slash
				if (!order_domain.endsWith("/")) {
					order_domain += "/";
				}
				// Sets the static API base used elsewhere; for example "host/api" becomes
				// "host/api/".
				SysPara.ORDER_API_PATH = order_domain;

				String order_temp_order_json = intent
						.getStringExtra("tempOrderJson");
				String RETURN_PACKAGE = intent.getStringExtra("RETURN_PACKAGE");
				String RETURN_CALLBACK = intent
						.getStringExtra("RETURN_CALLBACK");
				String PROCESS = intent.getStringExtra("PROCESS");
				String DATAS = intent.getStringExtra("DATA");
				String ORDER_DATA = intent.getStringExtra("ORDER_DATA");
				String DISPENSE_STATUS = intent
						.getStringExtra("DISPENSE_STATUS");
				String XOX_CUST_EMAIL = intent.getStringExtra("email");
				String XOX_CUST_MOBILE_NO = intent.getStringExtra("mobile");

				// set order grand_total to 2 decimal place
				double grandTotal, subTotal, totalTax;
				// A missing amount makes parseDouble throw NullPointerException, which is also a
				// RuntimeException, so missing and malformed amounts both just finish the
				// activity.
				try {
					grandTotal = Double.parseDouble(order_grand_total);
					subTotal = Double.parseDouble(order_sub_total);
					totalTax = Double.parseDouble(order_total_tax);
				} catch (RuntimeException e) {
					Log.d(LOG_TAG, "Invalid order amount.");
					finish();
					return;
				}
				// Rounds half-up to two places, so 12.5 becomes "12.50" and 3.456 becomes "3.46".
				order_grand_total = String.format("%.2f", grandTotal);

				order_sub_total = String.format("%.2f", subTotal);
				order_total_tax = String.format("%.2f", totalTax);

				// Both a blank PROCESS and RETAIL_PAYMENT_DISPENSE become FOOD_AND_BEVERAGE, which
				// onAction sends to PaymentActivity.
				if (PROCESS == null || PROCESS.isEmpty()) {
					PROCESS = "FOOD_AND_BEVERAGE";
				} else if (PROCESS.equals("RETAIL_PAYMENT_DISPENSE")) {
					PROCESS = "FOOD_AND_BEVERAGE";
				}

				// Get config_terminal_id
				if (intent.hasExtra("PAYMENT_TERMINAL_ID")) {
					// This copies the terminal id into the order-session store, separately from
					// the terminal store written earlier.
					String termialID = intent
							.getStringExtra("PAYMENT_TERMINAL_ID");
					Log.d("VALIDATION", "PAYMENT_TERMINAL_ID = " + termialID);
					UserPreference.putString("SETTINGS_TERMINAL_ID", termialID);
					Log.d("VALIDATION", "intent.hasExtra ");
				} else {
					UserPreference.removeString("SETTINGS_TERMINAL_ID");
					Log.d("VALIDATION", "removeString ");
				}

				if (config_terminal_id != null && config_terminal_id.length() == 0) {
					Log.d("VALIDATION", "config_terminal_id ");

					// Using AlertDialog to set Terminal ID ----------------- - //
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					alertDialog.setMessage("Terminal ID");
					alertDialog.setPositiveButton("OK", (dialog, which) -> {

					dialog.dismiss();
					finish();
				});

					alertDialog.create().show();
					// Using AlertDialog to set Terminal ID ----------------- - //

				} else {
					Log.d("VALIDATION", "config_terminal_id else");

					// Get Date & Time
					DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					DateFormat dateTimeFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Date date = new Date();
					// The same Date instance is used for both formats, so the date and datetime
					// strings agree.
					String ORDER_DATE = dateFormat.format(date);
					String ORDER_DATETIME = dateTimeFormat.format(date);

					// Set variables
					UserPreference.putString("ORDER_DATETIME", ORDER_DATETIME);

					UserPreference.putString("ORDER_CLIENT_ID", order_client_id);
					UserPreference.putString("ORDER_ID", order_id);
					UserPreference.putString("ORDER_KEYCODE", order_keycode);
					UserPreference.putString("ORDER_CURRENCY", order_currency);
					UserPreference.putString("ORDER_INTEGRATION_CODE",
							order_integration_code);
					UserPreference.putString("ORDER_CLIENT_CODE",
							order_client_code);
					UserPreference.putString("ORDER_SUB_TOTAL", order_sub_total);
					UserPreference.putString("ORDER_GRAND_TOTAL",
							order_grand_total);
					UserPreference.putString("ORDER_TOTAL_TAX",
							order_total_tax);
					UserPreference.putString("ORDER_ROUND", order_round);
					UserPreference.putString("ORDER_DOMAIN", order_domain_original);
					UserPreference.putString("RETURN_PACKAGE", RETURN_PACKAGE);
					UserPreference.putString("RETURN_CALLBACK", RETURN_CALLBACK);
					UserPreference.putString("PROCESS", PROCESS);
					UserPreference.putString("DATA", DATAS);
					UserPreference.putString("DISPENSE_STATUS", DISPENSE_STATUS);
					UserPreference.putString("XOX_CUST_EMAIL", XOX_CUST_EMAIL);
					UserPreference.putString("XOX_CUST_MOBILE_NO",
							XOX_CUST_MOBILE_NO);
					UserPreference.putString("ORDER_DATA", ORDER_DATA);
					// The key is the string form of SysPara.DELAY_DEBITCREDIT; it is reset to "0"
					// for each new order.
					UserPreference.putString(
							String.valueOf(SysPara.DELAY_DEBITCREDIT), "0");

					// Each optional flag is stored when present and removed when absent, so its
					// key only ever reflects the current Intent.
					if (intent.hasExtra("PROMO")) {
						String pay_promo_kiosk = intent.getStringExtra("PROMO");
						Log.d("VALIDATION", "pay_pantry_qr = "
								+ pay_promo_kiosk);
						UserPreference.putString("PROMO", pay_promo_kiosk);
					} else {
						UserPreference.removeString("PROMO");
					}

					if (intent.hasExtra("PAY_PANTRY_QR")) {
						String pay_pantry_qr = intent
								.getStringExtra("PAY_PANTRY_QR");
						Log.d("VALIDATION", "pay_pantry_qr = " + pay_pantry_qr);
						UserPreference.putString("PAY_PANTRY_QR", pay_pantry_qr);
					} else {
						UserPreference.removeString("PAY_PANTRY_QR");
					}

					if (intent.hasExtra("PAY_CREDITDEBIT_CARD")) {
						String pay_creditdebit_card = intent
								.getStringExtra("PAY_CREDITDEBIT_CARD");
						Log.d("VALIDATION", "pay_creditdebit_card = "
								+ pay_creditdebit_card);
						UserPreference.putString("PAY_CREDITDEBIT_CARD",
								pay_creditdebit_card);
					} else {
						UserPreference.removeString("PAY_CREDITDEBIT_CARD");
					}

					if (intent.hasExtra("PAY_EWALLET_QR")) {
						String pay_ewallet_qr = intent
								.getStringExtra("PAY_EWALLET_QR");
						Log.d("VALIDATION", "pay_ewallet_qr = "
								+ pay_ewallet_qr);
						UserPreference.putString("PAY_EWALLET_QR",
								pay_ewallet_qr);
					} else {
						UserPreference.removeString("PAY_EWALLET_QR");
					}


					// ORDER_META_DATA is mandatory
					if (!intent.hasExtra("ORDER_META_DATA")) {
						// Show error popup saying that you must upgrade i3d app
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
						alertDialog.setMessage("Missing order meta data. Please upgrade i3D app.");
						alertDialog.setPositiveButton("OK", (dialog, which) -> {
							dialog.dismiss();
							finish();
						});

						alertDialog.create().show();
						return;
					}

					// Declared outside the try block so it stays accessible below
					OrderMetaData orderMetaData = null;
					try {
						// Jackson maps the JSON extra onto OrderMetaData. Parse errors are caught
						// below and finish the activity without a dialog.
						orderMetaData = Utils.getJsonMapper().readValue(intent.getStringExtra("ORDER_META_DATA"), OrderMetaData.class);
						if (orderMetaData.vm == null) {
							// Show error popup saying that you must upgrade i3d app
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
							alertDialog.setMessage("Invalid VM Type. Please upgrade i3D app.");
							alertDialog.setPositiveButton("OK", (dialog, which) -> {
								dialog.dismiss();
								finish();
							});
							alertDialog.create().show();
							return;
						}
						// Replaces the raw vm_type_value with what OrderMetaData.Vm.resolveVmType
						// returns for it; the summary below shows the resolved value.
						orderMetaData.vm.vm_type_value = OrderMetaData.Vm.resolveVmType(orderMetaData.vm.vm_type_value);
					} catch (Exception e) {
						e.printStackTrace();
						finish();
						return;
					}

					ErrorReporter errorReporter = ACRA.getErrorReporter();
					// These tags use the metadata's own keycode and order id, recorded before the
					// Intent's values overwrite them below.
					errorReporter.putCustomData("KEYCODE", orderMetaData.keycode);
					errorReporter.putCustomData("ORDER_ID", orderMetaData.order_id);

					Event event = ((App)getApplication()).getEvent();
					// The Intent's order id, keycode, formatted total and normalized PROCESS take
					// precedence over the fields in the metadata JSON.
					orderMetaData.order_id = order_id;
					UserPreference.putString("ORDER_TEMP_ORDER_JSON", orderMetaData.temp_order_json);

					orderMetaData.keycode = order_keycode;

					orderMetaData.total = order_grand_total;
					orderMetaData.processRef = PROCESS;
					// Keycodes ending in "TEST" or starting with "RTD9" mark the order as dev
					// mode; other keycodes leave the parsed isDevMode unchanged.
					if (order_keycode.endsWith("TEST") || order_keycode.startsWith("RTD9")) {
						orderMetaData.isDevMode = true;
					}

					// The metadata is set before trigger(10), so anything reacting to code 10 can
					// read it through get().
					event.orderMetaData.set(orderMetaData);
					event.orderMetaData.trigger(10);

					// Each new order gets a fresh Payment carrying only its order id, plus a new
					// voucher QR processor bound to the App.
					Payment payment = new Payment();
					payment.orderId = order_id;
					event.payment.set(payment);
					event.voucherQrCode.set(new VoucherQrCodeProcessor(app));

					// Display confirmation on view
					String resultIntent = new StringBuilder()
							.append("\n\ni3SOS            : " + RETURN_PACKAGE)
							.append(" \n-------------------------------------------")
							.append("\nORDER ID         : " + order_id)
							.append("\nPROCESS          : " + PROCESS)
							.append("\nRETURN_PACKAGE   : " + RETURN_PACKAGE)
							.append("\nRETURN_CALLBACK  : " + RETURN_CALLBACK)
							.append("\nDISPENSE_STATUS  : " + DISPENSE_STATUS)
							.append("\nDATA             : " + DATAS)
							.append("\nEMAIL            : " + XOX_CUST_EMAIL)
							.append("\nMOBILE NO.       : " + XOX_CUST_MOBILE_NO)
							.append("\nORDER DATA       : " + ORDER_DATA)
							.append("\nTEMP_ORDER_JSON  : "
									+ order_temp_order_json)
							.append("\nMACHINE_VERSION  : " + orderMetaData.vm.vm_type_value)
							.append("\n\n\n").toString();
					viewValidationResult(resultIntent);

					// Uploads the raw metadata and temp order JSON, tagged with the session values
					// just stored.
					_LogToApp("ORDER_META_DATA", intent.getStringExtra("ORDER_META_DATA"));
					_LogToApp("TEMP_ORDER_JSON", order_temp_order_json);

					// Reports that the request was received (task 25, sub 1) under the stored
					// ORDER_ID.
					UpdateProgress("25", "1", "Request payment (request received)");

					Log.d(LOG_TAG, "result - " + resultIntent);

					// Continue according to the process type
					onAction(false);

				}
			} else {
				// clean all order session
				UserPreference.removeAllOrderSession();

				// Get stored terminal id
				String storedTerminalId = UserPreferenceTerminal.getStringShared("SETTINGS_TERMINAL_ID");
				Log.d("VALIDATION", "config_terminal_id = " + storedTerminalId);
				Toast.makeText(context, storedTerminalId, Toast.LENGTH_SHORT).show();

				// Exit vending app
				finish();
				// System.exit ends the process, not just this activity.
				System.exit(0);

				stopLog();

			}
		}
	}

	public void onAction(boolean isComplete) {
		// With zero milliseconds, start() calls onFinish straight away with no ticks, so the
		// routing runs synchronously on the calling thread.
		new CountDownTimer(0, 1000) {

			public void onTick(long millisUntilFinished) {
				Log.d("VALIDATION", "onAction() - " + millisUntilFinished / 1000);
			}

			public void onFinish() {
				// PROCESS is read back from the session store rather than passed in, so it
				// reflects the normalized value saved in onResume.
				String PROCESS = UserPreference.getStringShared("PROCESS");
				Log.d("VALIDATION", "onAction() - process = " + PROCESS);

				if (!isComplete){
					if (PROCESS != null && PROCESS.equals("VOUCHER_REDEEM")) {
						// The failure listener for code 26 is registered before redemption starts,
						// and its dialog is moved onto the UI thread.
						ev.voucherQrCode.on(26, processor -> runOnUiThread(() -> onVoucherRedeemFailed(processor)));

						OrderMetaData.Voucher voucherMetadata = ev.orderMetaData.get().getVoucherTypeProductSku();
						// Redemption only starts when the order has a voucher-type product;
						// otherwise nothing else happens here.
						if (voucherMetadata != null) {
							ev.voucherQrCode.get().redeemVoucher(voucherMetadata);
						}
					} else if (PROCESS == "FOOD_AND_BEVERAGE"
							|| PROCESS.equals("FOOD_AND_BEVERAGE")
							|| PROCESS == "SRP_PAYMENT"
							|| PROCESS.equals("SRP_PAYMENT")
							|| PROCESS.equals("TOPUP_PAYMENT")
							|| PROCESS == "TOPUP_PAYMENT"
							|| PROCESS == "NEWREG_PAYMENT"
							|| PROCESS.equals("NEWREG_PAYMENT")
							|| PROCESS == "RETAIL_PAYMENT_DISPENSE"
							|| PROCESS.equals("RETAIL_PAYMENT_DISPENSE")) {
						// The payment processes hand over to PaymentActivity and close this
						// screen.
						Log.d("VALIDATION", "onAction()/onFinish() - " + PROCESS);
						Intent intent = new Intent(context, PaymentActivity.class);
						startActivity(intent);
						finish();
					} else if (PROCESS == "DISPENSE"
							|| PROCESS.equals("DISPENSE")) {
						// DISPENSE goes straight to dispensing with no payment step.
						Log.d("VALIDATION",
								"onAction()/onFinish() - DISPENSE.");
						ReadyToDispenses();

					} else {
						Log.d("VALIDATION",
								"onAction()/onFinish() - Process not found.");
					}
				} else {
					Log.d("VALIDATION",
							"onAction()/onFinish() - isComplete : true");
				}

			}
		}.start();
	}

	public void onVoucherRedeemFailed(VoucherQrCodeProcessor processor) {
		// The cast requires the App's Event to be a VendingEvents.
		VoucherDialog dialog = new VoucherDialog(this, (VendingEvents) ev);
		dialog.setModeInitial();
		dialog.setModeError(processor.error);
		// Retry is offered only when the processor flags the failure as retryable.
		if (processor.isShouldRetry) {
			dialog.enableRetry();
		}

		dialog.setOnClickCancel(() -> {
			// Cancelling reports task 23 sub 2, then returns an empty result to the calling app.
			UpdateProgress("23", "2", "Cancel payment via voucher cancel");

			toIntentPackage("");
		});

		dialog.show();
	}

	public void ReadyToDispenses() {

		// Opens the dispense screen and finishes this one, so back navigation does not return
		// here.
		startActivity(new Intent(context, DispenseActivity.class));
		finish();
	}

	public void toIntentPackage(String DATAS) {

		// Waits one second, with a single tick logged, before returning the result.
		new CountDownTimer(1000, 1000) {

			public void onTick(long millisUntilFinished) {
				Log.d("VALIDATION", "toIntentPackage() - " + millisUntilFinished / 1000);
			}

			public void onFinish() {

				// These values are read before removeAllOrderSession, which would otherwise clear
				// them.
				String ORDER_ID = UserPreference.getStringShared("ORDER_ID");
				String PROCESS = UserPreference.getStringShared("PROCESS");
				String RETURN_PACKAGE = UserPreference.getStringShared("RETURN_PACKAGE");
				String RETURN_CALLBACK = UserPreference.getStringShared("RETURN_CALLBACK");
				String DISPENSE_STATUS = UserPreference.getStringShared("DISPENSE_STATUS");

				// With no return package recorded, the session is cleared and the process exits
				// without launching anything.
				if (RETURN_PACKAGE == null || RETURN_PACKAGE.isEmpty()) {
					UserPreference.removeAllOrderSession();

					finish();
					System.exit(0);

					stopLog();

				} else {

					// clean all order session
					UserPreference.removeAllOrderSession();

					// *********************************************************
					// Set intent return to other vending app.
					// *********************************************************

					Intent i = getPackageManager().getLaunchIntentForPackage(
							RETURN_PACKAGE);
					if (i != null) {

						// ev.orderMetaData must be set here; voucher_stage_2 from the current
						// order is added to the returned data.
						ReturnData data = ReturnData.of(DATAS);
						if(ev.orderMetaData.get().voucher_stage_2 != null) {
							data.voucher_stage_2 = ev.orderMetaData.get().voucher_stage_2;
						}
						i.putExtra("order_id", ORDER_ID);
						i.putExtra("RETURN_PACKAGE", RETURN_PACKAGE);
						i.putExtra("RETURN_CALLBACK", RETURN_CALLBACK);
						i.putExtra("PROCESS", PROCESS);
						try {
							// DATA is sent as JSON; if serialization fails the extra is left out
							// and the other extras still go.
							i.putExtra("DATA", Utils.getJsonMapper().writeValueAsString(data));
						} catch (JsonProcessingException e) {
							e.printStackTrace();
						}
						i.putExtra("DISPENSE_STATUS", DISPENSE_STATUS);

						startActivity(i);
					}

					finish();
					System.exit(0);

					stopLog();

				}
			}
		}.start();

	}

	public void viewValidationResult(String resultIntent) {
		// Fills the TextView found in onResume, so this needs onResume to have run first.
		txt_intent_data.setText(resultIntent.toString());

	}

	public void UpdateProgress(String task_status, String task_sub, String task_message) {
		Log.d(LOG_TAG,"CODE = "+task_message);
		// Progress is keyed by the session's ORDER_ID. Codes used here are 25/1 for request
		// received and 23/2 for a cancel.
		LogToI3d.progress(UserPreference.getStringShared("ORDER_ID"), task_status, task_sub, task_message);
	}

	public boolean isNetworkAvailable() {
		// Uses the context field, so this can only be called once onResume has assigned it.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Fills each log endpoint setting with a local default only while its stored value is blank.
	 * getStringShared must return non-null here, since length() is called on each result.
	 */
	public void initDataTerminal() {
		String config_terminal_id = UserPreferenceTerminal
				.getStringShared("SETTINGS_TERMINAL_ID");
		String config_log_payment = UserPreferenceTerminal
				.getStringShared("SETTINGS_PAYMENT_LOG");
		String config_log_dispense = UserPreferenceTerminal
				.getStringShared("SETTINGS_DISPENSE_LOG");
		String config_log_progress = UserPreferenceTerminal
				.getStringShared("SETTINGS_PROGRESS_LOG");

		// A blank terminal id is written back unchanged, still blank.
		if (config_terminal_id.length() == 0) {
			UserPreferenceTerminal.putString("SETTINGS_TERMINAL_ID",
					config_terminal_id);
		}
		if (config_log_payment.length() == 0) {
			UserPreferenceTerminal
					.putString("SETTINGS_PAYMENT_LOG",
							"http://localhost:9090/i3d/vending/api/payment_log?");
		}

		if (config_log_dispense.length() == 0) {
			UserPreferenceTerminal
					.putString("SETTINGS_DISPENSE_LOG",
							"http://localhost:9090/i3d/vending/api/dispense_log?");
		}

		if (config_log_progress.length() == 0) {
			UserPreferenceTerminal
					.putString("SETTINGS_PROGRESS_LOG",
							"http://localhost:9090/i3d/vending/api/order_process?");
		}

	}

	/**
	 * Clears the order session so settings open with no order in progress, then replaces this
	 * screen with ActivitySettings.
	 */
	public void onSetting(View v) {
		// *********************************************************
		// Set Setting
		// *********************************************************

		// clean all order session
		UserPreference.removeAllOrderSession();

		startActivity(new Intent(context, ActivitySettings.class));
		finish();

	}

	/**
	 * Uploads only when a network is connected. The order id, keycode and temp JSON are read from
	 * the session store at send time, and failures are only printed.
	 */
	public void _LogToApp(String title, String datas) {
		if (isNetworkAvailable()) {
			try {
				LogToApp.send("i3DVMGKash"
						, title
						, UserPreference.getStringShared("ORDER_ID")
						, UserPreference.getStringShared("ORDER_KEYCODE")
						, datas
						, UserPreference.getStringShared("ORDER_TEMP_ORDER_JSON")
						, "NULL"
				);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
