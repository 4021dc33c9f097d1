/*
 * Switches the scan engine's power and trigger lines by writing "1" or "0" to GPIO value files.
 * The paths are static and can be reassigned, as the scanner test does. Write failures are only
 * printed, so callers never see an error.
 */
package com.ixrorex.scanner;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The scan engine's power and trigger lines, as GPIO sysfs value files that a board sets.
 */
public class ScanGpio {
	public static String powerPath = "/sys/class/gpio/gpio94/value";
	public static String scanPath = "/sys/class/gpio/gpio93/value";

	public void openPower() {
		setValue(powerPath, "1");
	}

	public void closePower() {
		setValue(powerPath, "0");
	}

	public void openScan() {
		setValue(scanPath, "1");
	}

	public void closeScan() {
		setValue(scanPath, "0");
	}

	private void setValue(String path, String value) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			// Each call opens and closes the file, so every value is a separate write.
			out.write(value.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
