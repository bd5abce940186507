package com.zentanor.i3sos.action;

/** The screen of action AD0012 (see ActivityAction). */
public class AD0012 extends ActivityAction {
}
