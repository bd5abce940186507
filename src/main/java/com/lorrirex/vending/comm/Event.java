/*
 * Holds the shared state of one vending session as a set of Stateable slots, each keeping one
 * value and its own handler lists, plus an RxJava subject that sends plain integer states to any
 * observer. Every slot is built with this instance as its owner, so a handler reached through any
 * slot can get back to the whole event and to the other slots. resetAll clears the handlers of all
 * nine slots.
 */
package com.lorrirex.vending.comm;

import android.os.Handler;

import com.lorrirex.vending.comm.gkashdebitcredit.GKashDbCrProcessor;
import com.lorrirex.vending.comm.gkashewallet.GKashEWalletProcessor;
import com.lorrirex.vending.comm.gkashrevalidate.GKashPaidStatus;
import com.lorrirex.vending.comm.pantryqrcode.PantryQrCodeProcessor;
import com.lorrirex.vending.comm.qrcode_voucher.VoucherQrCodeProcessor;
import com.lorrirex.vending.comm.vmdispense.VmDispenseProcessor;
import com.lorrirex.vending.data.OrderMetaData;
import com.lorrirex.vending.data.Payment;
import com.lorrirex.vending.data.Vm;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class Event {
    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
     * this object, and that thread must have one.
     */
    public Handler handler = new Handler();

    /**
     * A PublishSubject passes each state only to observers subscribed at that moment; states
     * triggered before a subscription are not replayed.
     */
    private final PublishSubject<Integer> subject = PublishSubject.create();

    public Event(){}

    public Stateable<OrderMetaData> orderMetaData = new Stateable<>(this);
    public Stateable<Payment> payment = new Stateable<>(this) ;
    public Stateable<Vm> vm = new Stateable<>(this);

    public Stateable<GKashDbCrProcessor> gKashDbCr = new Stateable<>(this);
    public Stateable<GKashEWalletProcessor> gKashEWallet = new Stateable<>(this);
    public Stateable<GKashPaidStatus> gKashPaymentStatus = new Stateable<>(this);
    public Stateable<PantryQrCodeProcessor> pantryQrCode = new Stateable<>(this);
    public Stateable<VoucherQrCodeProcessor> voucherQrCode = new Stateable<>(this);
    public Stateable<VmDispenseProcessor> vmDispenser = new Stateable<>(this);


    public void trigger(Integer state){
        subject.onNext(state);
    }

    public Observable<Integer> getStateObserver() {
        return subject;
    }

    public void on(int state, Runnable runnable){}

    /**
     * Clears every slot's handlers; the first three slots are then replaced with fresh instances
     * so orderMetaData, payment and vm remain usable on this instance.
     */
    public void resetAll(){
        orderMetaData.reset();
        payment.reset();
        vm.reset();
        gKashDbCr.reset();
        gKashEWallet.reset();
        gKashPaymentStatus.reset();
        pantryQrCode.reset();
        voucherQrCode.reset();
        vmDispenser.reset();

        orderMetaData = new Stateable<>(this);
        payment = new Stateable<>(this);
        vm = new Stateable<>(this);

    }

}
