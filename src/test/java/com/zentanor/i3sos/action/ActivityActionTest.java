/*
 * Tests how an action screen ends its action, using AD0001 and AD0002 started with the same action
 * list. setUp stores both codes in Helper_Action, links them through SlotAction, and sets order
 * 1001 at process number 1 in MyPrefsFile. Under ALL_ACTION, Done on a code that is not last
 * starts the next code's screen with the same extras and leaves the process number as it is. Done
 * on the last code, or on an OPTIONAL one, moves the process number to 2 and posts the update to
 * the CMS server.
 */
package com.zentanor.i3sos.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zentanor.i3sos.data.Helper_Action;
import com.zentanor.i3sos.testing.AppDriver;
import com.zentanor.i3sos.testing.AppTestRunner;
import com.zentanor.i3sos.testing.Touch;
import com.zentanor.i3sos.util.SlotAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.CmsServer;

/** An action screen ends its action: ALL_ACTION goes on to the next code, the last one (or an OPTIONAL choice) ends the step. */
@RunWith(AppTestRunner.class)
public class ActivityActionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    private final SharedPreferences prefs = app.getSharedPreferences("MyPrefsFile", 0);
    /**
     * The two action codes, in the order the screens are run.
     */
    private final String[] codes = {"AD0001", "AD0002"};

    @Before
    public void setUp() {
        CmsServer.clearPosts();
        Helper_Action actions = new Helper_Action(app);
        // Each code is stored with "Name <code>" and "About <code>", which the screen shows as two
        // lines.
        for (String code : codes) actions.insert("1", code, "Name " + code, "About " + code, "", "", "", "", "", "1", "", "");
        new SlotAction(app).insertSubAction(codes);
        // commit writes at once, so the screen started next reads order 1001 and process 1.
        prefs.edit().putString("MODULE_ORDER_ID", "1001").putString("MODULE_CURRENT_PROCESS_NO", "1").commit();
    }

    private Activity start(Class<?> screen, String code, String requiredAction) {
        // Every screen gets sequence_no 2, next_process 0, and the whole action list.
        return driver.start(new Intent(app, screen).putExtra("sequence_no", "2").putExtra("code", code)
                .putExtra("required_action", requiredAction).putExtra("action_list", codes).putExtra("next_process", "0"));
    }

    @Test
    public void allActionStartsTheNextCodeAndTheLastEndsTheStep() {
        Activity first = start(AD0001.class, "AD0001", "ALL_ACTION");
        assertTrue(driver.screenText().contains("Name AD0001\nAbout AD0001"));
        assertTrue(Touch.press("Done"));
        driver.advance(100);
        assertTrue(first.isFinishing());
        Activity second = driver.top();
        assertTrue(second instanceof AD0002);
        // The next screen gets the same sequence number and action list.
        assertEquals("2", second.getIntent().getStringExtra("sequence_no"));
        assertArrayEquals(codes, second.getIntent().getStringArrayExtra("action_list"));
        // The process number stays at 1 while codes remain.
        assertEquals("1", prefs.getString("MODULE_CURRENT_PROCESS_NO", ""));

        assertTrue(Touch.press("Done"));
        assertTrue(driver.runUntil(5000, second::isFinishing));
        assertEquals("2", prefs.getString("MODULE_CURRENT_PROCESS_NO", ""));
        // A single update post with the order id and the new process number, "1001 2".
        assertEquals(Arrays.asList("1001 2"), CmsServer.posts("update"));
    }

    @Test
    public void theChosenOptionalActionEndsTheStep() {
        Activity chosen = start(AD0001.class, "AD0001", "OPTIONAL");
        assertTrue(Touch.press("Done"));
        assertTrue(driver.runUntil(5000, chosen::isFinishing));
        // Choosing an optional action leaves no screen open and still moves the process number to
        // 2.
        assertNull(driver.top());
        assertEquals("2", prefs.getString("MODULE_CURRENT_PROCESS_NO", ""));
    }
}
