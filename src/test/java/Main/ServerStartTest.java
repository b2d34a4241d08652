/*
 * Starts Main.Main_2 through Program in a new temporary folder for each test and checks, over TCP,
 * which port it listens on, that it serves one client after another and how it ends. A reply of
 * "0;2;" to the unknown command 999 serves as proof that a client is being served. In s2, three
 * processes use the same folder one after another, so each is destroyed and waited for before the
 * next one starts, and stop ends the last one.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.ini4j.Wini;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs S1 to S4: the command server's start, its port, its clients and its end. */
public class ServerStartTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Program program;

	@After
	public void stop() {
		program.process.destroy();
	}

	@Test
	public void s1PortZeroListensOn33333AfterMakingTheReadyFlag() throws Exception {
		// With "0" as the port and no SOS folder argument, the client is expected on 33333.
		program = new Program(folder.getRoot(), "0");
		try (Socket client = program.connect(33333)) {
			assertEquals("0;2;", Program.send(client, "999;"));
		}
		assertTrue(new File(folder.getRoot(), "vsphere.log").exists());
	}

	@Test
	public void s2PortComesFromSosIniAndAFreeOneIsWrittenBackWhenItIsZeroOrTaken() throws Exception {
		File ini = new File(folder.getRoot(), "SOS.ini");
		try (FileWriter out = new FileWriter(ini)) {
			out.write("[VMWARE_VSPHERE]\nUsePortFronINI=true\nPortaVMWareClient=0\n");
		}
		program = new Program(folder.getRoot(), "0");
		// Only the ready flag is awaited here, because the port to connect to is known only once
		// the program has written it back; connect then takes the flag.
		Program.waitUntil(program.readyFlag::exists);
		int written = new Wini(ini).get("VMWARE_VSPHERE", "PortaVMWareClient", int.class);
		assertTrue(written > 0 && written != 33333);
		try (Socket client = program.connect(written)) {
			assertEquals("0;2;", Program.send(client, "999;"));
		}
		program.process.destroy();
		program.process.waitFor();

		int stored = Program.freePort();
		Wini sos = new Wini(ini);
		sos.put("VMWARE_VSPHERE", "PortaVMWareClient", stored);
		sos.store();
		// The command line gives yet another free port, but the client reaches the stored one.
		program = new Program(folder.getRoot(), String.valueOf(Program.freePort()));
		try (Socket client = program.connect(stored)) {
			assertEquals("0;2;", Program.send(client, "999;"));
		}
		program.process.destroy();
		program.process.waitFor();

		// The stored port is taken: the program listens on a free one and writes that back.
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			sos.put("VMWARE_VSPHERE", "PortaVMWareClient", taken.getLocalPort());
			sos.store();
			program = new Program(folder.getRoot(), "0");
			Program.waitUntil(program.readyFlag::exists);
			int moved = new Wini(ini).get("VMWARE_VSPHERE", "PortaVMWareClient", int.class);
			assertTrue(moved != taken.getLocalPort());
			try (Socket client = program.connect(moved)) {
				assertEquals("0;2;", Program.send(client, "999;"));
			}
		}
	}

	@Test
	public void s3TheNextClientIsServedAfterDisconnectOrClose() throws Exception {
		int port = Program.freePort();
		program = new Program(folder.getRoot(), String.valueOf(port), folder.getRoot().getPath());
		try (Socket client = program.connect(port)) {
			assertEquals("0;0;", Program.send(client, "1001;"));
		}
		// The previous client closed without sending 1001; the empty read that follows still frees
		// the program for this client.
		try (Socket client = program.connect(port)) {
			assertEquals("0;2;", Program.send(client, "999;"));
		}
		try (Socket client = program.connect(port)) {
			assertEquals("0;2;", Program.send(client, "999;"));
		}
	}

	@Test
	public void s4UnknownCommandAnswers2AndEmptyIsIgnoredAnd1013Ends() throws Exception {
		int port = Program.freePort();
		program = new Program(folder.getRoot(), String.valueOf(port));
		try (Socket client = program.connect(port)) {
			// A lone ";" gets no answer. The pause lets it arrive as a read of its own, so the
			// next reply read belongs to 999.
			client.getOutputStream().write(";".getBytes());
			Thread.sleep(500);
			assertEquals("0;2;", Program.send(client, "999;"));
			Program.send(client, "1013;");
		}
		// 1013 makes the program exit with status 0 within 30 seconds.
		assertTrue(program.process.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, program.process.exitValue());
		assertFalse(program.process.isAlive());
	}
}
