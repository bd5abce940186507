/*
 * Loads the ordered list of process steps from a remote service, stores it on the application
 * object and forwards to the screen for the first recognised step. onCreate reads the launching
 * intent, logs its extras, shows a loading dialog and calls getProcessData. That method's Retrofit
 * callback parses the JSON reply, sorts the steps from highest to lowest sequence_no and hands the
 * list to I3dsosApp. toProcessActivity then retargets the same intent object, so the extras that
 * launched this screen travel on to PayMethodActivity or OrderActivity. The shared dialog field is
 * dismissed on the success, error and network-failure paths.
 */
package com.zentanor.i3sos.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.zentanor.i3sos.I3dsosApp;
import com.zentanor.i3sos.R;
import com.zentanor.i3sos.payment.PO.Process;
import com.zentanor.i3sos.payment.service.ApiService;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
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
    Handler handler = new Handler();
    /**
     * Holds the launching intent; toProcessActivity later changes its target class and it is
     * started again, so it must be assigned before any response arrives.
     */
    Intent intent;
    Context context = null;
    /**
     * Application-wide holder that receives the sorted step list for later screens.
     */
    I3dsosApp i3dsosApp = null;
    /**
     * The one loading dialog currently shown; replaced by each showLoading call and dismissed by
     * the response callbacks.
     */
    ZLoadingDialog dialog;
    private String clientCode = "";
    /**
     * Retrofit base URL; Retrofit rejects a base URL that does not end in '/'.
     */
    private String domain = "https://service.example/";
    /**
     * Filled by the response callback and never cleared here, so each call appends to what earlier
     * calls added.
     */
    ArrayList<Process> arrayList = new ArrayList<Process>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);

        context = this;

        intent = getIntent();

        clientCode = intent.getStringExtra("clientCode");
        Log.d(LOG_TAG, "clientCode = " + clientCode);

        i3dsosApp = (I3dsosApp) getApplication();

        if(intent != null){
            printIntent(intent);
        }

        // onCreate shows a loading dialog and getProcessData shows another; showLoading dismisses
        // the earlier one before the field is replaced, so only the newest stays open.
        showLoading();

        getProcessData();

    }

    public void showMsgDialog(String title, String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    public void getProcessData(){
        showLoading();
        // Subtracting o1 from o2 sorts in descending order: sequence_no 3 and 1 give 1 - 3 = -2,
        // so the step numbered 3 comes first.
        Comparator<Process> comparator=new Comparator<Process>() {
            @Override
            public int compare(Process o1, Process o2) {
                return (o2.getSequence_no()-o1.getSequence_no());
            }
        };

        // The scalars converter delivers the body as a raw String, which is parsed by hand with
        // org.json below.
        Retrofit retrofit = new Retrofit.Builder() .baseUrl(domain) .addConverterFactory(ScalarsConverterFactory.create()) .build();
        ApiService service = retrofit.create(ApiService.class);
        Call<String> resultCall = service.getProcessData();

        // enqueue runs the request off the main thread; on Android, Retrofit delivers these
        // callbacks on the main thread, so they can touch dialogs directly.
        resultCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String msg = "";
                // body() is null on a non-2xx response, so that case is reported before it is
                // logged or parsed.
                String resultStr = response.body();
                if (resultStr == null) {
                    dialog.dismiss();
                    showMsgDialog(getString(R.string.No_print), "操作流程获取失败！");
                    return;
                }
                Log.e("test", resultStr);

                try {
                    // Expects an object holding an int "ret" and, on success, a "data" array of
                    // step objects.
                    JSONObject resultObj=new JSONObject(resultStr);
                    int ret = resultObj.getInt("ret");
                    // ret of 0 means failure. The loading dialog is dismissed before the early
                    // return.
                    if(ret == 0){
                        msg = "操作流程获取失败！";
                        dialog.dismiss();
                        showMsgDialog(getString(R.string.No_print), msg);
                        return;
                    }else {
                        JSONArray arrData = resultObj.getJSONArray("data");
                        for (int i = 0; i < arrData.length(); i++) {
                            JSONObject jsonObject = arrData.getJSONObject(i);
                            Process process = new Process();
                            process.setId(Integer.parseInt(jsonObject.getString("id")));
                            process.setFmtProcessId(jsonObject.getInt("fmt_process_id"));
                            process.setProcessTypeName(jsonObject.getString("process_type_name"));
                            process.setSequence_no(jsonObject.getInt("sequence_no"));
                            arrayList.add(process);
                        }

                        // Sorting before storing means I3dsosApp and the navigation loop both see
                        // the highest sequence_no first.
                        Collections.sort(arrayList,comparator);
                        i3dsosApp.setProcessArrayList(arrayList);

                        // The first step whose type name is recognised wins. If none matches, no
                        // navigation happens and the dialog is dismissed below, leaving this
                        // screen open.
                        for(Process process: arrayList) {
                            if(toProcessActivity(process.getProcessTypeName())){
                                // Starts the retargeted launch intent, so extras such as
                                // clientCode reach the next activity; finish removes this screen
                                // from the back stack.
                                startActivity(intent);
                                finish();
                                break;
                            } else {
                                continue;
                            }
                        }
                    }
                }catch (JSONException e){
                    Log.i("info", "解决数据异常");
                    showMsgDialog(getString(R.string.print), e.getMessage());
                }
                // Reached after navigation, after a parse error, or when no step matched.
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // The loading dialog is dismissed on network failure.
                dialog.dismiss();
                showMsgDialog(getString(R.string.print), "打印初始化失败，可能无法正常打印");
            }
        });
    }



    /**
     * Changes the target class of the shared intent as a side effect and returns whether a target
     * was set. Matching ignores case and surrounding spaces: " Payment " selects
     * PayMethodActivity, "print" selects OrderActivity, and null or any other name returns false
     * without touching the intent.
     */
    public boolean toProcessActivity(String name){
        boolean falg = true;
        if( name != null && name.trim().toLowerCase().equals("payment") ){
            Log.i("test", "--------------------" + name);
            intent.setClass(context,PayMethodActivity.class);
        }else if( name != null && name.trim().toLowerCase().equals("print") ){
            Log.i("test", "--------------------" + name);
            intent.setClass(context,OrderActivity.class);
        }else {
            falg = false;
        }
        return falg;
    }


    /**
     * Logs every extra for debugging. Bundle.getString returns null for values that are not
     * Strings, so those keys log as "null".
     */
    public void printIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null) {
            Set keys = extras.keySet();
            Iterator iter = keys.iterator();

            while(iter.hasNext()) {
                String key =(String)iter.next();
                String text =extras.getString(key);
                Log.i("Main intent", "Key="+key+", content="+text);
            }
        }
    }


    /**
     * Dismissing any current dialog before creating the new one keeps only one loading dialog
     * open.
     */
    public void showLoading(){
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new ZLoadingDialog(this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)//设置类型
                .setLoadingColor(Color.BLACK)//颜色
                .setHintText("Loading...")
                .setCanceledOnTouchOutside(false)
                .show();
    }

    public  void showLoading(String msg){
        dialog = new ZLoadingDialog(this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)//设置类型
                .setLoadingColor(Color.BLACK)//颜色
                .setHintText(msg)
                .setCanceledOnTouchOutside(false)
                .show();
    }

}
