/*
 * Runs a PSAM card session through the helper: open, power and check the card, then reset it,
 * expecting an ATR that starts 0x3B. It sends a SELECT APDU with data 3F 00, expects 3F 00 plus
 * status 90 00 back, then closes the card and the handle.
 */
package com.ixrorex.psam;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class PSAMhelperV2Test {
	@Test
	public void cardSession() {
		int handle = PSAMhelperV2.Open();
		assertEquals(0, PSAMhelperV2.OpenCard(handle, 0));
		assertEquals(0, PSAMhelperV2.CheckCard(handle));
		byte[] select = { 0, (byte) 0xA4, 4, 0, 2, 0x3F, 0 }, recv = new byte[258], atr = new byte[64];
		int[] len = new int[1];
		assertEquals(0, PSAMhelperV2.ResetCard(handle, 0, atr, len, 3));
		assertEquals(0x3B, atr[0]);
		assertTrue(len[0] > 1);
		assertEquals(0, PSAMhelperV2.CardApdu(handle, select, 7, recv, len));
		assertArrayEquals(new byte[] { 0x3F, 0, (byte) 0x90, 0 }, Arrays.copyOf(recv, len[0]));
		assertEquals(0, PSAMhelperV2.CloseCard(handle));
		assertEquals(0, PSAMhelperV2.Close(handle));
	}
}
