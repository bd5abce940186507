/*
 * Fills the failed panel from its layout and routes Retry and Cancel to the screen's
 * SimplePayInterface. The setters write into the layout's text views.
 */
package com.lorrirex.vending.view;

import android.content.Context;
import android.util.AttributeSet;

import com.zentanor.i3sos.R;

/** The failed panel: the result, when the screen goes back by itself, Retry and Cancel. */
public abstract class PayFailedView extends PayDialogView {

    protected PayFailedView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.vending_pay_failed);
        // pay is read only when a button is clicked, so init must run before either button can be
        // pressed.
        findViewById(R.id.vending_failed_retry).setOnClickListener(v -> pay.onClickRetry());
        findViewById(R.id.vending_failed_cancel).setOnClickListener(v -> pay.onClickCancel());
    }

    public void setResultMain(String text) {
        text(R.id.vending_failed_main, text);
    }

    public void setAutoCancelTimer(int seconds) {
        text(R.id.vending_failed_countdown, getContext().getString(R.string.vending_back_in, seconds));
    }
}
