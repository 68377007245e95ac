package javax.microedition.io.socket;

import java.io.IOException;
import java.net.Socket;

import javax.microedition.io.Connection;

/**
 * A client socket ("socket://host:port") that Connector opens, on java.net.Socket.
 */
public class SocketConnection implements Connection {
	private Socket mSocket;

	/** Connects to host:port. */
	public SocketConnection(String host, int port) throws IOException {
		mSocket = new Socket(host, port);
	}

	public void close() throws IOException {
		mSocket.close();
	}
}
