package com.zentanor.i3sos.testing;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The touch screen: presses what a user would tap, found by its text, on the shown dialogs first
 * and then on the resumed screen: a clickable view (a button) or a list item (e.g. a dialog's
 * choices) whose text starts with the given text.
 */
public final class Touch {

    private Touch() { }

    /** Presses the view or list item; false when none is shown. */
    public static boolean press(String text) {
        List<View> roots = new ArrayList<>();
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            roots.add(a.getWindow().getDecorView());
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) roots.add(d.getWindow().getDecorView());
        }
        for (int i = roots.size() - 1; i >= 0; i--) if (press(roots.get(i), text)) return true;
        return false;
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
