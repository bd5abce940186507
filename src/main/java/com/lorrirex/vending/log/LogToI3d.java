/*
 * Formats entries for the back end's progress, payment and dispense logs and queues each one on
 * LogSender, so a caller never waits on the network. Progress and payment calls also write a
 * summary to logcat first, on the caller's thread. Dispense calls fold their sequence, times,
 * stock code and result into one content string. getTimeWithMilis gives the local time stamp that
 * LogToApp sends.
 */
package com.lorrirex.vending.log;

import android.util.Log;

import com.valvoto.log.HttpDispenseLog;
import com.valvoto.log.HttpPaymentLog;
import com.valvoto.log.HttpRequestProgress;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The i3D vending back end's logs: order progress (SETTINGS_PROGRESS_LOG), payments
 * (SETTINGS_PAYMENT_LOG) and dispensing (SETTINGS_DISPENSE_LOG). Each call returns at once; the
 * post runs on LogSender's worker.
 */
public class LogToI3d {
    private static final String LOG_TAG = "LogToI3d";

    /** processId: 23 payment cancelled, 24 dispensed, 25 payment requested; status: 1 pending, 2 done. */
    public static void progress(String orderId, String processId, String status, String remark) {
        // This line is written before the post is queued, so the entry still shows in logcat when
        // LogSender drops the post because init has not run.
        Log.d(LOG_TAG, "progress " + orderId + " " + processId + "/" + status + " " + remark);
        // Only the order id, status and process id reach the server; the remark goes to logcat
        // alone.
        LogSender.send(c -> HttpRequestProgress.post(c, orderId, status, processId));
    }

    /**
     * Of these parameters, request, channel, remark and confirmed go only to the logcat line; the
     * post carries the rest, with notes in place of the request.
     */
    public static void payment_full(String orderId, String keycode, String paymentType, String paymentKey,
                                    String requestCommand, String request, String response, String status,
                                    String channel, String remark, String readStatus, String email, String mobile,
                                    String tempOrderJson, boolean confirmed, String notes) {
        Log.d(LOG_TAG, "payment " + orderId + " " + paymentType + " " + channel + " " + paymentKey + " " + request
                + " " + remark + " " + confirmed);
        LogSender.send(c -> HttpPaymentLog.post(c, orderId, keycode, paymentKey, notes, requestCommand, response,
                paymentType, status, readStatus, email, mobile, tempOrderJson));
    }

    public static void onDispenseRequest(String orderId, String keycode, String slot, String sequence,
                                         String productId, String command, String commandDesc, String commandTime,
                                         String code, String dateCreated) {
        // The lambda below captures this string, so the text is fixed when the call is made, not
        // when the worker runs the post.
        String content = "request " + sequence + " at " + commandTime + " stock " + code + " " + dateCreated;
        LogSender.send(c -> HttpDispenseLog.post(c, orderId, keycode, content, "1", command, commandDesc,
                productId, "", "", slot));
    }

    public static void onDispenseResponse(String orderId, String keycode, String slot, String sequence,
                                          String productId, String response, String responseDesc, String resultCode,
                                          String status, String responseTime) {
        String content = "response " + sequence + " at " + responseTime + " result " + resultCode + " " + status;
        LogSender.send(c -> HttpDispenseLog.post(c, orderId, keycode, content, "2", response, responseDesc,
                productId, "", "", slot));
    }

    /**
     * A slot error has no order or keycode; the result code travels only inside the content text.
     */
    public static void mark_slot_error(String slot, String resultCode) {
        LogSender.send(c -> HttpDispenseLog.post(c, "", "", "slot error " + resultCode, "SLOT_ERROR", "", "",
                "", "", "", slot));
    }

    public static void mark_stock_sold(String orderId, String code, String dateCreated) {
        LogSender.send(c -> HttpDispenseLog.post(c, orderId, "", "sold " + code + " " + dateCreated, "SOLD", "", "",
                "", "", "", ""));
    }

    /**
     * A new formatter on each call, because SimpleDateFormat keeps state and this runs on callers'
     * threads. Locale.US keeps the digits ASCII whatever the device locale is.
     */
    public static String getTimeWithMilis() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
