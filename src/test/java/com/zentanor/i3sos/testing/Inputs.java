package com.zentanor.i3sos.testing;

import com.lorrirex.vending.comm.gkashdebitcredit.CardTerminal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The start's device input and stand-in setup, from the JSON file's "input" list: each entry is
 * {"at": seconds after the start, "device": name, ...} and is handed to that device's stand-in
 * when it is due.
 */
final class Inputs {

    private static final List<JSONObject> pending = new ArrayList<>();
    private static long startedAt;

    private Inputs() { }

    /** Takes the file's input; what is due at second 0 is fed at once, before the screen starts. */
    static void schedule(JSONArray input) {
        pending.clear();
        startedAt = System.currentTimeMillis();
        if (input != null) for (int i = 0; i < input.length(); i++) pending.add(input.optJSONObject(i));
        due();
    }

    static void due() {
        long now = System.currentTimeMillis() - startedAt;
        for (JSONObject in : new ArrayList<>(pending)) {
            if (in.optDouble("at", 0) * 1000 <= now) {
                pending.remove(in);
                System.out.println("input: " + in);
                feed(in);
            }
        }
    }

    private static void feed(JSONObject in) {
        String device = in.optString("device");
        switch (device) {
            case "touch": // {"press": "<text of a button or list item>"} or {"id": ..., "child": n, "text": typed}
                if (!Touch.press(in)) System.out.println("input: nothing shown to press: " + in);
                break;
            case "vbar": // the kiosk's scanner reads {"code": ...}
                com.zentanor.i3sos.scan.Vbar.scan(in.optString("code"));
                break;
            case "kiosk-processes": // the process list that the kiosk's server hands out, {"processes": "payment,print"}
                stubs.KioskServer.setProcesses(in.optString("processes").split(","));
                break;
            case "kiosk-payment": // the kiosk's payment service marks {"order_id": ...} (default: the last order) paid
                stubs.KioskServer.setPaid(in.optString("order_id", stubs.KioskServer.lastOrderId()));
                break;
            case "card-terminal": // the card terminal: {"ready": false} busy, {"wave": true} a card waved (declined)
                CardTerminal t = CardTerminal.current();
                if (in.has("ready")) t.setReady(in.optBoolean("ready"));
                if (in.optBoolean("wave")) t.wave();
                break;
            case "qr-scanner": // the vending kiosk's serial QR scanner reads {"code": ...}
                com.lorrirex.vending.comm.ComAssistant.QrScanner.scan(in.optString("code"));
                break;
            case "screen": // opens a screen that nothing in the program starts (the older list-order screen), {"open": class}
                android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
                app.startActivity(new android.content.Intent().setClassName(app, in.optString("open"))
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "dispenser": // the vending machine's dispenser: {"empty": ["A2"]} marks slots empty
                JSONArray empty = in.optJSONArray("empty");
                for (int i = 0; empty != null && i < empty.length(); i++) {
                    com.lorrirex.vending.comm.vmdispense.DispenserDevice.markEmpty(empty.optString(i));
                }
                break;
            case "voucher-api": // the operator's server issues {"issue": {"code", "id", "redeemed_by": order id if used}}
                JSONObject v = in.optJSONObject("issue");
                stubs.OperatorApiServer.issue(v.optString("code"), v.optString("id"), v.optString("redeemed_by", null));
                break;
            default:
                System.out.println("input: no stand-in named " + device);
        }
    }
}
