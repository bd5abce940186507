package com.lorrirex.vending.utils;

public class Const {
    /** Set from BuildConfig when the app starts. */
    public static String BUILD_VERSION_NAME = "";

    /** Vending machine board types (OrderMetaData.Vm.resolveVmType). */
    public static final String TYPE_A = "TYPE_A";
    public static final String TYPE_B = "TYPE_B";
}
