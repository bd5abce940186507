/*
 * Creates and caches one serial controller each for the card terminal, the QR scanner and the
 * dispenser, all sharing the same Event. Each getter opens its controller on demand. When open
 * throws, the getter posts a long Toast and returns the controller unopened instead of throwing.
 * The stop methods close an open controller and clear its field, so the next getter builds a new
 * one; stopAll runs all three.
 */
package com.lorrirex.vending.comm;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lorrirex.vending.comm.gkashdebitcredit.GKashRs232Ctrl;
import com.lorrirex.vending.comm.qrcode.QrCodeRs232Ctrl;
import com.lorrirex.vending.comm.vmdispense.VmDispenseRs232Ctrl;

public class VendingDevices {

    private GKashRs232Ctrl gKashTerminalCtrl;
    private QrCodeRs232Ctrl qrCodeCtrl;
    private VmDispenseRs232Ctrl vmDispenseCtrl;
    private final Event ev;
    private final Application app;

    public VendingDevices(Application app, Event ev){
        this.ev = ev;
        this.app = app;
    }

    public GKashRs232Ctrl getGKashRs232Ctrl(){
        // A controller that is missing or not open is replaced by a new one (on the current port
        // path) and opened, so an open that failed is tried again on the next call.
        if(gKashTerminalCtrl == null || !gKashTerminalCtrl.isOpen()){
            gKashTerminalCtrl = new GKashRs232Ctrl(ev);
            if(!gKashTerminalCtrl.isOpen()){
                try {
                    gKashTerminalCtrl.open();
                } catch (Exception e) {
                    // Posting to the main looper lets the Toast show no matter which thread called
                    // the getter.
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app.getApplicationContext(),
                            "Can't connect to Credit Card Reader " + e.getMessage(), Toast.LENGTH_LONG).show());

                    e.printStackTrace();
                }
            }
        }
        return gKashTerminalCtrl;
    }

    public void stopGKashRs232Ctrl(){
        // A controller that is not open is neither closed nor cleared; the next get replaces it.
        if(gKashTerminalCtrl != null && gKashTerminalCtrl.isOpen()){
            gKashTerminalCtrl.close();
            gKashTerminalCtrl = null;
        }
    }

    public QrCodeRs232Ctrl getQrCodeCtrl(){
        // The instance is reused for the life of this object unless stopQrCodeRs232Ctrl clears it;
        // only the open is retried on each call while the controller stays closed.
        if(qrCodeCtrl == null){
            qrCodeCtrl = new QrCodeRs232Ctrl(ev);
        }
        if(!qrCodeCtrl.isOpen()){
            try {
                qrCodeCtrl.open();
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app.getApplicationContext(),
                        "Can't connect to QR Code Reader " + e.getMessage(), Toast.LENGTH_LONG).show());
                e.printStackTrace();
            }
        }
        return qrCodeCtrl;
    }

    public void stopQrCodeRs232Ctrl(){
        try {
            // If close throws, the exception is logged and the field is kept, so the next get
            // returns the same instance and tries to open it again.
            if(qrCodeCtrl != null && qrCodeCtrl.isOpen()) {
                qrCodeCtrl.close();
                qrCodeCtrl = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens only when the controller is first created; if that open fails, the unopened instance
     * is kept.
     */
    public VmDispenseRs232Ctrl getVmDispenseRs232Ctrl(){
        if(vmDispenseCtrl == null){
            vmDispenseCtrl = new VmDispenseRs232Ctrl(ev);
            if(!vmDispenseCtrl.isOpen()){
                try {
                    vmDispenseCtrl.open();
                } catch (Exception e) {
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app.getApplicationContext(),
                            "Can't connect to VM Dispenser " + e.getMessage(), Toast.LENGTH_LONG).show());
                    e.printStackTrace();
                }
            }
        }
        return vmDispenseCtrl;
    }

    public void stopDgbVmDispenseCtrl(){
        try {
            // An unopened dispenser is left in place, so stopping does not make the next get build
            // and open a new one.
            if(vmDispenseCtrl != null && vmDispenseCtrl.isOpen()) {
                vmDispenseCtrl.close();
                vmDispenseCtrl = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void stopAll(){
        // Only the QR and dispenser stops catch exceptions from close; an exception thrown while
        // closing the card terminal ends stopAll before the other two stops run.
        stopGKashRs232Ctrl();
        stopQrCodeRs232Ctrl();
        stopDgbVmDispenseCtrl();
    }



}
