package com.lorrirex.vending.view.pantry;

import android.content.Context;
import android.util.AttributeSet;

import com.lorrirex.vending.view.PayWaitingView;
import com.zentanor.i3sos.R;

/** The pantry screen's waiting panel ("scan your pantry QR code"); it also shows who paid. */
public class DialogWaiting extends PayWaitingView {

    public DialogWaiting(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMain(context.getString(R.string.vending_scan_pantry));
    }

    public void setInstructionMain(String text) {
        setMain(text);
    }

    public void hideIcon() {
        visible(R.id.vending_waiting_icon, false);
    }
}
