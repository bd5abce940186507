package com.zentanor.i3sos.action;

/** The screen of action AD0017 (see ActivityAction). */
public class AD0017 extends ActivityAction {
}
