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

    /** What pressing the start input's target does, or null when the target is not shown. */
    static Runnable find(JSONObject in) {
        if (!in.has("id")) return find(in.optString("press"));
        String idName = in.optString("id");
        for (View root : roots()) {
            String pkg = idName.startsWith("android:") ? "android" : root.getContext().getPackageName();
            int id = root.getResources().getIdentifier(idName.replace("android:", ""), "id", pkg);
            View v = id == 0 ? null : root.findViewById(id);
            if (v != null && in.has("child")) v = ((ViewGroup) v).getChildAt(in.optInt("child"));
            if (v == null || !v.isShown()) continue;
            View target = v;
            if (in.has("text")) return () -> ((TextView) target).setText(in.optString("text"));
            return () -> { if (target.isClickable()) target.performClick(); else tap(target); };
        }
        return null;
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
        Runnable press = find(text);
        if (press != null) press.run();
        return press != null;
    }

    private static Runnable find(String text) {
        for (View root : roots()) {
            Runnable press = find(root, text);
            if (press != null) return press;
        }
        return null;
    }

    /** The shown dialogs' windows, newest first, then the resumed screens; a finishing screen and
     *  its dialogs are gone for the user. */
    private static List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Activity> screens = shownScreens();
        for (Activity a : screens) roots.add(a.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Activity owner = owner(d);
            if (d.isShowing() && d.getWindow() != null && (owner == null || screens.contains(owner))) {
                roots.add(d.getWindow().getDecorView());
            }
        }
        java.util.Collections.reverse(roots);
        return roots;
    }

    /** The screens that are up: resumed and not finishing. */
    static List<Activity> shownScreens() {
        List<Activity> shown = new ArrayList<>();
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (!a.isFinishing()) shown.add(a);
        }
        return shown;
    }

    /** The screen whose window a dialog shows over, or null when it has none. */
    static Activity owner(Dialog d) {
        android.content.Context c = d.getContext();
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    private static Runnable find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                if (String.valueOf(list.getItemAtPosition(i)).startsWith(text)) {
                    int item = i;
                    return () -> list.performItemClick(list.getChildAt(item - list.getFirstVisiblePosition()), item,
                            list.getItemIdAtPosition(item));
                }
            }
            return null;
        }
        if (v instanceof TextView && v.isClickable() && ((TextView) v).getText().toString().startsWith(text)) {
            return v::performClick;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Runnable press = find(((ViewGroup) v).getChildAt(i), text);
                if (press != null) return press;
            }
        }
        return null;
    }
}
