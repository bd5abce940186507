/*
 * Fills the waiting panel from its layout, wires its cancel button to the screen, and gives
 * subclasses the main text view so they can change its text and colour.
 */
package com.lorrirex.vending.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zentanor.i3sos.R;

/** The waiting panel: icon, main and second instruction, seconds left and a cancel button. */
public abstract class PayWaitingView extends PayDialogView {

    protected PayWaitingView(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.vending_pay_waiting);
        // pay is read at click time, so the screen must call init before the cancel button is
        // pressed.
        findViewById(R.id.vending_waiting_cancel).setOnClickListener(v -> pay.onWaitingCancel());
    }

    public void setInstructionSecondary(String text) {
        text(R.id.vending_waiting_secondary, text);
    }

    public void hideCancelButton() {
        visible(R.id.vending_waiting_cancel, false);
    }

    public void setCountDown(int seconds) {
        text(R.id.vending_waiting_countdown, getContext().getString(R.string.vending_seconds_left, seconds));
    }

    protected void setMain(String text) {
        text(R.id.vending_waiting_main, text);
    }

    protected TextView main() {
        // The view itself is returned so a subclass such as DialogWaiting can set its colour,
        // which setMain cannot.
        return findViewById(R.id.vending_waiting_main);
    }
}
