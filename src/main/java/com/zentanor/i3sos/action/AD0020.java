package com.zentanor.i3sos.action;

/** The screen of action AD0020 (see ActivityAction). */
public class AD0020 extends ActivityAction {
}
