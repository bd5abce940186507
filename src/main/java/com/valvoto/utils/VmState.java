/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.valvoto.utils;

public class VmState {
}
