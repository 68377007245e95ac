package javax.microedition.io.socket;

import java.io.IOException;
import java.net.ServerSocket;

import javax.microedition.io.Connection;

/**
 * A server socket ("socket://:port") that Connector opens, on java.net.ServerSocket.
 */
public class ServerSocketConnection implements Connection {
	private ServerSocket mServerSocket;

	/** Listens on port. */
	public ServerSocketConnection(int port) throws IOException {
		mServerSocket = new ServerSocket(port);
	}

	public void close() throws IOException {
		mServerSocket.close();
	}
}
