package com.zentanor.i3sos.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.zentanor.i3sos.action.AD0002;
import com.zentanor.i3sos.action.AD0004;
import com.zentanor.i3sos.data.Helper_Action;
import com.zentanor.i3sos.data.Helper_SubAction;
import com.zentanor.i3sos.index.ActivityIndex;
import com.zentanor.i3sos.testing.AppDriver;
import com.zentanor.i3sos.testing.AppTestRunner;
import com.zentanor.i3sos.testing.Touch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A step's dispatch: ALL_ACTION starts the first code, OPTIONAL lets the user choose, the sub-action table holds the step. */
@RunWith(AppTestRunner.class)
public class SlotActionTest {

    private final Activity screen = Robolectric.setupActivity(Activity.class);
    private final SlotAction slotAction = new SlotAction(screen);

    private void actions(String... codes) {
        Helper_Action actions = new Helper_Action(screen);
        for (String code : codes) actions.insert("1", code, "Name " + code, "", "", "", "", "", "", "1", "", "");
    }

    @Test
    public void allActionStartsTheFirstCodeWithTheStep() {
        actions("AD0001", "AD0002", "AD0003");
        slotAction.ToDo("3", "Verify", "ALL_ACTION", "AD0002 , AD0001", "1");
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(AD0002.class.getName(), started.getComponent().getClassName());
        assertEquals("3", started.getStringExtra("sequence_no"));
        assertEquals("AD0002", started.getStringExtra("code"));
        assertEquals("ALL_ACTION", started.getStringExtra("required_action"));
        assertEquals("1", started.getStringExtra("next_process"));
        assertArrayEquals(new String[] {"AD0002", "AD0001"}, started.getStringArrayExtra("action_list"));

        Helper_SubAction sub = new Helper_SubAction(screen);
        Cursor c = sub.getAll();
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("AD0002", sub.getcode(c));
        c.close();
    }

    @Test
    public void optionalStartsTheChosenCode() {
        actions("AD0003", "AD0004");
        AppDriver driver = new AppDriver();
        slotAction.ToDo("2", "Pay", "OPTIONAL", "AD0003,AD0004", "0");
        driver.advance(100);
        assertNull(shadowOf(screen).peekNextStartedActivity());
        assertTrue(Touch.press("AD0004 - Name AD0004"));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(AD0004.class.getName(), started.getComponent().getClassName());
        assertEquals("OPTIONAL", started.getStringExtra("required_action"));
    }

    @Test
    public void unknownCodeOpensTheRunnerWithoutExtras() {
        slotAction.getAction("1", "AD0099", "ALL_ACTION", new String[] {"AD0099"}, "0");
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityIndex.class.getName(), started.getComponent().getClassName());
        assertFalse(started.hasExtra("sequence_no"));
    }
}
