package LocalServer;

import Main.Main_2;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.ini4j.InvalidFileFormatException;
import org.ini4j.Wini;

public abstract class LocalAsynchronousSocketServer {

	/**
	 * Sizes each read buffer and both socket buffers in run; inicializaDadosConexao sets it back
	 * to 4096 before every bind.
	 */
	protected int bufferSize;
	/**
	 * Setting this to true ends run's read loop; it is cleared again on every bind.
	 */
	public boolean quitRun;
	/**
	 * When true as run's loop ends, connectionFinalize does not rebind, so run and then the
	 * constructor return; each bind clears it.
	 */
	public boolean finalizarPrograma;

	private final int PORTA_DEFAULT = 33333;
	private AsynchronousServerSocketChannel channel;
	private Future<AsynchronousSocketChannel> future;

	protected LocalAsynchronousSocketServer() {
		Main_2.writeLog("LocalAsynchronousSocketServer()");

		// Any INI read error makes this false, so the port passed on the command line is used.
		if (ReadUsePortINI()) {

			loadConfiguration();

		} else {
			Main_2.writeLog("LocalAsynchronousSocketServer()");
			// 0 means no port was set on the command line, so 33333 is used.
			if (Main_2.porta == 0)
				Main_2.porta = PORTA_DEFAULT;

			this.port = Main_2.porta;

			Main_2.writeLog("Porta =" + this.port);
		}

		inicializaDadosConexao();
	}

	private boolean ReadUsePortINI() {
		boolean result = false;

		try {

			File fileIni = new File(Main_2.pastaSOS, "SOS.ini");

			Wini ini = new Wini(fileIni);
			Main_2.writeLog(fileIni.getAbsolutePath());
			result = ini.get("VMWARE_VSPHERE", "UsePortFronINI", boolean.class);
			Main_2.writeLog("UsePortFronINI " + result);
			System.out.println("UsePortFronINI " + result);

		} catch (InvalidFileFormatException e) {
			result = false;
			Main_2.writeLog("InvalidFileFormatException " + e.toString());

			Main_2.writeLog("UsePortFronINI " + result);

		} catch (IOException e) {
			result = false;
			Main_2.writeLog("InvalidFileFormatException " + e.toString());

			Main_2.writeLog("UsePortFronINI " + result);
		}

		return result;
	}

	private void loadConfiguration() {

		port = readPortaINI();

		// 0 comes from the stored value or from a failed INI read; the newly chosen port is saved
		// so the client can read it from the INI.
		if (port == 0) {
			port = getPortaNotUsed();
			writePortaINI(port);
		}

	}

	private int getPortaNotUsed() {
		int portResult = PORTA_DEFAULT;

		try {

			// Binding to port 0 lets the OS pick a free port, e.g. 51234; the probe socket is
			// closed so the server can bind that port itself.
			ServerSocket s = new ServerSocket(0);
			portResult = s.getLocalPort();

			System.out.println("porta livre " + portResult);

			s.close();

			// An interrupt cuts the pause short, and the chosen port is still returned.
			Thread.sleep(3000);

		} catch (IOException e) {
			portResult = PORTA_DEFAULT;
		} catch (InterruptedException e) {

		}

		return portResult;

	}

	private void writePortaINI(int port) {
		try {
			Wini ini = new Wini(new File(Main_2.pastaSOS, "SOS.ini"));
			ini.put("VMWARE_VSPHERE", "PortaVMWareClient", port);

			Main_2.writeLog("porta setada =" + port);

			ini.store();
		} catch (InvalidFileFormatException e) {
			Main_2.writeLog("InvalidFileFormatException " + e.toString());

			Main_2.writeLog("Erro ao gravar o ini");

		} catch (IOException e) {

			Main_2.writeLog("InvalidFileFormatException " + e.toString());
			Main_2.writeLog("Setando para Zero");

		}
	}

	private int readPortaINI() {

		int porta = 0;
		try {
			Wini ini = new Wini(new File(Main_2.pastaSOS, "SOS.ini"));
			porta = ini.get("VMWARE_VSPHERE", "PortaVMWareClient", int.class);
			Main_2.writeLog("Porta a ser utilizada");

		} catch (InvalidFileFormatException e) {
			Main_2.writeLog("InvalidFileFormatException " + e.toString());
			Main_2.writeLog("Setando para Zero");
			porta = 0;
		} catch (IOException e) {

			Main_2.writeLog("InvalidFileFormatException " + e.toString());
			Main_2.writeLog("Setando para Zero");

			porta = 0;
		}

		return porta;
	}

	protected abstract void bufferReceived(ByteBuffer buff);

	/**
	 * Runs when run's loop ends; newConnection closes the old channel and binds again on the same
	 * port, which starts a new run for the next client.
	 */
	protected void connectionFinalize() {
		if (!finalizarPrograma) {
			quitRun = true;
			newConnection();
		}
	}

	protected void idle() {
		Main_2.writeLog("aguardando conexao");
	}

	protected void sendBuffer(ByteBuffer buff) {
		// SO_SNDBUF is set to the outgoing byte count first, e.g. a buffer with limit 120 sets it
		// to 120; a write that fails or takes over one second is dropped without notice.
		setSizeSendBuffer(buff.limit());
		try {
			socket.write(buff).get(1, TimeUnit.SECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
		}
	}

	protected void setConfigurationSocket(boolean isReuseAddr, int size_buff_Send, int size_buff_Receive,
			boolean isLocal) {
		// Acts on the accepted socket, so it needs socket to be set; option errors are ignored.
		setReuseADDR(isReuseAddr);
		setSizeSendBuffer(size_buff_Send);
		setSizeReceiveBuffer(size_buff_Receive);
		// True turns off Nagle's algorithm, so small replies are sent at once.
		setNoDelay(isLocal);
	}

	protected void setNoDelay(boolean isLocal) {
		try {
			socket.setOption(StandardSocketOptions.TCP_NODELAY, isLocal);
		} catch (IOException e) {
		}
	}

	protected void setReuseADDR(boolean isReuseAddr) {
		try {
			socket.setOption(StandardSocketOptions.SO_REUSEADDR, isReuseAddr);
		} catch (IOException e) {
		}
	}

	protected void setSizeReceiveBuffer(int size_buff_Receive) {
		try {
			socket.setOption(StandardSocketOptions.SO_RCVBUF, size_buff_Receive);
		} catch (IOException e) {
		}
	}

	protected void setSizeSendBuffer(int size_buff_Send) {
		try {
			socket.setOption(StandardSocketOptions.SO_SNDBUF, size_buff_Send);
		} catch (IOException e) {
		}
	}

	private final String ip = "127.0.0.1";
	private InetSocketAddress local;
	private int port = PORTA_DEFAULT;
	private AsynchronousSocketChannel socket;
	private int quantTentativa = 0;

	private void closeSocket() {
		try {
			if (socket != null) {
				// Reached only after a client was accepted; the accept future is cancelled before
				// the socket is closed.
				future.cancel(true);
				socket.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Criando o arquivo para indicar que o socket está ready
	 */
	private void createReadyFlagFile() {
		File serverReadyFile = new File(Main_2.fileName);
		try {

			// An old flag is removed first, so the file is created again on every bind.
			if (serverReadyFile.exists()) {

				serverReadyFile.delete();
			}

			serverReadyFile.createNewFile();

			Main_2.writeLog("arquivo criado com sucesso = " + serverReadyFile.getCanonicalPath());

		} catch (IOException e) {

			Main_2.writeLog("Erro ao criar o arquivo = " + serverReadyFile.getAbsolutePath());

		}
	}

	private void exit() {
		closeSocket();
		try {
			if (channel != null)
				channel.close();
		} catch (IOException e) {
		}

		quitRun = true;
	}

	private void newConnection() {
		exit();

		inicializaDadosConexao();
	}

	private void run() {
		// accept returns a future at once, so the ready flag is written while listening, before
		// any client connects.
		future = channel.accept();
		Main_2.writeLog("Conexao aceita");
		/* criar aqui o arquivo que indica que ja ta ready */
		createReadyFlagFile();
		Main_2.writeLog("local arquivo =" + Main_2.fileName);
		
		while (!quitRun)
			try {
				// The first get waits for the client; once it is accepted, later gets return the
				// same socket at once, so each pass reads again from one connection. Ten seconds
				// with no client logs idle and loops.
				socket = future.get(10, TimeUnit.SECONDS);
				setConfigurationSocket(true, bufferSize, bufferSize, true);
				ByteBuffer readBuffer = ByteBuffer.allocate(bufferSize);
				// Blocks until data arrives; the buffer is passed unflipped, with its position
				// after the data, so bufferReceived has to flip it before reading.
				socket.read(readBuffer).get();
				bufferReceived(readBuffer);
			} catch (TimeoutException e) {
				idle();
			} catch (InterruptedException | ExecutionException e) {
				// A failed accept or read (such as a reset connection) ends this connection.
				quitRun = true;
			}

		Main_2.writeLog("desconectando");
		
		// Input and output are shut down separately before the close, and each failure is ignored
		// so the next step still runs.
		if (socket != null) {
			try {
				socket.shutdownInput();
				Main_2.writeLog("dados de entrada liberados");
			} catch (Exception e) {
			}

			try {
				socket.shutdownOutput();
				Main_2.writeLog("dados de saida liberados");
			} catch (Exception e) {
			}
			
			try {
				socket.close();
				
				Main_2.writeLog("dados de saida liberados");
			} catch (Exception e) {
			}
			

		}
		connectionFinalize();

	}

	private void inicializaDadosConexao() {
		// Resetting the flags here lets a rebind after connectionFinalize start with the loop
		// enabled and the program not ending.
		this.bufferSize = 4096;
		this.quitRun = false;
		this.finalizarPrograma = false;
		this.local = new InetSocketAddress(ip, port);

		try {
			// A bind failure, such as the port already being in use, goes to the retry logic
			// below.
			channel = AsynchronousServerSocketChannel.open().bind(local);
			run();

		} catch (IOException e) {
			System.out.println(e.toString());

			// Retries happen unless the program is ending. quantTentativa is never reset, so the
			// five retries cover the object's whole life. A retry picks a new free port only in
			// INI mode, and saves it there for the client.
			if (!finalizarPrograma) {
				if (quantTentativa < 5) {
					quantTentativa++;

					if (ReadUsePortINI()) {
						this.port = getPortaNotUsed();
						writePortaINI(this.port);
					}

					inicializaDadosConexao();
				} else {
					Main_2.writeLog("Numero maximo de tentativa ao iniciar o socket ");
				}
			}

		}

	}

}
