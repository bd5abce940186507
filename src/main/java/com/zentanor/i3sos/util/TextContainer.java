/*
 * Contract for any object that can return its text as a String.
 */
package com.zentanor.i3sos.util;

public interface TextContainer {
    public String getText();
}
