/*
 * Holds a printer status reply as four flags. The serial driver fills them from one byte: 0x0A
 * gives state 0, voltage 1, temperature 0 and paper 1.
 */
package com.ixrorex.printer;

/** The printer's status bits. */
public class PrinterInfo {
	private byte state;
	private byte voltage;
	private byte temperature;
	private byte paper;

	public byte getState() {
		return state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public byte getVoltage() {
		return voltage;
	}

	public void setVoltage(byte voltage) {
		this.voltage = voltage;
	}

	public byte getTemperature() {
		return temperature;
	}

	public void setTemperature(byte temperature) {
		this.temperature = temperature;
	}

	public byte getPaper() {
		return paper;
	}

	public void setPaper(byte paper) {
		this.paper = paper;
	}
}
