/*
 * Launches the server the tests connect to as a separate java process on port 443 of
 * cloudbrowse.addr, unless one started from this JVM is alive or the port already accepts, and
 * blocks until it accepts.
 */
package com.gmail.orrett3.cloudbrowse;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import standin.CloudFolder;

/**
 * Starts the stand-in cloud server (standin.CloudServer) in its own JVM, once, with this JVM's cloudbrowse.* settings.
 */
public class CloudServerProcess {

	private static Process process;

	public static synchronized void ensureStarted() throws Exception {
		String addr = System.getProperty("cloudbrowse.addr", "127.0.0.1");
		// A server left running by another JVM is reused, since only the port is probed.
		if (process != null && process.isAlive() || accepts(addr))
			return;
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		// The classes folder holding standin/CloudFolder.class (Robolectric's class loader gives no code source).
		cmd.add(new File(CloudFolder.class.getResource("CloudFolder.class").toURI()).getParentFile().getParent());
		for (String key : new String[] { "cloudbrowse.addr", "cloudbrowse.keystore", "cloudbrowse.cloud" })
			if (System.getProperty(key) != null)
				cmd.add("-D" + key + "=" + System.getProperty(key));
		cmd.add("standin.CloudServer");
		final Process p = new ProcessBuilder(cmd).inheritIO().start();
		process = p;
		// The hook kills the child process when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				p.destroy();
			}
		});
		// Polls every 100 ms for at most 300 tries, about 30 seconds, and gives up early if the
		// process has exited.
		for (int i = 0; !accepts(addr); i++) {
			if (i == 300 || !p.isAlive())
				throw new IOException("stand-in cloud server did not start on " + addr + ":443");
			Thread.sleep(100);
		}
	}

	private static boolean accepts(String addr) {
		try {
			new Socket(addr, 443).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Run directly, it keeps the started server running; if another server already accepts, no
	 * process is started and it returns at once.
	 */
	public static void main(String[] args) throws Exception {
		ensureStarted();
		if (process != null)
			process.waitFor();
	}
}
