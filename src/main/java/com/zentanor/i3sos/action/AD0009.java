package com.zentanor.i3sos.action;

/** The screen of action AD0009 (see ActivityAction). */
public class AD0009 extends ActivityAction {
}
