/*
 * Retrofit declarations for the payment backend; relative paths resolve against the base URL of
 * whichever Retrofit instance builds the proxy. Calls returning String need a scalars converter
 * and leave JSON parsing to the caller, while getWeather needs a converter that can build
 * POWeather.
 */
package com.zentanor.i3sos.orm.i3sos.payment.service;

import com.zentanor.i3sos.orm.i3sos.payment.PO.POWeather;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {
    @POST("payment.php")
    Call<String> getWxQrcode(@Query("keycode") String keycode,
                             @Query("method") String method,
                             @Query("order_id") String order_id,
                             @Query("action") String action,
                             @Query("domain") String domain);

    /**
     * The leading slash makes this path absolute, so it replaces any path part of the base URL and
     * keeps only the host.
     */
    @GET("/telematics/v3/weather")
    Call<POWeather> getWeather(@Query("location") String location,
                               @Query("output") String output,
                               @Query("ak") String ak);

//    Get order info
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("order.php")
    Call<String>getOrderInfo(@Query("memberID") String memberID,@Query("flagNum") String flagNum,
                             @Body RequestBody body);

    @GET("payment_method.php")
    Call<String> getPaymentMethod();

    @GET("printer_option.php")
    Call<String> getPrinterConfig();

    @GET("api/v1/fmt/process/list")
    Call<String> getProcessData();

    /**
     * Same request as getWxQrcode with one extra auth_code query parameter.
     */
    @POST("payment.php")
    Call<String> getScanPay(@Query("keycode") String keycode,
                            @Query("method") String method,
                            @Query("order_id") String order_id,
                            @Query("action") String action,
                            @Query("domain") String domain,
                            @Query("auth_code") String auth_code);
}
