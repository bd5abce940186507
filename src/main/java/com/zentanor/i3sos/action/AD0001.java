package com.zentanor.i3sos.action;

/** The screen of action AD0001 (see ActivityAction). */
public class AD0001 extends ActivityAction {
}
