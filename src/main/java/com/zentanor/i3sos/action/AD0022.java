package com.zentanor.i3sos.action;

/** The screen of action AD0022 (see ActivityAction). */
public class AD0022 extends ActivityAction {
}
