/*
 * Shows an order summary for an order passed in through launch extras, saves the order fields in
 * UserPreference for the payment screens that follow, and lets the user pick one of three payment
 * screens or cancel. onResume reads the extras, stores them, builds the item rows through
 * initViewOrderList, wires the buttons and starts a 30-second timer. Cancelling, by button or by
 * the timer running out, goes through UpdateProgress, which posts a status update in the
 * background when a network is present and then calls toIntent. toIntent either closes the screen
 * or relaunches the calling package with the order id and the stored return fields. onPause
 * cancels the timer, so a pending timeout does not fire once the screen is left.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentanor.i3sos.R;
import com.valvoto.ewallet.ActivityGkasheWallet;
import com.valvoto.r2.ActivityPayment;
import com.valvoto.usb.ActivityUSB;
import com.valvoto.vm.ActivityVMachine;

import org.json.JSONArray;

import utils.HttpRequestProgress;
import utils.UserPreference;

public class ActivityListOrderbc extends Activity{

	/**
	 * Set in onResume and used by the click handlers, isNetworkAvailable and the background task,
	 * so all of those depend on onResume having run first.
	 */
	Context context ;

	public UserPreference UserPreference = new UserPreference();
	Button btn_paywave,btn_cancel;
	CountDownTimer cnt;
	private String LOG_TAG = "LISTORDER";
	/**
	 * Return fields copied from the launch intent when it carries a PROCESS extra; toIntent reads
	 * them on cancel. RETURN_PACKAGE starts empty, so toIntent takes the default close path when
	 * no PROCESS extra arrived.
	 */
	String  RETURN_PACKAGE = "",
			RETURN_CALLBACK,
			PROCESS,
			DATA,
			DISPENSE_STATUS;
	/**
	 * Status and process id that UpdateProgress sends as the second and third arguments of the
	 * background post.
	 */
	private String CURRENT_STATUS_CANCEL_PAYMENT = "2",
		CURRENT_PROCESS_ID = "23";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_order);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Permits every operation on the main thread, including disk and network access, so
		// StrictMode does not flag them.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

	}


	@Override
	public void onDestroy() {

		super.onDestroy();

	}

	@Override
	public void onResume(){
		super.onResume();

		context = this;
		UserPreference.init(this);
		// Clears order data left from an earlier session before the new extras are stored. This
		// runs on every resume, so returning to the screen wipes and rewrites the values.
		UserPreference.removeAllOrderSession();

		btn_paywave =  (Button) findViewById(R.id.btn_paywave);
		btn_cancel =  (Button) findViewById(R.id.btn_cancel);
		TextView txt_payment_method_fnb = (TextView) findViewById(R.id.txt_payment_method_fnb),
				txt_payment_method_xox = (TextView) findViewById(R.id.txt_payment_method_xox);

		Intent intent = getIntent();

		// The screen is filled in only when an order_id extra is present; otherwise it just logs,
		// and the layout and buttons stay unwired.
		if (intent.hasExtra("order_id")) {

			String client_id = intent.getStringExtra("client_id");
			String order_id = intent.getStringExtra("order_id");
			String keycode = intent.getStringExtra("keycode");
			String currency = intent.getStringExtra("currency");
			String integrationCode = intent.getStringExtra("integrationCode");
			String clientCode = intent.getStringExtra("clientCode");
			String subtotal = intent.getStringExtra("subtotal");
			String grandTotal = intent.getStringExtra("grandTotal");
			String totalTax = intent.getStringExtra("totalTax");
			String round = intent.getStringExtra("round");
			String domain = intent.getStringExtra("domain");

			// With a format string
			Double nmb = Double.parseDouble(grandTotal);
			// Each amount is parsed and reformatted to two decimals with the default locale, for
			// example "12.5" becomes "12.50". A missing or non-numeric extra throws
			// NumberFormatException here.
			String s = String.format("%.2f", nmb);
			grandTotal = s;

			// With a format string
			Double nmb1 = Double.parseDouble(subtotal);
			String s1 = String.format("%.2f", nmb1);
			subtotal = s1;

			// With a format string
			Double nmb2 = Double.parseDouble(totalTax);
			String s2 = String.format("%.2f", nmb2);
			totalTax = s2;

			// The item list that is shown and stored is this fixed single-item JSON array, not
			// data taken from the intent.
			String tempOrderJson =  "[{\"attribute_detail_id\":\"\",\"attribute_detail_name\":\"\",\"topup_phone_no\":\"0123456789\",\"topup_email\":\"buyer@shop.example\",\"attribute_detail_price\":\"\",\"attribute_id\":\"\",\"attribute_name\":\"\",\"category_id\":\"2\",\"command\":\"A1\",\"id\":61,\"product_fullname\":\"7-UP (320ml)\",\"product_id\":\"31\",\"product_name\":\"XOX\",\"product_price\":\"2.00\",\"product_qty\":\"1\",\"tax_code\":\"N-T\",\"tax_percent\":\"0\",\"total_price\":\"2.00\",\"updated\":1}]" ;

			// Saved under these keys for the later screens; UpdateProgress and toIntent read
			// ORDER_ID back.
			UserPreference.putString("ORDER_ID", order_id);
			UserPreference.putString("ORDER_KEYCODE", keycode);
			UserPreference.putString("ORDER_CURRENCY", currency);
			UserPreference.putString("ORDER_INTEGRATION_CODE",integrationCode);
			UserPreference.putString("ORDER_CLIENT_CODE",clientCode);
			UserPreference.putString("ORDER_SUB_TOTAL",subtotal);
			UserPreference.putString("ORDER_GRAND_TOTAL",grandTotal);
			UserPreference.putString("ORDER_TOTAL_TAX",totalTax);
			UserPreference.putString("ORDER_ROUND",round);
			UserPreference.putString("ORDER_DOMAIN",domain);
			UserPreference.putString("ORDER_TEMP_ORDER_JSON",tempOrderJson);

			Log.d(LOG_TAG, "tempOrderJson = " + tempOrderJson);


			// Xox integration from thirdparty method API get here

			if(intent.hasExtra("PROCESS")) {

				// Kept both in fields, for toIntent, and in preferences, for the next screens.
				RETURN_PACKAGE = intent.getStringExtra("RETURN_PACKAGE");

				RETURN_CALLBACK = intent.getStringExtra("RETURN_CALLBACK");

				PROCESS = intent.getStringExtra("PROCESS");

				DATA = intent.getStringExtra("DATA");

				DISPENSE_STATUS = intent.getStringExtra("DISPENSE_STATUS");


				UserPreference.putString("RETURN_PACKAGE", RETURN_PACKAGE);
				UserPreference.putString("RETURN_CALLBACK", RETURN_CALLBACK);
				UserPreference.putString("PROCESS", PROCESS);
				UserPreference.putString("DATA", DATA);
				UserPreference.putString("DISPENSE_STATUS", DISPENSE_STATUS);


				Log.d(LOG_TAG, "RETURN_PACKAGE = " + RETURN_PACKAGE);
				Log.d(LOG_TAG, "RETURN_CALLBACK = " + RETURN_CALLBACK);
				Log.d(LOG_TAG, "PROCESS = " + PROCESS);
				Log.d(LOG_TAG, "DATA = " + DATA);
				Log.d(LOG_TAG, "DISPENSE_STATUS = " + DISPENSE_STATUS);


				txt_payment_method_xox.setVisibility(View.VISIBLE);
				txt_payment_method_fnb.setVisibility(View.GONE);

				// A DISPENSE process skips payment and opens the vending screen, which finishes
				// this activity. The code below still runs on the finishing activity.
				if (PROCESS == "DISPENSE" || PROCESS.equals("DISPENSE")) {

					/* go to dispense process. */
					Log.d(LOG_TAG, "Move To Process DISPENSE");
					ReadyToDispenses();

				}

				// An empty PROCESS switches back to the default payment-method label, the same as
				// when no PROCESS extra is present.
				if (PROCESS.length() == 0) {

					txt_payment_method_xox.setVisibility(View.GONE);
					txt_payment_method_fnb.setVisibility(View.VISIBLE);
				}

			}else{
				txt_payment_method_xox.setVisibility(View.GONE);
				txt_payment_method_fnb.setVisibility(View.VISIBLE);
			}


			// Rows are built before the totals are shown; initViewOrderList may also set
			// RECEIPT_SIM_CARD_XOX in preferences.
			initViewOrderList(tempOrderJson);

			TextView txt_subtotal= (TextView) findViewById(R.id.txt_subtotal),
			txt_tax =(TextView) findViewById(R.id.txt_tax),
			txt_rounding = (TextView) findViewById(R.id.txt_rounding),
			txt_total = (TextView) findViewById(R.id.txt_total);


			Button btn_payment = (Button) findViewById(R.id.btn_payment) ,
			btn_ewallet = (Button) findViewById(R.id.btn_ewallet) ;

			// An empty value leaves the layout's default text. The three formatted amounts are
			// always non-empty here, so only round can be left unset.
			if (grandTotal.length()>0){
				txt_total.setText("RM "+grandTotal);
			}
			if (round.length()>0){
				txt_rounding.setText("RM "+round);
			}
			if (totalTax.length()>0){
				txt_tax.setText("RM "+totalTax);
			}
			if (subtotal.length()>0){
				txt_subtotal.setText("RM "+subtotal);
			}




			// Each payment button needs a network. It opens its screen and finishes this one, so
			// Back does not return here; without a network it shows a toast and stays on this
			// screen.
			btn_payment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (isNetworkAvailable()) {

						Intent to = new Intent(context, ActivityPayment.class);

						overridePendingTransition(R.anim.slide_out_left,R.anim.slide_in_right);
						startActivity(to);
						finish();

					} else {
						Toast.makeText(context, getResources().getString(R.string.MSG_NO_INTERNET), Toast.LENGTH_SHORT).show();
					}


				}
			});


			btn_ewallet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (isNetworkAvailable()) {

						Intent to = new Intent(context, ActivityGkasheWallet.class);

						overridePendingTransition(R.anim.slide_out_left,R.anim.slide_in_right);
						startActivity(to);
						finish();

					} else {
						Toast.makeText(context, getResources().getString(R.string.MSG_NO_INTERNET), Toast.LENGTH_SHORT).show();
					}


				}
			});

			btn_paywave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if (isNetworkAvailable()) {

						Intent to = new Intent(context, ActivityUSB.class);

						overridePendingTransition(R.anim.slide_out_left,R.anim.slide_in_right);
						startActivity(to);
						finish();

					} else {
						Toast.makeText(context, getResources().getString(R.string.MSG_NO_INTERNET), Toast.LENGTH_SHORT).show();
					}


				}
			});


			// Cancel posts the cancel status through UpdateProgress and then leaves through
			// toIntent.
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					UpdateProgress();
				}
			});


			// Starts the 30-second timeout. A new timer is created on each resume, and onPause
			// cancels the current one.
			timerOnDestroy();


		} else {

			Log.d(LOG_TAG, "Error!, Authentication and Authorization.");

		}


	}



	/**
	 * Fills layout_order_list with one inflated row for each element of the JSON array, showing
	 * the name, the quantity and the price formatted to two decimals with an "RM " prefix.
	 * Existing rows are removed first, so repeated resumes do not duplicate them.
	 */
	public void initViewOrderList(String data){

		LinearLayout layout_order_list =(LinearLayout) findViewById(R.id.layout_order_list);

		layout_order_list.removeAllViews();


		try {


			JSONArray json = new JSONArray(data);
			if (json.length()>0){




				for (int iOL=0;iOL<json.length();iOL++){

					LinearLayout ly = (LinearLayout) View.inflate(context,R.layout.row_order_list,null);
					TextView txt_product = (TextView) ly.findViewById(R.id.txt_product),
								txt_quantity = (TextView) ly.findViewById(R.id.txt_quantity),
								txt_price = (TextView) ly.findViewById(R.id.txt_price);

					String product = json.getJSONObject(iOL).getString("product_fullname"),
							quantity = json.getJSONObject(iOL).getString("product_qty"),
							price = json.getJSONObject(iOL).getString("product_price"),
							category_id = json.getJSONObject(iOL).getString("category_id");

							// Category "1" marks the order in preferences with
							// RECEIPT_SIM_CARD_XOX set to "1"; nothing in this method resets it
							// for other categories.
							if(category_id == "1" || category_id.equals("1")){

								UserPreference.putString("RECEIPT_SIM_CARD_XOX","1");
							}

					// With a format string
					Double nmb = Double.parseDouble(price);
					String s = String.format("%.2f", nmb);
					price = s;

					txt_product.setText(product);
					Log.d(LOG_TAG,"PRODUCT NAME = " + product);
					txt_quantity.setText(quantity);
					txt_price.setText("RM "+price);

					layout_order_list.addView(ly);
				}

			}
		} catch (Exception e) {
			// A parse failure stops adding rows at that element and leaves the earlier rows in
			// place; only the message is logged.
			Log.d(LOG_TAG,e.getMessage());
		}




	}

	/**
	 * Returns true whenever the system reports an active network, without checking its connected
	 * state or whether a server can be reached.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		boolean isAvailable = (activeNetworkInfo != null);
		return isAvailable;
	}


	/**
	 * Without a network the post is skipped and toIntent runs at once with an empty JSON array.
	 * With a network, toIntent runs after the post finishes, whatever its result.
	 */
	public void  UpdateProgress(){

		String order_id = UserPreference.getStringShared("ORDER_ID");

		if (isNetworkAvailable()) {

			ExecuteUpdateProgress ex = new ExecuteUpdateProgress();
			ex.execute(order_id,CURRENT_STATUS_CANCEL_PAYMENT,CURRENT_PROCESS_ID);

		} else {

			toIntent("[]");

		}


	}

	/**
	 * One-shot 30-second countdown with a one-second tick that does nothing; when it finishes it
	 * takes the same cancel path as the cancel button.
	 */
	public void timerOnDestroy() {
		long mili = 30000;
		cnt = new CountDownTimer(mili, 1000)

		{
			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {


				UpdateProgress();

			}

		}.start();
	}


	/**
	 * Opens the vending machine screen, then finishes this one.
	 */
	public void ReadyToDispenses(){


			Intent to = new Intent(context,ActivityVMachine.class);
			startActivity(to);
			overridePendingTransition(R.anim.right_in, R.anim.right_out);
			finish();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (cnt != null) {
			cnt.cancel();
		}
	}


	/**
	 * On the default path, when no return package is set, it clears the order session and closes.
	 * Otherwise it reads the order id before clearing the session, because clearing removes it,
	 * then launches the return package with the order id, the saved return fields and data. If
	 * that package has no launch intent, nothing is started and this screen stays open.
	 */
	public void toIntent(String data){

		if(RETURN_PACKAGE==null||RETURN_PACKAGE.equals("")){

			//Called by Gkashe Device or Vending Device.. <Default state>
			UserPreference.removeAllOrderSession();
			finish();

		}else{



			// Called by other side (exp = Ordering third party)

			String orderid = UserPreference.getStringShared("ORDER_ID");

			//Remove data preference when gone...to intent.
			UserPreference.removeAllOrderSession();


			//go to third party
			Intent intent = getPackageManager().getLaunchIntentForPackage(RETURN_PACKAGE);
			if(intent!=null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("order_id",orderid);
				intent.putExtra("RETURN_PACKAGE",RETURN_PACKAGE);
				intent.putExtra("RETURN_CALLBACK",RETURN_CALLBACK);
				intent.putExtra("PROCESS",PROCESS);
				// DATA carries the argument passed in, which is "[]" from both callers shown,
				// replacing the DATA extra received at launch.
				intent.putExtra("DATA",data);
				intent.putExtra("DISPENSE_STATUS",DISPENSE_STATUS);
				startActivity(intent);
				finish();
			}

		}
	}

	/**
	 * Runs HttpRequestProgress.post off the main thread with the order id, status and process id,
	 * in that order. Exceptions are only logged and leave the result null.
	 */
	private class ExecuteUpdateProgress extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... args) {

			String result = null;
			try {

				String order_id = args[0];
				String curr_status = args[1];
				String curr_process_id = args[2];

				result = HttpRequestProgress.post(context,order_id,curr_status,curr_process_id);

			} catch (Exception e) {

				Log.d(LOG_TAG, e.getMessage());

			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			// The post result is ignored, so the screen leaves the same way on success or failure.
			toIntent("[]");

		}

	}



}
