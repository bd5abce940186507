/*
 * Lets a user view and change a terminal ID kept in shared preferences under the key
 * SETTINGS_TERMINAL_ID. onCreate loads the stored value into a text field. onsave writes a
 * non-empty entry, then shows a loading view for five seconds before closing the activity and
 * ending the process.
 */
package com.zentanor.i3sos.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zentanor.i3sos.R;

public class ActivitySettings extends Activity {

    EditText edt_terminal_id;
    RelativeLayout view_loading;

    public UserPreferenceTerminal UserPreference = new UserPreferenceTerminal();

    Context context = this;

    private String LOG_TAG = "ActivitySettings";

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terminalid);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Permits all operations on the main thread, so disk or network work done here raises no
        // StrictMode penalty.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Initialised with this activity's context before the first read below.
        UserPreference.init(context);

        String current_terminal_id = UserPreference.getStringShared("SETTINGS_TERMINAL_ID");

        edt_terminal_id = (EditText) findViewById(R.id.edt_terminal_id);
        view_loading = (RelativeLayout) findViewById(R.id.view_loading);

        // Prefills the fallback when nothing is stored yet; a stored ID is shown in the field.
        if( current_terminal_id.length() == 0 ){
            edt_terminal_id.setText("M102-TD-5596");
        }else{
            edt_terminal_id.setText(current_terminal_id);
        }

    }

    public void onsave(View v){

        String terminalid = edt_terminal_id.getText().toString();

        // Empty input does not close the screen; it stores the fallback ID instead and shows a
        // toast.
        if( terminalid.length() > 0 ){

            UserPreference.putString("SETTINGS_TERMINAL_ID", terminalid);
            autoSaveAndFinish();

        }else{

            UserPreference.putString("SETTINGS_TERMINAL_ID", "M102-TD-5596");
            Toast.makeText(context , "Terminal ID is required.", Toast.LENGTH_SHORT).show();

        }

    }

    public void autoSaveAndFinish(){

        view_loading.setVisibility(View.VISIBLE);

        long mili = 5000L;

        // Ticks once per second over 5000 ms and logs whole seconds left; for example, 4999 ms
        // left logs 4.
        new CountDownTimer(mili, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                Log.d( LOG_TAG ,"autoSaveAndFinish() - " + millisUntilFinished / 1000);

            }

            @Override
            public void onFinish(){

                view_loading.setVisibility(View.GONE);
                finish();
                // Runs after finish(), so the whole process ends, not just this activity.
                System.exit(0);

            }

        }.start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
