package com.zentanor.i3sos.action;

/** The screen of action AD0010 (see ActivityAction). */
public class AD0010 extends ActivityAction {
}
