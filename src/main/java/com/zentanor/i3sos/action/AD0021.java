package com.zentanor.i3sos.action;

/** The screen of action AD0021 (see ActivityAction). */
public class AD0021 extends ActivityAction {
}
