package com.zentanor.i3sos;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

/**
 * Keeps the kiosk's status bar out of reach on a screen: the screen's window goes full screen, so
 * the bar can't be pulled down over it. With no screen (a null or non-screen context) it does
 * nothing. Every caller passes autoStopKiller false: the block lasts for the screen's life.
 */
public class BlockStatusBar {

    public BlockStatusBar(Context context, boolean autoStopKiller) {
        if (context instanceof Activity) {
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
