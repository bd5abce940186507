package com.zentanor.i3sos.action;

/** The screen of action AD0019 (see ActivityAction). */
public class AD0019 extends ActivityAction {
}
