package com.zentanor.i3sos.index;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentanor.i3sos.R;
import com.zentanor.i3sos.data.DataProcessing;
import com.zentanor.i3sos.data.Helper_Action;
import com.zentanor.i3sos.data.Helper_Module;
import com.zentanor.i3sos.data.Helper_Process;
import com.zentanor.i3sos.data.Helper_SubAction;
import com.zentanor.i3sos.http.HttpRequestData;
import com.zentanor.i3sos.http.HttpRequestUpdateComplete;
import com.zentanor.i3sos.orm.Orders;
import com.zentanor.i3sos.util.SlotAction;
import com.zentanor.i3sos.util.SysMessage;
import com.zentanor.i3sos.UserPreference;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

public class ActivityIndex extends AppCompatActivity {
private String LOG_TAG = "ActivityIndex";

    Context context;

    public UserPreference UserPreference = new UserPreference();
    public SysMessage SysMessage = new SysMessage();
    /**
     * All five are built in onCreate, so nothing may use them before it runs; the four Helper_
     * objects are always closed together, in onBackPressed and in autoCloseSOS.
     */
    DataProcessing dataProcessing = null;
    SlotAction SlotAction = null;
    Helper_Process Helper_Process = null;
    Helper_Action Helper_Action = null;
    Helper_Module Helper_Module = null;
    Helper_SubAction Helper_SubAction = null;

    /**
     * Static, so it holds the dialog of whichever task ran onPreExecute last, and each
     * onPostExecute dismisses that most recent dialog.
     */
    static ProgressDialog progressDialog;

    String currentdate;
    private String domain;

    RelativeLayout layout_completed;

    /**
     * Both tasks write these in doInBackground and read them in onPostExecute; if parsing throws
     * before they are assigned, the values from an earlier run remain, and message is still null
     * on a first run.
     */
    int status;
    String message;

    private Orders orders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);

        // Set Context
        context = this;

        // Network calls are made on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Both UserPreference and SysMessage are initialised with the context here, before
        // onResume reads stored strings or shows any toast.
        UserPreference.init(context);
        SlotAction = new SlotAction(context);

        SysMessage.init(context);

        dataProcessing = new DataProcessing(context);
        Helper_Process = new Helper_Process(context);
        Helper_Action = new Helper_Action(context);
        Helper_Module = new Helper_Module(context);
        Helper_SubAction = new Helper_SubAction(context);

        Date d = new Date();
        // HH is the 0-23 hour field, so a time just after midnight formats as "00:05". This
        // timestamp is taken once in onCreate and reused for every record created
        // afterwards.
        currentdate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(d);

        // Found once here; onResume hides it on every entry and shows it only when the sequence
        // has run past its last step.
        layout_completed = (RelativeLayout) findViewById(R.id.layout_completed);

    }

    public void onResume(){
        super.onResume();

        layout_completed.setVisibility(View.GONE);

        // Within this class ACTIVATE is written only after a fetch returns status 1, so any other
        // value means a first arrival and takes the branch at the bottom.
        String status_device = UserPreference.getStringShared("ACTIVATE");

        if(status_device.equals("ACTIVATE")){
            layout_completed.setVisibility(View.GONE);
            String orderid = UserPreference.getStringShared("MODULE_ORDER_ID");
            if(orderid != null){

                // The labels are refreshed before dispatch, so they show the step that is about to
                // run as the next one.
                setupUI();

                // run the next process in sequence
                int next_sequence_no = Integer.parseInt(UserPreference.getStringShared("MODULE_CURRENT_PROCESS_NO"))+1;
                Log.d(LOG_TAG,"next_sequence_no = "+next_sequence_no);

                Log.d(LOG_TAG,"total process = "+UserPreference.getStringShared("MODULE_TOTAL_PROCESS"));
                // Example: current "2" with total "3" gives 3, which passes, and step 3 runs;
                // current "3" gives 4, which fails and falls to the repeat or completion branch.
                // Both values go through Integer.parseInt, so a non-numeric string throws here.
                if(next_sequence_no <= Integer.parseInt(UserPreference.getStringShared("MODULE_TOTAL_PROCESS"))){

                    String process_name="";
                    String required_action="";
                    String action_list="";
                    String next_process="";

                    // Each row overwrites the four strings, so when several rows share a sequence
                    // number the last row wins; when no row matches, all four stay empty.
                    Cursor z = Helper_Process.getBySequenceNo(String.valueOf(next_sequence_no));
                    z.moveToFirst();
                    while (!z.isAfterLast()) {
                        process_name = Helper_Process.getname(z).toString();
                        required_action = Helper_Process.getrequired_action(z).toString();
                        action_list = Helper_Process.getaction_list(z).toString();
                        next_process = Helper_Process.getnext_process(z).toString();

                        z.moveToNext();
                    }
                    z.close();

                    // A step is dispatched only when its name, required action and action list are
                    // all non-empty; next_process may be empty. When the check fails, nothing runs
                    // and the screen shows only the labels.
                    if( !(process_name.length() <= 0) && !(required_action.length() <= 0) && !(action_list.length() <= 0)) {
                        SlotAction.ToDo(String.valueOf(next_sequence_no),process_name,required_action,action_list,next_process);
                    }

                }else {

                    // The value "1" restarts the cycle by fetching the step data again. Any other
                    // non-empty value, and an empty value, both report completion in the same way.
                    String isRepeat = UserPreference.getStringShared("MODULE_REPEAT");
                    if(isRepeat.length() > 0){
                        if(isRepeat.equals("1") || isRepeat == "1") {
                            // The fetch uses the stored channel and order ids;
                            // MODULE_CURRENT_PROCESS_NO is not reset at this point.
                            ExecuteSOSData ex = new ExecuteSOSData();
                            ex.execute(UserPreference.getStringShared("CHANNEL_ID"), UserPreference.getStringShared("MODULE_ORDER_ID"));
                        }else {

                            layout_completed.setVisibility(View.VISIBLE);

                            Log.d(LOG_TAG,"Process Completed.");

                            // update order status on server
                            String client_id = UserPreference.getStringShared("CLIENT_ID");
                            String channel_id = UserPreference.getStringShared("CHANNEL_ID");
                            String keycode = UserPreference.getStringShared("KEYCODE");
                            String order_id = UserPreference.getStringShared("MODULE_ORDER_ID");

                            // The current step number is sent with the report. ExecuteCompleted
                            // then clears the stored strings and calls DeleteAllData whatever the
                            // reply, and closes the task three seconds later.
                            ExecuteCompleted ex = new ExecuteCompleted();
                            ex.execute(client_id,channel_id,keycode,order_id,UserPreference.getStringShared("MODULE_CURRENT_PROCESS_NO"));

                        }
                    }else {

                        layout_completed.setVisibility(View.VISIBLE);

                        Log.d(LOG_TAG,"Process Completed.");

                        // update order status on server
                        String client_id = UserPreference.getStringShared("CLIENT_ID");
                        String channel_id = UserPreference.getStringShared("CHANNEL_ID");
                        String keycode = UserPreference.getStringShared("KEYCODE");
                        String order_id = UserPreference.getStringShared("MODULE_ORDER_ID");

                        ExecuteCompleted ex = new ExecuteCompleted();
                        ex.execute(client_id,channel_id,keycode,order_id,UserPreference.getStringShared("MODULE_CURRENT_PROCESS_NO"));

                    }
                }

                Intent intent = getIntent();

                // Store order data passed from i3Display
                if(intent.hasExtra("tempOrderJson")){

                    // This block runs on every activated resume whose launch intent still carries
                    // tempOrderJson, so repeated resumes rewrite the same ORDER_* values.
                    String keycode = intent.getStringExtra("keycode");
                    String currency = intent.getStringExtra("currency");
                    String integrationCode = intent.getStringExtra("integrationCode");
                    String clientCode = intent.getStringExtra("clientCode");
                    String subtotal = intent.getStringExtra("subtotal");
                    String grandTotal = intent.getStringExtra("grandTotal");
                    String totalTax = intent.getStringExtra("totalTax");
                    String round = intent.getStringExtra("round");
                    String domain = intent.getStringExtra("domain");
                    String tempOrderJson = intent.getStringExtra("tempOrderJson");

                    UserPreference.putString("ORDER_KEYCODE",keycode);
                    UserPreference.putString("ORDER_CURRENCY",currency);
                    UserPreference.putString("ORDER_INTEGRATION_CODE",integrationCode);
                    UserPreference.putString("ORDER_CLIENT_CODE",clientCode);
                    UserPreference.putString("ORDER_SUB_TOTAL",subtotal);
                    UserPreference.putString("ORDER_GRAND_TOTAL",grandTotal);
                    UserPreference.putString("ORDER_TOTAL_TAX",totalTax);
                    UserPreference.putString("ORDER_ROUND",round);
                    UserPreference.putString("ORDER_DOMAIN",domain);
                    UserPreference.putString("ORDER_TEMP_ORDER_JSON",tempOrderJson);

                }

            }else {
                // The dialog is not cancelable, so OK is the only way out; it clears the order
                // session and finishes every activity in the task.
                AlertDialog.Builder b = new AlertDialog.Builder(context);
                b.setTitle(getString(R.string.login_error));
                b.setMessage("Order ID is NULL.");
                b.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserPreference.removeAllOrderSession();
                        dialog.dismiss();
                        ActivityIndex.this.finishAffinity();
                    }
                });

                b.setCancelable(false);
                b.create().show();
            }

        }else {

            // remove all session
            UserPreference.removeAllOrderSession();

            layout_completed.setVisibility(View.GONE);

            Intent intent = getIntent();
            // get intent data from i3Display

            if(intent.hasExtra("client_id") && intent.hasExtra("order_id")) {

                // String.valueOf turns a missing string extra into the text "null" rather than a
                // null reference, and that text is what gets stored.
                String page_id = String.valueOf(getIntent().getStringExtra("PAGE_ID"));
                String client_id = String.valueOf(getIntent().getStringExtra("client_id"));
                String channel_id = String.valueOf(getIntent().getStringExtra("channel_id"));
                String keycode = String.valueOf(getIntent().getStringExtra("keycode"));
                // The order id is read as a long extra with a default of 0, so an order id sent
                // under another type, or not sent, is stored as "0".
                String order_id = String.valueOf(getIntent().getLongExtra("order_id", Long.parseLong("0")));

                // Every new order starts with step 1 recorded as the current step, before any step
                // data exists locally.
                String curr_process_id = "1";

                Log.d(LOG_TAG, "order_id > " + order_id);

                if(order_id != null){
                    // With no connection the toast is the only result: nothing is stored and no
                    // fetch starts, so the next resume takes this branch again.
                    if(!isNetworkAvailable()) {
                        SysMessage.onToast(getResources().getString(R.string.MSG_NO_INTERNET));
                    }else {
                        UserPreference.putString("PAGE_ID",String.valueOf(page_id));
                        UserPreference.putString("MODULE_ORDER_ID", String.valueOf(order_id));
                        UserPreference.putString("CLIENT_ID", String.valueOf(client_id));
                        UserPreference.putString("CHANNEL_ID", String.valueOf(channel_id));
                        UserPreference.putString("KEYCODE", String.valueOf(keycode));
                        UserPreference.putString("MODULE_CURRENT_PROCESS_NO",String.valueOf(curr_process_id));

                        ExecuteSOSData ex = new ExecuteSOSData();
                        // The task receives the values read back from UserPreference, which are
                        // the strings just stored above.
                        ex.execute(UserPreference.getStringShared("CHANNEL_ID"), UserPreference.getStringShared("MODULE_ORDER_ID"));
                    }

                }else {
                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                    b.setTitle(getString(R.string.login_error));
                    b.setMessage("Order ID is NULL.");
                    b.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ActivityIndex.this.finishAffinity();
                        }
                    });

                    b.setCancelable(false);
                    b.create().show();
                }
            }else {

                Log.d(LOG_TAG,"Intent Data from i3D Null.");
                SysMessage.onToast("Intent Data from i3D Null.");
            }
        }

    }

    /**
     * MODULE_CURRENT_PROCESS_NO is parsed here, so this method may run only once that key holds an
     * integer string. That is the case after a session is stored and before removeAllString is
     * called.
     */
    public void setupUI(){
                // show current session details
                TextView txt_client_id = (TextView) findViewById(R.id.txt_client_id);
                TextView txt_channel_id = (TextView) findViewById(R.id.txt_channel_id);
                TextView txt_keycode = (TextView) findViewById(R.id.txt_keycode);
                TextView txt_module_code = (TextView) findViewById(R.id.txt_module_code);
                TextView txt_module_name = (TextView) findViewById(R.id.txt_module_name);
                TextView txt_module_channel_code = (TextView) findViewById(R.id.txt_module_channel_code);
                TextView txt_module_total_process = (TextView) findViewById(R.id.txt_module_total_process);
                TextView txt_current_order_id = (TextView) findViewById(R.id.txt_current_order_id);
                TextView txt_current_process_no = (TextView) findViewById(R.id.txt_current_process_no);
                TextView txt_current_process_name = (TextView) findViewById(R.id.txt_current_process_name);
                TextView txt_next_process_no = (TextView) findViewById(R.id.txt_next_process_no);
                TextView txt_next_process_name = (TextView) findViewById(R.id.txt_next_process_name);

                txt_client_id.setText(": "+UserPreference.getStringShared("CLIENT_ID"));
                txt_channel_id.setText(": "+UserPreference.getStringShared("CHANNEL_ID"));
                txt_keycode.setText(": "+UserPreference.getStringShared("KEYCODE"));

                txt_module_code.setText(": "+UserPreference.getStringShared("MODULE_CODE"));
                txt_module_name.setText(": "+UserPreference.getStringShared("MODULE_NAME"));
                txt_module_channel_code.setText(": "+UserPreference.getStringShared("MODULE_CHANNEL_CODE"));
                txt_module_total_process.setText(": "+UserPreference.getStringShared("MODULE_TOTAL_PROCESS"));

                txt_current_order_id.setText(": "+UserPreference.getStringShared("MODULE_ORDER_ID"));
                txt_current_process_no.setText(": "+UserPreference.getStringShared("MODULE_CURRENT_PROCESS_NO"));
                txt_current_process_name.setText(": "+getProcessName(UserPreference.getStringShared("MODULE_CURRENT_PROCESS_NO")));

                // MODULE_TOTAL_PROCESS must also hold an integer string. When the next step number
                // is above the total, the view shows "0" and "Completed".
                int estNextProcessID = Integer.parseInt(UserPreference.getStringShared("MODULE_CURRENT_PROCESS_NO"))+1;
                if(estNextProcessID <= Integer.parseInt(UserPreference.getStringShared("MODULE_TOTAL_PROCESS"))){
                    txt_next_process_no.setText(": "+String.valueOf(estNextProcessID));
                    txt_next_process_name.setText(": "+getProcessName(String.valueOf(estNextProcessID)));
                }else {
                    txt_next_process_no.setText(": 0");
                    txt_next_process_name.setText(": Completed");
                }

    }

    /**
     * Returns the name from the last process row matching the sequence number, or an empty string
     * when no row matches. The cursor is always closed before returning.
     */
    public String getProcessName(String no){

        String processname = "";

        Cursor z = Helper_Process.getBySequenceNo(no);
        Log.d(LOG_TAG,"z="+z.getCount());
        z.moveToFirst();
        while (!z.isAfterLast()) {
            processname = Helper_Process.getname(z).toString();

            z.moveToNext();
        }
        z.close();

        return processname;
    }

    /**
     * Relaunches the com.lorrirex.fmt package with the stored session values, status "0" and the
     * error text, then closes this task.
     */
    public void onReturnError(String error) {

        Intent i = getPackageManager().getLaunchIntentForPackage("com.lorrirex.fmt");
        i.putExtra("PAGE_ID",UserPreference.getStringShared("PAGE_ID"));
        i.putExtra("client_id",UserPreference.getStringShared("CLIENT_ID"));
        i.putExtra("channel_id",UserPreference.getStringShared("CHANNEL_ID"));
        i.putExtra("keycode",UserPreference.getStringShared("KEYCODE"));
        i.putExtra("status","0");
        i.putExtra("order_id",UserPreference.getStringShared("MODULE_ORDER_ID"));

        i.putExtra("error",error);

        startActivity(i);
        finishAffinity();
    }

    /**
     * Status "0" calls removeAllString and DeleteAllData before the hand-back, while
     * ExecuteSOSData passes "1", which keeps both. The launch intent targets the calling package
     * by name, and finishAffinity closes this task after starting it.
     */
    public void intentPackage(String page_id,String client_id,String channel_id,String keycode,String status,String order_id){

        if (status.equals("0")){
            UserPreference.removeAllString();
            dataProcessing.DeleteAllData();
        }

        Intent i = getPackageManager().getLaunchIntentForPackage("com.lorrirex.fmt");
        i.putExtra("PAGE_ID",page_id);
        i.putExtra("client_id",client_id);
        i.putExtra("channel_id",channel_id);
        i.putExtra("keycode",keycode);
        i.putExtra("status",status);
        i.putExtra("order_id",order_id);

        startActivity(i);
        finishAffinity();
    }

    /**
     * Cancelling reports the current step number through the same completion call as the end of
     * the sequence. It therefore also wipes the session and closes the task after the delay.
     */
    public  void cancelProcess(){

        Log.d(LOG_TAG,"CANCEL");

        String client_id = UserPreference.getStringShared("CLIENT_ID");
        String channel_id = UserPreference.getStringShared("CHANNEL_ID");
        String keycode = UserPreference.getStringShared("KEYCODE");
        String order_id = UserPreference.getStringShared("MODULE_ORDER_ID");

        ExecuteCompleted ex = new ExecuteCompleted();
        ex.execute(client_id,channel_id,keycode,order_id,UserPreference.getStringShared("MODULE_CURRENT_PROCESS_NO"));

    }

    /**
     * Waits 3000 ms, with 1000 ms ticks that do nothing, so the completed layout stays on screen
     * for three seconds. Only then are the helpers closed, the stored strings removed and the task
     * finished.
     */
    public void autoCloseSOS(){
        new CountDownTimer(3000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {

                //onCloseDB
                Helper_Process.close();
                Helper_Action.close();
                Helper_Module.close();
                Helper_SubAction.close();

                //clear all SharedPreference
                UserPreference.removeAllString();

                finishAffinity();
            }
        }.start();
    }


    /**
     * Check if there is any connectivity
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and the null check counts
        // that case as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Leaving with Back ends the session outright. The helpers are closed and every stored string
     * is removed, so the next launch starts again as a first arrival.
     */
    public void onBackPressed() {
        super.onBackPressed();

        //onCloseDB
        Helper_Process.close();
        Helper_Action.close();
        Helper_Module.close();
        Helper_SubAction.close();

        //clear all SharedPreference
        UserPreference.removeAllString();

        finishAffinity();
    }

    public void onDestory(){
        super.onDestroy();

        //onCloseDB
        Helper_Process.close();
        Helper_Action.close();
        Helper_Module.close();
        Helper_SubAction.close();

        //clear all SharedPreference
        UserPreference.removeAllString();

        finishAffinity();
    }

    // Report completion status to server
    private class ExecuteCompleted extends AsyncTask<String, Void, String> {

        /**
         * Shows a wait dialog on the UI thread before the request starts. It stays until
         * onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(ActivityIndex.this, "", getResources().getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... arg0) {

            String result = null;

            try {

                String client_id = arg0[0];
                String channel_id = arg0[1];
                String keycode = arg0[2];
                String orderid = arg0[3];
                // The five arguments must come in the order client, channel, keycode, order and
                // current step, matching both execute calls.
                String curr_process_id = arg0[4];

                String responbody =  String.valueOf(HttpRequestUpdateComplete.toHttpPostAPI(context , client_id , channel_id ,keycode ,orderid ,curr_process_id));
                Log.d(LOG_TAG,"responbody : "+responbody);

                // Wrapping the body in brackets lets a single JSON object parse as a one-element
                // array, so the loop runs once. For example, {"status":1,"message":"ok"} sets
                // status to 1 and gives a result of "1".
                JSONArray dataJSONArray = new JSONArray("["+responbody+"]");
                if (dataJSONArray.length() > 0) {
                    for (int i = 0; i < dataJSONArray.length(); i++) {

                        status = dataJSONArray.getJSONObject(i).getInt("status");
                        message = dataJSONArray.getJSONObject(i).getString("message").toString();

                    }
                }

                // When anything above throws, this assignment is skipped and null is returned.
                result = String.valueOf(status).toString();

            } catch (Exception e) {
                Log.d(LOG_TAG, String.valueOf(e.getMessage()));
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.d(LOG_TAG,"result: "+result);

            // The cleanup below runs whatever the result, so a failed or unparsable completion
            // report still clears the session and closes the task.
            progressDialog.dismiss();

            //Remove All
            UserPreference.removeAllString();
            dataProcessing.DeleteAllData();

            // close db after all processes complete
            autoCloseSOS();
        }
    }

    // Fetch i3SOS data from server
    private class ExecuteSOSData extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(ActivityIndex.this, "", getResources().getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... arg0) {

            String result = null;
            String i3sos_product="";
            try {

                String channel_code = arg0[0];
                String orderid = arg0[1];

                // The body is expected to be one JSON object. It holds status and message and,
                // when status is 1, the product JSON and a process field that is itself a JSON
                // array in string form.
                String responbody =  String.valueOf(HttpRequestData.toHttpPostAPI(context, channel_code, orderid));
                Log.d(LOG_TAG,"responbody : "+responbody);

                JSONArray dataJSONArray = new JSONArray("["+responbody+"]");
                if (dataJSONArray.length() > 0) {
                    for (int i = 0; i < dataJSONArray.length(); i++) {

                        status = dataJSONArray.getJSONObject(i).getInt("status");
                        message = dataJSONArray.getJSONObject(i).optString("message");

                        // Only status 1 writes anything locally. Any other status leaves the
                        // tables untouched and sends onPostExecute to the error path.
                        if (status==1){
                            String process = dataJSONArray.getJSONObject(i).getString("process");
                            i3sos_product = dataJSONArray.getJSONObject(i).getString("i3sos_product");
                            dataProcessing.CreateContent_i3SOSProduct(currentdate,i3sos_product);

                            // process details
                            JSONArray jsonprocess = new JSONArray(process);

                            // Each process entry carries module, process and action JSON plus a
                            // total. Every entry overwrites MODULE_TOTAL_PROCESS, so the last
                            // entry's total is the one that onResume and setupUI compare against.
                            if (jsonprocess.length() > 0) {
                                for (int a = 0; a < jsonprocess.length(); a++) {

                                    String i3sos_module = jsonprocess.getJSONObject(a).getString("i3sos_module");
                                    String i3sos_process = jsonprocess.getJSONObject(a).getString("i3sos_process");
                                    String i3sos_action = jsonprocess.getJSONObject(a).getString("i3sos_action");
                                    int i3sos_total_process = jsonprocess.getJSONObject(a).getInt("i3sos_total_process");

                                    Log.d(LOG_TAG,"i3sos_module = "+i3sos_module);
                                    Log.d(LOG_TAG,"i3sos_process = "+i3sos_process);
                                    Log.d(LOG_TAG,"i3sos_action = "+i3sos_action);

                                    UserPreference.putString("MODULE_TOTAL_PROCESS",String.valueOf(i3sos_total_process));

                                    dataProcessing.CreateContent_i3SOSModule(currentdate,i3sos_module);
                                    dataProcessing.CreateContent_i3SOSProcess(currentdate,i3sos_process);
                                    dataProcessing.CreateContent_i3SOSAction(currentdate,i3sos_action);

                                }
                            }

                        }

                    }
                }

                // status holds the last value parsed; if the request or parsing threw first, this
                // line is skipped and result stays null.
                result = String.valueOf(status).toString();

            } catch (Exception e) {
                Log.d(LOG_TAG, String.valueOf(e.getMessage()));
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.d(LOG_TAG,"result: "+result);
            progressDialog.dismiss();

            // Comparing with "1".equals also handles a null result from a failed request, which
            // falls through to onReturnError.
            if("1".equals(result)){
                // Once ACTIVATE is set, every later onResume takes the step-sequencing branch
                // instead of fetching again.
                UserPreference.putString("ACTIVATE","ACTIVATE");

                setupUI();

                String module_code = UserPreference.getStringShared("MODULE_CODE");
                String module_channel_code = UserPreference.getStringShared("MODULE_CHANNEL_CODE");

                // A match on either code skips step execution and returns the order with status
                // "1". Because the status is not "0", the stored strings and the DeleteAllData
                // call are left alone.
                if(module_code.equals("M0001") || module_channel_code.equals("0001")) {
                    // hand the order back to i3Display
                    String page_id = UserPreference.getStringShared("PAGE_ID");
                    String client_id = UserPreference.getStringShared("CLIENT_ID");
                    String channel_id = UserPreference.getStringShared("CHANNEL_ID");
                    String keycode = UserPreference.getStringShared("KEYCODE");
                    String order_id = UserPreference.getStringShared("MODULE_ORDER_ID");
                    String order_status = "1";

                    intentPackage(page_id, client_id, channel_id, keycode, String.valueOf(order_status), order_id);
                }else {

                    int current_sequence_no = 1;
                    // Step 1 is dispatched only when the stored total is at least 1. A total of 0
                    // leaves the screen showing the labels with nothing running.
                    if(1 <= Integer.parseInt(UserPreference.getStringShared("MODULE_TOTAL_PROCESS"))){

                        String process_name="";
                        String required_action="";
                        String action_list="";
                        String next_process="";

                        Cursor z = Helper_Process.getBySequenceNo(String.valueOf(current_sequence_no));
                        z.moveToFirst();
                        while (!z.isAfterLast()) {
                            process_name = Helper_Process.getname(z).toString();
                            required_action = Helper_Process.getrequired_action(z).toString();
                            action_list = Helper_Process.getaction_list(z).toString();
                            next_process = Helper_Process.getnext_process(z).toString();

                            z.moveToNext();
                        }
                        z.close();

                        // The same dispatch rule as in onResume applies here: step 1 runs only
                        // when its name, required action and action list are all non-empty.
                        if( !(process_name.length() <= 0) && !(required_action.length() <= 0) && !(action_list.length() <= 0)) {

                            ActivityIndex.this.SlotAction.ToDo(String.valueOf(current_sequence_no),process_name,required_action,action_list,next_process);
                        }

                    }

                }

            }else {
                //error return
                onReturnError(message);
            }
        }
    }
}
