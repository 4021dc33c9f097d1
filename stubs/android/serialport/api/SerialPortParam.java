// Stand-in for the handheld SDK's serial port settings: the device path that SerialPort() takes.
package android.serialport.api;

public class SerialPortParam {
	public static String Path = "/dev/ttyMT0";
}
