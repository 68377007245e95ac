package javax.microedition.io;

import java.io.IOException;

/**
 * This class allows registering custom connector protocol handlers, which can open 
 * an URI of a specific type. This enables third party executables to open some
 * other streams beyond the basic types (file, http, socket).   
 *
 */
public interface IConnectorProtocolHandler {
	/**
	 * Checks if the specified URI can be handled by this protocol handler.
	 *  
	 * @param uri URI to be tested.
	 * @return true if it can be handled and false if not.
	 */
	public boolean canHandle(String uri);
	
	/**
	 * @see Connector.open
	 */
	public Connection open(String uri) throws IOException;
}
