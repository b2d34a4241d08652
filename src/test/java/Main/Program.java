package Main;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs Main.Main_2 as the backup application does: its own process, started with a ready-flag
 * file in a folder of its own, and driven over TCP.
 */
class Program {
	static final String CLASSPATH = new File("target/classes").getAbsolutePath() + File.pathSeparator
			+ new File("target/lib").getAbsolutePath() + File.separator + "*";

	final File readyFlag;
	final Process process;

	/** The arguments after the ready-flag file: [port] [SOS folder]. */
	Program(File folder, String... arguments) throws IOException {
		this(Arrays.asList(), folder, arguments);
	}

	/** With options for the JVM, such as the trust store that holds the host's certificate. */
	Program(List<String> javaOptions, File folder, String... arguments) throws IOException {
		readyFlag = new File(folder, "ready.txt");
		readyFlag.delete();
		List<String> command = new ArrayList<String>(Arrays.asList("java"));
		command.addAll(javaOptions);
		command.addAll(Arrays.asList("-cp", CLASSPATH, "Main.Main_2", readyFlag.getPath()));
		command.addAll(Arrays.asList(arguments));
		process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true)
				.redirectOutput(new File(folder, "out.txt")).start();
	}

	/**
	 * The program makes the ready flag each time it listens for the next client: this waits for
	 * it, takes it and connects.
	 */
	Socket connect(int port) throws Exception {
		waitUntil(readyFlag::exists);
		readyFlag.delete();
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(180000);
		return socket;
	}

	static String send(Socket socket, String message) throws IOException {
		socket.getOutputStream().write(message.getBytes());
		byte[] buffer = new byte[65536];
		int length = socket.getInputStream().read(buffer);
		return length < 0 ? "" : new String(buffer, 0, length);
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1800 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
