package com.lorrirex.vending.data;

/**
 * The vending machine's slot on the events hub (Event.vm): it carries the dispense events (90
 * dispense, 91 dispensing started), not data.
 */
public class Vm {
}
