/*
 * Feeds JSON arrays straight into DataProcessing's create methods and checks the rows seen through
 * the cursor-returning helpers, plus the module values written to the MyPrefsFile preferences.
 * Each call replaces the stored table, but an empty array, or an array with an element that lacks
 * keys, leaves the earlier rows in place. DeleteAllData empties the tables.
 */
package com.zentanor.i3sos.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;

import com.zentanor.i3sos.testing.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Storing the CMS reply: tables replaced, module settings from the last element, empty lists and a failing element keep what is stored. */
@RunWith(AppTestRunner.class)
public class DataProcessingTest {

    /**
     * JUnit creates a new instance for each test, so these are built afresh every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DataProcessing data = new DataProcessing(app);

    /**
     * The code is used for both module_id and code, so the two elements differ only by code,
     * channel and repeat.
     */
    private static String module(String code, String channel, String repeat) {
        return "{\"id\":\"1\",\"module_id\":\"" + code + "\",\"code\":\"" + code + "\",\"name\":\"N\",\"authentication\":\"0\","
                + "\"channel_id\":\"" + channel + "\",\"date_created\":\"\",\"date_modified\":\"\",\"repeat\":\"" + repeat + "\"}";
    }

    /**
     * seq is used as id, name suffix and sequence_no, so getBySequenceNo(seq) finds that element
     * alone.
     */
    private static String process(String seq) {
        return "{\"id\":\"" + seq + "\",\"name\":\"P" + seq + "\",\"sequence_no\":\"" + seq + "\",\"action_list\":\"AD0001\","
                + "\"required_action\":\"ALL_ACTION\",\"module_id\":\"1\",\"next_process\":\"0\"}";
    }

    @Test
    public void moduleSettingsComeFromTheLastElement() {
        // The preferences take M0200, 0200 and 1 from the second element, while both rows are
        // stored.
        data.CreateContent_i3SOSModule("", "[" + module("M0100", "0100", "0") + "," + module("M0200", "0200", "1") + "]");
        SharedPreferences prefs = app.getSharedPreferences("MyPrefsFile", 0);
        assertEquals("M0200", prefs.getString("MODULE_CODE", ""));
        assertEquals("0200", prefs.getString("MODULE_CHANNEL_CODE", ""));
        assertEquals("1", prefs.getString("MODULE_REPEAT", ""));
        assertEquals(2, new Helper_Module(app).getAll().getCount());
    }

    @Test
    public void processesAreReplacedAndAnEmptyListKeepsThem() {
        data.CreateContent_i3SOSProcess("", "[" + process("1") + "]");
        data.CreateContent_i3SOSProcess("", "[" + process("1") + "," + process("2") + "]");
        // The empty array leaves the two rows from the second call in place.
        data.CreateContent_i3SOSProcess("", "[]");
        Helper_Process processes = new Helper_Process(app);
        assertEquals(2, processes.getAll().getCount());
        assertEquals(1, processes.getBySequenceNo("2").getCount());

        // The helper built before the delete sees the emptied table.
        data.DeleteAllData();
        assertEquals(0, processes.getAll().getCount());
    }

    @Test
    public void anElementLackingAKeyKeepsTheStoredProcesses() {
        data.CreateContent_i3SOSProcess("", "[" + process("1") + "," + process("2") + "]");
        // The second element has only an id, so nothing from this call is stored: sequence 3 is
        // absent and the two earlier rows remain.
        data.CreateContent_i3SOSProcess("", "[" + process("3") + ",{\"id\":\"4\"}]");
        Helper_Process processes = new Helper_Process(app);
        assertEquals(2, processes.getAll().getCount());
        assertEquals(0, processes.getBySequenceNo("3").getCount());
    }

    @Test
    public void deleteAllDataClearsTheProducts() {
        data.CreateContent_i3SOSProduct("", "[{\"id\":\"5\",\"content_id\":\"1\",\"entity_id\":\"1\",\"product_category_id\":\"2\","
                + "\"product_brand_id\":\"3\",\"fullname\":\"Cola\",\"sku\":\"C-1\",\"price\":\"2.50\",\"tax_id\":\"0\"}]");
        Helper_Product products = new Helper_Product(app);
        assertEquals(1, products.getAll().getCount());
        data.DeleteAllData();
        assertEquals(0, products.getAll().getCount());
    }
}
