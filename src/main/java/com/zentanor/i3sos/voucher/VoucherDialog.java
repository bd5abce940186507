/*
 * Shows a voucher-redemption dialog whose title, instruction, image and two buttons are switched
 * between preset states by the mode methods, which the owner calls as scanning progresses. Retry
 * reads the first voucher from the shared VendingEvents order data and hands it to the QR
 * redeemer; cancel runs a caller-supplied Runnable.
 */
package com.zentanor.i3sos.voucher;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrirex.vending.comm.VendingEvents;
import com.zentanor.i3sos.R;

public class VoucherDialog extends Dialog {
    private final TextView tvTitle;
    private final ImageView image;
    private final TextView tvInstruction;
    private final Button btnOk;
    private final Button btnCancel;
    private final VendingEvents ev;

    public VoucherDialog(Activity context, VendingEvents ev){
        super(context);
        this.ev = ev;
        // The layout must be set before the findViewById calls, or they find no views.
        setContentView(R.layout.plugin_vm_voucher_redeem);
        tvTitle = findViewById(R.id.tvTitle);
        image = findViewById(R.id.iv);
        tvInstruction = findViewById(R.id.tvInstruction);
        btnOk = findViewById(R.id.btnOk);
        btnCancel = findViewById(R.id.btnCancel);
    }

    public void setModeReStart(){
        tvTitle.setText("Voucher Redemption");
        tvInstruction.setText("Ready your QR code voucher.");
        image.setImageResource(R.drawable.icon_qrcode_scanner);
        btnOk.setVisibility(View.GONE);
        btnCancel.setVisibility(View.VISIBLE);
    }

    public void setModeInitial(){
        tvTitle.setText("Scan Your Voucher");
        tvInstruction.setText("Place your QR Code Voucher at the scanner.");
        image.setImageResource(R.drawable.icon_qrcode_scanner);
        btnOk.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
    }

    /**
     * The image is not touched here, so it keeps whatever the previous mode set.
     */
    public void setModeError(String errorMessage){
        tvTitle.setText("Sorry!");
        tvInstruction.setText(errorMessage);
        btnOk.setVisibility(View.GONE);
        btnCancel.setVisibility(View.VISIBLE);
    }

    public void enableRetry(){
        // Order data is read at click time, not when retry is enabled; a null or empty voucher
        // list makes the click do nothing.
        btnOk.setOnClickListener(v->{
            if (ev.orderMetaData.get().vouchers != null && ev.orderMetaData.get().vouchers.size()>0) {
                ev.voucherQrCode.get().redeemVoucher(ev.orderMetaData.get().vouchers.get(0));
            }
        });
        // The mode methods only hide this button and never restore its text.
        btnOk.setText("Retry?");
        btnOk.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);
    }

    /**
     * Each call replaces the previous listener.
     */
    public void  setOnClickCancel(Runnable r){
        btnCancel.setOnClickListener(v-> r.run());
    }
}
