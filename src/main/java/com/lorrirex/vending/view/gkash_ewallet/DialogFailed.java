/*
 * Adds nothing to PayFailedView; it only supplies the (Context, AttributeSet) constructor that
 * inflating the view from an XML layout requires.
 */
package com.lorrirex.vending.view.gkash_ewallet;

import android.content.Context;
import android.util.AttributeSet;

import com.lorrirex.vending.view.PayFailedView;

/** The e-wallet screen's failed panel. */
public class DialogFailed extends PayFailedView {

    public DialogFailed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
