/*
 * Checks the serial printer driver against a socat pty that stands in for the printer, reading and
 * answering on the far end. The bytes pin the wire format: GBK and UTF-8 text, GS v 0 images, the
 * ESC v status query, and flow control where 0x13 pauses writing and 0x11 resumes it.
 */
package com.ixrorex.printer;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;

import com.ixrorex.SocatPair;

import java.nio.charset.*;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BasePrinterClassSerialPortTest {
	/**
	 * ESC v, the query the driver sends before long writes, buffer polls and status reads.
	 */
	private static final byte[] ESC_V = { 27, 118 };
	private final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
	private SocatPair pty;
	private PrinterCommand printer;

	@Before
	public void setUp() throws Exception {
		pty = new SocatPair();
		printer = new BasePrinterClassSerialPort(pty.device, 115200, SocatPair.handler(messages));
		assertTrue(printer.open());
	}

	@After
	public void tearDown() {
		printer.close();
		pty.close();
	}

	@Test
	public void openAndClose() {
		assertTrue(printer.close());
		assertFalse(printer.write(new byte[] { 1 }));
		// Opening a path that does not exist fails, even with no handler.
		assertFalse(new BasePrinterClassSerialPort(pty.device + "x", 115200, null).open());
	}

	@Test
	public void printsTextInGbkAndUnicodeInUtf8() throws Exception {
		String text = "打印测试\n";
		byte[] gbk = text.getBytes(Charset.forName("GBK")), utf8 = text.getBytes(StandardCharsets.UTF_8);
		assertTrue(printer.printText(text));
		assertArrayEquals(gbk, pty.read(gbk.length));
		assertTrue(printer.printUnicode(text));
		assertArrayEquals(utf8, pty.read(utf8.length));
	}

	@Test
	public void printsImageAsRaster() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(0, 0, Color.BLACK);
		bitmap.setPixel(9, 0, Color.BLACK);
		bitmap.setPixel(2, 1, Color.DKGRAY);
		assertTrue(printer.printImage(bitmap));
		// Width is 2 bytes and height 2. Row 0 sets 0x80 in byte 0 for x=0 and 0x40 in byte 1 for
		// x=9; row 1 sets 0x20 in byte 0 for the dark gray at x=2.
		assertArrayEquals(new byte[] { 0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0x80, 0x40, 0x20, 0 }, pty.read(12));
	}

	@Test
	public void longWriteAsksFirstAndWaitsWhilePrinterSaysFull() throws Exception {
		byte[] data = new byte[450];
		new Random(1).nextBytes(data);
		// An unrequested 0x13 makes the driver post what 2 and arg1 1, with the byte as obj, and
		// set isFUll.
		pty.write((byte) 0x13);
		Message msg = messages.poll(5, TimeUnit.SECONDS);
		assertEquals(2, msg.what);
		assertEquals(1, msg.arg1);
		assertArrayEquals(new byte[] { 0x13 }, (byte[]) msg.obj);
		assertTrue(PrintService.isFUll);
		Future<Boolean> done = CompletableFuture.supplyAsync(() -> printer.write(data));
		assertArrayEquals(ESC_V, pty.read(2));
		pty.write((byte) 0);
		// Once the query is answered with 0, the driver sends 200 bytes, then holds the rest until
		// 0x11 clears isFUll.
		assertArrayEquals(Arrays.copyOf(data, 200), pty.read(200));
		Thread.sleep(300);
		assertFalse(pty.pending());
		pty.write((byte) 0x11);
		assertArrayEquals(Arrays.copyOfRange(data, 200, 450), pty.read(250));
		assertTrue(done.get(5, TimeUnit.SECONDS));
		assertFalse(PrintService.isFUll);
	}

	@Test
	public void printerInfoSplitsStatusByte() throws Exception {
		Future<PrinterInfo> info = CompletableFuture.supplyAsync(printer::getPrinterInfo);
		assertArrayEquals(ESC_V, pty.read(2));
		// getPrinterInfo sends the query twice before it reads one reply byte.
		assertArrayEquals(ESC_V, pty.read(2));
		pty.write((byte) 0x0A);
		PrinterInfo result = info.get(5, TimeUnit.SECONDS);
		// 0x0A is binary 1010, so voltage and paper read 1, and state and temperature read 0.
		assertEquals(0, result.getState());
		assertEquals(1, result.getVoltage());
		assertEquals(0, result.getTemperature());
		assertEquals(1, result.getPaper());
	}

	@Test
	public void bufferStatePollsUntilFree() throws Exception {
		Future<Boolean> free = CompletableFuture.supplyAsync(() -> printer.getBufferState(1000));
		assertArrayEquals(ESC_V, pty.read(2));
		// A reply of 1 keeps the call waiting; the later 0 makes it return true within its 1000
		// ms.
		pty.write((byte) 1);
		Thread.sleep(100);
		pty.write((byte) 0);
		assertTrue(free.get(5, TimeUnit.SECONDS));
		// Nothing answers now, so the call returns false once its 50 ms pass.
		assertFalse(printer.getBufferState(50));
	}
}
