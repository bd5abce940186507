package com.zentanor.i3sos.testing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.lorrirex.vending.comm.gkashdebitcredit.CardTerminal;
import com.lorrirex.vending.comm.vmdispense.DispenserDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

/**
 * The program's start (README): creates the App from the manifest, starts the entry screen named in
 * a JSON file with the Intent that the calling app would send, runs the main looper for the file's
 * "seconds" (the looper's clock, from when the entry screen is shown; it keeps pace with real time
 * while the app is idle), follows every screen the app starts and prints each screen's visible texts
 * as they change, the toasts, and what the app hands back to the calling app.
 * Run: mvn -q test -Dtest=StartApp -Dstart=examples/order.json
 * Not named *Test, so a plain test run leaves it out.
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String file = System.getProperty("start", "examples/order.json");
        JSONObject run = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String screen = run.getString("screen");
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), screen));
        JSONObject extras = run.optJSONObject("extras");
        if (extras != null) putExtras(intent, extras);

        AppDriver driver = new AppDriver("com.lorrirex.fmt", extras == null ? null : extras.optString("RETURN_PACKAGE"));
        System.out.println("start: " + screen + " (" + file + ")");
        try {
            Class.forName(screen);
        } catch (ClassNotFoundException e) {
            System.out.println("start: the entry screen " + screen + " is not built yet");
            return;
        }
        // The machine's serial devices are connected: the card terminal and the dispenser (the QR
        // scanner connects with its first scan).
        CardTerminal.attach();
        DispenserDevice.attach();
        Inputs.schedule(run.optJSONArray("input"));
        driver.start(intent);
        Inputs.begin();
        long end = (long) (run.optDouble("seconds", 20) * 1000);
        String shown = "";
        Activity shownScreen = null;
        int toasts = 0, handBacks = 0;
        while (!driver.exited() && Inputs.clock() < end) {
            Activity top = driver.top();
            String text = driver.screenText();
            if (top != shownScreen || !text.equals(shown)) {
                System.out.println("\n== " + (top == null ? "(no screen)" : top.getClass().getName()));
                System.out.print(text);
                shown = text;
                shownScreen = top;
            }
            for (; toasts < driver.toasts.size(); toasts++) System.out.println("toast: " + driver.toasts.get(toasts));
            for (; handBacks < driver.handedBack.size(); handBacks++) {
                System.out.println("\nhanded back to " + AppDriver.describe(driver.handedBack.get(handBacks)));
            }
            if (top == null && driver.handedBack.size() > 0) break;
            Inputs.due();
            driver.runFor(100);
        }
        for (; handBacks < driver.handedBack.size(); handBacks++) {
            System.out.println("\nhanded back to " + AppDriver.describe(driver.handedBack.get(handBacks)));
        }
        if (driver.exited()) System.out.println("\nthe app called System.exit(" + driver.exitStatus + ")");
        System.out.println("start: done");
    }

    /** String values as String extras, whole numbers as long, other numbers as double, booleans
     *  as boolean, JSON objects and arrays as their JSON text. */
    static void putExtras(Intent intent, JSONObject extras) throws Exception {
        for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = extras.get(k);
            if (v instanceof Boolean) intent.putExtra(k, (Boolean) v);
            else if (v instanceof Integer || v instanceof Long) intent.putExtra(k, ((Number) v).longValue());
            else if (v instanceof Number) intent.putExtra(k, ((Number) v).doubleValue());
            else if (v instanceof JSONObject || v instanceof JSONArray) intent.putExtra(k, v.toString());
            else if (v != JSONObject.NULL) intent.putExtra(k, String.valueOf(v));
        }
    }
}
