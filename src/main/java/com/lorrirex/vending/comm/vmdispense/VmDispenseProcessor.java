/*
 * Dispenses the stock items of the current order one at a time over RS-232 and tracks which slots
 * fail. proceed flattens the order's stocks into a list and starts a worker thread; for each item
 * the thread signals the event hub, sends a frame through dispense and waits 14 seconds. Replies
 * come back through setResponseReceived and onResponseReceived, which record failing slots in
 * slotErrors so that later items for those slots are skipped. After the last item the thread
 * triggers 71 if no slot failed and 72 otherwise.
 */
package com.lorrirex.vending.comm.vmdispense;

import android.content.res.Resources;
import android.util.Log;

import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.data.OrderMetaData;
import com.lorrirex.vending.log.LogToApp;
import com.lorrirex.vending.log.LogToI3d;
import com.lorrirex.vending.utils.Serial;
import com.lorrirex.vending.utils.Utils;
import com.zentanor.i3sos.App;
import com.zentanor.i3sos.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class VmDispenseProcessor {
    private final Event rx;
    private final VmDispenseRs232Ctrl rsTerm;

    private List<OrderMetaData.DispenseStock> toDispenseList = new ArrayList<OrderMetaData.DispenseStock>();
    private final HashMap<String, String> slotCommands;

    private Timer timer = new Timer();
    private int currDispSequence = 1;
    private int lastSequence;
    private String lastSlotExecuted;

    private OrderMetaData order;
    public OrderMetaData.DispenseStock toDispense;
    public int finalItem;
    /**
     * Shipping results used by riggedResponse, indexed by sequence minus one, so only sequences 1
     * to 6 have an entry.
     */
    private String[] riggedResponse = new String[] { "00", "08", "00", "00", "00", "00" };

    /**
     * Keyed by the slot name decoded from the reply; the key being present is enough for proceed
     * to skip that slot.
     */
    private HashMap<String, List<SlotError>> slotErrors = new HashMap<String, List<SlotError>>();

    public VmDispenseProcessor(Event rx, App app) {
        this.rx = rx;
        this.rsTerm = app.getVendingDevices().getVmDispenseRs232Ctrl();

        this.slotCommands = getSlotCommands(app.getResources());
    }

    /**
     * Pairs the two resource arrays by position, so the slot name at index i gets the command at
     * index i. If the command array is shorter than the slot array this throws
     * ArrayIndexOutOfBoundsException, extra commands are ignored, and a repeated slot name keeps
     * the later command.
     */
    public static HashMap<String, String> getSlotCommands(Resources r) {
        String[] commands = r.getStringArray(R.array.command_arrays);
        String[] slotNames = r.getStringArray(R.array.row_arrays);
        HashMap<String, String> slotCommands = new HashMap<String, String>();
        int i = 0;
        for (String slotName : slotNames) {
            slotCommands.put(slotName, commands[i]);
            i++;
        }
        return slotCommands;
    }

    public void proceed() {
        order = rx.orderMetaData.get();

        for (String key : order.order.dispense_data.keySet()) {
            for (OrderMetaData.DispenseStock dispenseData : order.order.dispense_data.get(key).stocks) {
                toDispenseList.add(dispenseData);
            }
        }

        // finalItem and currDispSequence count from 1: with 3 stocks the loop runs sequences 1, 2
        // and 3 and reads list indexes 0, 1 and 2.
        finalItem = toDispenseList.size();
        currDispSequence = 1;

        Thread th = new Thread(() -> {
        // The do-while runs its body once even for an empty order: get(0) throws, the catch prints
        // it, finally moves the sequence to 2, the loop ends, and 71 is triggered because no slot
        // failed.
        do {
                try {
                    // update dispense sequence
                    toDispense = toDispenseList.get(currDispSequence - 1);
                    toDispense.sequence = currDispSequence;

                    // try to dispense, skipping slots that already reported an error
                    if (slotErrors.get(toDispense.slot) == null) {
                        rx.vmDispenser.trigger(70);

                        dispense(order, toDispense, currDispSequence);
                        Log.d("RS232", "dispense for seq: dispense - " + currDispSequence + "/" + finalItem);
                        // This wait is the only pacing between frames; the loop does not wait for
                        // the reply itself.
                        Thread.sleep(14000);
                    } else {
                        Log.d("RS232", "dispense for seq: skipped - " + currDispSequence + "/" + finalItem);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // finalising
                    currDispSequence += 1;
                }
            } while(currDispSequence <= finalItem);

            if(slotErrors.size() < 1) {
                rx.vmDispenser.trigger(71);
            } else {
                rx.vmDispenser.trigger(72);
            }
        });

        th.start();
    }

    /**
     * Simulates the dispenser. After 10 seconds on rx.handler it builds a 40-hex-character reply
     * with the same order/slot/sequence tag a real frame would carry, plus the table's shipping
     * result, and passes it to setResponseReceived as bytes. With the table above, sequence 2 gets
     * "08" and takes the error path; a sequence above 6 throws inside the try and is only printed.
     */
    private void riggedResponse(OrderMetaData.DispenseStock toDispense) {
        try {
            String shipping_result = riggedResponse[toDispense.sequence - 1];

            rx.handler.postDelayed(() -> {
                String resp =
                        "FF0100000000280009"
                                + Utils.ascii2hex(VmDispenseCommand.makeData(order.order_id, toDispense.slot, toDispense.sequence))
                                + shipping_result
                                + "7CD4";

                setResponseReceived(Utils.hexStringToByteArray(resp));
            }, 10000); // fake response

        } // try
        catch (Exception e) { e.printStackTrace(); }
    }

    public void dispense(OrderMetaData order, OrderMetaData.DispenseStock toDispense, int currSequence) {
        // A slot that is missing from slotCommands gives a null command, which generate writes as
        // "null".
        VmDispenseCommand vmDispenseCommand = VmDispenseCommand.init(
                slotCommands.get(toDispense.slot),
                order.order_id,
                toDispense.slot,
                currSequence
        );
        String hexCommand = vmDispenseCommand.generate();
        toDispense.sequence = currSequence;

        Log.d("RS232", "disp-req:" + Utils.toJson(toDispense));
        Log.d("RS232", "disp-cmd:" + (hexCommand) );

        rsTerm.send(hexCommand);
        LogToApp.send("DISPENSE", "Request / " + toDispense.slot + " / " + currSequence, order.order_id, order.keycode , hexCommand, toDispense.toString(), "");
        LogToI3d.onDispenseRequest(order.order_id, order.keycode, toDispense.slot, toDispense.sequence.toString(), toDispense.product_id.toString(), hexCommand, vmDispenseCommand.toString(), LogToI3d.getTimeWithMilis(), toDispense.code, toDispense.date_created);

        // Used only to label the reply log lines in onResponseReceived.
        lastSlotExecuted = toDispense.slot;
        lastSequence = currSequence;
    }

    /**
     * Expects the whole 20-byte reply in one call; VmDispenseResponse.parse throws on anything
     * shorter.
     */
    public void setResponseReceived(byte[] msg) {
        String hexString = Serial.bytesToHex(msg);
        VmDispenseResponse response = VmDispenseResponse.parse(hexString);
        response.parseData();

        Log.d("RS232", "disp-resp:" + hexString);
        Log.d("RS232", "disp-resp:" + response);

        onResponseReceived(hexString, response);
    }

    public void onResponseReceived(String responseRaw, VmDispenseResponse response) {
        String status;
        String resultCodeStr = response.shipping_result;

        // Any result other than "00" counts as a failure. The slot comes from the decoded reply
        // with the '_' padding removed, so "_A1" matches the slot name "A1" that proceed looks up.
        if(!resultCodeStr.equals("00")) {

            LogToI3d.mark_slot_error(response.data_slot, resultCodeStr);
            setSlotErrorOccurred(response.data_slot, response.data_seq);
            i3SOSLog("Dispense Error! status:" + resultCodeStr + "\n" + response + "\n\n" + responseRaw + "\n\n", ("Response / " + lastSlotExecuted + " / " + lastSequence + " / Error"));
            status = "ERROR";

        } else {
            i3SOSLog(response + "\n\n" + responseRaw + "\n\n", "Response / " + lastSlotExecuted + " / " + lastSequence);
            // Marks the item currently held in toDispense, the last one the loop selected, not an
            // item matched by the reply's sequence.
            LogToI3d.mark_stock_sold(order.order_id, toDispense.code, toDispense.date_created);

            status = "OK";
        }

        LogToI3d.onDispenseResponse(order.order_id, order.keycode, response.data_slot, response.data_seq, toDispense.product_id.toString(), responseRaw, response.toString(), resultCodeStr, status, LogToI3d.getTimeWithMilis());
    }

    /**
     * Creates the slot's list on its first error and appends every later error to it.
     */
    private void setSlotErrorOccurred(String slot, String seq) {
        if(slotErrors.get(slot) == null) {
            slotErrors.put(slot, new ArrayList<SlotError>());
        }
        slotErrors.get(slot).add(new SlotError(slot, seq));
    }

    /**
     * Needs order to have been set by proceed and a payment to be present in rx; called before
     * proceed, it fails on the null order.
     */
    public void i3SOSLog(String desc, String data) {
        LogToApp.send("DISPENSE", data, order.order_id, order.keycode, desc, order.temp_order_json, rx.payment.get().method); // log dispense resp
    }


    private static class Command {
        public VmDispenseCommand object;
        public String command;

        public Command(VmDispenseCommand obj, String cmd) {
            this.object = obj;
            this.command = cmd;
        }
    }

    /**
     * sequence keeps the decoded reply text, e.g. "2" rather than "02".
     */
    public static class SlotError {
        private final String slot;
        private final String sequence;

        public SlotError(String slot, String sequence) {
            this.slot = slot;
            this.sequence = sequence;
        }

    }
}
