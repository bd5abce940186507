package com.lorrirex.vending.view.gkash_ewallet;

import android.content.Context;
import android.util.AttributeSet;

import com.lorrirex.vending.view.PayWaitingView;
import com.zentanor.i3sos.R;

/** The e-wallet screen's waiting panel ("show your QR code to the scanner"). */
public class DialogWaiting extends PayWaitingView {

    public DialogWaiting(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMain(context.getString(R.string.vending_scan_ewallet));
    }

    public void seInstructionMain(String text) {
        setMain(text);
    }
}
