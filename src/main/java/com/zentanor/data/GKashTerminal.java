/*
 * Drives a GKash card terminal over its RS-232 control. The exec methods send ready, sale or
 * cancel commands, and each parsed reply given to onTerminalResult is stored in resp, logged and
 * turned into numbered triggers on ev.gkTerm. Sale replies also update the current payment record,
 * marking it paid or not and keeping the terminal's poRemId on success.
 */
package com.zentanor.data;

import android.util.Log;

import com.zentanor.comm.Event;
import com.zentanor.comm.GKashCmd;
import com.zentanor.comm.GKashResponse;
import com.zentanor.comm.GKashRs232Ctrl;
import com.zentanor.i3sos.App;

public class GKashTerminal {
    private static final String LOG_TAG = "GKash";

    private final GKashRs232Ctrl rsTerm;
    private final Event ev;

    public GKashResponse resp;
    public GKashCmd command;

    public GKashTerminal(App app) {
        rsTerm = app.getGKashRs232Ctrl();
        ev = app.getEv();
    }

    public void execReady() {
        rsTerm.send( GKashCmd.ready() );
    }

    /**
     * The sale command text is built by the caller and sent unchanged, while ready and cancel use
     * GKashCmd builders.
     */
    public void execSale(String cmd) {
        rsTerm.send(cmd);
    }

    public void execSaleCancel() {
        rsTerm.send( GKashCmd.cancelPayment() );
    }

    public void onTerminalResult(GKashResponse resp) {
        Log.i(LOG_TAG, "GKash Result = " + resp.summarize());

        this.resp = resp;
        if (resp.isTransTypeReady()) {
            if (resp.isRespCodeSuccess()) {
                // ready ok
                ev.gkTerm.trigger(10);
                Log.i(LOG_TAG, "GKash Result = GK_RESULT_READY_OK");
            } else {
                // ready fail
                ev.gkTerm.trigger(11);
                Log.i(LOG_TAG, "GKash Result = GK_RESULT_READY_FAIL");
            }
        } else if (resp.isTransTypeSale()) {
            // a result was received for a sale
            ev.gkTerm.trigger( 18 );
            Payment pmt = ev.payment.get();
            pmt.gkResp = resp;
            if (resp.isPaymentSuccess()) {
                // sale success
                ev.gkTerm.trigger( 13);
                Log.i(LOG_TAG, "GKash Result = SALE SUCCESS");
                pmt.isPaid = true;
                pmt.poRemId = resp.poRemId;
            } else {
                // sale fail
                ev.gkTerm.trigger( 14);
                Log.e(LOG_TAG, "GKash Result = SALE FAIL");
                pmt.isPaid = false;
            }
            // The changed payment is written back with set; on failure poRemId keeps its earlier
            // value.
            ev.payment.set(pmt);

        } else if (resp.isTransTypeCancel()) {
            ev.gkTerm.trigger( 18);
            // sale cancelled
            ev.gkTerm.trigger( 15);
            // Cancel fires 15 whatever the response code; the code only changes the log line.
            if (resp.isRespCodeSuccess()) {
                Log.i(LOG_TAG, "GKash Result = CANCEL SALE 00");
            } else {
                Log.i(LOG_TAG, "GKash Result = CANCEL SALE NOT 00");
            }
        } else {
            Log.e(LOG_TAG, "GKash Result = Unhandled");
        }
    }
}
