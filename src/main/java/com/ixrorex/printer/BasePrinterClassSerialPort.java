/*
 * Drives a printer over a serial port. The print helpers turn text, Unicode text or bitmaps into
 * bytes through PrintService and pass them to write, which hands them to WritePackage.
 * WritePackage refuses to send while the port is closed, so open must come first. The receive
 * callback shares static PrintService flags with the senders. The 0x13 and 0x11 bytes toggle
 * isFUll, which pauses chunked sends, and while getBufferState has a query open, other bytes are
 * stored as printState.
 */
package com.ixrorex.printer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.serialport.api.SerialPort;
import android.serialport.api.SerialPortDataReceived;
import android.serialport.api.SerialPortParam;
import android.util.Log;

import com.ixrorex.utils.StringUtility;

public class BasePrinterClassSerialPort implements PrinterCommand {
	private static final String TAG = "PrinterClassSerialPort";
	public SerialPort mSerialPort = null;
	private PrintService printService = new PrintService();
	public Handler mHandler;
	public String device = "/dev/ttyMT0";
	public int baudrate = 115200;

	/**
	 * Static, so writes from every instance of this class are serialized, not just writes through
	 * one object.
	 */
	private static final Object writeLock = new Object();

	public BasePrinterClassSerialPort(String device, int baudrate,
			Handler handler) {
		this.device = device;
		this.baudrate = baudrate;
		mHandler = handler;
		SerialPortParam.Path = device;
		mSerialPort = new SerialPort();
		mSerialPort
				.setOnserialportDataReceived(new SerialPortDataReceived() {
					@Override
					public void onDataReceivedListener(byte[] buffer, int size) {
						Log.i(TAG, "get printer recive data:"+ StringUtility.ByteArrayToString(buffer,size));
						if (size > 0) {
							// 如果是状态查询,更新打印机缓冲区状态
							if (buffer[0] == 0x13) {
								// WritePackage holds back further chunks for as long as this flag
								// stays true.
								PrintService.isFUll = true;
								Log.i(TAG,"0x13:");
							} else if (buffer[0] == 0x11) {
								PrintService.isFUll = false;
								Log.i(TAG,"0x11:");
							}else if(buffer[0] == 0x00 && !PrintService.getState){
								Log.i(TAG,"0x00:");
							}  else {
								// Any other byte, and 0x00 (idle), is stored as the status while a
								// query is open, so the latest reply is kept.
								if (PrintService.getState) {
									PrintService.printState = buffer[0];
								}
							}
							// Every non-empty reply, flow-control bytes included, reaches the
							// handler as what=2 with arg1 set to the byte count.
							mHandler.obtainMessage(2,
									size, -1, buffer).sendToTarget();
						}
					}
				});
	}

	/**
	 * 负责打印机状态查询
	 */
	public boolean getBufferState(int sleepTime) {
		// Sends the status query every 10 ms, sleepTime/10 times, and reads the reply that the
		// receive callback stores; -1 means no reply yet. For example, sleepTime 500 gives 50
		// tries, and a value under 10 sends nothing and returns false.
		PrintService.printState = -1;
		PrintService.getState = true;
		boolean result = false;
		for (int i = 0; i < sleepTime / 10; i++) {
			mSerialPort.WriteByteArray(new byte[] { 27, 118 });

			if (PrintService.printState == 0) {
				result = true;
				PrintService.getState = false;
				Log.i(TAG, "getBufferState:打印机空闲,查询次数：" + i);
				break;
			} else {
				Log.i(TAG, "getBufferState:打印机忙碌,查询次数：" + i);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// 结束状态查询
		PrintService.getState = false;
		return result;
	}

	/**
	 * 打开串口
	 * 
	 * @return if true is success, if false is fail
	 */
	public boolean open() {
		if (mSerialPort.open(device, baudrate)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 停止打印机工作，关闭串口
	 * 
	 * @return  
	 */
	public boolean close() {
		return mSerialPort.closePort();
	}

	/**
	 * write bytes message to Serial Device
	 * 
	 * @param buffer
	 * @return
	 */
	public synchronized boolean write(byte[] buffer) {
		return WritePackage(buffer);
	}

	/**
	 * 发送并接收查询数据
	 * 
	 * @return
	 */
	public PrinterInfo getPrinterInfo() {
		PrinterInfo piInfo = new PrinterInfo();
		// WriteGetData sends the query and returns the reply. An empty reply gets one retry, and
		// if both attempts fail, the PrinterInfo keeps its defaults.
		byte[] bt = mSerialPort.WriteGetData(new byte[] { 27, 118 });
		if (bt == null || bt.length <= 0) {
			bt = mSerialPort.WriteGetData(new byte[] { 27, 118 });
		}

		if (bt != null && bt.length > 0) {
			byte b = bt[0];
			// 此处记录位的位置，从低位开始每个位代表不同状态
			piInfo.setState((byte) (b & 0x01));// 是否忙碌状态
			piInfo.setVoltage((byte) ((b >> 1) & 0x01));// 供电状态
			piInfo.setTemperature((byte) ((b >> 2) & 0x01));// 是否超温状态
			piInfo.setPaper((byte) ((b >> 3) & 0x01));// 是否缺纸状态
		}
		return piInfo;
	}

	/**
	 * 写数据到串口
	 */
	private synchronized boolean WritePackage(byte[] buffer) {
		synchronized(writeLock)
		{
			// if port is unavailable,return false
			if (!mSerialPort.isOpen) {
				return false;
			}
			// Buffers over 100 bytes first wait for an idle report, for up to 10 queries spaced
			// 300 ms apart.
			if (buffer.length > 100) {
				getPrintState();
			}
			// the mes's length is short than 200,send directly
			if (buffer.length <= 200) {
				mSerialPort.WriteByteArray(buffer);
				SystemClock.sleep(50);
				return true;
			}
			// the mes's length is over than 200,send by fragment
			int i = 0;
			int btSize = 200;
			int btTotalLength = buffer.length;
	
			// Longer buffers go out in 200-byte chunks with a shorter last one, so 450 bytes are
			// sent as 200, 200 and 50. After each chunk the loop waits up to 100 × 50 ms while the
			// callback reports the printer full.
			for (int j = 0; j < btTotalLength; j += btSize) {
				byte[] btPackage = new byte[btSize];
				if (btTotalLength - j < 200) {
					btPackage = new byte[btTotalLength - j];
				}
				System.arraycopy(buffer, j, btPackage, 0, btPackage.length);
				mSerialPort.WriteByteArray(btPackage);
				for (i = 0; i < 100;) {// 重试次数
					try {
						if (!PrintService.isFUll)
							break;
						Thread.sleep(50);
					} catch (InterruptedException e) {
						Log.e(TAG, e.getMessage());
					}
					i++;
				}
	
			}
	
			return true;
		}
	}

	/**
	 * 询问状态
	 * 
	 * @return
	 */
	private boolean getPrintState() {
		boolean canPrint = true;
		// 查询次数
		for (int j = 0; j < 10; j++) {
			// 如果打印机不可用
			if (!getPrintFree()) {
				SystemClock.sleep(300);
			} else {
				break;
			}
		}
		return canPrint;
	}
	

	/*
	 * 打印机是否可用
	 */
	private boolean getPrintFree() {
		byte[] bt = mSerialPort.WriteGetData(new byte[] { 27, 118 });
		if (bt != null && bt.length > 0) {
			// Only a first reply byte of 0 counts as free; no reply counts as busy.
			if (bt[0] == 0) {
				return true;
			}
		}
		return false;
	}

	public boolean printText(String textStr) {
		byte[] buffer = printService.getText(textStr);
		return write(buffer);
	}

	public boolean printImage(Bitmap bitmap) {
		byte[] buffer = printService.getImage(bitmap);
		return write(buffer);
	}
	
	public boolean printUnicode(String textStr){
		byte[] buffer = printService.getTextUnicode(textStr);
		return write(buffer);
	}
	
}
