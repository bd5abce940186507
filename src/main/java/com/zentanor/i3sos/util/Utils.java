package com.zentanor.i3sos.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

import com.printsdk.usbsdk.UsbDriver;

import java.util.Locale;

public class Utils {

    /**
     * Registers receiver for USB attach and detach, so that driver is reopened when the printer
     * is plugged in again. The screens unregister it when they close.
     */
    public static void getDriver(UsbDriver driver, BroadcastReceiver receiver, Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter);
    }

    /**
     * True when the device's language is Chinese.
     */
    public static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getLanguage().startsWith("zh");
    }

    /**
     * True for a non-empty string of digits only.
     */
    public static boolean isNumeric(String str) {
        return str != null && str.matches("\\d+");
    }
}
