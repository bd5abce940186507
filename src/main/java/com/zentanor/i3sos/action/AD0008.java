package com.zentanor.i3sos.action;

/** The screen of action AD0008 (see ActivityAction). */
public class AD0008 extends ActivityAction {
}
