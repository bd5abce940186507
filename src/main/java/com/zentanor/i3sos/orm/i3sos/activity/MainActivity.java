/*
 * Loads the process steps from the server at start-up and forwards to the screen for the first
 * step it recognizes. onCreate shows a loading dialog and calls getProcessData. That method
 * fetches a raw JSON string through Retrofit and turns each entry of its data array into a
 * Process. It sorts the steps by sequence number from high to low and hands the list to the
 * application object. The first process whose type name is payment or print picks the target class
 * for this activity's own launch intent, which is then started with all its original extras, and
 * this activity finishes. Failures show a message dialog and close the loading dialog instead.
 */
package com.zentanor.i3sos.orm.i3sos.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.zentanor.i3sos.R;
import com.zentanor.i3sos.orm.i3sos.I3dsosApp;
import com.zentanor.i3sos.orm.i3sos.payment.PO.Process;
import com.zentanor.i3sos.orm.i3sos.payment.service.ApiService;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class MainActivity extends AppCompatActivity {
    private String LOG_TAG = "MainActivity";
    /**
     * The loading dialog now on screen. The response callbacks dismiss whatever dialog this field
     * holds when they run.
     */
    ZLoadingDialog dialog;
    Handler handler = new Handler();
    Context context = null;
    I3dsosApp i3dsosApp = null;
    Intent intent;
    private String clientCode = "";
    /**
     * Retrofit base URL for ApiService. Retrofit requires it to end with a slash, and the
     * service's relative path is resolved against it.
     */
    private String domain = "https://i3sos.example/";
    /**
     * getProcessData appends parsed processes to this list without clearing it first.
     */
    ArrayList<Process> arrayList = new ArrayList<Process>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
        context = this;
        // The launch intent is kept because toProcessActivity later retargets this same intent, so
        // the next screen receives clientCode and every other extra passed here.
        intent = getIntent();
        clientCode = intent.getStringExtra("clientCode");
        Log.d(LOG_TAG, "clientCode = " + clientCode);
        i3dsosApp = (I3dsosApp) getApplication();
        if (intent != null) {
            printIntent(intent);
        }
        showLoading();
        // The loading dialog stays up until the response is handled. getProcessData also calls
        // showLoading, which dismisses the first dialog before showing its own.
        getProcessData();
    }

    public void showMsgDialog(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    public void getProcessData() {
        showLoading();
        Comparator<Process> comparator = new Comparator<Process>() {
            public int compare(Process o1, Process o2) {
                // Subtracting o1 from o2 orders by sequence number from high to low, so sequence
                // numbers 1, 3, 2 come out as 3, 2, 1.
                return o2.getSequence_no() - o1.getSequence_no();
            }
        };

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(domain)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        ApiService service = retrofit.create(ApiService.class);
        Call<String> resultCall = service.getProcessData();
        // enqueue runs the request on a background thread. On Android, Retrofit delivers
        // onResponse and onFailure on the main thread, so the callbacks can touch dialogs and
        // start activities directly.
        resultCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // body() is null for non-2xx responses as well as for empty ones. The scalars
                // converter yields the raw text, which is parsed here by hand.
                String resultStr = response.body();
                if (resultStr == null) {
                    dialog.dismiss();
                    showMsgDialog(getString(R.string.No_print), "操作流程获取失败！");
                    return;
                }
                Log.e("test", resultStr);
                try {
                    JSONObject resultObj = new JSONObject(resultStr);
                    int ret = resultObj.getInt("ret");
                    // A ret value of 0 means the server refused the request. The user sees a
                    // dialog and the loading dialog is closed.
                    if (ret == 0) {
                        String msg = "操作流程获取失败！";
                        showMsgDialog(getString(R.string.No_print), msg);
                        dialog.dismiss();
                        return;
                    } else {
                        JSONArray arrData = resultObj.getJSONArray("data");
                        for (int i = 0; i < arrData.length(); i++) {
                            JSONObject jsonObject = arrData.getJSONObject(i);
                            Process process = new Process();
                            // getString also returns a number as text, so id is read the same way
                            // whether the server sends it as a number or as a numeric string.
                            process.setId(Integer.parseInt(jsonObject.getString("id")));
                            process.setFmtProcessId(jsonObject.getInt("fmt_process_id"));
                            process.setProcessTypeName(jsonObject.getString("process_type_name"));
                            process.setSequence_no(jsonObject.getInt("sequence_no"));
                            arrayList.add(process);
                        }
                        // Sorting before the loop means the process with the highest sequence
                        // number is checked first.
                        Collections.sort(arrayList, comparator);
                        i3dsosApp.setProcessArrayList(arrayList);
                        for (Process process : arrayList) {
                            // Only the first process with a recognized type is used. If none
                            // matches, this activity stays open after the loading dialog closes.
                            if (toProcessActivity(process.getProcessTypeName())) {
                                // Starting the retargeted launch intent and then finishing takes
                                // this loading screen off the back stack.
                                startActivity(intent);
                                finish();
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.i("info", "解决数据异常");
                    showMsgDialog(getString(R.string.print), e.getMessage());
                }
                // Reached on success and after a JSON error; when ret is 0 the dialog is
                // dismissed above.
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A network failure shows a message and dismisses the loading dialog.
                showMsgDialog(getString(R.string.print), "打印初始化失败，可能无法正常打印");
                dialog.dismiss();
            }
        });
    }

    /**
     * The name is trimmed and lowercased before matching, so " Payment " counts as payment. It
     * returns true and sets the target class of the shared intent only for payment or print. For
     * null or any other name it returns false and leaves the intent unchanged.
     */
    public boolean toProcessActivity(String name) {
        boolean result = true;
        if ((name != null) && (name.trim().toLowerCase().equals("payment"))) {
            Log.i("test", "--------------------" + name);
            intent.setClass(context, PayMethodActivity.class);
        } else if ((name != null) && (name.trim().toLowerCase().equals("print"))) {
            Log.i("test", "--------------------" + name);
            intent.setClass(context, OrderActivity.class);
        } else {
            result = false;
        }
        return result;
    }


    /**
     * Logs every extra for debugging. Bundle.getString returns null for extras that are not
     * strings, so those extras show as null in the log.
     */
    public void printIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                Log.i("Main intent", "Key=" + key + ", content=" + bundle.getString(key));
            }
        }
    }

    /**
     * Each call dismisses any earlier dialog held in the field, then makes a new dialog and
     * stores it there.
     */
    public void showLoading() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new ZLoadingDialog(this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)
                .setLoadingColor(Color.BLACK)
                .setHintText("Loading...")
                .setCanceledOnTouchOutside(false)
                .show();
    }

    /**
     * Shows a dialog with the given hint text and stores it in the same field. Unlike the
     * no-argument form, it does not dismiss a dialog already held there.
     */
    public void showLoading(String msg) {
        dialog = new ZLoadingDialog(this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)
                .setLoadingColor(Color.BLACK)
                .setHintText(msg)
                .setCanceledOnTouchOutside(false)
                .show();
    }
}
