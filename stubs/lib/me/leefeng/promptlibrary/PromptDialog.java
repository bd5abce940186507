package me.leefeng.promptlibrary;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

/** Stand-in for the prompt-dialog library (no registry serves it): a plain dialog with the text. */
public class PromptDialog {

    private final Activity activity;

    public PromptDialog(Activity activity) { this.activity = activity; }

    public void showSuccess(String text) {
        Dialog dialog = new Dialog(activity);
        TextView view = new TextView(activity);
        view.setPadding(40, 40, 40, 40);
        view.setText(text);
        dialog.setContentView(view);
        dialog.show();
    }
}
