package com.lorrirex.vending.log;

import com.valvoto.log.Httpi3SosLog;

/** The app log (SETTINGS_I3SOS_LOG): one entry per call, sent without blocking the caller. */
public class LogToApp {

    public static void send(String appType, String logType, String orderId, String keycode, String contentData,
                            String tempOrderJson, String paymentType) {
        String datetime = LogToI3d.getTimeWithMilis();
        LogSender.send(c -> Httpi3SosLog.post(c, datetime, appType, logType, orderId, keycode,
                String.valueOf(contentData), String.valueOf(tempOrderJson), paymentType));
    }
}
