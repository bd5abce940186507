/*
 * Declares an empty class with no fields or methods.
 */
package com.zentanor.comm.dispense;

public class VmDispenseProcessor {

}
