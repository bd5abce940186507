package com.zentanor.i3sos.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.zentanor.i3sos.UserPreference;
import com.zentanor.i3sos.action.AD0001;
import com.zentanor.i3sos.action.AD0002;
import com.zentanor.i3sos.action.AD0003;
import com.zentanor.i3sos.action.AD0004;
import com.zentanor.i3sos.action.AD0005;
import com.zentanor.i3sos.action.AD0006;
import com.zentanor.i3sos.action.AD0007;
import com.zentanor.i3sos.action.AD0008;
import com.zentanor.i3sos.action.AD0009;
import com.zentanor.i3sos.action.AD0010;
import com.zentanor.i3sos.action.AD0011;
import com.zentanor.i3sos.action.AD0012;
import com.zentanor.i3sos.action.AD0013;
import com.zentanor.i3sos.action.AD0014;
import com.zentanor.i3sos.action.AD0015;
import com.zentanor.i3sos.action.AD0016;
import com.zentanor.i3sos.action.AD0017;
import com.zentanor.i3sos.action.AD0018;
import com.zentanor.i3sos.action.AD0019;
import com.zentanor.i3sos.action.AD0020;
import com.zentanor.i3sos.action.AD0021;
import com.zentanor.i3sos.action.AD0022;
import com.zentanor.i3sos.data.Helper_Action;
import com.zentanor.i3sos.data.Helper_Module;
import com.zentanor.i3sos.data.Helper_Process;
import com.zentanor.i3sos.data.Helper_SubAction;
import com.zentanor.i3sos.index.ActivityIndex;

import java.util.ArrayList;

public class SlotAction {
    private static final String LOG_TAG = "Slot Action";
    Context context;
    /**
     * Each field shares its type's name; in an expression such as Helper_Action.getByCode the
     * field takes precedence, so calls go to these instances.
     */
    Helper_Module Helper_Module = null;
    Helper_Process Helper_Process = null;
    Helper_Action Helper_Action = null;
    Helper_SubAction Helper_SubAction = null;

    /**
     * Both are initialized with the context in the constructor before any method here uses them.
     */
    public UserPreference UserPreference = new UserPreference();
    public SysMessage SysMessage = new SysMessage();

    public SlotAction(Context ctx) {
        this.context = ctx;
        //Initialize user preference value
        UserPreference.init(this.context);
        //Initialize the message object
        SysMessage.init(this.context);

        Helper_Module = new Helper_Module(this.context);
        Helper_Process = new Helper_Process(this.context);
        Helper_Action = new Helper_Action(this.context);
        Helper_SubAction = new Helper_SubAction(this.context);

    }

    /**
     * action_list is split on commas with the spaces around them dropped, e.g. "AD0001 , AD0003"
     * gives ["AD0001", "AD0003"]; an empty list gives one empty code, which with ALL_ACTION
     * getAction routes to ActivityIndex. A required_action other than ALL_ACTION or OPTIONAL only
     * refreshes the sub-action table.
     */
    public void ToDo(String sequence_no, String process_name, String required_action, String action_list, String next_process) {

        String[] action_list_splitter;
        action_list_splitter = action_list.split("\\s*,\\s*");

        //Insert 'action_list_splitter' (Split base on the comma in the action_list) into Helper_SubAction DB

        insertSubAction(action_list_splitter);

        // The sub-action table is refreshed before branching, so it matches this step's list on
        // every path.
        if (required_action.equals("ALL_ACTION")){

            // Starts the first listed code and passes the whole list on, so the started activity
            // receives every code of the step.
            getAction(sequence_no, action_list_splitter[0], required_action, action_list_splitter, next_process);


        } else if (required_action.equals("OPTIONAL")) {

            // One entry per matching action row, in list order; a code with no row adds nothing
            // and a code with several rows adds each.
            final ArrayList<String> dataList = new ArrayList<String>();
            String string_code, getname;

            for (int i = 0; i < action_list_splitter.length; i++) {

                Cursor act_table_data_name = Helper_Action.getByCode(action_list_splitter[i]);

                // Walks every row the lookup returned; the cursor is closed before the next code
                // is looked up.
                act_table_data_name.moveToFirst();
                while (!act_table_data_name.isAfterLast()) {

                    string_code = Helper_Action.getcode(act_table_data_name);
                    getname = Helper_Action.getname(act_table_data_name);

                    dataList.add(string_code + " - " + getname);

                    act_table_data_name.moveToNext();
                }

                act_table_data_name.close();

            }

            final ArrayAdapter adapter = new ArrayAdapter(
                    context, android.R.layout.simple_list_item_single_choice, dataList);

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // Entry 0 is shown checked, but nothing starts until an entry is tapped; an empty
            // dataList shows only the title and the Go button.
            builder.setTitle(process_name)

                    .setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            SysMessage.onToast(String.valueOf(adapter.getItem(which)));

                            dialog.dismiss();

                            // The item text is read again for parsing; an empty text skips the
                            // launch, though the dialog is already dismissed.
                            String quest_string = String.valueOf(adapter.getItem(which));

                            if (quest_string.length() > 0) {

                                // Item text is "<code> - <name>"
                                String[] quest_string_split = quest_string.split(" - ");

                                // Splitting "AD0003 - Scan" on " - " gives "AD0003" at index 0,
                                // which stays the code even if the name itself contains " - ".
                                getAction(sequence_no, quest_string_split[0], required_action, action_list_splitter, next_process);

                                builder.create().dismiss();

                            }

                        }
                    })

                    .setPositiveButton("Go", new DialogInterface.OnClickListener() {
                        // Go only closes the dialog; leaving without tapping an entry starts no
                        // action.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });

            builder.create().show();

        }
    }

    /**
     * Calls Helper_SubAction.Delete before inserting, then looks up each code and copies every
     * matching action row field by field. Codes with no action row are skipped, and a code listed
     * twice is copied twice.
     */
    public void insertSubAction(String[] action_list) {
        Helper_SubAction.Delete();
        String get_nextcode;
        for (int i=0;i< action_list.length;i++){
            get_nextcode = action_list[i];
            Log.d(LOG_TAG, "sub_action_list code = " + action_list[i] + "-" + i);

            Cursor act_table_data_name = Helper_Action.getByCode(action_list[i]);

            act_table_data_name.moveToFirst();
            while (!act_table_data_name.isAfterLast()) {

                // All twelve action columns are read so the sub-action row mirrors the action row.
                final String id = Helper_Action.getid(act_table_data_name);
                final String code = Helper_Action.getcode(act_table_data_name);
                final String name = Helper_Action.getname(act_table_data_name);
                final String description = Helper_Action.getdescription(act_table_data_name);
                final String input_data = Helper_Action.getinput_data(act_table_data_name);
                final String output_data = Helper_Action.getoutput_data(act_table_data_name);
                final String api = Helper_Action.getapi(act_table_data_name);
                final String component_name = Helper_Action.getcomponent_name(act_table_data_name);
                final String component_type = Helper_Action.getcomponent_type(act_table_data_name);
                final String status = Helper_Action.getstatus(act_table_data_name);
                final String setting_id = Helper_Action.getsetting_id(act_table_data_name);
                final String action_type = Helper_Action.getaction_type(act_table_data_name);

                Log.d(LOG_TAG,"Insert into Helper_SubAction DB : " + act_table_data_name);

                Helper_SubAction.insert(id, code, name, description, input_data,
                        output_data, api, component_name, component_type,
                        status, setting_id, action_type);

                act_table_data_name.moveToNext();
            }

            // Closed per code so only one cursor is open at a time.
            act_table_data_name.close();

        }
    }

    /**
     * Maps the code to an activity by exact, case-sensitive match; pIntent is assigned on every
     * branch, so startActivity never receives null.
     */
    public void getAction(String sequence_no, String code, String required_action, String[] action_list, String next_process){

        Intent pIntent = null;
        boolean pIsDefined = true;
        String getActionCode = code;

        Log.d(LOG_TAG,"getActionCode = " + getActionCode);

        if (getActionCode.equals("AD0001")) {
            pIntent = new Intent(this.context, AD0001.class);
        } else if (getActionCode.equals("AD0002")) {
            pIntent = new Intent(this.context, AD0002.class);
        } else if (getActionCode.equals("AD0003")) {
            pIntent = new Intent(this.context, AD0003.class);
        } else if (getActionCode.equals("AD0004")) {
            pIntent = new Intent(this.context, AD0004.class);
        } else if (getActionCode.equals("AD0005")) {
            pIntent = new Intent(this.context, AD0005.class);
        } else if (getActionCode.equals("AD0006")) {
            pIntent = new Intent(this.context, AD0006.class);
        } else if (getActionCode.equals("AD0007")) {
            pIntent = new Intent(this.context, AD0007.class);
        } else if (getActionCode.equals("AD0008")) {
            pIntent = new Intent(this.context, AD0008.class);
        } else if (getActionCode.equals("AD0009")) {
            pIntent = new Intent(this.context, AD0009.class);
        } else if (getActionCode.equals("AD0010")) {
            pIntent = new Intent(this.context, AD0010.class);
        } else if (getActionCode.equals("AD0011")) {
            pIntent = new Intent(this.context, AD0011.class);
        } else if (getActionCode.equals("AD0012")) {
            pIntent = new Intent(this.context, AD0012.class);
        } else if (getActionCode.equals("AD0013")) {
            pIntent = new Intent(this.context, AD0013.class);
        } else if (getActionCode.equals("AD0014")) {
            pIntent = new Intent(this.context, AD0014.class);
        } else if (getActionCode.equals("AD0015")) {
            pIntent = new Intent(this.context, AD0015.class);
        } else if (getActionCode.equals("AD0016")) {
            pIntent = new Intent(this.context, AD0016.class);
        } else if (getActionCode.equals("AD0017")) {
            pIntent = new Intent(this.context, AD0017.class);
        } else if (getActionCode.equals("AD0018")) {
            pIntent = new Intent(this.context, AD0018.class);
        } else if (getActionCode.equals("AD0019")) {
            pIntent = new Intent(this.context, AD0019.class);
        } else if (getActionCode.equals("AD0020")) {
            pIntent = new Intent(this.context, AD0020.class);
        } else if (getActionCode.equals("AD0021")) {
            pIntent = new Intent(this.context, AD0021.class);
        } else if (getActionCode.equals("AD0022")) {
            pIntent = new Intent(this.context, AD0022.class);
        } else {
            // Unknown codes, including an empty one, open the index screen and the bad code is
            // logged.
            pIntent = new Intent(this.context, ActivityIndex.class);
            pIsDefined = false;
            Log.d(LOG_TAG, "Error Action Code."+"("+getActionCode+")");
        }
        // Extras are attached only for known codes, so ActivityIndex is started without the step
        // data.
        if (pIsDefined == true){
            pIntent.putExtra("sequence_no", sequence_no);
            pIntent.putExtra("code", code);
            pIntent.putExtra("required_action", required_action);
            pIntent.putExtra("action_list", action_list);
            pIntent.putExtra("next_process", next_process);
        }

        this.context.startActivity(pIntent);

    }

    /**
     * Advances by one while below the stored MODULE_TOTAL_PROCESS and otherwise returns the input;
     * with a total of 5, 3 gives 4 and 5 gives 5. A stored value that is not a number makes
     * parseInt throw NumberFormatException.
     */
    public int getNextSequenceNo(int current_sequence_no) {
        int next_sequence_no = current_sequence_no;

        if (current_sequence_no < Integer.parseInt(UserPreference.getStringShared("MODULE_TOTAL_PROCESS"))) {

            next_sequence_no = current_sequence_no + 1;

        }

        return next_sequence_no;

    }

    /**
     * Closes the four helpers opened in the constructor; nothing else in this class closes them.
     */
    public void close(){
        Helper_Module.close();
        Helper_Process.close();
        Helper_Action.close();
        Helper_SubAction.close();
    }

}
