package com.zentanor.i3sos.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentanor.i3sos.testing.jvm.ExitTrap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as the device would between the calling app and the screens: starts a screen with
 * the caller's Intent, keeps the main looper going, starts every screen that the app starts (on top
 * of the one that started it, resuming the one below when it finishes), and keeps what the app
 * hands back to other packages. Used by the start and by the tests.
 */
public class AppDriver {

    /** Intents that the app sent to another package (the hand-backs). */
    public final List<Intent> handedBack = new ArrayList<>();
    /** Toast texts in the order shown. */
    public final List<String> toasts = new ArrayList<>();
    /** The status of System.exit, once the app has called it. */
    public Integer exitStatus;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private int toastsSeen;

    /** The calling apps: registered as installed with a launcher screen, so hand-backs resolve. */
    public AppDriver(String... callerPackages) {
        ExitTrap.reset();
        for (String pkg : callerPackages) installCaller(pkg);
    }

    public static void installCaller(String pkg) {
        if (pkg == null || pkg.isEmpty()) return;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName cn = new ComponentName(pkg, pkg + ".Launcher");
        pm.addActivityIfNotPresent(cn);
        if (!pm.getIntentFiltersForActivity(cn).isEmpty()) return;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            pm.addIntentFilterForActivity(cn, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the screen that intent names and returns it. */
    public Activity start(Intent intent) {
        try {
            launch(intent);
        } catch (RuntimeException e) {
            if (ExitTrap.status() == null) throw e;
            exitStatus = ExitTrap.status();
            keepHandBacks();
        }
        return top();
    }

    /** The screen on top, or null when none is left. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public boolean exited() { return exitStatus != null; }

    /** Runs the main looper for ms of its clock without waiting, following started screens. */
    public void advance(long ms) {
        run(ms, false);
    }

    /** Runs the main looper for about ms of real time, its clock keeping pace, so that the app's
     *  own threads and the stand-ins get their time too. */
    public void runFor(long ms) {
        run(ms, true);
    }

    /** Runs in real time until the condition holds or ms have passed; returns the condition. */
    public boolean runUntil(long ms, java.util.function.BooleanSupplier condition) {
        long end = System.nanoTime() + ms * 1_000_000L;
        while (!exited() && System.nanoTime() < end) {
            if (condition.getAsBoolean()) return true;
            run(50, true);
        }
        return condition.getAsBoolean();
    }

    private void run(long ms, boolean realTime) {
        long step = 50;
        for (long done = 0; done < ms && !exited(); done += step) {
            if (realTime) {
                try { Thread.sleep(step); } catch (InterruptedException e) { return; }
            }
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                follow();
            } catch (ExitTrap.Exit e) {
                exitStatus = e.status;
            } catch (RuntimeException e) {
                if (ExitTrap.status() == null) throw e;
            }
            if (ExitTrap.status() != null) {
                exitStatus = ExitTrap.status();
                keepHandBacks();
            }
        }
    }

    /** Keeps what the app handed to other packages just before it exited. */
    private void keepHandBacks() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName cn = next.getComponent();
            if (cn == null || !cn.getPackageName().equals(app.getPackageName())) handedBack.add(next);
        }
    }

    /** Starts the screens that the app has asked for and drops the finished ones. */
    public void follow() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName cn = next.getComponent();
            if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
                launch(next);
            } else {
                handedBack.add(next);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing() || c.get().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                c.close();
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume().postResume();
                }
            }
        }
        while (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen++;
            toasts.add(ShadowToast.getTextOfLatestToast());
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("screen not built: " + intent.getComponent().getClassName());
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : stack) c.get().finish();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // The screens above the running one of this class close; without SINGLE_TOP it is
            // started again, else it gets the Intent through onNewIntent.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() != cls || stack.get(i).get().isFinishing()) continue;
                for (int j = stack.size() - 1; j > i; j--) stack.get(j).get().finish();
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    stack.get(i).newIntent(intent);
                    follow();
                    return;
                }
                stack.get(i).get().finish();
                follow();
                break;
            }
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.get().isFinishing()) below.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        c.setup();
        if (below != null && !below.get().isFinishing()) below.stop();
        follow();
    }

    /** The visible texts of the top screen and of the dialogs shown over it, one per line (the
     *  dialogs of a screen below or finished are not seen). */
    public String screenText() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        if (top != null && top.getWindow() != null) texts(top.getWindow().getDecorView(), sb);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Activity owner = Touch.owner(d);
            if (d.isShowing() && d.getWindow() != null && (owner == null || owner == top)) {
                sb.append("[dialog]\n");
                texts(d.getWindow().getDecorView(), sb);
            }
        }
        return sb.toString();
    }

    /** The visible text of the top screen's view with this id, or null. */
    public String text(int id) {
        View v = top() == null ? null : top().findViewById(id);
        return v instanceof TextView && v.isShown() ? ((TextView) v).getText().toString() : null;
    }

    public static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // A picture at the text's left (e.g. a check mark on a button) shows as "[icon] ".
            if (t != null && t.length() > 0) {
                sb.append(((TextView) v).getCompoundDrawables()[0] != null ? "[icon] " : "").append(t).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }

    /** The last hand-back to pkg, or null. */
    public Intent handBackTo(String pkg) {
        for (int i = handedBack.size() - 1; i >= 0; i--) {
            Intent it = handedBack.get(i);
            String p = it.getComponent() != null ? it.getComponent().getPackageName() : it.getPackage();
            if (pkg.equals(p)) return it;
        }
        return null;
    }

    public static String describe(Intent i) {
        StringBuilder sb = new StringBuilder(String.valueOf(i.getComponent() != null
                ? i.getComponent().getPackageName() : i.getPackage()));
        if (i.getExtras() != null) {
            for (String k : new java.util.TreeSet<>(i.getExtras().keySet())) {
                sb.append("\n  ").append(k).append(" = ").append(i.getExtras().get(k));
            }
        }
        return sb.toString();
    }
}
