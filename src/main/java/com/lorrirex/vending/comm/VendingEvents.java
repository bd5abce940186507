/*
 * Wires the session's order and payment flow onto the Event slots. When metadata is ready, it sets
 * the serial port paths and payment credentials. Each payment update is logged. A paid update
 * marks the order paid, starts dispensing through the vm slot and redeems a sale-discount voucher;
 * an unpaid one fires ON_PAYMENT_FAILED. Completing an order sends the customer update. setup
 * registers the handlers, most as one-shots, so those apply to a single order.
 */
package com.lorrirex.vending.comm;

import android.os.Build;
import android.util.Log;

import com.lorrirex.vending.comm.gkashdebitcredit.GKashResponse;
import com.lorrirex.vending.comm.gkashrevalidate.GKashPaidStatus;
import com.lorrirex.vending.data.OrderMetaData;
import com.lorrirex.vending.data.Payment;
import com.lorrirex.vending.log.LogToI3d;
import com.lorrirex.vending.log.OrderApi;
import com.lorrirex.vending.utils.Const;
import com.lorrirex.vending.utils.SysPara;

import java.util.Locale;

import okhttp3.OkHttpClient;

public class VendingEvents extends Event {

    private final Interface app;



    public VendingEvents(Interface app){
        super();
        this.app = app;
        // Set before setup registers anything, so the UPDATED trigger fired by this set reaches no
        // handler.
        gKashPaymentStatus.set(new GKashPaidStatus(this));
        setup();
    }

    /**
     * Must run again after resetAll, which leaves the orderMetaData, payment and vm slots with no
     * handlers. Calling it twice without a reset registers the two persistent payment handlers
     * twice, so every update is logged and triggered twice.
     */
    public void setup(){
        orderMetaData.once(State.ON_ORDER_DATA_READY, this::onMetaDataReady);
        payment.on(State.LOG, this::logPayment);
        // The lambda parameter shadows the field, so this.payment is needed to reach the slot; LOG
        // fires first, so the payment is recorded before the success or failure handlers run.
        payment.on(State.UPDATED, payment -> {
            this.payment.trigger(State.LOG);

            Log.d("GKash", "isPaid status");
            if(payment.isPaid){
                this.payment.trigger(State.ON_PAYMENT_SUCCESS);
                // The paid order moves on: App.onDispense dispenses it when
                // order.dispense_required is 1 and hands it back otherwise.
                vm.trigger(State.ON_DISPENSE_TRIGGER);

                // orderMetaData must hold a value, and when a sale-discount voucher exists
                // voucherQrCode must hold a processor; either one missing throws
                // NullPointerException.
                OrderMetaData.Voucher voucher = orderMetaData.get().getVoucherTypeSaleDiscount();
                if(voucher != null) voucherQrCode.get().redeemVoucher(voucher);

            }else{
                this.payment.trigger(State.ON_PAYMENT_FAILED);
            }
        });


        vm.once(State.ON_DISPENSE_TRIGGER, vmRequest -> {
            OrderMetaData d = orderMetaData.get();
            // The flag stops a second ON_DISPENSE_TRIGGER handler, such as one added by a repeated
            // setup, from dispensing the same order again.
            if(d.isDispensed){
                Log.d("Event", "prevent double dispense");
                return;
            }
            d.isDispensed = true;
            // Setting the value again fires UPDATED on the orderMetaData slot, so its listeners
            // see the flag before ON_DISPENSING_START.
            orderMetaData.set(d);
            this.vm.trigger(State.ON_DISPENSING_START);
        });


        // Runs inside the paid branch above, before the vm trigger, so isPaid is already on the
        // metadata when dispensing starts.
        payment.once(State.ON_PAYMENT_SUCCESS, this::onPaymentSuccess);

        orderMetaData.once(State.ON_ORDER_COMPLETED, orderMetaData -> {
            onOrderCompleted();
        });
    }


    private void onMetaDataReady(OrderMetaData orderMetaData) {
        Log.d("ORDER_META_DATA", "\n\n----ORDER META DATA----\n" + orderMetaData.toString() + "\n\n-----------------------\n");

        // Without a vm section the fallback resolves the build's default board type.
        if(orderMetaData.vm != null && orderMetaData.vm.vm_preset_value != null) setBoardVersionsV2(orderMetaData.vm);
        else setBoardVersions( OrderMetaData.Vm.resolveVmType(orderMetaData.vm == null ? null : orderMetaData.vm.vm_type_value));

        // Credentials change only when both the merchant id and the signature key are non-empty;
        // otherwise the previous SysPara values stay.
        if(orderMetaData.vm != null && orderMetaData.vm.payment_merchant_id != null && !orderMetaData.vm.payment_merchant_id.equals("") &&
                orderMetaData.vm.payment_signature_key != null && !orderMetaData.vm.payment_signature_key.equals("")){
            SysPara.GKASH_CID_MERCHID = orderMetaData.vm.payment_merchant_id;
            SysPara.GKASH_SIGNATURE_KEY = orderMetaData.vm.payment_signature_key;
        }

    }

    private void logPayment(Payment payment) {
        OrderMetaData metaData = this.orderMetaData.get();
        // The method name picks which processor's request and response are logged. The status
        // argument is a fixed code for a paid QR, pantry or voucher payment, and "0" or empty
        // otherwise. The slot for the method must be set, because its fields are read without a
        // null check.
        if(payment.method != null && payment.method.equals("GKASH_TERMINAL")){
            if(payment.gKashTerminalResp != null){
                GKashResponse gKashResponse = payment.gKashTerminalResp;
                LogToI3d.payment_full(metaData.order_id, metaData.keycode,
                        "GKASH_TERMINAL", payment.cartId, gKashDbCr.get().getSaleCmd(),
                        gKashDbCr.get().getSaleReq(), gKashResponse.original,  gKashResponse.toString(),
                        "GKASH", gKashResponse.respCode, "1", "", "", metaData.temp_order_json, payment.isPaid,
                        payment.poRemId);
            }else{
                LogToI3d.payment_full(metaData.order_id, metaData.keycode,
                        "GKASH_TERMINAL", payment.cartId, gKashDbCr.get().getSaleCmd(),
                        gKashDbCr.get().getSaleReq(), "", "",  "GKASH", "", "", "", "",
                        metaData.temp_order_json, payment.isPaid, payment.poRemId);
            }

        }else if(payment.method != null && payment.method.equals("GKASH_QRCODE")){
            if(payment.gKashEWalletResponse != null){

                LogToI3d.payment_full(metaData.order_id, metaData.keycode,
                        "GKASH_QRCODE", payment.cartId, "",  gKashEWallet.get().request.toString(),
                        "", gKashEWallet.get().response,  "GKASH", payment.isPaid ? "88" : "0", "1", "", "",
                        metaData.temp_order_json, payment.isPaid, payment.poRemId);
            }else{
                LogToI3d.payment_full(metaData.order_id, metaData.keycode,
                        "GKASH_QRCODE", payment.cartId, "",  gKashEWallet.get().request.toString(),
                        "", "",  "GKASH", "", "", "", "",
                        metaData.temp_order_json, payment.isPaid, payment.poRemId);
            }

        }else if(payment.method != null && payment.method.equals("PANTRY_QRCODE")) {
            LogToI3d.payment_full(metaData.order_id, metaData.keycode,
                    "PANTRY_QRCODE", payment.cartId, "", "",
                    "", pantryQrCode.get().response, "PANTRY",
                    payment.isPaid ? "77" : "0", "", "", "", metaData.temp_order_json, payment.isPaid, payment.poRemId);

        }else if(payment.method != null && payment.method.equals("DEV-PAY")) {
            // DEV-PAY takes the order id from the payment rather than the metadata and is logged
            // under the terminal method name.
            LogToI3d.payment_full(payment.orderId, metaData.keycode,
                    "GKASH_TERMINAL", payment.cartId, "", "",
                    "", "", "DEV-PAY", "", "", "", "", metaData.temp_order_json, payment.isPaid, payment.poRemId);
        }else if(payment.method != null && payment.method.equals("VOUCHER_REDEEM")) {
            LogToI3d.payment_full(payment.orderId, metaData.keycode,
                    "VOUCHER_REDEEM", payment.cartId, "", voucherQrCode.get().validateResponseRaw, "",
                    voucherQrCode.get().redeemResponseRaw, "VOUCHER_REDEEM", payment.isPaid ? "66" : "", "", "", "", orderMetaData.get().toString(),
                    payment.isPaid, payment.poRemId);
        }else if(payment.gKashPaidResponse != null){
            // A null or unmatched method is logged only when a revalidation response is present,
            // and then under GKASH_TERMINAL.
            LogToI3d.payment_full(payment.orderId, metaData.keycode,
                    "GKASH_TERMINAL", payment.cartId, "", "",
                    "", gKashPaymentStatus.get().response, "GKASH", "", "", "", "", metaData.temp_order_json,
                    payment.isPaid, payment.poRemId);
        }

    }

    public void onPaymentSuccess(Payment payment){
        OrderMetaData orderMetaData = this.orderMetaData.get();
        // The metadata object is changed in place and set again, which fires UPDATED on that slot.
        orderMetaData.isPaid = true;
        this.orderMetaData.set(orderMetaData);

        LogToI3d.progress(payment.orderId, "25", "2", "Payment success " + payment.method);
    }

    public void onOrderCompleted(){
        // Registered as a one-shot, so it runs once per setup; when the order has no customer, no
        // update is sent.
        if(orderMetaData.get().customer != null) {
            OrderApi.update(orderMetaData.get().customer, this);
        }
    }

    public void setBoardVersions(String boardType){
        // boardType must not be null; a type matching none of the three branches leaves the port
        // paths unchanged.
        if (boardType.equals(Const.TYPE_A)) {
            // Lower-casing with Locale.ROOT keeps the device-name match independent of the
            // device's language setting.
            if(Build.DEVICE.toLowerCase(Locale.ROOT).contains("rk3399")){
                SysPara.DEV_TTY_DBCR_TERMINAL = "/dev/ttyXRUSB2";
                SysPara.DEV_TTY_QR_SCANNER = "/dev/ttyXRUSB0";
                SysPara.DEV_TTY_DISPENSER = "/dev/ttyXRUSB1";
            }else{
                SysPara.DEV_TTY_DBCR_TERMINAL = "/dev/ttyS4";
                SysPara.DEV_TTY_QR_SCANNER = "/dev/ttyS1";
                SysPara.DEV_TTY_DISPENSER = "/dev/ttyS3";
            }
        }else if(boardType.equals(Const.TYPE_B)){
            SysPara.DEV_TTY_DBCR_TERMINAL = "/dev/ttyXRUSB2";
            SysPara.DEV_TTY_QR_SCANNER = "/dev/ttyXRUSB0";
            SysPara.DEV_TTY_DISPENSER = "/dev/ttyS4";
        }else if(boardType.equals("TYPE_B_V1")){
            SysPara.DEV_TTY_DBCR_TERMINAL = "/dev/ttyXRUSB2";
            SysPara.DEV_TTY_QR_SCANNER = "/dev/ttyXRUSB0";
            SysPara.DEV_TTY_DISPENSER = "/dev/ttyXRUSB1";
        }
    }

    public void setBoardVersionsV2(OrderMetaData.Vm vm){
        // Copies the three paths as given, with no check for null or empty values.
        SysPara.DEV_TTY_DBCR_TERMINAL = vm.dev_tty_dbcr;
        SysPara.DEV_TTY_QR_SCANNER = vm.dev_tty_qrcode;
        SysPara.DEV_TTY_DISPENSER = vm.dev_tty_vending;
    }

    public interface Interface {
        String getVmBuildType();
        OkHttpClient getOkHttpClient();
        Event getEvent();
        VendingDevices getVendingDevices();
    }

}
