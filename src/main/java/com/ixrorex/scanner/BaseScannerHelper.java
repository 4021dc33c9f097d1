/*
 * Collects scanner bytes from a serial port into a 500-byte buffer. The first chunk to arrive in
 * an empty buffer starts ThreadGetData. That thread waits for the input to go quiet, decodes and
 * trims the bytes as UTF-8, posts any non-empty result as SCANNER_DATA_MSG and then empties the
 * buffer. scan clears the buffer and triggers a read through ScanGpio.
 */
package com.ixrorex.scanner;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortDataReceived;
import android.util.Log;

import com.ixrorex.utils.HandlerMessage;

import java.io.UnsupportedEncodingException;

public class BaseScannerHelper {
	protected static final String TAG = "BaseScannerHelper";
	Handler handler;
	SerialPort serialport = null;
	ScanGpio scanGpio = new ScanGpio();

	byte[] btScan = new byte[500];
	/**
	 * Static, so the fill count is shared by all instances while each instance keeps its own
	 * btScan.
	 */
	static int totalsize = 0;

	/**
	 * 等待扫描数据接收完成后，将条码发送给handler
	 */
	class ThreadGetData extends Thread {
		@Override
		public void run() {
			super.run();
			int i = 0, index = 0, tempsize = 0;

			// Sleeps 1 ms per pass and stops once totalsize has stayed unchanged for 12 passes in
			// a row, or after 10000 passes in total.
			while (i++ < 10000) {
				if (tempsize == totalsize) {
					if (index++ > 10) {
						break;
					}
				} else {
					tempsize = totalsize;
					index = 0;
				}
				SystemClock.sleep(1);
			}

			String codeStr = "";
			try {
				codeStr = new String(btScan, 0, totalsize, "UTF-8");
				codeStr = codeStr.trim();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();

			}
			Log.e(TAG, "ThreadGetData:" + codeStr + ",totalsize:" + totalsize);
			if (!codeStr.equals("")) {
				Message msg = handler.obtainMessage();
				msg.what = HandlerMessage.SCANNER_DATA_MSG;
				msg.obj = codeStr;
				handler.sendMessage(msg);
			}

			btScan = new byte[500];
			totalsize = 0;
		}

	}

	public BaseScannerHelper(String device, int baudrate, Handler _handler) {
		handler = _handler;
		serialport = new SerialPort(device, baudrate);
		serialport.open();
		serialport
				.setOnserialportDataReceived(new SerialPortDataReceived() {

					@Override
					public void onDataReceivedListener(byte[] buffer, int size) {
						// Appends at the current fill offset. The collector thread starts before
						// totalsize grows, and the thread picks up the change on its next pass.
						System.arraycopy(buffer, 0, btScan, totalsize, size);

						if (totalsize == 0) {
							new ThreadGetData().start();
						}
						totalsize += size;
					}
				});
		
		scanGpio.openPower();
	}

	public void openPower() {
		scanGpio.openPower();
	}

	public void closePower() {
		scanGpio.closePower();
	}
	
	public void Close(){
		scanGpio.closePower();
		closeSerialPort();
	}
	
	public void closeSerialPort(){
		scanGpio.closeScan();
		serialport.closePort();
		serialport.setOnserialportDataReceived(null);
		// No method here reopens the port after this, so the serial methods cannot be used again
		// on this instance.
		serialport = null;
	}

	public void scan() {
		totalsize = 0;
		btScan = new byte[500];
		scanGpio.openScan();
	}
	
	public byte[] sendCommand(byte[] bytes){
		// Three zero bytes are written and followed by a 20 ms pause before the actual command,
		// whose reply is returned.
		Write(new byte[3]);
		SystemClock.sleep(20);
		return WriteBackData(bytes);
	}
	
	public void Write(byte[] bt)
	{	
		serialport.WriteByteArray(bt);
	}
	
	public byte[] WriteBackData(byte[] bt){
		return serialport.WriteGetData(bt);
	}
}
