/*
 * Holds the what code of scanner data messages.
 */
package com.ixrorex.utils;

/** Codes of messages to an app's handler; the printer's data is 2. */
public class HandlerMessage {
	public static final int SCANNER_DATA_MSG = 1000;
}
