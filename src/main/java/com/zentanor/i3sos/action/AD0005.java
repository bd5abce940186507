package com.zentanor.i3sos.action;

/** The screen of action AD0005 (see ActivityAction). */
public class AD0005 extends ActivityAction {
}
