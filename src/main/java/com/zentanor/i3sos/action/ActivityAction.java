package com.zentanor.i3sos.action;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zentanor.i3sos.R;
import com.zentanor.i3sos.UserPreference;
import com.zentanor.i3sos.data.Helper_Action;
import com.zentanor.i3sos.data.Helper_SubAction;
import com.zentanor.i3sos.http.HttpRequestUpdateSequenceNo;
import com.zentanor.i3sos.util.SlotAction;
import com.zentanor.i3sos.util.SysPara;

/**
 * The screen of one action of a process step, started by SlotAction.getAction with the extras
 * sequence_no, code, required_action, action_list (String[]) and next_process. It shows the
 * action's name and description; "Done" ends the action. For ALL_ACTION the next action left in
 * the sub-action table is started; the last one, or the chosen OPTIONAL one, ends the step:
 * MODULE_CURRENT_PROCESS_NO becomes this step's sequence_no, the progress goes to the server and
 * the screen closes, so that ActivityIndex resumes with the next step.
 */
public class ActivityAction extends AppCompatActivity {
    private static final String LOG_TAG = "ActivityAction";

    public UserPreference UserPreference = new UserPreference();
    Helper_Action Helper_Action = null;
    Helper_SubAction Helper_SubAction = null;

    String sequence_no;
    String code;
    String required_action;
    String[] action_list;
    String next_process;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action);

        UserPreference.init(this);
        Helper_Action = new Helper_Action(this);
        Helper_SubAction = new Helper_SubAction(this);

        sequence_no = getIntent().getStringExtra("sequence_no");
        code = getIntent().getStringExtra("code");
        required_action = getIntent().getStringExtra("required_action");
        action_list = getIntent().getStringArrayExtra("action_list");
        next_process = getIntent().getStringExtra("next_process");

        Cursor c = Helper_Action.getByCode(code);
        if (c.moveToFirst()) {
            ((TextView) findViewById(R.id.txt_action_name)).setText(Helper_Action.getname(c));
            ((TextView) findViewById(R.id.txt_action_description)).setText(Helper_Action.getdescription(c));
        }
        c.close();

        findViewById(R.id.btn_action_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionDone();
            }
        });
    }

    /** This action's job is done. */
    public void onActionDone() {
        Helper_SubAction.DeleteByCode(code);

        if (SysPara.ALL_ACTION.equals(required_action)) {
            String next_code = null;
            Cursor next = Helper_SubAction.getNextDataAction();
            if (next.moveToFirst()) next_code = Helper_SubAction.getcode(next);
            next.close();

            if (next_code != null) {
                Log.d(LOG_TAG, "next action = " + next_code);
                SlotAction slotAction = new SlotAction(this);
                slotAction.getAction(sequence_no, next_code, required_action, action_list, next_process);
                slotAction.close();
                finish();
                return;
            }
        }

        // the step is done: ActivityIndex goes on with the step after it
        UserPreference.putString(SysPara.MODULE_CURRENT_PROCESS_NO, sequence_no);
        new ExecuteUpdateSequenceNo().execute(UserPreference.getStringShared(SysPara.CLIENT_ID),
                UserPreference.getStringShared(SysPara.CHANNEL_ID), UserPreference.getStringShared(SysPara.KEYCODE),
                UserPreference.getStringShared(SysPara.MODULE_ORDER_ID), sequence_no);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Helper_Action.close();
        Helper_SubAction.close();
    }

    // Report the step's progress to the server, then close
    private class ExecuteUpdateSequenceNo extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {
            return HttpRequestUpdateSequenceNo.toHttpPostAPI(ActivityAction.this, arg0[0], arg0[1], arg0[2], arg0[3], arg0[4]);
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(LOG_TAG, "result: " + result);
            finish();
        }
    }
}
