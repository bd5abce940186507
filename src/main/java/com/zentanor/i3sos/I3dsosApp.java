package com.zentanor.i3sos;

import android.app.Application;

import com.zentanor.i3sos.payment.PO.Process;
import com.orm.SugarContext;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the process list that MainActivity loads from the server, so later screens can read it
 * without fetching it again.
 */
public class I3dsosApp extends Application {
    ArrayList<Process> processArrayList;

    /**
     * Paid orders by order id: [0] order text, [1] printer text, [2] clientCode, [3] keyCode.
     * PayDoneActivity prints and posts the entry of the order it is given.
     */
    public HashMap<String, ArrayList<String>> orderMap = new HashMap<>();

    /**
     * Returns null until MainActivity has stored a list.
     */
    public ArrayList<Process> getProcessArrayList() {
        return processArrayList;
    }

    public void setProcessArrayList(ArrayList<Process> processArrayList) {
        this.processArrayList = processArrayList;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting starts before the database so that failures during database setup are
        // still reported.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // Sugar ORM has to be initialised here, before any activity reads or writes a record.
        SugarContext.init(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Releases the Sugar database that was opened in onCreate.
        SugarContext.terminate();
    }

}
