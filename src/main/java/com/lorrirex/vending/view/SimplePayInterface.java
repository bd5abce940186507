package com.lorrirex.vending.view;

/** What a payment screen does for the buttons of its waiting and failed views. */
public interface SimplePayInterface {
    /** Retry on the failed view. */
    void onClickRetry();

    /** Cancel on the failed view. */
    void onClickCancel();

    /** Cancel on the waiting view. */
    void onWaitingCancel();
}
