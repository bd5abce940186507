/*
 * Holds one dispense log record and posts it through LogToI3d.dispense, either as soon as
 * updateResponse fills in the response or 6 seconds after queueLog. queueLog must run before
 * updateResponse or post, which otherwise dereference null fields. State is a single current
 * record and timer, so each new queueLog replaces the one before.
 */
package com.zentanor.comm.vm;

import com.valvoto.log.LogToI3d;

import java.util.Timer;
import java.util.TimerTask;

public class VmDispenseLog {

    private TimerTask currentTimerTask;
    private Timer currentTimer;
    private Data currentData;


    public VmDispenseLog() {

    }

    public void queueLog(Data data) {
        currentData = data;
        currentTimer = new Timer();
        // The task cancels this captured timer rather than currentTimer, which a later queueLog
        // may replace.
        final Timer timer = currentTimer;

        try {
            currentTimerTask = new TimerTask() {
                public void run() {
                    try {
                        // post reads currentData when it runs, so a timer left from an earlier
                        // queueLog posts whatever record is current at that moment.
                        post();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cancelling after the single run lets the timer's thread end.
                    timer.cancel();
                }
            };
            // One-shot delay of 6000 ms; errors from post are caught inside the task, so the timer
            // is still cancelled.
            currentTimer.schedule(currentTimerTask, 6000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateResponse(String response, String response_desc, String content_data, String response_time) {
        currentData.content_data = content_data;
        currentData.response = response;
        currentData.response_desc = response_desc;
        currentData.response_time = response_time;
        // Stops the pending timeout post so the record goes out once with its response; if the
        // timer has already fired, the record is posted a second time here.
        currentTimer.cancel();
        post();

    }

    public void post() {
        LogToI3d.dispense(
                currentData.order_id,
                currentData.keycode,
                currentData.content_data,
                currentData.status,
                currentData.slot_label,
                currentData.sequence,
                currentData.product_id,
                currentData.command,
                currentData.command_desc,
                currentData.command_time,
                currentData.response,
                currentData.response_desc,
                currentData.response_time
        );
    }

    /**
     * init fills the command side, while content_data, status and the response fields start as
     * empty strings, so post sends "" rather than null until updateResponse sets them.
     */
    public static class Data {
        public String order_id;
        public String keycode;
        public String content_data = "";
        public String status = ""; //1=pending, 2=done
        public String slot_label;
        public String sequence;
        public String product_id;
        public String command;
        public String command_desc;
        public String command_time;
        public String response = "";
        public String response_desc = "";
        public String response_time = "";

        public static Data init(
                String order_id,
                String keycode,
                String slot_label,
                String sequence,
                String product_id,
                String command,
                String command_desc,
                String command_time
        ) {
            Data data = new Data();
            data.order_id = order_id;
            data.keycode = keycode;
            data.slot_label = slot_label;
            data.sequence = sequence;
            data.product_id = product_id;
            data.command = command;
            data.command_desc = command_desc;
            data.command_time = command_time;
            return data;
        }
    }

}
