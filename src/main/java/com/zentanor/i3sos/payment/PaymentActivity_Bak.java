/*
 * Drives a payment screen that switches between a payment view and a QR code view. The WeChat
 * button shows a loading dialog and asks a payment endpoint for a QR code URL through Retrofit; on
 * a successful reply the URL is decoded, drawn as a bitmap, and the QR view replaces the payment
 * view. The Alipay button registers a connectivity receiver that opens a WebSocket when a network
 * is available; once open it sends an init message for the order and then toasts status messages
 * for that order. The isClosed and isDestroyed flags, shared by the socket callbacks, the receiver
 * and onDestroy, decide whether a new connection is made.
 */
package com.zentanor.i3sos.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentanor.i3sos.R;
import com.zentanor.i3sos.payment.service.ApiService;
import com.zentanor.i3sos.payment.utils.ZXingUtils;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;
import de.tavendo.autobahn.WebSocketOptions;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class PaymentActivity_Bak extends AppCompatActivity {
    private static final String TAG = PaymentActivity_Bak.class.getSimpleName();
    BroadcastReceiver connectionReceiver;
    /**
     * Starts true so the first available-network broadcast opens a connection; onOpen sets it
     * false and onClose sets it back to true.
     */
    private boolean isClosed = true;
    /**
     * Set only in onDestroy, and checked by onClose so that a closed socket stops reconnecting
     * once the activity is gone.
     */
    private boolean isDestroyed = false;
    /**
     * Static, so every instance passes the same default options object to connect.
     */
    private static WebSocketOptions options = new WebSocketOptions();
    private WebSocketConnection webSocketConnection;
    private String websocketHost = "ws://192.168.9.141:8001";
    /**
     * Incoming socket messages are compared against this field, while doWXpay and onOpen use their
     * own literal "144" instead of reading it.
     */
    private String order_id = "144";

    Button alipay;
    Button wxpay;

    View view_pay;
    Button done;   //支付结束

    View view_qrcode;
    ImageView imgQrcode;
    /**
     * Replaced by each showLoading call, so the response handlers dismiss whichever dialog was
     * created most recently.
     */
    ZLoadingDialog dialog;
    TextView qrcode_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        view_pay = findViewById(R.id.view_pay);
        done = (Button) findViewById(R.id.bt_toPay);

        view_qrcode = findViewById(R.id.show_qrcode);
        imgQrcode =  (ImageView) findViewById(R.id.img_qrCode);

        qrcode_info = (TextView) findViewById(R.id.qrcode_info);

        //alipay
        alipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CONNECTIVITY_ACTION is a sticky broadcast, so registering normally delivers the
                // current network state at once, and that delivery is what starts the WebSocket
                // connection.
                initConnectionReceiver();

            }
        });

        //weixinpay
        wxpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showLoading must run before doWXpay, because both Retrofit callbacks dismiss the
                // dialog field that it creates.
                showLoading();
                doWXpay();

            }
        });
        //done
        done.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Switches back to the payment view only; the pending
                                        // request and any open socket are left as they are.
                                        view_pay.setVisibility(View.VISIBLE);
                                        view_qrcode.setVisibility(View.GONE);
                                    }
                                }

        );

    }


    // 微信扫码支付函数定义
    public void doWXpay(){
        // A new Retrofit client is built on every call, and the scalars converter hands back the
        // raw body as a String, which is parsed by hand with org.json.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://payments.example")
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        ApiService service=retrofit.create(ApiService.class);
        // 请求参数
        String order_id ="144";
        String keycode = "YOUR_KEYCODE";
        String method = "wechat";
        // action and domain are empty strings rather than null, so they are still sent as query
        // parameters with empty values.
        Call<String> resultCall=service.getWxQrcode(keycode,method,order_id,"","");
        // enqueue returns at once; on Android, Retrofit runs these callbacks on the main thread,
        // which is why they can touch views and dialogs directly.
        resultCall.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                //成功
                String resultStr = response.body();
                // Retrofit leaves body() null for non-2xx responses, so in that case the HTTP
                // status code is shown instead of an empty reply.
                if (resultStr == null) {
                    showMsgDialog(getString(R.string.pay_error), "HTTP " + response.code());
                    return;
                }
                Log.i("json", resultStr);

                try{
                    JSONObject resultObj = new JSONObject(resultStr);
                    // A ret of 1 means an error whose msg is a string; any other value means msg
                    // is an object. A missing ret makes getInt throw, and the catch below handles
                    // it.
                    if (resultObj.getInt("ret") == 1){
                        String msg = resultObj.getString("msg");
                        showMsgDialog(getString(R.string.pay_error),msg);
                        // This return skips the dismiss at the end of the method, but
                        // showMsgDialog has already hidden the loading dialog.
                        return;
                    }else {
                        JSONObject msgObj = resultObj.getJSONObject("msg");
                        // The QR code is shown only when both result_code and return_code equal
                        // "SUCCESS"; if either key is missing, getString throws into the catch.
                        if (msgObj.getString("result_code").equals("SUCCESS") && msgObj.getString("return_code").equals("SUCCESS") ){
                            String code_url = msgObj.getString("code_url");
                            showQrcode(code_url);  //显示二维码
                        }else {
                            showMsgDialog(getString(R.string.pay_error),"pay fail!"); //支付失败
                        }
                    }
                }catch (JSONException e) {
                    Log.i("info", "解决数据异常");  //写在日志
                    showMsgDialog(getString(R.string.json_error),e.getMessage());
                }
                // Reached on every path except ret == 1, including the success path, where
                // showQrcode has already dismissed the same dialog.
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                //失败
                t.printStackTrace();
                Log.i("test", t.getMessage());
                // A network failure only clears the loading dialog; no message dialog is shown to
                // the user.
                dialog.dismiss();
            }
        });
        // Set as soon as the request is queued, before any response arrives.
        qrcode_info.setText("微信扫码支付");  // 当前页面要显示的
    }


    //显示支付失败等信息
    public void showMsgDialog(String title,String msg){
        // Hides the loading overlay first so the alert is not shown beneath it; this needs
        // showLoading to have run at least once.
        hideLoading();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Not cancelable, so only the OK button closes the alert.
        builder.setCancelable(false);
        builder.create().show();
    }

    //隐藏loading效果
    public void hideLoading(){
        dialog.dismiss();
    }
    // 显示Loading效果
    public void showLoading() {
        dialog = new  ZLoadingDialog(this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)
                .setLoadingColor(Color.BLACK)
                .setHintText("Loading...")
                .setCanceledOnTouchOutside(false)
                .show();
    }

    public void showQrcode(String msg){
        Log.i("msg",msg);
        try{
            // code_url may come URL-encoded; if decoding throws, msg keeps its original value,
            // because it is reassigned only when decoding succeeds.
            msg = URLDecoder.decode(msg,"UTF-8");
        }catch (Exception e){
        }
        // The QR code is drawn as a 500 by 500 pixel bitmap.
        Bitmap bitmap = ZXingUtils.createQRImage(msg,500,500);
        imgQrcode.setImageBitmap(bitmap);
        view_pay.setVisibility(View.GONE);
        view_qrcode.setVisibility(View.VISIBLE);
        dialog.dismiss();
    }


    /**
     * 初始化网络改变的广播接收者
     */
    public void initConnectionReceiver() {
        // Unregistering the previous receiver keeps repeated Alipay clicks from stacking several
        // receivers.
        if (connectionReceiver != null) {
            unregisterReceiver(connectionReceiver);
        }
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 网络改变的时候就会触发
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isAvailable()) {
                    // Every network change with an available network disconnects the current
                    // socket, but a new connect is started here only while isClosed is true,
                    // meaning no onOpen has run since the last onClose.
                    if(webSocketConnection != null) {
                        webSocketConnection.disconnect();
                    }
                    if(isClosed) {
                        webSocketConnect();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "网络已断开，请重新连接", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // 注册接收器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionReceiver, intentFilter);
    }

    public void webSocketConnect() {
        // Each attempt creates a new connection object and overwrites the field, so sendMsg and
        // onDestroy always act on the latest one.
        webSocketConnection = new WebSocketConnection();
        try {
            webSocketConnection.connect(websocketHost, new WebSocketHandler() {

                @Override
                public void onOpen() {
                    Log.d("socket","open  连接服务器成功！");
                    isClosed = false;
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("action", "init");
                        // The init message tells the server which order this client is following;
                        // only after it is sent do status pushes carry meaning.
                        jsonObject.put("order_id", "144");
                        Log.d(TAG, jsonObject.toString());
                        sendMsg(jsonObject.toString());
                    }catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), "json error:"+e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onTextMessage(String payload) {
                    Log.d(TAG,"payload = "+payload);
                    try {
                        JSONObject payloadObj = new JSONObject(payload);
                        String orderId = payloadObj.getString("order_id");
                        String msg = payloadObj.getString("msg");
                        // status is read only to require that it is present; a missing key throws
                        // and is reported by the toast in the catch.
                        payloadObj.getInt("status");
                        // Messages about other orders are parsed but ignored; only an order_id
                        // equal to the field shows a toast.
                        if(order_id.equals(orderId)){
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "onTextMessage error:"+e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void onClose(int code, String reason) {
                    isClosed = true;
                    Log.d(TAG,"code = "+code+" reason = "+reason);
                    // Only a default branch exists, so every close code leads to an immediate
                    // reconnect unless the activity is destroyed.
                    switch (code) {
                        default:
                            if (!isDestroyed) {
                                webSocketConnect();
                            }
                    }
                }
            }, options);

        } catch (WebSocketException e) {
            Log.e("异常=",e.getMessage());
            // A failed connect retries at once by calling this method again, with no delay and no
            // retry count.
            webSocketConnect();
        }
    }

    public void sendMsg(String message) {
        Log.d(TAG,"sendMsg = "+message);
        // A null or empty message, or a call made before any connection exists, is dropped without
        // notice.
        if(!TextUtils.isEmpty(message)&&webSocketConnection!=null){
            webSocketConnection.sendTextMessage(message);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is set before the disconnect so that any onClose that follows sees it and does
        // not reconnect.
        isDestroyed = true;
        if (webSocketConnection != null) {
            webSocketConnection.disconnect();
        }
        if (connectionReceiver != null) {
            // A receiver exists only if the Alipay button was clicked, hence the null check before
            // unregistering.
            unregisterReceiver(connectionReceiver);
        }
    }
}
