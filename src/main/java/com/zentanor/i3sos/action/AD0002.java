package com.zentanor.i3sos.action;

/** The screen of action AD0002 (see ActivityAction). */
public class AD0002 extends ActivityAction {
}
