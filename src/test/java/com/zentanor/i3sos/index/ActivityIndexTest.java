/*
 * Starts ActivityIndex with the extras the calling app sends and follows it against the CMS stub:
 * fetching the order, storing the module and its processes, launching the action screens in
 * sequence order, posting progress and completion, and handing results back. Each test picks its
 * path by order id, because the stub holds different data for 1001, 1002 and 1003 and nothing for
 * 9999. Stub posts are cleared before each test. The MyPrefsFile preferences show what the runner
 * stores during a run and that it empties them at completion or on back.
 */
package com.zentanor.i3sos.index;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.zentanor.i3sos.R;
import com.zentanor.i3sos.action.AD0001;
import com.zentanor.i3sos.action.AD0002;
import com.zentanor.i3sos.action.AD0004;
import com.zentanor.i3sos.data.Helper_Process;
import com.zentanor.i3sos.testing.AppDriver;
import com.zentanor.i3sos.testing.AppTestRunner;
import com.zentanor.i3sos.testing.Touch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.CmsServer;

/** The runner as the calling app starts it: fetch, steps, completion and hand-backs (stubs/cms-orders.json). */
@RunWith(AppTestRunner.class)
public class ActivityIndexTest {

    private final AppDriver driver = new AppDriver("com.lorrirex.fmt");
    /**
     * The file the runner writes and later clears, read here to check both.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0);

    @Before
    public void clear() { CmsServer.clearPosts(); }

    /**
     * order_id goes as a long extra while the others are strings; the hand-back returns it as a
     * string.
     */
    private void start(long orderId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityIndex.class);
        i.putExtra("PAGE_ID", "P01").putExtra("client_id", "C001").putExtra("channel_id", "0105")
                .putExtra("keycode", "K01").putExtra("order_id", orderId);
        driver.start(i);
    }

    /**
     * Presses the control showing text, then waits up to 5000 ms for next to be on top; the text
     * and the class name label which step timed out.
     */
    private void pressAndWait(String text, Class<?> next) {
        assertTrue(text, Touch.press(text));
        assertTrue(next.getSimpleName(), driver.runUntil(5000, () -> next.isInstance(driver.top())));
    }

    @Test
    public void fetchStoresTheOrderAndStartsStepOne() {
        start(1001);
        assertTrue(driver.runUntil(5000, () -> driver.top() instanceof AD0001));
        assertEquals("ACTIVATE", prefs.getString("ACTIVATE", ""));
        // Order 1001 stores two processes, and the total is kept as a string.
        assertEquals("2", prefs.getString("MODULE_TOTAL_PROCESS", ""));
        assertEquals(2, new Helper_Process(RuntimeEnvironment.getApplication()).getAll().getCount());
        Intent step = driver.top().getIntent();
        assertEquals("1", step.getStringExtra("sequence_no"));
        // The first step gets sequence 1 and its action list split into an array in order.
        assertArrayEquals(new String[] {"AD0001", "AD0002"}, step.getStringArrayExtra("action_list"));
    }

    @Test
    public void moduleM0001HandsTheOrderBackWithStatus1() {
        start(1002);
        // Order 1002's module skips the steps and hands back without any presses.
        assertTrue(driver.runUntil(5000, () -> driver.handBackTo("com.lorrirex.fmt") != null));
        Intent back = driver.handBackTo("com.lorrirex.fmt");
        assertEquals("1", back.getStringExtra("status"));
        assertEquals("1002", back.getStringExtra("order_id"));
    }

    @Test
    public void unknownOrderHandsBackStatus0WithTheMessage() {
        start(9999);
        assertTrue(driver.runUntil(5000, () -> driver.handBackTo("com.lorrirex.fmt") != null));
        Intent back = driver.handBackTo("com.lorrirex.fmt");
        assertEquals("0", back.getStringExtra("status"));
        // The error message names the missing order id.
        assertEquals("Order 9999 not found.", back.getStringExtra("error"));
    }

    @Test
    public void noExtrasOnlyToasts() {
        driver.start(new Intent(RuntimeEnvironment.getApplication(), ActivityIndex.class));
        driver.advance(100);
        // Equality with a one-element list shows this toast is the only one.
        assertEquals(Arrays.asList("Intent Data from i3D Null."), driver.toasts);
    }

    @Test
    public void stepsRunInTurnThenTheOrderIsCompleted() {
        start(1001);
        assertTrue(driver.runUntil(5000, () -> driver.top() instanceof AD0001));
        pressAndWait("Done", AD0002.class);
        // The second Done ends process 1 and returns to the index, which shows the next process
        // and lists its single action.
        pressAndWait("Done", ActivityIndex.class);
        assertEquals(": M0105", driver.text(R.id.txt_module_code));
        assertEquals(": Choose payment", driver.text(R.id.txt_next_process_name));
        assertTrue(driver.runUntil(2000, () -> driver.screenText().contains("AD0004 - Pay by e-wallet")));
        pressAndWait("AD0004", AD0004.class);
        pressAndWait("Done", ActivityIndex.class);

        Activity index = driver.top();
        // Completion empties the preferences file.
        assertTrue(driver.runUntil(5000, () -> prefs.getAll().isEmpty()));
        assertEquals(View.VISIBLE, index.findViewById(R.id.layout_completed).getVisibility());
        // One update post per finished process, as order and sequence, and one completed post
        // carrying the last sequence.
        assertEquals(Arrays.asList("1001 1", "1001 2"), CmsServer.posts("update"));
        assertEquals(Arrays.asList("1001 2"), CmsServer.posts("completed"));
        // 3100 ms after completion the index closes and nothing is left on top.
        driver.advance(3100);
        assertNull(driver.top());
    }

    @Test
    public void repeatFetchesAgainAfterTheLastStep() {
        // One process in a module whose repeat is 1.
        CmsServer.putOrder("1003", "{\"i3sos_product\":[],\"process\":[{\"i3sos_module\":[{\"id\":\"7\",\"module_id\":\"7\","
                + "\"code\":\"M0107\",\"name\":\"Loop\",\"authentication\":\"0\",\"channel_id\":\"0107\",\"date_created\":\"\","
                + "\"date_modified\":\"\",\"repeat\":\"1\"}],\"i3sos_process\":[{\"id\":\"1\",\"name\":\"Scan\",\"sequence_no\":\"1\","
                + "\"action_list\":\"AD0001\",\"required_action\":\"ALL_ACTION\",\"module_id\":\"7\",\"next_process\":\"0\"}],"
                + "\"i3sos_action\":[],\"i3sos_total_process\":1}]}");
        start(1003);
        assertTrue(driver.runUntil(5000, () -> driver.top() instanceof AD0001));
        Activity first = driver.top();
        assertTrue(Touch.press("Done"));
        // A new AD0001 instance shows the order was fetched again instead of being completed, and
        // no completed post was sent.
        assertTrue(driver.runUntil(5000, () -> driver.top() instanceof AD0001 && driver.top() != first));
        assertEquals(0, CmsServer.posts("completed").size());
    }

    @Test
    public void backClearsAndCloses() {
        // A value stored before start must also be gone after back.
        prefs.edit().putString("CLIENT_ID", "C001").commit();
        Activity index = driver.start(new Intent(RuntimeEnvironment.getApplication(), ActivityIndex.class));
        index.onBackPressed();
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(index.isFinishing());
    }
}
