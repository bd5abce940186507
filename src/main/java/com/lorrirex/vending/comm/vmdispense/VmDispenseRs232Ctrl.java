/*
 * Owns the dispenser serial port, opened through SerialHelper2 on SysPara.DEV_TTY_DISPENSER at
 * 9600 baud. send writes a frame given as hex, and each received chunk is passed to the processor
 * held by rx.vmDispenser.
 */
package com.lorrirex.vending.comm.vmdispense;

import android.util.Log;

import com.lorrirex.vending.comm.ComAssistant.SerialHelper2;
import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.utils.SysPara;

public class VmDispenseRs232Ctrl extends SerialHelper2 {

    private String lastCommand;

    private Event rx;

    public VmDispenseRs232Ctrl(Event rx) {
        super(SysPara.DEV_TTY_DISPENSER, 9600);
        this.rx = rx;
    }

    public void setVmRs232Available(boolean isActive) {
    }

    public void send(String commandHex) {
        // Stored before sending, so getLastCommand returns it even when sendHex fails; failures
        // are printed, not thrown to the caller.
        lastCommand = commandHex;
        Log.i("RS232", "Dispense Send = " + lastCommand);

        try {
            sendHex(lastCommand);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getLastCommand() {
        return lastCommand;
    }

    @Override
    protected void onDataReceived(final byte[] msg) {
        // Each chunk is parsed as one complete reply; a partial chunk fails during parsing and is
        // dropped after its stack trace is printed.
        if (msg == null )
            return ;

        try {
            Log.i("RS232", "VM response received : " + msg.length);
            rx.vmDispenser.get().setResponseReceived(msg);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
