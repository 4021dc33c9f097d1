/*
 * Starts socat with two linked raw pseudo-terminals in a temporary directory. The code under test
 * opens device, while the test plays the hardware on the far end. Reads poll and give up rather
 * than block. handler() runs on its own thread and queues what it receives.
 */
package com.ixrorex;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

/** A socat pty pair: the driver opens device, the test plays the device on the far end. */
public class SocatPair {
	public final String device;
	private final Process socat;
	private final FileInputStream in;
	private final FileOutputStream out;

	public SocatPair() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile(), far = new File(dir, "B");
		device = dir + "/A";
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + device, "pty,raw,echo=0,link=" + far).start();
		// Waits up to 250 × 20 ms = 5 s for both links. If they are still missing, opening far
		// below throws.
		for (int i = 0; i < 250 && !(far.exists() && new File(device).exists()); i++) {
			Thread.sleep(20);
		}
		in = new FileInputStream(far);
		out = new FileOutputStream(far);
	}

	/** The next n bytes from the driver, or fewer after 5 s. */
	public byte[] read(int n) throws Exception {
		byte[] data = new byte[n];
		int size = 0;
		for (int i = 0; size < n && i < 1000; i++) {
			// Reading only what available() reports never blocks, so 1000 rounds of 5 ms bound the
			// call to about 5 s.
			size += in.available() > 0 ? in.read(data, size, n - size) : 0;
			Thread.sleep(5);
		}
		return Arrays.copyOf(data, size);
	}

	public boolean pending() throws IOException {
		return in.available() > 0;
	}

	public void write(byte... data) throws IOException {
		out.write(data);
	}

	public void close() {
		socat.destroy();
	}

	/** A handler thread that queues copies of its messages. */
	public static Handler handler(BlockingQueue<Message> messages) {
		HandlerThread thread = new HandlerThread("handler");
		thread.start();
		// The looper recycles each message after dispatch, so the queue keeps a copy.
		return new Handler(thread.getLooper(), msg -> messages.add(Message.obtain(msg)));
	}
}
