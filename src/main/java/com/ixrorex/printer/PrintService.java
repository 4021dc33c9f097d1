/*
 * Turns text into GBK or UTF-8 bytes, and a bitmap into one GS v 0 raster command with a
 * one-bit-per-pixel body. The static fields hold printer state shared by every instance. The
 * serial printer sets isFUll while the printer reports it is full, as its test checks.
 */
package com.ixrorex.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Text and images as printer bytes. The static flags are shared by all printers.
 */
public class PrintService {
	public static boolean isFUll = false;
	public static boolean getState = false;
	public static byte printState = 0;

	public byte[] getText(String textStr) {
		return textStr.getBytes(Charset.forName("GBK"));
	}

	public byte[] getTextUnicode(String textStr) {
		return textStr.getBytes(StandardCharsets.UTF_8);
	}

	/** GS v 0: width in bytes and height in dots, low byte first, then the rows. */
	public byte[] getImage(Bitmap bitmap) {
		// Each row fills whole bytes, so a 10-pixel row takes (10 + 7) / 8 = 2 bytes.
		int width = (bitmap.getWidth() + 7) / 8, height = bitmap.getHeight();
		byte[] data = new byte[8 + width * height];
		System.arraycopy(new byte[] { 0x1D, 0x76, 0x30, 0, (byte) width, (byte) (width >> 8),
				(byte) height, (byte) (height >> 8) }, 0, data, 0, 8);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int c = bitmap.getPixel(x, y);
				// A pixel prints when it is at least half opaque and its 30/59/11 weighted
				// brightness is below 128. DKGRAY, at 68 per channel, gives 6800, so it prints.
				if (Color.alpha(c) >= 128 && Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11 < 12800) {
					// The array starts zeroed, so light pixels and the padding bits in each row's
					// last byte stay 0.
					data[8 + y * width + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return data;
	}
}
