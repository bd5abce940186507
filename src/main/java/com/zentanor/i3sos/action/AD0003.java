package com.zentanor.i3sos.action;

/** The screen of action AD0003 (see ActivityAction). */
public class AD0003 extends ActivityAction {
}
