package com.zentanor.i3sos.action;

/** The screen of action AD0014 (see ActivityAction). */
public class AD0014 extends ActivityAction {
}
