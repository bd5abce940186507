/*
 * Refreshes a set of local SQLite tables from JSON array strings and can clear or close them all.
 * The constructor creates five helpers. Each CreateContent method parses its array, then deletes
 * every row of one helper's table and inserts one row per element, inside a single transaction on
 * that helper's database. The module refresh also copies fields of each element into
 * UserPreference keys. Refresh errors are logged and swallowed, while DeleteAllData and close act
 * on all five helpers with no error handling of their own.
 */
package com.zentanor.i3sos.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zentanor.i3sos.UserPreference;

import org.json.JSONArray;

public class DataProcessing {

    private static final String LOG_TAG ="Data Processing";
    /**
     * The field shares its name with its type, so every UserPreference.x call in this class goes
     * through this instance. The constructor calls init on it before any refresh can use it.
     */
    public UserPreference UserPreference = new UserPreference();
    Context context ;
    /**
     * The helper fields likewise share their class names, so calls such as Helper_Module.Delete()
     * are instance calls on objects set in the constructor.
     */
    Helper_Module Helper_Module = null;
    Helper_Process Helper_Process = null;
    Helper_Action Helper_Action = null;
    Helper_SubAction Helper_SubAction = null;
    Helper_Product Helper_Product = null;

    /**
     * Creating a helper does not open its database yet. SQLiteOpenHelper defers the open, and
     * onCreate, until the first getReadableDatabase or getWritableDatabase call.
     */
    public DataProcessing(Context ctx) {
        context = ctx;
        UserPreference.init(context);

        Helper_Module = new Helper_Module(context);
        Helper_Process = new Helper_Process(context);
        Helper_Action = new Helper_Action(context);
        Helper_SubAction = new Helper_SubAction(context);
        Helper_Product = new Helper_Product(context);
    }

    /**
     * Replaces the module table with the rows in the JSON array. Any parse error or missing key is
     * caught and logged, never rethrown, so the caller cannot tell whether the refresh succeeded;
     * the table then keeps the rows it had.
     */
    public void CreateContent_i3SOSModule(String strCheckDate, String strAPI_i3SOSMODULE){
        // Throwable is caught, not only JSONException, so a database exception or a null or
        // malformed string is also logged here instead of reaching the caller.
        try {

            JSONArray i3sosmoduleJSONArray = new JSONArray(strAPI_i3SOSMODULE);

            Log.d(LOG_TAG, "CreateContent_i3SOSModule");
            // An empty array skips the delete, so "[]" leaves the previous rows in place instead
            // of clearing the table.
            if (i3sosmoduleJSONArray.length() > 0 ) {

                // The delete and the inserts that follow are one transaction. If a later element
                // fails, the delete and the rows inserted before it are rolled back.
                SQLiteDatabase db = Helper_Module.getWritableDatabase();
                db.beginTransaction();
                try {
                // Delete and insert call getWritableDatabase on the same helper, which returns the
                // database already open here, so both run inside the transaction begun above.
                Helper_Module.Delete();

                for(int n = 0; n < i3sosmoduleJSONArray.length(); n++)
                {
                    // getString throws when a key is absent. All nine keys are therefore required,
                    // including module_id, authentication and repeat, which the table does not
                    // store.
                    String id = i3sosmoduleJSONArray.getJSONObject(n).getString("id").toString();
                    String module_id =i3sosmoduleJSONArray.getJSONObject(n).getString("module_id").toString();
                    String code =i3sosmoduleJSONArray.getJSONObject(n).getString("code").toString();
                    String name =i3sosmoduleJSONArray.getJSONObject(n).getString("name").toString();
                    String authentication =i3sosmoduleJSONArray.getJSONObject(n).getString("authentication").toString();
                    String channel_id =i3sosmoduleJSONArray.getJSONObject(n).getString("channel_id").toString();
                    String date_created =i3sosmoduleJSONArray.getJSONObject(n).getString("date_created").toString();
                    String date_modified =i3sosmoduleJSONArray.getJSONObject(n).getString("date_modified").toString();
                    String repeat =i3sosmoduleJSONArray.getJSONObject(n).getString("repeat").toString();
                    Log.d(LOG_TAG, "Insert into DB : " + n);
                    // The table keeps only id, code, name, channel_id and the two dates.
                    // module_id, authentication and repeat go to preferences only.
                    Helper_Module.insert(id, code, name, channel_id, date_created, date_modified);

                    // These keys are overwritten on every pass, so after the loop they hold the
                    // last element's values. With three elements, they come from index 2. Both
                    // channel keys receive the same channel_id.
                    UserPreference.putString("MODULE_ID", module_id);
                    UserPreference.putString("MODULE_CODE", code);
                    UserPreference.putString("MODULE_NAME", name);
                    UserPreference.putString("MODULE_CHANNEL_CODE", channel_id);
                    UserPreference.putString("MODULE_CHANNEL_ID", channel_id);
                    UserPreference.putString("MODULE_AUTHENTICATION", authentication);
                    UserPreference.putString("MODULE_REPEAT", repeat);


                }
                    // Without this call, endTransaction rolls everything back. An exception in the
                    // loop skips this line, and the finally block still ends the transaction
                    // before the outer catch logs the error.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }catch (Throwable t) {
            Log.e(LOG_TAG ,"CreateContent_i3SOSModule-Error:" + t.getMessage(), t);
        }
    }


    /**
     * Same replace-all flow as the module refresh: an empty array keeps the old rows, and a
     * failing element stops the loop and rolls back the delete.
     */
    public void CreateContent_i3SOSProcess(String strCheckDate, String strAPI_i3SOSPROCESS){
        try {

            JSONArray i3sosJSONArray = new JSONArray(strAPI_i3SOSPROCESS);

            Log.d(LOG_TAG, "CreateContent_i3SOSProcess");
            if (i3sosJSONArray.length() > 0 ) {

                SQLiteDatabase db = Helper_Process.getWritableDatabase();
                db.beginTransaction();
                try {
                Helper_Process.Delete();

                for(int n = 0; n < i3sosJSONArray.length(); n++)
                {
                    String id = i3sosJSONArray.getJSONObject(n).getString("id").toString();
                    String name =i3sosJSONArray.getJSONObject(n).getString("name").toString();
                    String sequence_no =i3sosJSONArray.getJSONObject(n).getString("sequence_no").toString();
                    String action_list =i3sosJSONArray.getJSONObject(n).getString("action_list").toString();
                    String required_action =i3sosJSONArray.getJSONObject(n).getString("required_action").toString();
                    String module_id =i3sosJSONArray.getJSONObject(n).getString("module_id").toString();
                    String next_process =i3sosJSONArray.getJSONObject(n).getString("next_process").toString();
                    Log.d(LOG_TAG, "Insert into DB : " + n);
                    // The seven keys read are the seven columns stored, passed in the order of
                    // Helper_Process.insert's parameters.
                    Helper_Process.insert(id, name, sequence_no, action_list, required_action, module_id, next_process);

                }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }catch (Throwable t) {
            Log.e(LOG_TAG ,"CreateContent_i3SOSProcess-Error:" + t.getMessage(), t);
        }
    }


    /**
     * Same replace-all flow. An element missing any of the twelve keys stops the refresh, and the
     * table keeps its old rows.
     */
    public void CreateContent_i3SOSAction(String strCheckDate, String strAPI_i3SOSACTION){
        try {

            JSONArray i3sosJSONArray = new JSONArray(strAPI_i3SOSACTION);

            Log.d(LOG_TAG, "CreateContent_i3SOSAction");
            if (i3sosJSONArray.length() > 0 ) {

                SQLiteDatabase db = Helper_Action.getWritableDatabase();
                db.beginTransaction();
                try {
                Helper_Action.Delete();

                for(int n = 0; n < i3sosJSONArray.length(); n++)
                {
                    String id = i3sosJSONArray.getJSONObject(n).getString("id").toString();
                    String code =i3sosJSONArray.getJSONObject(n).getString("code").toString();
                    String name =i3sosJSONArray.getJSONObject(n).getString("name").toString();
                    String description =i3sosJSONArray.getJSONObject(n).getString("description").toString();
                    String input_data =i3sosJSONArray.getJSONObject(n).getString("input_data").toString();
                    String output_data =i3sosJSONArray.getJSONObject(n).getString("output_data").toString();
                    String api =i3sosJSONArray.getJSONObject(n).getString("api").toString();
                    String component_name =i3sosJSONArray.getJSONObject(n).getString("component_name").toString();
                    String component_type =i3sosJSONArray.getJSONObject(n).getString("component_type").toString();
                    String status =i3sosJSONArray.getJSONObject(n).getString("status").toString();
                    String setting_id =i3sosJSONArray.getJSONObject(n).getString("setting_id").toString();
                    String action_type =i3sosJSONArray.getJSONObject(n).getString("action_type").toString();
                    Log.d(LOG_TAG, "Insert into DB : " + n);
                    // All twelve parameters are Strings, so a swapped argument still compiles. The
                    // order must match Helper_Action.insert exactly.
                    Helper_Action.insert(id, code, name, description, input_data, output_data,
                            api, component_name, component_type, status, setting_id, action_type);

                }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }catch (Throwable t) {
            Log.e(LOG_TAG ,"CreateContent_i3SOSAction-Error:" + t.getMessage(), t);
        }
    }

    /**
     * Same replace-all flow for products. An empty array keeps the old rows, and an element
     * missing any of the nine keys rolls back the delete. Errors are logged, not thrown. The
     * product cart database is not touched.
     */
    public void CreateContent_i3SOSProduct(String strCheckDate, String strAPI_i3SOSPRODUCT){
        try {

            JSONArray i3sosJSONArray = new JSONArray(strAPI_i3SOSPRODUCT);

            Log.d(LOG_TAG, "CreateContent_i3SOSProduct");
            if (i3sosJSONArray.length() > 0 ) {

                SQLiteDatabase db = Helper_Product.getWritableDatabase();
                db.beginTransaction();
                try {
                Helper_Product.Delete();

                for(int n = 0; n < i3sosJSONArray.length(); n++)
                {
                    String id = i3sosJSONArray.getJSONObject(n).getString("id").toString();
                    String content_id =i3sosJSONArray.getJSONObject(n).getString("content_id").toString();
                    String entity_id =i3sosJSONArray.getJSONObject(n).getString("entity_id").toString();
                    String product_category_id =i3sosJSONArray.getJSONObject(n).getString("product_category_id").toString();
                    String product_brand_id =i3sosJSONArray.getJSONObject(n).getString("product_brand_id").toString();
                    String fullname =i3sosJSONArray.getJSONObject(n).getString("fullname").toString();
                    String sku =i3sosJSONArray.getJSONObject(n).getString("sku").toString();
                    String price =i3sosJSONArray.getJSONObject(n).getString("price").toString();
                    String tax_id =i3sosJSONArray.getJSONObject(n).getString("tax_id").toString();

                    Log.d(LOG_TAG, "Insert into DB : " + n);
                    // Argument order follows Helper_Product.insert, and every one of the nine
                    // parameters is a String.
                    Helper_Product.insert(id, content_id, entity_id, product_category_id, product_brand_id, fullname, sku, price, tax_id);

                }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }catch (Throwable t) {
            Log.e(LOG_TAG ,"CreateContent_i3SOSProduct-Error:" + t.getMessage(), t);
        }
    }

    /**
     * Closes each helper's database. A later call through any helper opens it again, since
     * SQLiteOpenHelper opens on demand.
     */
    public void close() {
        Helper_Module.close();
        Helper_Process.close();
        Helper_Action.close();
        Helper_SubAction.close();
        Helper_Product.close();
    }

    /**
     * Each Delete is its own statement, outside any transaction, and nothing is caught here. An
     * exception from one table propagates, leaving the tables before it emptied and the ones after
     * it untouched. The product cart database is not among these helpers.
     */
    public void DeleteAllData(){

        Helper_Module.Delete();
        Helper_Process.Delete();
        Helper_Action.Delete();
        Helper_SubAction.Delete();
        Helper_Product.Delete();

    }
}
