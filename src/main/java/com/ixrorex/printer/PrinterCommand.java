/*
 * Operations of a printer driver: open and close its line, write raw bytes, poll its buffer and
 * status, and print text or images.
 */
package com.ixrorex.printer;

import android.graphics.Bitmap;

/** A printer's calls, by which an app holds it. */
public interface PrinterCommand {
	boolean open();

	boolean close();

	boolean write(byte[] buffer);

	boolean getBufferState(int sleepTime);

	PrinterInfo getPrinterInfo();

	boolean printText(String textStr);

	boolean printUnicode(String textStr);

	boolean printImage(Bitmap bitmap);
}
