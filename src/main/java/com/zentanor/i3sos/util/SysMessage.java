package com.zentanor.i3sos.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows the runner's short messages to the user as toasts; init() must run before onToast().
 */
public class SysMessage {
    Context context;

    public void init(Context context){
        this.context = context;
    }

    public void onToast(String message){
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
