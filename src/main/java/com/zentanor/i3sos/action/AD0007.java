package com.zentanor.i3sos.action;

/** The screen of action AD0007 (see ActivityAction). */
public class AD0007 extends ActivityAction {
}
