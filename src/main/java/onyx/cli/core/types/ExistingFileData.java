/*
 * Loads a whole file into a byte array when constructed. The path first goes through ExistingFile,
 * so a missing path or a directory fails before any read, and the bytes are then returned as the
 * nested value.
 */
package onyx.cli.core.types;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import onyx.cli.core.INestedValueProvider;

public class ExistingFileData implements INestedValueProvider<byte[]>
{
    private byte[] fileData;
    
    public ExistingFileData(String filePath) throws Exception
    {
        ExistingFile ef = new ExistingFile(filePath);
        File file = ef.getNestedValue();
        
        int len = (int)file.length();
        
        this.fileData = new byte[len];
        
        DataInputStream dis = new DataInputStream (new FileInputStream (file));
        try
        {
            // Fills the array exactly or throws, and the finally block closes the stream either
            // way; an empty file yields a zero-length array.
            dis.readFully(this.fileData);
        }
        finally
        {
            dis.close();
        }
    }
    
	@Override
    public byte[] getNestedValue ()
    {
        return this.fileData;
    }
}
