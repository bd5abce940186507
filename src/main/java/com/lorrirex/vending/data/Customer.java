package com.lorrirex.vending.data;

/** The customer of the order; the mobile number is the one given for the e-receipt. */
public class Customer {
    public String mobile;
}
