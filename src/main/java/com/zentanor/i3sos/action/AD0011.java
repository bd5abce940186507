package com.zentanor.i3sos.action;

/** The screen of action AD0011 (see ActivityAction). */
public class AD0011 extends ActivityAction {
}
