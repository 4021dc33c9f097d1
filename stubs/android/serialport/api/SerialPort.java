// Stand-in for the handheld SDK's serial port: the device file over plain streams, read on a thread
// of its own. The line speed is left as the line has it.
package android.serialport.api;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SerialPort {
	public volatile boolean isOpen = false;
	private String device;
	private FileInputStream in;
	private FileOutputStream out;
	private SerialPortDataReceived listener;
	private ByteArrayOutputStream reply;

	public SerialPort() {
		this(SerialPortParam.Path, 0);
	}

	public SerialPort(String device, int baudrate) {
		this.device = device;
	}

	public boolean open() {
		return open(device, 0);
	}

	public synchronized boolean open(String device, int baudrate) {
		try {
			in = new FileInputStream(device);
			out = new FileOutputStream(device);
		} catch (IOException e) {
			return false;
		}
		isOpen = true;
		FileInputStream stream = in;
		Thread reader = new Thread(() -> read(stream));
		reader.setDaemon(true);
		reader.start();
		return true;
	}

	/** Polls, so closing leaves no read blocked. */
	private void read(FileInputStream stream) {
		byte[] buffer = new byte[1024];
		try {
			while (true) {
				int size = stream.available() > 0 ? stream.read(buffer) : 0;
				if (size <= 0) {
					Thread.sleep(5);
					continue;
				}
				SerialPortDataReceived target;
				synchronized (this) {
					if (reply != null) {
						reply.write(buffer, 0, size);
						notifyAll();
						continue;
					}
					target = listener;
				}
				if (target != null) {
					target.onDataReceivedListener(Arrays.copyOf(buffer, size), size);
				}
			}
		} catch (IOException | InterruptedException closed) {
		}
	}

	public synchronized boolean closePort() {
		isOpen = false;
		try {
			in.close();
			out.close();
			return true;
		} catch (IOException | NullPointerException e) {
			return false;
		}
	}

	public synchronized void setOnserialportDataReceived(SerialPortDataReceived listener) {
		this.listener = listener;
	}

	public void WriteByteArray(byte[] buffer) {
		try {
			out.write(buffer);
		} catch (IOException | NullPointerException e) {
			isOpen = false;
		}
	}

	/** Writes, then returns what comes back within 500 ms. */
	public synchronized byte[] WriteGetData(byte[] buffer) {
		reply = new ByteArrayOutputStream();
		WriteByteArray(buffer);
		try {
			if (reply.size() == 0) {
				wait(500);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		byte[] data = reply.toByteArray();
		reply = null;
		return data;
	}
}
