package com.zentanor.i3sos.action;

/** The screen of action AD0006 (see ActivityAction). */
public class AD0006 extends ActivityAction {
}
