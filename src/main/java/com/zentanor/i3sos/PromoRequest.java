/*
 * The offer is inflated once, centred and hidden, with its buttons wired; show() and dismiss()
 * only switch its visibility, so every showing reuses the same view.
 */
package com.zentanor.i3sos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * The promo offer over the payment screen (layout payment_promo_request): Join opens the promo's
 * phone-number form, No thanks closes the offer. Hidden until show().
 */
public class PromoRequest {
    private final View view;

    public PromoRequest(final PaymentActivity paymentActivity, Context context, RelativeLayout mainRelativeLayout) {
        // Passing the parent with attachToRoot false lets the inflater build params for it, but
        // adds nothing yet; the view is added last, after its params and listeners are set.
        view = LayoutInflater.from(context).inflate(R.layout.payment_promo_request, mainRelativeLayout, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(690, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        view.setLayoutParams(params);
        // GONE rather than INVISIBLE, so the hidden offer takes no layout space and gets no taps.
        view.setVisibility(View.GONE);
        view.findViewById(R.id.btnPromoJoin).setOnClickListener(v -> paymentActivity.showPromoPhoneNoForm());
        view.findViewById(R.id.btnPromoNo).setOnClickListener(v -> dismiss());
        mainRelativeLayout.addView(view);
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        view.setVisibility(View.GONE);
    }
}
