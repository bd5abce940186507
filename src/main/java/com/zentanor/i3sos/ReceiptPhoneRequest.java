/*
 * Builds a hidden popup, added to the given layout, in which a phone number is typed on an
 * on-screen keypad and reported back to the payment activity. The digit, backspace and keypad-done
 * buttons all go through onClickKey, which maps the pressed view to a token for updateNumber, and
 * that method keeps currentNumber and the shown text in step. Touching the number field shows or
 * hides the keypad, and hiding it recolours the field by validNumber. Done reports only a valid
 * number and closes the popup, while Cancel clears the entry and always reports that no number was
 * given.
 */
package com.zentanor.i3sos;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ReceiptPhoneRequest implements View.OnClickListener, View.OnTouchListener {

    private final TextView tvMobileNum, tvMobileNumErrorMessage;
    private final View underLineMobileNum;
    private final Button btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn0, btnBack, btnKeyDone, btnCancel, btnDone;
    private final PaymentActivity paymentActivity;
    private View view;
    private RelativeLayout keyPad;

    /**
     * Flipped by every toggleKeyPad call; it starts false, so the first toggle shows the keypad.
     */
    private boolean isToShowKeyPad = false;
    /**
     * Digits typed so far, with no separators and no length cap; it is the only value that is
     * validated and reported.
     */
    private String currentNumber = "";

    public ReceiptPhoneRequest(final PaymentActivity paymentActivity, Context context, RelativeLayout mainRelativeLayout) {
        this.paymentActivity = paymentActivity;
        this.view = LayoutInflater.from(context).inflate(R.layout.payment_request_mobile_num, mainRelativeLayout, false);
        this.tvMobileNum = (TextView) view.findViewById(R.id.tvMobileNum);
        this.underLineMobileNum = view.findViewById(R.id.underLineMobileNum);
        this.tvMobileNumErrorMessage = (TextView) view.findViewById(R.id.tvMobileNumErrorMessage);
        this.tvMobileNumErrorMessage.setVisibility(View.GONE);

        this.keyPad = (RelativeLayout) view.findViewById(R.id.keyPad);
        // The popup is 690 pixels wide, wraps its height and is centred in the parent; it stays
        // hidden until show() is called.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(690, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        view.setVisibility(View.GONE);
        view.setLayoutParams(params);

        this.btn1 = (Button) view.findViewById(R.id.btn1);
        this.btn2 = (Button) view.findViewById(R.id.btn2);
        this.btn3 = (Button) view.findViewById(R.id.btn3);

        this.btn4 = (Button) view.findViewById(R.id.btn4);
        this.btn5 = (Button) view.findViewById(R.id.btn5);
        this.btn6 = (Button) view.findViewById(R.id.btn6);

        this.btn7 = (Button) view.findViewById(R.id.btn7);
        this.btn8 = (Button) view.findViewById(R.id.btn8);
        this.btn9 = (Button) view.findViewById(R.id.btn9);

        this.btnBack = (Button) view.findViewById(R.id.btnBack);
        this.btn0 = (Button) view.findViewById(R.id.btn0);
        this.btnKeyDone = (Button) view.findViewById(R.id.btnKeyDone);

        this.btnCancel = (Button) view.findViewById(R.id.btnCancel);
        // Cancel and Done get their own handlers, while the twelve keypad buttons share onClick
        // below.
        this.btnCancel.setOnClickListener(v -> onClickCancel());
        this.btnDone = (Button) view.findViewById(R.id.btnDone);
        this.btnDone.setOnClickListener(v -> onClickDone());

        this.btn1.setOnClickListener(this);
        this.btn2.setOnClickListener(this);
        this.btn3.setOnClickListener(this);

        this.btn4.setOnClickListener(this);
        this.btn5.setOnClickListener(this);
        this.btn6.setOnClickListener(this);

        this.btn7.setOnClickListener(this);
        this.btn8.setOnClickListener(this);
        this.btn9.setOnClickListener(this);

        this.btnBack.setOnClickListener(this);
        this.btn0.setOnClickListener(this);
        this.btnKeyDone.setOnClickListener(this);

        // touching the number toggles the custom keypad
        this.tvMobileNum.setOnTouchListener(this);

        // add the popup to the main view
        mainRelativeLayout.addView(view);
    }

    private void onClickDone(){
        // Recolour first so that an invalid entry shows its error; the popup then stays open and
        // nothing is reported until the number passes, so the second validNumber call below is
        // always true.
        validateNumber();
        if(validNumber(currentNumber)){
            view.setVisibility(View.GONE);
            onResult(validNumber(currentNumber), currentNumber);
        }
    }

    private void onClickCancel(){
        view.setVisibility(View.GONE);
        // Resets the entry and the error styling so the next show() starts clean; validNumber of
        // the now-empty string always gives false.
        currentNumber = "";
        tvMobileNum.setText("...");
        setOkMobile();
        onResult(validNumber(currentNumber), "");
    }

    /**
     * The outcome of Done or Cancel; here it goes to the e-receipt button (a form for another
     * number reports elsewhere).
     */
    protected void onResult(boolean phoneNoGiven, String phoneNo) {
        paymentActivity.setReceiptDone(phoneNoGiven, phoneNo);
    }

    public void show(){
        this.view.setVisibility(View.VISIBLE);
    }

    public void dismiss(){
        this.view.setVisibility(View.GONE);
    }

    private void toggleKeyPad(){
        // Showing the keypad does no validation; only hiding it recolours the field.
        isToShowKeyPad = !isToShowKeyPad;
        if(isToShowKeyPad){
            this.keyPad.setVisibility(View.VISIBLE);
        } else {
            // perform minimal validation
            this.keyPad.setVisibility(View.GONE);
            validateNumber();
        }
    }

    /**
     * Accepts a number of at least ten characters that starts with 0 or 60. For example,
     * 0123456789 passes, 601234567 fails on length (nine), and 1234567890 fails on prefix; null
     * and empty give false.
     */
    private boolean validNumber(String number){
        if (number == null || number.length()<1 ) {
            return false;
        } else if (number.length() < 10) {
            return false;
        } else if (number.startsWith("0") || number.startsWith("60")) {
            return true;
        } else {
            return false;
        }
    }
    private void validateNumber(){
        if (validNumber(currentNumber)) {
            setOkMobile();
        } else {
            setErrorMobile();
        }
    }

    private void setErrorMobile() {
        tvMobileNum.setTextColor(Color.RED);
        underLineMobileNum.setBackgroundColor(Color.RED);
        tvMobileNumErrorMessage.setVisibility(View.VISIBLE);
        tvMobileNumErrorMessage.setTextColor(Color.RED);
    }

    private void setOkMobile() {
        tvMobileNum.setTextColor(Color.BLACK);
        underLineMobileNum.setBackgroundColor(Color.BLACK);
        tvMobileNumErrorMessage.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        onClickKey(v);

    }

    public void updateNumber(String num) {
        // The token < removes the last digit, done toggles the keypad, and any other token is
        // appended as it is.
        if (num.equals("<")) {
            // Backspace on an empty entry does nothing, so substring never gets a negative end
            // index.
            if (currentNumber.length() < 1 ) {
                return;
            }
            currentNumber = currentNumber.substring(0, currentNumber.length() - 1);
            tvMobileNum.setText(currentNumber);

        } else if (num.equals("done")) {
            toggleKeyPad();
        } else {
            currentNumber = currentNumber + num;
            tvMobileNum.setText(currentNumber);
        }
    }

    public void onClickKey(View v) {
        // Maps each keypad button id to the token updateNumber expects; ids of other views fall
        // through with no effect.
        switch (v.getId()) {
            case R.id.btn0:
                updateNumber("0");
                break;
            case R.id.btn1:
                updateNumber("1");
                break;
            case R.id.btn2:
                updateNumber("2");
                break;
            case R.id.btn3:
                updateNumber("3");
                break;
            case R.id.btn4:
                updateNumber("4");
                break;
            case R.id.btn5:
                updateNumber("5");
                break;
            case R.id.btn6:
                updateNumber("6");
                break;
            case R.id.btn7:
                updateNumber("7");
                break;
            case R.id.btn8:
                updateNumber("8");
                break;
            case R.id.btn9:
                updateNumber("9");
                break;
            case R.id.btnBack:
                updateNumber("<");
                break;
            case R.id.btnKeyDone:
                updateNumber("done");
                break;

            default:

                break;
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch event on the number field toggles the keypad; returning false leaves the event
        // to the view's own handling.
        switch (v.getId()) {
            case R.id.tvMobileNum:
                toggleKeyPad();
                break;
            default:
                break;
        }
        return false;
    }
}
