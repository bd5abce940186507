package com.lorrirex.vending.view.gkash_dbcr;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.lorrirex.vending.view.PayWaitingView;
import com.zentanor.i3sos.R;

/** The card screen's waiting panel ("wave your card now"). */
public class DialogWaiting extends PayWaitingView {

    public DialogWaiting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Back to the wave-now state: the card prompt in the normal colour, Cancel shown. */
    public void setModeWaveNow() {
        main().setTextColor(Color.BLACK);
        setMain(getContext().getString(R.string.vending_wave_now));
        setInstructionSecondary("");
        visible(R.id.vending_waiting_icon, true);
        visible(R.id.vending_waiting_cancel, true);
    }

    public void seInstructionMain(String text) {
        setMain(text);
    }

    public void setTextRed() {
        main().setTextColor(Color.RED);
    }
}
