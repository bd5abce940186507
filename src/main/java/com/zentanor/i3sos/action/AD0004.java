package com.zentanor.i3sos.action;

/** The screen of action AD0004 (see ActivityAction). */
public class AD0004 extends ActivityAction {
}
