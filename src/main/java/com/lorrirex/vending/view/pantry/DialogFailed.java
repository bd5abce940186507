package com.lorrirex.vending.view.pantry;

import android.content.Context;
import android.util.AttributeSet;

import com.lorrirex.vending.view.PayFailedView;
import com.zentanor.i3sos.R;

/** The pantry screen's failed panel, with a second line for the server's message. */
public class DialogFailed extends PayFailedView {

    public DialogFailed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResultSecondary(String text) {
        text(R.id.vending_failed_secondary, text);
    }
}
