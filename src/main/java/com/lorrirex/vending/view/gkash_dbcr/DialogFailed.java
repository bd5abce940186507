/*
 * Adds nothing to PayFailedView; being concrete, it can be named in a layout where the abstract
 * base cannot.
 */
package com.lorrirex.vending.view.gkash_dbcr;

import android.content.Context;
import android.util.AttributeSet;

import com.lorrirex.vending.view.PayFailedView;

/** The card screen's failed panel. */
public class DialogFailed extends PayFailedView {

    public DialogFailed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
