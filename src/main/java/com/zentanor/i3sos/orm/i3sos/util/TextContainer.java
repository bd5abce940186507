/*
 * Declares a single accessor for objects that expose their content as a String.
 */
package com.zentanor.i3sos.orm.i3sos.util;

public interface TextContainer {
    public String getText();
}
