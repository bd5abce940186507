package com.zentanor.i3sos.util;

/**
 * Printer texts: the language labels and the sample ticket printed before any receipt is set.
 */
public class Constant {
    public static String m_strUS1 = "Receipt";
    public static String m_strUS2 = "Order";
    public static String m_strUS3 = "Payment";
    public static String m_strUS4 = "Thank you";
    public static String m_PrintDataCN = "打印测试\n";
    public static String m_PrintDataUS = "Print test\n";
}
