/*
 * Declares the Retrofit endpoints the payment module calls, each resolved against the base URL of
 * the Retrofit instance that creates it. Most methods return Call<String>, so with the scalars
 * converter the caller receives raw text and parses it itself; getWeather instead needs a
 * converter that can build POWeather. One payment endpoint serves both QR code and scan payment,
 * told apart by the query parameters sent.
 */
package com.zentanor.i3sos.payment.service;

import com.zentanor.i3sos.payment.PO.POWeather;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 定义与服务器交互的所有接口
 */

public interface ApiService {

    // 获取订单具体信息
    @Headers({"Content-Type: application/json","Accept: application/json"})//需要添加头
    @POST("order.php")
    Call<String> getOrderInfo(@Query("memberID") String memberID, @Query("flagNum") String flagNum, @Body RequestBody body);

    //获取打印配置
    @GET("printer_option.php")
    Call<String> getPrinterConfig();
    //获取支付方式
    @GET("payment_method.php")
    Call<String> getPaymentMethod();

    /**
     * Without a leading slash this path is resolved relative to the base URL's path, while the
     * weather path's leading slash resolves from the host root.
     */
    @GET ("api/v1/fmt/process/list")
    Call<String> getProcessData();

    // 测试从服务器输出json格式数据
    @GET("/telematics/v3/weather")
    Call<POWeather> getWeather(@Query("location")String location, @Query("output")String output, @Query("ak")String ak);

    //微信扫码支付
    @POST("payment.php")
    Call<String> getWxQrcode(@Query("keycode")String keycode,
                            @Query("method") String method,
                            @Query("order_id")String order_id,
                            @Query("action")String action,
                            @Query("domain")String domain);

    /**
     * Uses the same endpoint as getWxQrcode and adds an auth_code query parameter.
     */
    @POST("payment.php")
    Call<String> getScanPay(@Query("keycode")String keycode,
                             @Query("method") String method,
                             @Query("order_id")String order_id,
                             @Query("action")String action,
                             @Query("domain")String domain,
                             @Query("auth_code")String auth_code);

    // Posts the paid order with its client and key codes
    @Headers({"Content-Type: application/json","Accept: application/json"})
    @POST("order/update")
    Call<String> updateOrder(@Query("clientCode") String clientCode, @Query("keyCode") String keyCode, @Body RequestBody body);
}
