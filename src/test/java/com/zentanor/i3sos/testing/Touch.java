package com.zentanor.i3sos.testing;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The touch screen: presses what a user would tap, found by its text, on the shown dialogs first
 * and then on the resumed screen: a clickable view (a button) or a list item (e.g. a dialog's
 * choices) whose text starts with the given text. The start's input {"device": "touch"} gives
 * {"press": text}, or {"id": view id name (an app id, or "android:button1" etc. on a dialog)} with
 * {"child": n} for a picture button in a row, and {"text": t} to type t into that view.
 */
public final class Touch {

    private Touch() { }

    /** Presses what the start's input names; false when none is shown. */
    static boolean press(JSONObject in) {
        if (!in.has("id")) return press(in.optString("press"));
        String idName = in.optString("id");
        for (View root : roots()) {
            String pkg = idName.startsWith("android:") ? "android" : root.getContext().getPackageName();
            int id = root.getResources().getIdentifier(idName.replace("android:", ""), "id", pkg);
            View v = id == 0 ? null : root.findViewById(id);
            if (v != null && in.has("child")) v = ((ViewGroup) v).getChildAt(in.optInt("child"));
            if (v == null || !v.isShown()) continue;
            if (!in.has("text")) return v.isClickable() ? v.performClick() : tap(v);
            ((TextView) v).setText(in.optString("text"));
            return true;
        }
        return false;
    }

    /** A finger's tap on a view that takes no clicks (e.g. a field with a touch listener): the
     *  press goes to it, the release only if it took the press, as on a device. */
    public static boolean tap(View v) {
        long t = SystemClock.uptimeMillis();
        if (v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0))) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        return true;
    }

    /** Presses the view or list item; false when none is shown. */
    public static boolean press(String text) {
        List<View> roots = roots();
        for (View root : roots) if (press(root, text)) return true;
        return false;
    }

    /** The shown dialogs' windows, newest first, then the resumed screens. */
    private static List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            roots.add(a.getWindow().getDecorView());
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) roots.add(d.getWindow().getDecorView());
        }
        java.util.Collections.reverse(roots);
        return roots;
    }

    private static boolean press(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                if (String.valueOf(list.getItemAtPosition(i)).startsWith(text)) {
                    list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
            return false;
        }
        if (v instanceof TextView && v.isClickable() && ((TextView) v).getText().toString().startsWith(text)) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (press(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
