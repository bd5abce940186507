/*
 * Empty class that declares no fields or methods, so it adds no behaviour.
 */
package com.zentanor.i3sos.util;

public class UtilUi {
}
