package com.zentanor.i3sos.action;

/** The screen of action AD0015 (see ActivityAction). */
public class AD0015 extends ActivityAction {
}
