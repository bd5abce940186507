package com.zentanor.i3sos;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The phone-number form of the promo sign-up: the e-receipt form's keypad and number rule, with
 * the accepted number going to PaymentActivity.setPromoPhoneNoDone.
 */
public class PromoPhoneRequest extends ReceiptPhoneRequest {
    private final PaymentActivity paymentActivity;

    public PromoPhoneRequest(PaymentActivity paymentActivity, Context context, RelativeLayout mainRelativeLayout) {
        super(paymentActivity, context, mainRelativeLayout);
        this.paymentActivity = paymentActivity;
    }

    @Override
    protected void onResult(boolean phoneNoGiven, String phoneNo) {
        paymentActivity.setPromoPhoneNoDone(phoneNoGiven, phoneNo);
    }
}
