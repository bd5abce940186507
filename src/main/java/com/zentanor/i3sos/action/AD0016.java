package com.zentanor.i3sos.action;

/** The screen of action AD0016 (see ActivityAction). */
public class AD0016 extends ActivityAction {
}
