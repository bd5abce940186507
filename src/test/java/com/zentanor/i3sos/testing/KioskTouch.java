package com.zentanor.i3sos.testing;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The kiosk's touch screen for the start's input: taps the view that shows {"text": ...} on the
 * top dialog or, when no dialog shows it, on the resumed screen; or the view {"id": name}, or its
 * child {"child": n} (for buttons with a picture and no text).
 */
final class KioskTouch {

    private KioskTouch() { }

    static void tap(JSONObject in) {
        View target = null;
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0 && target == null; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && d.getWindow() != null) target = find(d.getWindow().getDecorView(), in);
        }
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (target == null) target = find(a.getWindow().getDecorView(), in);
        }
        if (target == null) {
            System.out.println("input: nothing to tap for " + in);
        } else {
            target.performClick();
        }
    }

    private static View find(View root, JSONObject in) {
        if (in.has("id")) {
            int id = root.getResources().getIdentifier(in.optString("id"), "id", root.getContext().getPackageName());
            View v = id == 0 ? null : root.findViewById(id);
            if (v != null && in.has("child")) v = ((ViewGroup) v).getChildAt(in.optInt("child"));
            return v != null && v.isShown() ? v : null;
        }
        if (root.isShown() && root instanceof TextView
                && in.optString("text").equals(((TextView) root).getText().toString().trim())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), in);
                if (v != null) return v;
            }
        }
        return null;
    }
}
