/*
 * Builds the dialog from dialog_commom, showing the given adapter's rows under the stored title,
 * and sends both buttons to one onClick that tells the listener which was tapped.
 */
package com.zentanor.i3sos.mycustom;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zentanor.i3sos.R;
import com.zentanor.i3sos.adapter.ListViewReceiptAdapter;

/**
 * Shows a new order's lines with a title and asks to confirm it. Confirm reports true and leaves
 * closing to the listener; cancel reports false and closes the dialog.
 */
public class CommomDialog extends Dialog implements View.OnClickListener {

    private ListViewReceiptAdapter adapter;
    private OnCloseListener listener;
    private String title;

    public CommomDialog(Activity context, int themeResId, ListViewReceiptAdapter adapter, OnCloseListener listener) {
        super(context, themeResId);
        this.adapter = adapter;
        this.listener = listener;
    }

    /**
     * Returns this so the call can be chained after the constructor; onCreate copies the title
     * into the view only once, so calling this after the dialog is first shown leaves the shown
     * text unchanged.
     */
    public CommomDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_commom);
        // An outside tap can't close the dialog, so it can't close without the listener hearing of
        // it.
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.commom_title)).setText(title);
        ((ListView) findViewById(R.id.commom_list)).setAdapter(adapter);
        findViewById(R.id.commom_confirm).setOnClickListener(this);
        findViewById(R.id.commom_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons use this listener, so any id other than confirm means cancel.
        boolean confirm = v.getId() == R.id.commom_confirm;
        if (listener != null) {
            listener.onClick(this, confirm);
        }
        // The listener runs first and sees the dialog still open in both cases.
        if (!confirm) {
            dismiss();
        }
    }

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }
}
