/*
 * Declares static JNI entry points into the psamdev2 native library, which the static block loads
 * when the class initializes. Every call except Open takes a handle, and every call returns an
 * int.
 */
package com.ixrorex.psam;

public class PSAMhelperV2 {
	
		public static native int Open();

		public static native int Close(long handle);

		public static native int OpenCard(long handle, int channel);

		public static native int CloseCard(long handle);

		public static native int ResetCard(long handle, int type, byte[] atr,
				int[] atr_len, int checkTimes);

		public static native int CardApdu(long handle, byte[] send_apdu,
				int send_len, byte[] recv_apdu, int[] recv_len);

		public static native int CheckCard(long handle);

		
		static {
			System.loadLibrary("psamdev2");			
		}
}
