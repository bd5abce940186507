/*
 * Drives a USB receipt printer through the print SDK. The constructor picks Chinese or English
 * sample text from the device locale and encodes it. getFTDriverService builds the UsbDriver,
 * hands it and the attach/detach receiver to Utils.getDriver, and opens the device at 115200 baud.
 * printTick sends settings, text, feed, cut and cache clear in that order. mSerial is assigned
 * only in getFTDriverService, so that call must come before printTick, destroy or any USB
 * broadcast.
 */
package com.zentanor.i3sos.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.zentanor.i3sos.R;
import com.printsdk.cmd.PrintCmd;
import com.printsdk.usbsdk.UsbDriver;

public class PrinterObj {

    /**
     * Null until getFTDriverService runs; the receiver, printTick and destroy all dereference it.
     */
    UsbDriver mSerial;

    /**
     * Encoded print data: set from the locale text in the constructor only while still null, and
     * replaced on each printTick call.
     */
    byte[] bytes = null;

    private int Rotate = 0;// Rotate:0（No rotate）,1（90？）,2（180？）,3（270？

    private int Align = 0;// No Align：0 , Align left：1,Align center：2

    // Align right：3

    private int Hriseat = 2;// HRI position：No print：0，Above：1 ，

    // Below：2，Both Above and below：3 //(if use barcode)

    private int Underline = 0;

    /**
     * Kept as text and parsed with Integer.valueOf on every print, so a non-numeric value makes
     * printTick throw NumberFormatException.
     */
    private String Linespace = "10";

    public int m_intLanguage = 0; // 0 = Chinese , 1 = English

    public String m_strPrintData = "";

    public String m_strLanguage1 = Constant.m_strUS1;

    public String m_strLanguage2 = Constant.m_strUS2;

    public String m_strLanguage3 = Constant.m_strUS3;

    public String m_strLanguage4 = Constant.m_strUS4;

    public PrinterObj(Activity pContext) {
        context = pContext;
        getPrintTypeByLanguage();

    }

    Activity context;

    final int SERIAL_BAUDRATE = 115200;

    /**
     * printTick calls this last, so the feed and cut follow the text, and the cache clear comes
     * after the cut.
     */
    private void SetFeedCutClean(int iMode) {

        // Append a skip line command.

        mSerial.write(PrintCmd.PrintFeedline(5));

        // Append the cutter paper command.

        mSerial.write(PrintCmd.PrintCutpaper(iMode));// iMode=0,full cut

        // paper;iMode=1,half
        // cut paper.

        // Clean the printer's cache data.

        mSerial.write(PrintCmd.SetClean());
    }

    /**
     * printTick sends these before the text so the rotation, alignment and underline apply to it.
     */
    private void SetCommonSettings() {

        mSerial.write(PrintCmd.SetRotate(Rotate));// Append the rotation

        // command.

        mSerial.write(PrintCmd.SetAlignment(Align));// Append the

        // alignment command

        // select position
        // horizontal alignment mode.

        mSerial.write(PrintCmd.SetUnderline(Underline));// Append the

        // underline command.

    }

    /**
     * Returns whether the device opened and shows a toast either way; on false, mSerial is still
     * set, and printTick tries to open it again.
     */
    public boolean getFTDriverService() {
        // Init Serial Driver
        mSerial = new UsbDriver((UsbManager) this.context.getSystemService(Context.USB_SERVICE), this.context);
        Utils.getDriver(mSerial, mUsbReceiver, this.context);

        // OpenUsbDevice.
        if (mSerial.openUsbDevice(SERIAL_BAUDRATE)) {
            Toast.makeText(context, context.getString(R.string.USB_Driver_Success), Toast.LENGTH_SHORT).show();
            return true;
        } else {
            Toast.makeText(context, context.getString(R.string.USB_Driver_Failed), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Utils.isZh selects 0 (Chinese text) or 1 (English text plus the four US strings); the
     * Chinese branch leaves the four strings at their US start values.
     */
    private void getPrintTypeByLanguage() {
        if (Utils.isZh(context)) {
            m_intLanguage = 0;
        } else {
            m_intLanguage = 1;
        }

        if (m_intLanguage == 0) {
            m_strPrintData = Constant.m_PrintDataCN;
        } else {
            m_strPrintData = Constant.m_PrintDataUS;
            m_strLanguage1 = Constant.m_strUS1;
            m_strLanguage2 = Constant.m_strUS2;
            m_strLanguage3 = Constant.m_strUS3;
            m_strLanguage4 = Constant.m_strUS4;
        }

        if (bytes == null) {
            bytes = PrintCmd.PrintString(m_strPrintData, 1);

        }

    }

    /**
     * Reopens the device on every call; if opening fails, nothing is printed and nothing is
     * reported.
     */
    public void printTick(String pPrintData) {
        if (mSerial.openUsbDevice(SERIAL_BAUDRATE)) {

            bytes = PrintCmd.PrintString(pPrintData, 1);
            // Set common printer arguments.
            SetCommonSettings();
            mSerial.write(PrintCmd.SetSizetext(8, 8));
            mSerial.write(PrintCmd.SetLinespace(Integer.valueOf(Linespace)));
            // Append the content command.
            mSerial.write(bytes, bytes.length);
            SetFeedCutClean(0);

        }
    }

    /**
     * On attach the driver takes the device from the intent and the port is reopened at the same
     * baud rate; on detach the driver releases it.
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

                // Used to get permission,device,Interface
                // and open the device

                mSerial.usbAttached(intent);

                mSerial.openUsbDevice(SERIAL_BAUDRATE);

            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

                mSerial.usbDetached(intent);

            }

        }

    };

    /**
     * unregisterReceiver throws IllegalArgumentException if mUsbReceiver is not registered, and
     * mSerial must already be set.
     */
    public void destroy() {
        context.unregisterReceiver(mUsbReceiver);
        mSerial.closeUsbDevice();

    }

}
