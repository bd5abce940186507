package com.zyao89.view.zloading;

/** Stand-in for the loading-animation library's animation kinds (no registry serves it). */
public enum Z_TYPE {
    CIRCLE
}
