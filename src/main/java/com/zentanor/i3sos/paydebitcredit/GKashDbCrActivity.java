/*
 * Runs a debit/credit card sale on a payment terminal through the GKash processor held by the
 * app's shared event hub. Each resume starts a 70-second payment timeout and asks the terminal
 * whether it is ready. If it is, the screen sends a sale built from the order total and a fresh
 * cart id, and one-shot listeners on the processor's events route success, failure and readiness
 * back to the UI thread. Meanwhile a payment-status checker is polled every 10 seconds until it
 * reports paid or the screen pauses. Cancel, timeout and failed sales end with a return to
 * PaymentActivity, either at once or after a 10-second auto-cancel countdown.
 */
package com.zentanor.i3sos.paydebitcredit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.lorrirex.vending.comm.Event;
import com.lorrirex.vending.comm.Stateable;
import com.lorrirex.vending.comm.gkashdebitcredit.GKashCmd;
import com.lorrirex.vending.comm.gkashdebitcredit.GKashDbCrProcessor;
import com.lorrirex.vending.comm.gkashdebitcredit.GKashRequest;
import com.lorrirex.vending.data.OrderMetaData;
import com.lorrirex.vending.data.Vm;
import com.lorrirex.vending.log.LogToApp;
import com.lorrirex.vending.log.LogToI3d;
import com.lorrirex.vending.view.SimplePayInterface;
import com.lorrirex.vending.view.gkash_dbcr.DialogFailed;
import com.lorrirex.vending.view.gkash_dbcr.DialogWaiting;
import com.zentanor.i3sos.App;
import com.zentanor.i3sos.BlockStatusBar;
import com.zentanor.i3sos.PaymentActivity;
import com.zentanor.i3sos.R;

import java.util.Calendar;

import org.acra.ACRA;

public class GKashDbCrActivity extends Activity 
        implements SimplePayInterface {

	public static final String LOG_TAG = "GKashDbCrActivity";
	
	private DialogFailed dialogFailed;
	private DialogWaiting dialogWaiting;
	private OrderMetaData omd;
	
	/** Indicator for onPause(), to prevent payment status check requests */
	private boolean isPaused = false;
	/**
	 * Last cart id built by getCartID; it is used only in log records.
	 */
	private String currentCartId = "";
	/**
	 * Overall payment timeout; when it finishes, it cancels the sale.
	 */
	private CountDownTimer timerPaymentTimeout;
	/**
	 * Counts down on the failure dialog before returning to the payment page.
	 */
	private TimerAutoClickCancel timerAutoClickCancel;
	
    private Event rx;
    /**
     * Kept so that onPause removes exactly the listener that onResume added.
     */
    private Stateable.Runnable<Vm> closeOnVm;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.gkash_dbcr_activity);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		//make sure the bottom bar is hidden
		new BlockStatusBar(this, false);

		dialogWaiting = (DialogWaiting) findViewById(R.id.dialogWaiting);
		dialogFailed = (DialogFailed) findViewById(R.id.dialogFailed);
		dialogWaiting.init(this);
		dialogFailed.init(this);
		
		this.rx = ((App)this.getApplication()).getEvent();
        // The processor is created once and kept on the shared hub, so later launches of this
        // screen reuse it.
        if (rx.gKashDbCr.get() == null) {
			rx.gKashDbCr.set(new GKashDbCrProcessor(this.rx, (App) this.getApplication()));
		}
	}

	/**
	 * Start payment timeout, check the terminal and schedule payment status checks.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The dialog shows 10 seconds less than this timer, so the user sees roughly 60.
		setTimerPaymentTimeout(70);
		
		// step 1: check payment terminal & device ready
		setReaderToCheckReady();
		
		// Event 91 on the vending machine closes this screen while it is in front; pause drops the
		// listener, so resumes don't pile them up.
		this.rx.vm.on(91, closeOnVm = (dummy) -> this.finish());
		
		// omd is first set here, so every log call that reads it depends on onResume having run.
		rx.orderMetaData.get().setPaymentProcessTimeOut(60);
		omd = rx.orderMetaData.get();

		// check payment status with server after some time
		isPaused = false;
		Handler h = new Handler();
		// First status check 10 s after resume; keepChecking registers its listener before check()
		// so that the reply is caught.
		h.postDelayed(() -> {
			if (! isPaused) {
				keepChecking();
				rx.gKashPaymentStatus.get().check();
			}
		}, 10000);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Makes any pending or repeating status check stop at its next isPaused test.
		isPaused = true;
		rx.vm.off(91, closeOnVm);
		if (timerPaymentTimeout != null) {
			timerPaymentTimeout.cancel();
		}
		if (timerCancelWaveNow != null) {
			timerCancelWaveNow.cancel();
		}
	}
	
	@Override
	protected void onDestroy() {
		if (timerAutoClickCancel != null) {
			timerAutoClickCancel.cancel();
		}
		super.onDestroy();
	}

    public void setReaderToWaveNow() {	
		// Runs 1 s later on the hub's handler; if the order was cancelled in between, the screen
		// closes instead of starting a sale.
		long DELAY = 1000;
        rx.handler.postDelayed(() -> {
			if (! rx.orderMetaData.get().isNotCancelledYet()) {
				finish();
				return;
			}
			
			rx.gKashDbCr.trigger(67);
			rx.orderMetaData.get().setPaymentProcessIsOnGoing();

			GKashDbCrProcessor processor = rx.gKashDbCr.get();
			
			// further handle responses received by gkash processor
			dialogWaiting.seInstructionMain("Wave and hold your debit/credit card\n at the payment terminal.");
			// The amount is the total without its dot, and getCartID makes a new cart id for every
			// sale.
			processor.saleReq = GKashRequest.createForSale(GKashCmd.TRX_SALE, getCMDGrandTotal(), getCartID(), "", "");
			processor.saleCmd = GKashCmd.genSaleReq(processor.saleReq);
			// Result listeners are one-shot and registered before execSale, so each sale gets one
			// success or failure callback on the UI thread.
			rx.gKashDbCr.once(64, (result) -> this.runOnUiThread(() -> {
				onPaymentSuccess(result);
			}));
			rx.gKashDbCr.once(65, (result) -> this.runOnUiThread(() -> {
				onPaymentFailed(result);
			}));
			
			//finally:
			rx.orderMetaData.get().setPaymentProcessIsOnGoing();
			rx.gKashDbCr.get().execSale(processor.saleCmd);
			rx.gKashDbCr.trigger(67);
			
			LogToApp("EXEC/SALE REQ", processor.saleReq.toString());
		}, DELAY);
	}

	private TimerCancelWaveNow timerCancelWaveNow;

	
	public void onClickCancelDuringWaveNow() {
		
		// Stops the overall timeout so it can't start a second cancel while this one waits.
		if (timerPaymentTimeout != null) {
			timerPaymentTimeout.cancel();
		}

		// App timer triggered by payment timeout or clicking Cancel Payment button
		LogToApp("CLICKED/CANCEL SALE",
				("{'code':'User click Cancel Payment','orderid':'" + omd.order_id + "','payment_type':'GKASH_TERMINAL','Cart ID':'" + currentCartId + "','command':'','response':''}").replace("'", "\""));

		// Show Cancel-in-progress wording on PaymentActivity
		this.dialogWaiting.seInstructionMain("Cancel in progress... \n Please remove your debit/credit card\naway from the payment terminal. ");
		this.dialogWaiting.setTextRed();
		this.dialogWaiting.hideCancelButton();   //Hide Cancel Payment button during cancelling.

		// Delay cancel until the instruction is interpreted by user.
		this.setCancelWaveNowTimer(6, () -> {
		// This block runs when the 6-second timer ends; a sale result that arrives first cancels
		// that timer in onPaymentSuccess or onPaymentFailed, so no cancel is sent.
		this.rx.gKashDbCr.once(66, kprocessor -> Log.d("RS232", "Resp/Cancel btn_cancel" + (kprocessor.gKashTerminalResp != null ? kprocessor.gKashTerminalResp.summarize() : "-")));
		// Execute cancel
		rx.gKashDbCr.get().execSaleCancel();
		rx.orderMetaData.get().setPaymentProcessHasStopped();
		
		LogToApp("EXEC/CANCEL SALE",
				("{'code':'Execute command cancel payment','orderid':'" + omd.order_id + "','payment_type':'GKASH_TERMINAL','Cart ID':'" + currentCartId + "','command':'','response':''}").replace("'", "\""));
		LogToI3d.progress(omd.order_id, "25", "1", "User click cancel wave now");
		});
	}

    public void setReaderToCheckReady() {
        Log.i(LOG_TAG, "setReaderToCheckStatus()");

		runOnUiThread(() -> {
			dialogWaiting.setModeWaveNow();
			dialogWaiting.show();
		});

		// Readiness listeners are registered before execReady so a quick reply is not lost: event
		// 62 leads to the sale after a 1 s delay, and event 63 shows the not-ready failure with
		// the auto-cancel countdown.
		rx.gKashDbCr.get().resetMode();
        rx.gKashDbCr.once(62, (dummy) -> {
        	this.runOnUiThread(this::setReaderToWaveNow);
        });

        rx.gKashDbCr.once(63, dummy -> {
			this.runOnUiThread(() -> {
				dialogWaiting.hide();
				dialogFailed.show();
				dialogFailed.setResultMain("Payment device not ready. Please Cancel then retry.");
				setAutoClickCancel();
			});
		});
        rx.gKashDbCr.get().execReady();
	}

    
	public String getCMDGrandTotal(){
		// filter unnecessary char.
		String ss = omd.total;
		// In dev mode, the processor's dev price replaces the order total.
		if (rx.orderMetaData.get().isDevMode) {
			ss = GKashDbCrProcessor.devPrice();
		}
		// For example, a total of 12.50 becomes 1250.
		ss = ss.replace(".","");

		return ss;
	}

	public String getCartID(){
		// Minute and second are not zero-padded, so order id 100 at minute 5, second 42 gives
		// 100542.
		String currentMinute = String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));
		String currentSec = String.valueOf(Calendar.getInstance().get(Calendar.SECOND));
		String xx = rx.orderMetaData.get().order_id + currentMinute + currentSec;
		xx = xx.replace(".","");
        Log.d(LOG_TAG, "cart_id = " + xx);
		currentCartId = xx;

		// Update check-payment-status object with latest cart-id.
		rx.gKashPaymentStatus.get().setCartId(xx);

		ACRA.getErrorReporter().putCustomData("CARTID", xx);
		return xx;
	}

	/**
	 * Keep on checking for payment result until paid or paused.
	 */
	private void keepChecking() {
		if (isPaused) {
			return;
		}
		// Each round registers a one-shot listener for the checker's event 69. An unpaid status
		// schedules another check() 10 s later and re-arms the listener, while a paid status ends
		// the loop.
		this.rx.gKashPaymentStatus.once(69, status -> {
			if (!status.isPaid()) {
				//check next (always)
				this.runOnUiThread(() -> {
					Handler h = new Handler();
					h.postDelayed(() -> {
						this.rx.gKashPaymentStatus.get().check();
						if (! isPaused) {
							keepChecking();
						}
					}, 10000);
				});
			}
		});
	}
	
	/**
	 * After payment success
	 */
	private void onPaymentSuccess(GKashDbCrProcessor processor) {
		if (timerPaymentTimeout != null) {
			timerPaymentTimeout.cancel();
		}

		// Cancel cancel-wave-now timer when payment success.
		if (timerCancelWaveNow != null) {
			timerCancelWaveNow.cancel();
		}

		// Success and failure both trigger event 68 once the timers are stopped.
		rx.gKashDbCr.trigger(68);
	}
	
	/**
	 * After payment failed
	 */
	private void onPaymentFailed(GKashDbCrProcessor processor) {
		if (timerPaymentTimeout != null) {
			timerPaymentTimeout.cancel();
		}

		if (timerCancelWaveNow != null) {
			if(timerCancelWaveNow.isRunning()){
				timerCancelWaveNow.cancel();
			}
		}

		rx.gKashDbCr.trigger(68);
		
		LogToApp("RESP/FAILED", processor.gKashTerminalResp.toString());

		// A terminal reply of Command Cancel (trimmed, in any case) returns to the payment page at
		// once; any other failure text is shown with the 10-second auto-cancel.
		if (processor.gKashTerminalResp.respText.trim().equalsIgnoreCase("Command Cancel")) {
			onBackToPaymentPage();
		} else {
			dialogWaiting.hide();
			dialogFailed.setResultMain(processor.gKashTerminalResp.respText);
			dialogFailed.show();
			setAutoClickCancel();
		}
	}
	
	private class TimerAutoClickCancel extends CountDownTimer {

		/** Indicator for running status */
		private boolean isRunning = false;

		public TimerAutoClickCancel() {
			// Runs 10 s in all with one tick per second, and each tick writes the whole seconds
			// left to the failure dialog.
			super(10000, 1000);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Set on the first tick, so isRunning reports false only before the countdown's first
			// second has ticked.
			isRunning = true;
			dialogFailed.setAutoCancelTimer((int)millisUntilFinished/1000);
			Log.d(LOG_TAG, "TimerAutoClickCancel onTick(): " + millisUntilFinished/1000);
		}

		@Override
		public void onFinish() {
			LogToI3d.progress(omd.order_id, "25", "1", "Payment timeout (Card/rs232)");
			onBackToPaymentPage();
		}

		/**
		 * @return Indicator if timer is running
		 */
		public boolean isRunning() {
			return isRunning;
		}
	}

	/**
	 * Restart the timer that goes back to the payment page automatically.
	 */
	public void setAutoClickCancel() {
		// Cancels any earlier countdown so only one of them can send the user back.
		if(timerAutoClickCancel!=null)
			timerAutoClickCancel.cancel();

		timerAutoClickCancel = new TimerAutoClickCancel();
		timerAutoClickCancel.start();
	}

	public void setTimerPaymentTimeout(int timeOutSecs) {
		// The multiplier is a long, so the product is computed in long arithmetic.
		final long timeOutMils = timeOutSecs * 1000L;

		if (timerPaymentTimeout != null) {
			timerPaymentTimeout.cancel();
		}
		
		timerPaymentTimeout = new CountDownTimer(timeOutMils, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				long remainSec = millisUntilFinished / 1000;
				Log.d(LOG_TAG, "payment timeout: " + remainSec);
				// The shown value runs 10 s behind: with a 70 s timer, 65 s left shows as 55.
				dialogWaiting.setCountDown((int) (remainSec - 10));
			}

			@Override
			public void onFinish() {
				// An empty one-shot listener takes the checker's next reply; the timeout then
				// follows the same cancel path as the Cancel button.
				rx.gKashPaymentStatus.once(69, status -> {
				});
				rx.gKashPaymentStatus.get().check();

				String data = "";
				data = ("{'code':'Payment timeout. Cancel payment.','orderid':'" + omd.order_id + "','payment_type':'GKASH_TERMINAL','Cart ID':'" + currentCartId + "','command':'','response':''}").replace("'", "\"");
				LogToApp("TIMER/TIMEOUT", data);

				// payment timeout
				onClickCancelDuringWaveNow();
			}
		};
		
		timerPaymentTimeout.start();
	}
	
	/**
	 * Triggered by client click-button
	 */
	@Override
	public void onClickRetry() {

		dialogFailed.hide();
		if(this.timerAutoClickCancel !=null) {
			if(timerAutoClickCancel.isRunning()) {
				timerAutoClickCancel.cancel();
			}
		}
		LogToApp("CLICKED/ BTN RETRY", "");
		Log.d(LOG_TAG, "onClickRetry() ....");
		//check current payment status
		rx.gKashPaymentStatus.once(69, status -> {
			// Restarts the reader when a status reply exists but is unpaid, or when there is no
			// reply; a paid reply, or one with no resp, leaves the failure dialog hidden and does
			// nothing else.
			if ((status.gKashPaidResponse != null) && (status.gKashPaidResponse.resp != null)){
				if (!status.gKashPaidResponse.resp.isPaid()) {
					//not paid, start again
					this.runOnUiThread(() -> setReaderToCheckReady());
				}
			} else if (status.gKashPaidResponse == null) {
				//no payment response, start again
				this.runOnUiThread(() -> setReaderToCheckReady());
			}
		});
		rx.gKashPaymentStatus.get().check();
	}

	@Override
	public void onWaitingCancel() {
		onClickCancelDuringWaveNow();
	}
	
	/**
	 * Triggered by client click-button
	 */
	@Override
	public void onClickCancel() {
		Log.d(LOG_TAG, "onClickCancel() ....");
		if (this.timerAutoClickCancel != null) {
			timerAutoClickCancel.cancel();
		}
		LogToApp("CLICKED/ BTN CANCEL", ("{'code':'User click Cancel Payment','orderid':'" + omd.order_id + "','payment_type':'GKASH_TERMINAL','Cart ID':'" + currentCartId + "','command':'','response':''}").replace("'", "\""));
		onBackToPaymentPage();
		
	}
	
	public void onBackToPaymentPage() {
		//finish the payment status checker
		rx.gKashPaymentStatus.once(69, status -> {
		});
		rx.gKashPaymentStatus.get().check();
		
		LogToApp("FINISH/GO BACK", ("{'code':'Cancel credit/debit Payment','orderid':'" + omd.order_id + "','payment_type':'GKASH_TERMINAL'}").replace("'", "\""));
		Intent intent = new Intent(GKashDbCrActivity.this, PaymentActivity.class);
		startActivity(intent);
		finish();
	}

	//region message

	public void LogToApp(String action, String data){
		// Every record carries the order id, keycode and temp order JSON from omd.
		LogToApp.send("GKASH TERMINAL", action,  omd.order_id, omd.keycode, data, omd.temp_order_json, "");
	}

	//endregion

	/**
	 * Delays the cancel command, then runs the given action when finished.
	 */
	private static class TimerCancelWaveNow extends CountDownTimer {

		/** Indicator for running status */
		private boolean isRunning = false;

		/**
		 * Runs once when the countdown ends; a cancelled countdown never calls it.
		 */
		private final Runnable onFinish;

		public TimerCancelWaveNow(long millisInFuture, long countDownInterval, Runnable onFinish) {
			super(millisInFuture, countDownInterval);
			this.onFinish = onFinish;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			isRunning = true;
			Log.d(LOG_TAG, "TimerCancelWaveNow onTick(): " + millisUntilFinished/1000);
		}

		@Override
		public void onFinish() {
			onFinish.run();
		}

		/**
		 * @return Indicator if timer is running
		 */
		public boolean isRunning() {
			return isRunning;
		}
	}

	public void setCancelWaveNowTimer(int timeOutSecs, Runnable onFinish) {
		// timeOutSecs times 1000 is int arithmetic, so 6 gives 6000 ms.
		final long timeOutMils = timeOutSecs * 1000;

		timerCancelWaveNow = new TimerCancelWaveNow(timeOutMils, 1000, onFinish);

		timerCancelWaveNow.start();
	}

}
