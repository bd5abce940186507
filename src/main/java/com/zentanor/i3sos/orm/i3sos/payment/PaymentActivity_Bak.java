/*
 * Activity that shows a payment screen, fetches a WeChat payment QR code over HTTP, and listens
 * for order notices over a WebSocket. On the WeChat path, showLoading runs first, then doWXpay
 * starts an asynchronous Retrofit call. Its callback either draws the returned code_url as a QR
 * image through showQrcode or opens an error dialog, and both outcomes dismiss the shared loading
 * dialog. On the other path, a connectivity receiver opens the socket, sends an init message
 * carrying order_id, and toasts the messages for that order. The socket reconnects on close until
 * onDestroy sets isReleased, and the isClosed and isReleased flags are shared by the receiver, the
 * socket handler and onDestroy.
 */
package com.zentanor.i3sos.orm.i3sos.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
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
import com.zentanor.i3sos.orm.i3sos.payment.service.ApiService;
import com.zentanor.i3sos.orm.i3sos.payment.utils.ZXingUtils;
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
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class PaymentActivity_Bak extends AppCompatActivity {
    private static final String TAG = PaymentActivity_Bak.class.getSimpleName();


    View view_qrcode;
    View view_pay;
    ImageView imgQrcode;
    TextView qrcode_info;
    Button alipay;
    Button wxpay;
    Button done;
    //定义网络连接
    BroadcastReceiver connectionReceiver;
    /**
     * Starts true so that the first connectivity broadcast can open a socket; onOpen clears it and
     * onClose sets it again, and the receiver only calls webSocketConnect while it is true.
     */
    private boolean isClosed = true;//是否关闭
    /**
     * Set only in onDestroy; onClose checks it to stop reconnecting once the activity is being
     * torn down.
     */
    private boolean isReleased = false;
    private WebSocketConnection webSocketConnection;
    private String websocketHost = "ws://192.168.9.141:8001";
    /**
     * The same id goes into the init message sent on open and is used to filter incoming payloads,
     * so only notices for this order are shown.
     */
    private String order_id = "144";//order_id

    ZLoadingDialog dialog;
    /**
     * Static, so every instance of this activity shares one default options object.
     */
    private static WebSocketOptions options = new WebSocketOptions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        view_pay = findViewById(R.id.view_pay);
        done = (Button) findViewById(R.id.bt_toPay);

        view_qrcode = findViewById(R.id.show_qrcode);
        imgQrcode = (ImageView) findViewById(R.id.img_qrCode);
        qrcode_info = (TextView) findViewById(R.id.qrcode_info);

        // This only registers the connectivity receiver; the socket itself is opened later, from
        // the receiver's onReceive.
        alipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initConnectionReceiver();
            }
        });
        wxpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showLoading must run before doWXpay, because the response callback and
                // showQrcode dismiss the dialog field that showLoading creates.
                showLoading();
                doWXpay();
            }
        });
        // Returns to the payment view by swapping visibility back: the pay view is shown and the
        // QR view is hidden.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view_pay.setVisibility(View.VISIBLE);
                view_qrcode.setVisibility(View.GONE);
            }
        });
    }

    public void doWXpay() {

        // A fresh Retrofit instance is built on every call; the scalars converter hands the body
        // over as a raw String, which is then parsed by hand as JSON below.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://payment.example")
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        ApiService service = retrofit.create(ApiService.class);
        String order_id = "144";
        String keycode = "XXXX-XXXX-XXXX-XXXX";
        String method = "wechat";
        // The action and domain query values are sent empty for this request.
        Call<String> resultCall = service.getWxQrcode(keycode, method, order_id, "", "");
        // enqueue returns at once, and on Android Retrofit delivers these callbacks on the main
        // thread, which lets them update views and show dialogs directly.
        resultCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String resultStr = response.body();
                // Retrofit leaves the body null for non-2xx responses; showMsgDialog also hides
                // the loading dialog before returning.
                if (resultStr == null) {
                    showMsgDialog(getString(R.string.pay_error), "pay fail!");
                    return;
                }
                Log.i("json", resultStr);
                try {

                    JSONObject resultObj = new JSONObject(resultStr);
                    // With ret equal to 1, msg is an error string; otherwise msg is an object. For
                    // example,
                    // {"ret":0,"msg":{"result_code":"SUCCESS","return_code":"SUCCESS","code_url":"..."}}
                    // reaches showQrcode.
                    if (resultObj.getInt("ret") == 1) {
                        String msg = resultObj.getString("msg");
                        showMsgDialog(getString(R.string.pay_error), msg);
                        return;
                    } else {
                        JSONObject msgObj = resultObj.getJSONObject("msg");
                        // Both result_code and return_code must be SUCCESS; if either differs, a
                        // generic failure dialog is shown, and a missing key throws into the catch
                        // below.
                        if (msgObj.getString("result_code").equals("SUCCESS") && msgObj.getString("return_code").equals("SUCCESS")) {
                            String code_url = msgObj.getString("code_url");
                            showQrcode(code_url);
                        } else {
                            showMsgDialog(getString(R.string.pay_error), "pay fail!");
                        }
                    }
                } catch (JSONException e) {

                    Log.i("info", "解决数据异常");
                    showMsgDialog(getString(R.string.json_error), e.getMessage());
                }
                // Reached after the QR path and after a JSON error; the early-return paths skip
                // this line, but their showMsgDialog call has already hidden the loading dialog.
                dialog.dismiss();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

                // A transport failure is only logged and the loading dialog dismissed, so the user
                // sees no error message.
                t.printStackTrace();
                Log.i("test", String.valueOf(t.getMessage()));
                dialog.dismiss();
            }
        });
        // The caption is set as soon as the request is queued, before any response arrives.
        qrcode_info.setText("微信扫码支付");
    }

    /**
     * Hides the loading dialog first so it does not stay on top of the message, and the dialog can
     * only be closed with its OK button because it is not cancelable.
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
            }
        });
        b.setCancelable(false);
        AlertDialog a = b.create();
        a.show();
    }

    public void hideLoading() {
        dialog.dismiss();
    }

    /**
     * Each call builds a new dialog and replaces the field, so the dismiss calls elsewhere act
     * only on the most recently shown one.
     */
    public void showLoading() {
        dialog = new ZLoadingDialog(this);
        dialog.setLoadingBuilder(Z_TYPE.CIRCLE)//设置类型
                .setLoadingColor(0xFF000000)//颜色
                .setHintText("Loading...")
                .setCanceledOnTouchOutside(false)
                .show();
    }

    /**
     * The value is URL-decoded as UTF-8, and the raw string is kept if decoding throws; it is then
     * rendered as a 500 by 500 bitmap before the view switches to the QR screen.
     */
    public void showQrcode(String msg) {

        Log.i("msg", msg);
        try {
            msg = URLDecoder.decode(msg, "UTF-8");
        } catch (Exception e) {

        }
        Bitmap bitmap = ZXingUtils.createQRImage(msg, 500, 500);
        imgQrcode.setImageBitmap(bitmap);
        view_pay.setVisibility(View.GONE);
        view_qrcode.setVisibility(View.VISIBLE);

        dialog.dismiss();
    }

    //    网络监听
    public void initConnectionReceiver() {
        //创建广播接收者对象
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When a usable network is active, any existing socket is disconnected, and a new
                // connection is started only while isClosed is true; otherwise a toast reports the
                // disconnect.
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isAvailable()) {
                    if (webSocketConnection != null) {
                        webSocketConnection.disconnect();
                    }
                    if (isClosed) {
                        webSocketConnect();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "网络已断开，请重新连接", Toast.LENGTH_SHORT).show();
                }
            }
        };

        //创建意图过滤器
        IntentFilter intentFilter = new IntentFilter();
        //添加动作，监听网络
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        //注册广播接收者
        registerReceiver(connectionReceiver, intentFilter);
    }

    //建立websocket连接
    public void webSocketConnect() {
        // Every call creates a new connection object and replaces the field, so sendMsg and
        // onDestroy always act on the latest one.
        webSocketConnection = new WebSocketConnection();
        try {

            webSocketConnection.connect(websocketHost, new WebSocketHandler() {
                @Override
                public void onOpen() {
                    Log.d("socket", "open  连接服务器成功！");
                    isClosed = false;
                    try {
                        // With the default order the message sent is
                        // {"action":"init","order_id":"144"}.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("action", "init");
                        jsonObject.put("order_id", order_id);
                        Log.d(TAG, jsonObject.toString());
                        sendMsg(jsonObject.toString());
                    } catch (JSONException e) {
                        Toast.makeText(getApplicationContext(), "json error:" + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onTextMessage(String payload) {
                    Log.d(TAG, "payload = " + payload);
                    try {
                        JSONObject payloadObj = new JSONObject(payload);
                        // A missing key makes getString or getInt throw, which is caught below.
                        // For example, {"order_id":"144","msg":"paid","status":1} toasts "paid",
                        // while other order ids are ignored.
                        String orderId = payloadObj.getString("order_id");
                        String msg = payloadObj.getString("msg");
                        int status = payloadObj.getInt("status");
                        if (order_id.equals(orderId)) {
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "onTextMessage error:" + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onClose(int code, String reason) {
                    isClosed = true;
                    Log.d(TAG, "code = " + code + " reason = " + reason);
                    if (isReleased) {
                        return;
                    }
                    // The switch has only a default branch, so every close code leads to an
                    // immediate reconnect unless the activity has been released.
                    switch (code) {
                        default:
                            webSocketConnect();
                            break;
                    }
                }
            }, options);
        } catch (WebSocketException e) {
            // A failed connect attempt is logged and retried at once by calling this method again.
            Log.e("异常=", e.getMessage());
            webSocketConnect();
        }

    }

    /**
     * Null or empty strings, and calls made before any connection exists, are dropped without
     * error.
     */
    public void sendMsg(String s) {
        Log.d(TAG, "sendMsg = " + s);
        if (!TextUtils.isEmpty(s)) {
            if (webSocketConnection != null) {
                webSocketConnection.sendTextMessage(s);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before disconnecting, so an onClose triggered by this disconnect returns early
        // instead of reconnecting.
        isReleased = true;
        if (webSocketConnection != null) {
            webSocketConnection.disconnect();
        }
        // The receiver is unregistered only if the pay button created it.
        if (connectionReceiver != null) {
            //取消注册广播接收者
            unregisterReceiver(connectionReceiver);
        }
    }


}
