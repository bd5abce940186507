package com.zentanor.i3sos.testing;

import android.os.SystemClock;

import com.lorrirex.vending.comm.gkashdebitcredit.CardTerminal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The start's device input and stand-in setup, from the JSON file's "input" list: each entry is
 * {"at": seconds, "device": name, ...} and is handed to that device's stand-in when it is due.
 * The entries at second 0 set up the devices and servers before the entry screen starts; the
 * others count on the app's clock from when the entry screen is shown. They are fed in their order,
 * one at a time, so that the app follows each (e.g. starts the screen it opens) before the next;
 * one that finds nothing to take it yet (a touch whose target is not shown, a scan with no screen
 * up, a wave with no sale at the terminal, the terminal made ready before the app has asked it)
 * waits for it, up to WAIT, and those after it keep their distance to it.
 */
final class Inputs {

    /** How long an input waits for what takes it, in ms of the app's clock. */
    private static final long WAIT = 20_000;

    private static final List<JSONObject> pending = new ArrayList<>();
    private static long startedAt;
    /** How much later than their "at" the inputs are fed, from the waits so far. */
    private static long late;

    private Inputs() { }

    /** Takes the file's input and feeds the entries at second 0 at once, before the screen starts. */
    static void schedule(JSONArray input) {
        pending.clear();
        late = 0;
        if (input != null) for (int i = 0; i < input.length(); i++) pending.add(input.optJSONObject(i));
        while (!pending.isEmpty() && at(pending.get(0)) <= 0) feed(pending.remove(0), true);
    }

    /** Starts the clock: the entry screen is shown. */
    static void begin() {
        startedAt = SystemClock.uptimeMillis();
    }

    /** The app's time since the entry screen was shown, in ms (the main looper's clock). */
    static long clock() {
        return SystemClock.uptimeMillis() - startedAt;
    }

    /** Feeds the next input when it is due and something takes it (or it has waited WAIT). */
    static void due() {
        if (pending.isEmpty()) return;
        JSONObject in = pending.get(0);
        long now = clock();
        if (now < at(in) + late) return;
        if (!feed(in, now - at(in) - late >= WAIT)) return;
        pending.remove(0);
        late = Math.max(late, now - at(in));
    }

    private static long at(JSONObject in) {
        return (long) (in.optDouble("at", 0) * 1000);
    }

    /** Feeds the input if what takes it is there, or anyway when last; false when it is to wait. */
    private static boolean feed(JSONObject in, boolean last) {
        String device = in.optString("device");
        switch (device) {
            case "touch": // {"press": "<text of a button or list item>"} or {"id": ..., "child": n, "text": typed}
                Runnable press = Touch.find(in);
                if (press == null && !last) return false;
                System.out.println("input: " + (press == null ? "nothing shown to press: " : "") + in);
                if (press != null) press.run();
                return true;
            case "qr-scanner":
                if (!last && Touch.shownScreens().isEmpty()) return false;
                break;
            case "card-terminal": // a wave needs a sale waiting; the terminal gets ready after the app found it busy
                CardTerminal t = CardTerminal.current();
                boolean asked = false;
                for (String request : t.received()) asked |= request.startsWith("00");
                if (!last && (in.optBoolean("wave") ? !t.waitingForCard() : in.optBoolean("ready") && !asked)) return false;
                break;
            default:
                break;
        }
        System.out.println("input: " + in);
        feed(in);
        return true;
    }

    private static void feed(JSONObject in) {
        String device = in.optString("device");
        switch (device) {
            case "vbar": // the kiosk's scanner reads {"code": ...}
                com.zentanor.i3sos.scan.Vbar.scan(in.optString("code"));
                break;
            case "kiosk-processes": // the process list that the kiosk's server hands out, {"processes": "payment,print"}
                stubs.KioskServer.setProcesses(in.optString("processes").split(","));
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
            default:
                System.out.println("input: no stand-in named " + device);
        }
    }
}
