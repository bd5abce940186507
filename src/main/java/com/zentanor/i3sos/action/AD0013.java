package com.zentanor.i3sos.action;

/** The screen of action AD0013 (see ActivityAction). */
public class AD0013 extends ActivityAction {
}
