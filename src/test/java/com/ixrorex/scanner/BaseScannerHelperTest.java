/*
 * Tests the barcode scanner helper over a socat pty, with its GPIO value files moved to a
 * temporary directory so the test can read power and trigger. A scan writes a code on the far end
 * and expects a SCANNER_DATA_MSG carrying the trimmed string. A command is checked byte for byte,
 * along with its reply.
 */
package com.ixrorex.scanner;

import static org.junit.Assert.*;

import android.os.Message;
import android.os.SystemClock;
import android.serialport.api.SerialPort;

import com.ixrorex.SocatPair;
import com.ixrorex.utils.HandlerMessage;

import java.nio.file.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowPausedSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaseScannerHelperTest.RealSleep.class)
public class BaseScannerHelperTest {
	/** Real sleeps: the scanner times pauses by them. */
	@Implements(SystemClock.class)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long ms) {
			// Robolectric's paused clock only moves fake time on sleep; parking the thread lets
			// the scanner's pauses really elapse.
			LockSupport.parkNanos(ms * 1000000);
		}
	}

	private final BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
	private SocatPair pty;
	private BaseScannerHelper scanner;

	@Before
	public void setUp() throws Exception {
		Path dir = Files.createTempDirectory("gpio");
		// These paths are set before the helper is built, because its constructor already powers
		// the engine, as the first test reads.
		ScanGpio.powerPath = dir + "/power";
		ScanGpio.scanPath = dir + "/scan";
		pty = new SocatPair();
		scanner = new BaseScannerHelper(pty.device, 9600, SocatPair.handler(messages));
	}

	@After
	public void tearDown() {
		pty.close();
	}

	private String value(String path) throws Exception {
		return Files.readString(Path.of(path));
	}

	private String scan(String data) throws Exception {
		scanner.scan();
		assertEquals("1", value(ScanGpio.scanPath));
		pty.write(data.getBytes());
		Message msg = messages.poll(5, TimeUnit.SECONDS);
		assertEquals(HandlerMessage.SCANNER_DATA_MSG, msg.what);
		return (String) msg.obj;
	}

	@Test
	public void powersUpAndSendsTrimmedCodesButNoBlanks() throws Exception {
		assertEquals("1", value(ScanGpio.powerPath));
		assertEquals("6901234567892", scan("6901234567892\r\n"));
		scanner.scan();
		pty.write(" \r\n".getBytes());
		// A blank code posts no message. The pause lets it be read before the next scan, so the
		// next poll sees only ABC-123.
		Thread.sleep(300);
		assertEquals("ABC-123", scan("ABC-123\r\n"));
	}

	@Test
	public void commandFollowsZerosAndReturnsReply() throws Exception {
		Future<byte[]> reply = CompletableFuture.supplyAsync(() -> scanner.sendCommand(new byte[] { 0x7E, 0, 8 }));
		// The command goes out after three zero bytes, and the bytes that come back are returned.
		assertArrayEquals(new byte[] { 0, 0, 0, 0x7E, 0, 8 }, pty.read(6));
		pty.write((byte) 2, (byte) 0);
		assertArrayEquals(new byte[] { 2, 0 }, reply.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void closeReleasesTriggerPowerAndLine() throws Exception {
		scanner.closePower();
		assertEquals("0", value(ScanGpio.powerPath));
		scanner.openPower();
		scanner.scan();
		SerialPort port = scanner.serialport;
		scanner.Close();
		assertEquals("0", value(ScanGpio.scanPath));
		assertEquals("0", value(ScanGpio.powerPath));
		assertFalse(port.isOpen);
	}
}
