package javax.microedition.io;

import java.io.IOException;
import java.util.ArrayList;

import javax.microedition.io.file.FileConnection;

public class Connector {
	/**
	 * Checked in insertion order by tryAdditionalHandlers, and the first handler whose canHandle
	 * accepts the name wins. Duplicates are kept as added.
	 */
	private static ArrayList<IConnectorProtocolHandler> additionalProtocolHandlers = new ArrayList<IConnectorProtocolHandler>();
	
	private Connector() {}
	
	public static void addProtocolHandler(IConnectorProtocolHandler handler) {
		additionalProtocolHandlers.add(handler);
	}
	
    /**
     * Same dispatch as the three-argument overload, except that files open without random access
     * and http opens with READ and timeouts enabled.
     */
    public static Connection open(String name) throws IOException {
    	if (name.startsWith("file")) {
    		return new FileConnection(name, false);
    	}
    	else if (name.startsWith("http")) {
    		javax.microedition.io.http.HttpConnection c = new javax.microedition.io.http.HttpConnection();
    		return c.openConnection(name, READ, true);
    	}
    	else if (name.startsWith("socket://")) {
    		name = name.substring("socket://".length());
    		int port = 80;
    		int pos = name.indexOf(":");
    		if (pos >= 0) {
    			port = Integer.valueOf(name.substring(pos + 1));
    			name = name.substring(0, pos);
    		}
    		name = name.trim();
    		if (name.length() == 0) {
    			return new javax.microedition.io.socket.ServerSocketConnection(port);
    		}
    		else {
    			return new javax.microedition.io.socket.SocketConnection(name, port);
    		}
    	}
    	return tryAdditionalHandlers(name);
    }

    public static Connection open(String name, int mode) throws IOException {
    	return open(name, mode, true);
    }
    
    public static Connection open(String name, int mode, boolean timeout) throws IOException {
    	if (name.startsWith("file")) {
    		// Only READ_RANDOM_ACCESS makes the file connection random access. READ, WRITE and
    		// READ_WRITE all give the same plain connection.
    		return new FileConnection(name, mode == READ_RANDOM_ACCESS);
    	}
    	else if (name.startsWith("http")) {
    		javax.microedition.io.http.HttpConnection c = new javax.microedition.io.http.HttpConnection();
    		return c.openConnection(name, mode, timeout);
    	}
    	else if (name.startsWith("socket://")) {
    		name = name.substring("socket://".length());
    		int port = 80;
    		int pos = name.indexOf(":");
    		// A port is split off whenever a colon is present. An empty host opens a server socket.
    		if (pos >= 0) {
    			port = Integer.valueOf(name.substring(pos + 1));
    			name = name.substring(0, pos);
    		}
    		name = name.trim();
    		if (name.length() == 0) {
    			return new javax.microedition.io.socket.ServerSocketConnection(port);
    		}
    		return new javax.microedition.io.socket.SocketConnection(name, port);
    	}
    	return tryAdditionalHandlers(name);
    }
    
    /**
     * Returns null rather than throwing when no registered handler claims the name, so callers of
     * open must check for null with unknown schemes.
     */
    private static Connection tryAdditionalHandlers(String name) throws IOException {
    	for(IConnectorProtocolHandler handler : additionalProtocolHandlers) {
    		if(handler.canHandle(name)) {
    			return handler.open(name);
    		}
    	}
    	return null;
    }

    // constants to specify the mode for open(String name, int mode)
	public static final int READ = 1;
	public static final int WRITE = 2;
	public static final int READ_WRITE = 3;
	public static final int READ_RANDOM_ACCESS = 4;
}
