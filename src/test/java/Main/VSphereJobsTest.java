/*
 * Runs the vSphere jobs of Main.Main_2 against a host process started by stubs/vsphere/run.sh, and
 * checks each job's reply and the files it writes. The host and one program process start once for
 * the class and serve every test, so changes a test makes to the host's VMs remain for later
 * tests. Each job() call opens a new client, logs in with 1000 and sends its messages. A reply is
 * "0;0;" plus data on success, and "0;N;" with the job's own failure code otherwise.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cybozu.vmbkp.soap.Connection;
import com.cybozu.vmbkp.soap.GlobalManager;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The vSphere jobs, 1000 to 1017, against the ESXi stand-in (stubs/vsphere), each through the
 * program's own start and TCP.
 */
public class VSphereJobsTest {
	/**
	 * One folder for the class: it is the program's working folder and holds the files the jobs
	 * write, so each test uses its own file names.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static final String VM = "ha-host_VM0";
	private static final String DISK = "[LocalDS_0] ha-host_VM0/disk1.vmdk";
	/** The stand-in's key and certificate, which run.sh makes: the trust store of the program and of these tests. */
	private static final String KEYS = new File("stubs/vsphere/build/key.p12").getAbsolutePath();
	private static final String KEYS_PASSWORD = "vsphere-stand-in";
	private static Process standIn;
	private static Program program;
	private static String server;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		int hostPort = Program.freePort();
		server = "127.0.0.1:" + hostPort;
		standIn = new ProcessBuilder("bash", "stubs/vsphere/run.sh", String.valueOf(hostPort), "user", "pass")
				.redirectErrorStream(true).redirectOutput(folder.newFile("stand-in.txt")).start();
		// Polls with plain TCP connects, every 100 ms for up to 180 s, until the host accepts; a
		// refused connect counts as not ready yet.
		Program.waitUntil(() -> {
			try (Socket socket = new Socket("127.0.0.1", hostPort)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		// Connection, as hostSnapshots uses it, checks the host's certificate against this JVM's
		// trust store.
		System.setProperty("javax.net.ssl.trustStore", KEYS);
		System.setProperty("javax.net.ssl.trustStorePassword", KEYS_PASSWORD);
		port = Program.freePort();
		// The child JVM does not get this JVM's system properties, so the same trust store is
		// passed to it as options.
		program = new Program(Arrays.asList("-Djavax.net.ssl.trustStore=" + KEYS,
				"-Djavax.net.ssl.trustStorePassword=" + KEYS_PASSWORD), folder.getRoot(), String.valueOf(port));
	}

	@AfterClass
	public static void stop() {
		program.process.destroy();
		standIn.destroy();
	}

	/** Connects to the host with command 1000, then sends each message; gives the last reply. */
	private static String job(String... messages) throws Exception {
		// connect waits for the ready flag, which the program makes only when it listens for the
		// next client. Closing the socket at the end of this block ends the program's side of this
		// client.
		try (Socket client = program.connect(port)) {
			assertEquals("0;0;", Program.send(client, "1000;" + server + ";user;pass;"));
			String reply = null;
			for (String message : messages) {
				reply = Program.send(client, message);
			}
			return reply;
		}
	}

	private static File file(String name) {
		return new File(folder.getRoot(), name);
	}

	private static List<String> lines(String name) throws IOException {
		return Files.readAllLines(file(name).toPath());
	}

	private static List<String> hostSnapshots(String vm) throws Exception {
		Connection conn = new Connection("https://" + server + "/sdk/", "user", "pass");
		try {
			// Returns null rather than an empty list when the VM has no snapshot, which is why the
			// tests check with assertNull.
			return new GlobalManager(conn).searchVmWithName(vm).getAllSnapshotNameList();
		} finally {
			conn.disconnect();
		}
	}

	private static String snapshotName(String reply) {
		// A snapshot reply starts with "0;0;;", so the split gives "0", "0", "" and then the
		// snapshot name at index 3.
		return reply.split(";")[3];
	}

	/** A web server with the host's certificate that is no vSphere host: it answers a page. */
	private static HttpsServer webServer() throws Exception {
		// The key material is the host's own, so the TLS handshake passes against the program's
		// trust store and only the login itself can fail.
		char[] password = KEYS_PASSWORD.toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYS)) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer web = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// Every path answers 200 with a small HTML page instead of a SOAP reply.
		web.createContext("/", exchange -> {
			byte[] page = "<html><body>web</body></html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		web.start();
		return web;
	}

	@Test
	public void connectAnswersOkAndAWrongPasswordAWebServerOrAnUntrustedHostAnswer3() throws Exception {
		HttpsServer web = webServer();
		try (Socket client = program.connect(port)) {
			assertEquals("0;0;", Program.send(client, "1000;" + server + ";user;pass;"));
			// On the same client, a later 1000 with a wrong password, or one aimed at the web
			// server, answers code 3.
			assertTrue(Program.send(client, "1000;" + server + ";user;wrong;").startsWith("0;3;"));
			assertTrue(Program.send(client, "1000;127.0.0.1:" + web.getAddress().getPort() + ";user;pass;").startsWith("0;3;"));
		} finally {
			web.stop(0);
		}

		// Started without the host's certificate in its trust store, the program does not log in.
		int otherPort = Program.freePort();
		// A folder of its own keeps this program's ready flag and out.txt apart from the shared
		// program's. No trust store options are given to it.
		Program untrusting = new Program(folder.newFolder(), String.valueOf(otherPort));
		try (Socket client = untrusting.connect(otherPort)) {
			assertTrue(Program.send(client, "1000;" + server + ";user;pass;").startsWith("0;3;"));
		} finally {
			untrusting.process.destroy();
		}
	}

	@Test
	public void vmsInfoFileListsEachVmWithItsDisks() throws Exception {
		assertEquals("0;0;", job("1002;" + file("vms.txt") + ";"));
		List<String> lines = lines("vms.txt");
		assertEquals("Ver=6", lines.get(0));
		// The VM's block runs 15 lines, from its VMName line to EndVM, with its disks between
		// DisksList and EndList.
		int vm = lines.indexOf("VMName=" + VM);
		assertEquals(Arrays.asList("VMName=" + VM, "GuestFullName=otherGuest", "VMVersion=vmx-13",
				"GuestID=otherGuest", "NumCPUs=1", "MemoryMBs=32", "NetworkAdapterType=VirtualE1000",
				"Firmware=bios", "DisksList", "CapacityKB=1024", "Disk File=" + DISK, "TypeController=4",
				"ControllerKey=202", "EndList", "EndVM"), lines.subList(vm, vm + 15));
	}

	@Test
	public void createVmMakesItsDisksOnTheControllerAndAnUnknownDatastoreAnswers5() throws Exception {
		// The fields include the CPU count 1 and, for each disk, controller type "3,3" and
		// capacity "2048,4096"; the 1009 reply below echoes these values.
		String[] reply = job("1003;made;otherGuest;1;3,3;2048,4096;1000,1000;64;VirtualVmxnet3;LocalDS_0;").split(";");
		assertEquals("0", reply[1]);
		String name = reply[4];
		assertTrue(name.startsWith("SOS") && name.endsWith(" made"));
		assertEquals(name, reply[3]);
		// 1009 lists the disk count, then the file, capacity and controller type of each disk. The
		// second disk's file gets the suffix _1.
		assertEquals("0;0;;2;[LocalDS_0] " + name + "/" + name + ".vmdk;2048;3;[LocalDS_0] " + name + "/" + name
				+ "_1.vmdk;4096;3;", job("1009;" + name + ";"));
		assertTrue(job("1003;lost;otherGuest;1;3;2048;1000;64;VirtualVmxnet3;NoSuchDS;").startsWith("0;5;"));
	}

	@Test
	public void createVmWithFirmwareSetsItAndAParavirtualController() throws Exception {
		// 1017 takes the 1003 fields plus a firmware; here that is 2 CPUs and controller type 4
		// for one disk of 2048.
		String name = job("1017;efi;otherGuest;2;4;2048;1000;64;VirtualVmxnet3;LocalDS_0;efi;").split(";")[4];
		assertTrue(job("1009;" + name + ";").endsWith(".vmdk;2048;4;"));
		assertEquals("0;0;", job("1002;" + file("firmware.txt") + ";"));
		List<String> lines = lines("firmware.txt");
		// Offsets 4, 6 and 7 from the VMName line hold NumCPUs, NetworkAdapterType and Firmware,
		// the same order as in the block checked above.
		int vm = lines.indexOf("VMName=" + name);
		assertEquals("NumCPUs=2", lines.get(vm + 4));
		assertEquals("NetworkAdapterType=VirtualVmxnet3", lines.get(vm + 6));
		assertEquals("Firmware=efi", lines.get(vm + 7));
	}

	@Test
	public void snapshotWritesTheVmdksLeavesOutTheExcludedAndAnUnknownVmAnswers6() throws Exception {
		// The last field is the number of excluded disks, here 0, and their file names follow it.
		String reply = job("1004;ha-host_VM1;" + file("full.txt") + ";1;0;");
		assertTrue(reply.startsWith("0;0;;SOS") && reply.endsWith(";LocalDS_0;"));
		assertEquals(Arrays.asList("[LocalDS_0] ha-host_VM1/disk1.vmdk"), lines("full.txt"));
		assertEquals(Arrays.asList(snapshotName(reply)), hostSnapshots("ha-host_VM1"));

		assertTrue(job("1004;ha-host_VM1;" + file("none.txt") + ";1;1;[LocalDS_0] ha-host_VM1/disk1.vmdk;").startsWith("0;0;"));
		assertEquals(Arrays.asList(), lines("none.txt"));
		assertTrue(job("1004;nope;" + file("nope.txt") + ";1;0;").startsWith("0;6;"));
	}

	@Test
	public void deleteSnapshotRemovesItAndAnUnknownVmAnswers7() throws Exception {
		String name = snapshotName(job("1004;ha-host_VM1;" + file("delete.txt") + ";1;0;"));
		assertEquals("0;0;", job("1005;ha-host_VM1;" + name + ";1;"));
		assertNull(hostSnapshots("ha-host_VM1"));
		assertTrue(job("1005;nope;" + name + ";").startsWith("0;7;"));
	}

	@Test
	public void revertToSnapshotThenRemovesItAndAnUnknownSnapshotAnswers8() throws Exception {
		String name = snapshotName(job("1004;ha-host_VM1;" + file("revert.txt") + ";1;0;"));
		// Reverting also leaves the VM without that snapshot, so a second revert to it answers
		// code 8.
		assertEquals("0;0;", job("1006;ha-host_VM1;" + name + ";"));
		assertNull(hostSnapshots("ha-host_VM1"));
		assertTrue(job("1006;ha-host_VM1;" + name + ";").startsWith("0;8;"));
	}

	@Test
	public void incrementalSnapshotWritesChangedBlocksPerDiskAndAnUnknownChangeIdAnswers9() throws Exception {
		// With no disk or change ID fields, the file holds the disk, a change ID line, one area
		// and EndCBT.
		String reply = job("1007;" + VM + ";" + file("cbt.txt") + ";1;");
		assertTrue(reply.startsWith("0;0;;SOS") && reply.endsWith(";LocalDS_0;"));
		List<String> full = lines("cbt.txt");
		assertEquals(4, full.size());
		assertEquals(DISK, full.get(0));
		assertTrue(full.get(1).startsWith("52 "));
		// The single area is start 0 and length 1048576 bytes, which is 1024 KB * 1024: the whole
		// disk.
		assertEquals(Arrays.asList("0,1048576", "EndCBT"), full.subList(2, 4));

		// An ID the host issued: nothing changed since, so no blocks.
		job("1007;" + VM + ";" + file("issued.txt") + ";1;" + DISK + ";" + full.get(1) + ";0;");
		List<String> issued = lines("issued.txt");
		assertEquals(3, issued.size());
		assertTrue(!issued.get(1).equals(full.get(1)) && issued.get(2).equals("EndCBT"));

		// An ID the host never issued: the host gives no changed blocks, even after the CBT fix, so
		// the job fails.
		assertTrue(job("1007;" + VM + ";" + file("unknown.txt") + ";1;" + DISK + ";52 00/9;0;").startsWith("0;9;"));
	}

	@Test
	public void datastoresWithRoomAndNoneAnswers15() throws Exception {
		assertEquals("0;0;;LocalDS_0;", job("1008;1024;"));
		assertTrue(job("1008;999999999999;").startsWith("0;15;"));
	}

	@Test
	public void vmdkListAndAnUnknownVmAnswers16() throws Exception {
		assertEquals("0;0;;1;" + DISK + ";1024;4;", job("1009;" + VM + ";"));
		assertTrue(job("1009;nope;").startsWith("0;16;"));
	}

	@Test
	public void vmExists() throws Exception {
		assertEquals("0;0;1;", job("1010;" + VM + ";"));
		assertEquals("0;0;0;", job("1010;nope;"));
	}

	@Test
	public void attachAVmdkThenDetachTheListedOnes() throws Exception {
		String other = "[LocalDS_0] ha-host_VM1/disk1.vmdk";
		assertEquals("0;0;1;", job("1011;" + VM + ";" + other + ";"));
		assertTrue(job("1009;" + VM + ";").startsWith("0;0;;2;" + DISK + ";1024;4;" + other + ";"));

		// The first line is not a disk. Only the disk on the line after it is detached, as the
		// next 1009 shows.
		Files.write(file("detach.txt").toPath(), Arrays.asList("header", other));
		assertEquals("0;0;", job("1012;" + VM + ";" + file("detach.txt") + ";"));
		// This returns ha-host_VM0 to its single disk, which other tests on the shared host
		// expect.
		assertEquals("0;0;;1;" + DISK + ";1024;4;", job("1009;" + VM + ";"));
		assertEquals("0;12;", job("1012;nope;" + file("detach.txt") + ";"));
	}

	@Test
	public void vmxSpecAndAnUnknownVmAnswers14() throws Exception {
		assertEquals("0;0;ha-host_VM0/ha-host_VM0.vmx?dcPath=ha-datacenter&dsName=LocalDS_0;", job("1014;" + VM + ";"));
		assertTrue(job("1014;nope;").startsWith("0;14;"));
	}

	@Test
	public void hostApiVersion() throws Exception {
		assertEquals("0;0;6.5;", job("1015;"));
	}

	@Test
	public void removeSosSnapshotsAndAnUnknownVmAnswers7() throws Exception {
		job("1004;ha-host_VM1;" + file("sos.txt") + ";1;0;");
		assertEquals("0;0;", job("1016;ha-host_VM1;"));
		assertNull(hostSnapshots("ha-host_VM1"));
		assertTrue(job("1016;nope;").startsWith("0;7;"));
	}
}
