package com.zentanor.i3sos.payment.PO;

/**
 * Reply type of ApiService.getWeather, a test call for JSON replies.
 */
public class POWeather {
}
