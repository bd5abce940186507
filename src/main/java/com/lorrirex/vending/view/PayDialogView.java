package com.lorrirex.vending.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A payment screen's waiting or failed panel: a view in the screen's layout (found by id) that
 * fills itself from its own layout and hands its buttons to the screen (init).
 */
public abstract class PayDialogView extends LinearLayout {
    protected SimplePayInterface pay;

    protected PayDialogView(Context context, AttributeSet attrs, int layout) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(layout, this, true);
    }

    public void init(SimplePayInterface pay) {
        this.pay = pay;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    protected void text(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    protected void visible(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
