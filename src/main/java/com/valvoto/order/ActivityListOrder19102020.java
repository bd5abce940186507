/*
 * Shows an order summary for an order passed in by intent, saves the order's fields as a session
 * in UserPreference, and lets the user pick a payment route or cancel. onResume clears the old
 * session, reads the extras, formats the totals and stores them. It then either jumps straight to
 * the vending-machine screen when PROCESS is DISPENSE, or draws the order rows, binds the buttons
 * and starts a 30-second timer. Cancelling or the timer running out goes through UpdateProgress,
 * which posts a cancel status in an AsyncTask when online and then calls toIntent. toIntent clears
 * the session and either just closes or relaunches the package named by RETURN_PACKAGE. context is
 * set in onResume and is used by the network check, row inflation and the background post.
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

public class ActivityListOrder19102020 extends Activity{
	/**
	 * All session reads and writes go through this instance; it is initialised with init(this) in
	 * onResume before any use.
	 */
	public UserPreference UserPreference = new UserPreference();
	private String LOG_TAG = "LISTORDER";
	Context context;
	Button btn_paywave, btn_cancel;
	
	/**
	 * Starts empty so toIntent takes the close-only branch unless a calling package was passed
	 * with the PROCESS extras.
	 */
	String RETURN_PACKAGE = "";
	String RETURN_CALLBACK;
	String PROCESS;
	String DATA;
	String DISPENSE_STATUS;
	
	/**
	 * Sent with the order id as the status and process id arguments of HttpRequestProgress.post
	 * when the order is cancelled or times out.
	 */
	private String CURRENT_STATUS_CANCEL_PAYMENT = "2";
	private String CURRENT_PROCESS_ID = "23";
	CountDownTimer intervalTimer;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_order); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// permitAll stops StrictMode from penalising network or disk work done on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	public void onDestroy(){
		// Stops the pending timer so its onFinish cannot run UpdateProgress after the activity is
		// gone.
		if(intervalTimer != null){
			intervalTimer.cancel();
		}
		super.onDestroy();
	}
	
	public void onResume(){
		super.onResume();
		// Set here rather than in onCreate, so code that needs context only works once onResume
		// has run.
		context = this;

		UserPreference.init(this);
		// Runs before any putString below, so this order's values are written after the clear.
		UserPreference.removeAllOrderSession();
		
		btn_paywave = (Button)findViewById(R.id.btn_paywave);
		btn_cancel = (Button)findViewById(R.id.btn_cancel);

		TextView txt_payment_method_fnb = (TextView)findViewById(R.id.txt_payment_method_fnb);
		TextView txt_payment_method_xox = (TextView)findViewById(R.id.txt_payment_method_xox);
		
		Intent intent = getIntent();
		if(intent.hasExtra("order_id")){
			intent.getStringExtra("client_id");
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
			
			//Create Cannonical Order Array
			String tempOrderJson;
			// Each total is parsed and reformatted to two decimals, for example "12.5" becomes
			// "12.50" and "3" becomes "3.00". A missing or non-numeric extra throws here and is
			// not caught.
			Double gt=Double.parseDouble(grandTotal);
			grandTotal =  String.format("%.2f", gt);
			Double st=Double.parseDouble(subtotal);
			subtotal =  String.format("%.2f", st);
			Double tt=Double.parseDouble(totalTax);
			totalTax =  String.format("%.2f", tt);
			
			// A fixed one-item JSON array that does not depend on the extras. It is both rendered
			// by initViewOrderList and stored under ORDER_TEMP_ORDER_JSON.
			tempOrderJson="[{\"attribute_detail_id\":\"\",\"attribute_detail_name\":\"\",\"topup_phone_no\":\"0100000000\",\"topup_email\":\"customer@shop.example\",\"attribute_detail_price\":\"\",\"attribute_id\":\"\",\"attribute_name\":\"\",\"category_id\":\"2\",\"command\":\"A1\",\"id\":61,\"product_fullname\":\"7-UP (320ml)\",\"product_id\":\"31\",\"product_name\":\"XOX\",\"product_price\":\"2.00\",\"product_qty\":\"1\",\"tax_code\":\"N-T\",\"tax_percent\":\"0\",\"total_price\":\"2.00\",\"updated\":1}]";
			UserPreference.putString("ORDER_ID", order_id);
			UserPreference.putString("ORDER_KEYCODE", keycode);
			UserPreference.putString("ORDER_CURRENCY", currency);
			UserPreference.putString("ORDER_INTEGRATION_CODE", integrationCode);
			UserPreference.putString("ORDER_CLIENT_CODE", clientCode);
			UserPreference.putString("ORDER_SUB_TOTAL", subtotal);
			UserPreference.putString("ORDER_GRAND_TOTAL", grandTotal);
			UserPreference.putString("ORDER_TOTAL_TAX", totalTax);
			UserPreference.putString("ORDER_ROUND", round);
			UserPreference.putString("ORDER_DOMAIN", domain);
			UserPreference.putString("ORDER_TEMP_ORDER_JSON", tempOrderJson);
			Log.d(LOG_TAG, "tempOrderJson = "+tempOrderJson);
			
			//Another Service
			if(intent.hasExtra("PROCESS")){ 
				// These extras come from a calling app. They are kept in fields for toIntent to
				// send back and are also saved to preferences.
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
				
				Log.d(LOG_TAG, "RETURN_PACKAGE = "+RETURN_PACKAGE);
				Log.d(LOG_TAG, "RETURN_CALLBACK = "+RETURN_CALLBACK);
				Log.d(LOG_TAG, "PROCESS = "+PROCESS);
				Log.d(LOG_TAG, "DATA = "+DATA);
				Log.d(LOG_TAG, "DISPENSE_STATUS = "+DISPENSE_STATUS);
				
				// By default the xox payment text is shown. It switches back to the fnb text only
				// when PROCESS is empty.
				txt_payment_method_xox.setVisibility(View.VISIBLE);
				txt_payment_method_fnb.setVisibility(View.GONE);
				
				// DISPENSE returns early, so no rows, button handlers or timer are set up on this
				// screen.
				if(PROCESS=="DISPENSE" || PROCESS.equals("DISPENSE")){
					Log.d(LOG_TAG, "Move To Process DISPENSE");
					//send to VM Service & Dispenses
					ReadyToDispenses();
					return;
				}
				
				// An empty PROCESS is handled like an intent with no PROCESS extra at all.
				if(PROCESS.length()==0){
					txt_payment_method_xox.setVisibility(View.GONE);
					txt_payment_method_fnb.setVisibility(View.VISIBLE);
				}
			}
			else {
				txt_payment_method_xox.setVisibility(View.GONE);
				txt_payment_method_fnb.setVisibility(View.VISIBLE);
			}
			
			initViewOrderList(tempOrderJson);
			
			//Create Order Selected (TextView)
			TextView txt_subtotal = (TextView)findViewById(R.id.txt_subtotal);
			TextView txt_tax = (TextView)findViewById(R.id.txt_tax);
			TextView txt_rounding = (TextView)findViewById(R.id.txt_rounding);
			TextView txt_total = (TextView)findViewById(R.id.txt_total);

			Button btn_payment = (Button)findViewById(R.id.btn_payment);
			Button btn_ewallet = (Button)findViewById(R.id.btn_ewallet);
			
			// The three formatted totals are never empty here. round is the raw extra and is shown
			// as passed.
			if(grandTotal.length()>0){
				txt_total.setText("RM "+grandTotal);
			}
			if(round.length()>0){
				txt_rounding.setText("RM "+round);
			}
			if(totalTax.length()>0){
				txt_tax.setText("RM "+totalTax);
			}
			if(subtotal.length()>0){
				txt_subtotal.setText("RM "+subtotal);
			}
			
			// Each payment button follows the same pattern: it checks the network, opens its
			// payment screen and finishes this one. When offline it only shows a toast and the
			// order stays open.
			btn_payment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isNetworkAvailable()){
						Intent to = new Intent(context,ActivityPayment.class);
						overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
						startActivity(to);
						finish();
					}
					else{
						Toast.makeText(context,getResources().getString(R.string.MSG_NO_INTERNET),Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			btn_ewallet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isNetworkAvailable()){
						Intent to = new Intent(context,ActivityGkasheWallet.class);
						overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
						startActivity(to);
						finish();
					}
					else{
						Toast.makeText(context,getResources().getString(R.string.MSG_NO_INTERNET),Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			btn_paywave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isNetworkAvailable()){
						Intent to = new Intent(context,ActivityUSB.class);
						overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
						startActivity(to);
						finish();
					}
					else{
						Toast.makeText(context,getResources().getString(R.string.MSG_NO_INTERNET),Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Posts the cancel right away. The screen closes only after the post
					// completes, when toIntent calls finish.
					UpdateProgress();
				}
			});
			
			// A new 30-second timer starts on every onResume that carries order_id, replacing
			// any earlier one.
			timerOnDestroy();
		}
		else{
			// Without order_id nothing is bound and no timer starts, so the screen stays inert.
			Log.d(LOG_TAG, "Error!, Authentication and Authorization.");
		}
	}
	
	/**
	 * Renders one row per array element. removeAllViews runs first so repeated onResume calls do
	 * not stack duplicate rows. A JSON or number error stops the loop and is logged, but rows
	 * already added stay on screen.
	 */
	public void initViewOrderList(String raw){
		LinearLayout layout_order_list = (LinearLayout) findViewById(R.id.layout_order_list);
		layout_order_list.removeAllViews();
		try{
			JSONArray json = new JSONArray(raw);

			if(json.length()>0){
				for (int i=0; i<json.length(); i++){
					LinearLayout ly = (LinearLayout)View.inflate(context, R.layout.row_order_list, null);
					TextView txt_product = (TextView)ly.findViewById(R.id.txt_product);
					TextView txt_quantity = (TextView)ly.findViewById(R.id.txt_quantity);
					TextView txt_price = (TextView)ly.findViewById(R.id.txt_price);
					
					String product = json.getJSONObject(i).getString("product_fullname");
					String quantity = json.getJSONObject(i).getString("product_qty");
					String price = json.getJSONObject(i).getString("product_price");
					String category_id = json.getJSONObject(i).getString("category_id");
					
					// An item with category_id "1" sets RECEIPT_SIM_CARD_XOX to "1". Nothing here
					// resets it, apart from whatever removeAllOrderSession clears.
					if(category_id=="1" || category_id.equals("1")){
						UserPreference.putString("RECEIPT_SIM_CARD_XOX", "1");
					}
					
					// Shows the price with two decimals, for example "2" becomes "RM 2.00".
					Double pp=Double.parseDouble(price);
					price =  String.format("%.2f", pp);
					
					txt_product.setText(product);
					Log.d(LOG_TAG, "PRODUCT NAME = "+product);
					txt_quantity.setText(quantity);
					txt_price.setText("RM "+price);
					
					layout_order_list.addView(ly);
				}
			}
		}
		catch (Exception e) {
			Log.d(LOG_TAG, e.getMessage());
		}
	}

	public boolean isNetworkAvailable() {
		// Uses context, so it must not run before onResume has assigned it.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo(); 
	    // Checks that an active network exists and is connected.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * Both paths end in toIntent("[]"). When offline, the server post is skipped and the caller is
	 * returned to directly.
	 */
	public void UpdateProgress(){
		String order_id = UserPreference.getStringShared("ORDER_ID");
		if(isNetworkAvailable()){
			ExecuteUpdateProgress ex = new ExecuteUpdateProgress();
			ex.execute(order_id,CURRENT_STATUS_CANCEL_PAYMENT,CURRENT_PROCESS_ID);
		}
		else{
			toIntent("[]");
		}
	}
	
	public void timerOnDestroy(){
		long mili = 30000;
		// Fires UpdateProgress once after 30000 ms, unless cancelled when the activity is
		// destroyed or replaced by a newer timer.
		if(intervalTimer != null){
			intervalTimer.cancel();
		}
		// The tick interval is 1000 ms, but onTick does nothing; only onFinish acts.
		intervalTimer = new CountDownTimer(mili, 1000) {
			public void onTick(long millisUntilFinished) {
			}
			public void onFinish() {
				UpdateProgress();
			}
		};
		intervalTimer.start();
	}
	
	public void ReadyToDispenses(){
		// Starts the vending-machine screen and finishes this one, so back navigation does not
		// return to the summary.
		Intent to = new Intent(context,ActivityVMachine.class);
		startActivity(to);
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
		finish();
	}
	
	public void onBackPressed(){
		super.onBackPressed();
	}

	public void onPause(){
		super.onPause();
	}
	
	/**
	 * Takes its arguments in the order order_id, status, process id, matching the execute call in
	 * UpdateProgress.
	 */
	private class ExecuteUpdateProgress extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			try {
				String order_id = arg0[0];
				String curr_status = arg0[1];
				String curr_process_id = arg0[2];
				// Any exception is logged and leaves result null.
				result = HttpRequestProgress.post(context, order_id,curr_status,curr_process_id);
			} 
			catch (Exception e) {
				Log.d(LOG_TAG, e.getMessage());
			}
			return result;
		}  
	 	@Override
	 	protected void onPostExecute(String result) {
		 	super.onPostExecute(result);
		 	// Runs on the UI thread and ignores result, so toIntent runs whether the post
		 	// succeeded or failed.
		 	toIntent("[]");
		}
	}
	
	public void toIntent(String data){
		// A null or empty RETURN_PACKAGE means there is no caller to hand back to, so the session
		// is cleared and the screen closes.
		if(RETURN_PACKAGE==null || RETURN_PACKAGE.equals("")){
			UserPreference.removeAllOrderSession();
			finish();
		}
		else{
			//Get Last Created Data "Cancel" From Another Service
			String orderid = UserPreference.getStringShared("ORDER_ID");
			UserPreference.removeAllOrderSession();
			Intent intent = getPackageManager().getLaunchIntentForPackage(RETURN_PACKAGE);
			// When the package has no launch intent, the session is already cleared and the
			// screen just closes.
			if (intent != null) {
			    // The caller's launch intent carries back the original RETURN_PACKAGE,
			    // RETURN_CALLBACK, PROCESS and DISPENSE_STATUS, plus the given data as DATA.
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    intent.putExtra("order_id", orderid);
			    intent.putExtra("RETURN_PACKAGE", RETURN_PACKAGE);
			    intent.putExtra("RETURN_CALLBACK", RETURN_CALLBACK);
			    intent.putExtra("PROCESS",PROCESS);
			    intent.putExtra("DATA",data);
			    intent.putExtra("DISPENSE_STATUS",DISPENSE_STATUS);
			    startActivity(intent);
			    finish();
			}
			else {
			    finish();
			}
		}
	}
}
