package com.zentanor.i3sos.action;

/** The screen of action AD0018 (see ActivityAction). */
public class AD0018 extends ActivityAction {
}
