package com.zyao89.view.zloading;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * Stand-in for the loading-animation library's dialog (no registry serves it): a plain dialog
 * that shows its hint text in the chosen colour.
 */
public class ZLoadingDialog {

    private final Dialog dialog;
    private final TextView hint;

    public ZLoadingDialog(Context context) {
        dialog = new Dialog(context);
        hint = new TextView(context);
        hint.setPadding(40, 40, 40, 40);
        dialog.setContentView(hint);
    }

    public ZLoadingDialog setLoadingBuilder(Z_TYPE type) { return this; }

    public ZLoadingDialog setLoadingColor(int color) {
        hint.setTextColor(color);
        return this;
    }

    public ZLoadingDialog setHintText(String text) {
        hint.setText(text);
        return this;
    }

    public ZLoadingDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }

    public void dismiss() { dialog.dismiss(); }
}
