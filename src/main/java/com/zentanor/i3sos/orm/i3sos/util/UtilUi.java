package com.zentanor.i3sos.orm.i3sos.util;

/**
 * User interface related utilities.
 */
public class UtilUi {
}
