/*
 * Sends text to a USB receipt printer by writing PrintCmd command bytes through a UsbDriver. The
 * constructor only picks the print data by locale and does not touch USB. getFTDriverService must
 * run before printTick or destroy, because it creates the driver they use and passes the
 * attach/detach receiver to Utils.getDriver. printTick opens the device, then writes rotation,
 * alignment, underline, text size and line spacing, then the text, and ends with a feed, a cut and
 * a clear.
 */
package com.zentanor.i3sos.orm.i3sos.util;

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

    UsbDriver mSerial;
    final int SERIAL_BAUDRATE = 115200;
    byte[] bytes = null;

    private int Rotate = 0;
    private int Align = 0;
    private int Hriseat = 2;
    private int Underline = 0;
    private String Linespace = "10";

    public int m_intLanguage = 0;
    public String m_strPrintData = "";

    public String m_strLanguage1 = Constant.m_strUS1;
    public String m_strLanguage2 = Constant.m_strUS2;
    public String m_strLanguage3 = Constant.m_strUS3;
    public String m_strLanguage4 = Constant.m_strUS4;

    /*
     * 初始化
     */
    Activity context;
    public PrinterObj(Activity context) {
        this.context = context;
        getPrintTypeByLanguage();
    }

    public void printTick(String strContext) {
        // The device is reopened on every call; if opening fails, nothing is written and the call
        // returns without any error.
        boolean isOpen = mSerial.openUsbDevice(SERIAL_BAUDRATE);
        if (isOpen) {
            // Overwrites bytes, replacing the sample data encoded during construction.
            bytes = PrintCmd.PrintString(strContext, 1);
            SetCommonSettings();
            mSerial.write(PrintCmd.SetSizetext(8, 8));
            // Linespace is held as text and parsed on each print, so the default "10" gives a
            // spacing of 10.
            mSerial.write(PrintCmd.SetLinespace(Integer.valueOf(Linespace)));// 行间距
            mSerial.write(bytes, bytes.length);
            // Mode 0 is passed straight through to PrintCutpaper.
            SetFeedCutClean(0);
        }
    }

    private void SetFeedCutClean(int iMode) {
        mSerial.write(PrintCmd.PrintFeedline(5));
        mSerial.write(PrintCmd.PrintCutpaper(iMode));
        mSerial.write(PrintCmd.SetClean());
    }

    private void SetCommonSettings() {
        mSerial.write(PrintCmd.SetRotate(Rotate));// 旋转
        mSerial.write(PrintCmd.SetAlignment(Align));// 对齐
        mSerial.write(PrintCmd.SetUnderline(Underline));
    }

    public boolean getFTDriverService() {
        mSerial = new UsbDriver((UsbManager) context.getSystemService(Context.USB_SERVICE), context);
        // The same receiver passed here is the one destroy later unregisters from this activity.
        Utils.getDriver(mSerial, mUsbReceiver, context);
        if (mSerial.openUsbDevice(SERIAL_BAUDRATE)) {
            Toast.makeText(context, context.getString(R.string.USB_Driver_Success), Toast.LENGTH_SHORT).show();
            return true;
        } else {
            Toast.makeText(context, context.getString(R.string.USB_Driver_Failed), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * USB-Receiver Start
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        // On attach, the driver records the device and reopens it at the same baud rate. On
        // detach, it only records the removal and opens nothing.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mSerial.usbAttached(intent);
                mSerial.openUsbDevice(SERIAL_BAUDRATE);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                mSerial.usbDetached(intent);
            }
        }
    };
    /**
     * USB-Receiver End
     */
    public void destroy(){
        // Unregisters the receiver before closing, so no later attach event can reopen the device
        // after the close.
        context.unregisterReceiver(mUsbReceiver);
        mSerial.closeUsbDevice();
    }

    private void getPrintTypeByLanguage() {
        // Any locale that Utils.isZh rejects selects the US data. The Chinese branch leaves the
        // m_strLanguage fields at their US defaults.
        if (Utils.isZh(context)) {
            m_intLanguage = 0;
        } else {
            m_intLanguage = 1;
        }


        if(m_intLanguage == 0){
            m_strPrintData = Constant.m_PrintDataCN;
        }else{
            m_strPrintData    =   Constant.m_PrintDataUS;
            m_strLanguage1    =   Constant.m_strUS1;
            m_strLanguage2    =   Constant.m_strUS2;
            m_strLanguage3    =   Constant.m_strUS3;
            m_strLanguage4    =   Constant.m_strUS4;

        }
        // This method runs only from the constructor, so bytes is still null here and receives the
        // encoded sample data.
        if(bytes == null){
            bytes = PrintCmd.PrintString(m_strPrintData, 1);
        }
    }

}
