package com.zentanor.i3sos.testing;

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
            case "touch": // {"device": "touch", "press": "<text of a button or list item>"}
                if (!Touch.press(in.optString("press"))) System.out.println("input: nothing shown to press: " + in.optString("press"));
                break;
            case "vbar": // the kiosk's scanner reads {"code": ...}
                com.zentanor.i3sos.scan.Vbar.scan(in.optString("code"));
                break;
            case "kiosk-touch": // the kiosk's touch screen taps {"text": ...} or {"id": ..., "child": n}
                KioskTouch.tap(in);
                break;
            case "kiosk-payment": // the kiosk's payment service marks {"order_id": ...} (default: the last order) paid
                stubs.KioskServer.setPaid(in.optString("order_id", stubs.KioskServer.lastOrderId()));
                break;
            default:
                System.out.println("input: no stand-in named " + device);
        }
    }
}
