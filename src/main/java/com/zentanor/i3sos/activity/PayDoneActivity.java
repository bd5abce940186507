/*
 * Shows the outcome of a payment. When the incoming err_code is 1, it looks up the cached order by
 * its id in the application's orderMap, prints the ticket and uploads the order text to the
 * ordering server. Any other code shows an error dialog that closes the screen. The upload runs
 * asynchronously through Retrofit with a scalars converter, so the reply arrives as a raw string
 * that is parsed as JSON. The dialog field is shared by showLoading and hideLoading, and
 * showMsgDialog hides it first so the alert is not left under a spinner.
 */
package com.zentanor.i3sos.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zentanor.i3sos.I3dsosApp;
import com.zentanor.i3sos.R;
import com.zentanor.i3sos.payment.service.ApiService;
import com.zentanor.i3sos.util.PrinterObj;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class PayDoneActivity extends Activity {
    Intent intent;

    String order_id = "",nick_name;
    int err_code = 0;
    double before_balance,after_balance;
    int before_score,after_score;
    ZLoadingDialog dialog;
    private PrinterObj printerObj;

    /** 远程服务器地址 **/
    private String i3sosDomain            = "https://ordering.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_done);

        intent = this.getIntent();

        order_id = intent.getStringExtra("order_id");
        // A missing extra defaults to 0, which takes the error branch; only exactly 1 is treated
        // as a paid order.
        err_code = intent.getIntExtra("err_code",0);
        before_balance = intent.getDoubleExtra("before_balance",0);
        after_balance = intent.getDoubleExtra("after_balance",0);
        before_score = intent.getIntExtra("before_score",0);
        after_score = intent.getIntExtra("after_score",0);
        nick_name = intent.getStringExtra("nick_name");

        TextView order = findViewById(R.id.order);
        TextView printer = findViewById(R.id.printer);

        Button btnClose = findViewById(R.id.close);

        String strOrder = "";
        String strPrinter = "";
        String clientCode = "";
        String keyCode = "";

        if (err_code==1){
            printerObj = new PrinterObj(this);
            printerObj.getFTDriverService();
            I3dsosApp i3app = (I3dsosApp) getApplication();
            // 订单数据
            ArrayList arrOrder = i3app.orderMap.get(order_id);

            // The cached entry is read by position: index 0 is the order text, 1 the printer text,
            // 2 the client code and 3 the key code, all cast to String.
            strOrder = (String) arrOrder.get(0);
            strPrinter = (String) arrOrder.get(1);
            clientCode = (String) arrOrder.get(2);
            keyCode = (String) arrOrder.get(3);

            order.setText(strOrder);
            printer.setText(strPrinter);
            // The same strOrder that is printed is then sent as the request body with a JSON media
            // type.
            printerObj.printTick(strOrder);
            updateOrder(clientCode,keyCode,strOrder);

            // This replaces the order text set a few lines above, so the screen ends up showing
            // the success message.
            order.setText("支付成功！");
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exit();
                }
            });

        }else{
            // In this branch the close button gets no listener; the dialog's OK button is what
            // finishes the activity.
            showMsgDialog("error",getString(R.string.not_menoy));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void exit() {
        this.finish();
        // Ends the whole app process, not only this screen.
        System.exit(0);
    }

    public void updateOrder(String clientCode, String keyCode, String orderJson){
        // 显示加载框
        showLoading();

        // A new Retrofit instance is built on each call; the scalars converter hands the body back
        // as a plain String.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(i3sosDomain)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        ApiService service = retrofit.create(ApiService.class);
        RequestBody bodyOrder = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), orderJson);
        // 异步提交订单
        Call<String> resultCall = service.updateOrder(clientCode, keyCode, bodyOrder);
        resultCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Retrofit gives a null body for a non-2xx reply; parsing it then throws and lands
                // in the generic order_error dialog.
                String resultStr = response.body();
                JSONObject jsonObjectUploadOrder = new JSONObject();
                try {
                    jsonObjectUploadOrder = new JSONObject(resultStr);
                    // The server reply must carry ret; 1 means accepted, and any other value shows
                    // the server's msg text. A missing ret or msg throws JSONException.
                    int ret = jsonObjectUploadOrder.getInt("ret");
                    if (ret == 1) {
                        // 成功
                        toastShow(getString(R.string.pay_success));
                    } else {
                        showMsgDialog("error", jsonObjectUploadOrder.getString("msg"));
                    }
                }
                catch (JSONException e) {
                    showMsgDialog("error", getString(R.string.order_error));
                }
                catch (Exception e) {
                    showMsgDialog("error", getString(R.string.order_error));
                }
                finally {
                    hideLoading();
                }
            }
            @Override
            public void onFailure(Call<String> call, Throwable t){
                // On a network or transport failure, the exception text becomes the dialog title.
                showMsgDialog(t.toString(), "下单失败，请重试！");
                hideLoading();
            }
        });
    }

    private void toastShow(String msg) {
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK, which dismisses it and finishes
     * the activity.
     */
    public void showMsgDialog(String title, String msg) {
        hideLoading();
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(title);
        b.setMessage(msg);
        b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        b.setCancelable(false);
        b.create().show();
    }

    public void showLoading(){
        // Each call creates a new dialog and overwrites the field, so hideLoading can dismiss only
        // the most recent one.
        dialog = new ZLoadingDialog(PayDoneActivity.this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)//设置类型
                .setLoadingColor(Color.BLACK)//颜色
                .setHintText("Loading...")
                .setCanceledOnTouchOutside(false)
                .show();
    }

    public void showLoading(String msg){
        dialog = new ZLoadingDialog(PayDoneActivity.this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)//设置类型
                .setLoadingColor(Color.BLACK)//颜色
                .setHintText(msg)
                .setCanceledOnTouchOutside(false)
                .show();
    }

    /**
     * The null check covers calls made before any loading dialog exists, such as showMsgDialog
     * from the error branch in onCreate.
     */
    public void hideLoading(){
        if (dialog!=null) {
            dialog.dismiss();
        }
    }

}
