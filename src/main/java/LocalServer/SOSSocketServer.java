package LocalServer;

import java.nio.ByteBuffer;

/**
 * Turns each read into a SocketMessage for processMessage, and sends the answers as text. It has
 * no instance field initializers: the base constructor serves before they would run.
 */
public abstract class SOSSocketServer extends LocalAsynchronousSocketServer {

	protected abstract void processMessage(SocketMessage message);

	/**
	 * A read with no bytes means the client closed its end, which ends the connection as command
	 * 1001 does.
	 */
	@Override
	protected void bufferReceived(ByteBuffer buff) {
		if (buff.position() == 0) {
			quitRun = true;
			return;
		}
		processMessage(new SocketMessage(new String(buff.array(), 0, buff.position())));
	}

	protected void sendMessage(SocketMessage message) {
		sendBuffer(ByteBuffer.wrap(message.getMessage().getBytes()));
	}
}
