// Stand-in for the handheld SDK's serial port listener: called with each read from the line.
package android.serialport.api;

public interface SerialPortDataReceived {
	void onDataReceivedListener(byte[] buffer, int size);
}
