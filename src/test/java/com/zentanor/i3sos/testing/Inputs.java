package com.zentanor.i3sos.testing;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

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
            case "touchscreen":
                touch(in.optString("view"), in.has("text") ? in.optString("text") : null);
                break;
            default:
                System.out.println("input: no stand-in named " + device);
        }
    }

    /** The kiosk's touchscreen: types text into, or else taps, the view with that id name (an
     *  app id, or "android:button1" etc. on a dialog) on the screen or dialog in front. */
    private static void touch(String idName, String text) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            roots.add(a.getWindow().getDecorView());
        }
        for (View root : roots) {
            String pkg = idName.startsWith("android:") ? "android" : root.getContext().getPackageName();
            int id = root.getResources().getIdentifier(idName.replace("android:", ""), "id", pkg);
            View v = id == 0 ? null : root.findViewById(id);
            if (v == null || !v.isShown()) continue;
            if (text != null) ((TextView) v).setText(text);
            else v.performClick();
            return;
        }
        System.out.println("input: no view " + idName + " in front");
    }
}
