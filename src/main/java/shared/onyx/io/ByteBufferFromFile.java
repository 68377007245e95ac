/*
 * Reads a file, opened through the Java ME file connection API, as an IByteBuffer, and counts
 * bytes itself because the input stream reports no position.
 */
package shared.onyx.io;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import shared.onyx.log.OnyxLogger;

public class ByteBufferFromFile implements IByteBuffer
{
   private FileConnection mFc;
   private InputStream mIstr;
   private long mPosition;
      
   public ByteBufferFromFile(String fileName) throws Exception
   {
      mFc = (FileConnection) Connector.open(fileName);
      // If opening the stream fails, the connection is closed before the error is rethrown, so the
      // connection does not stay open.
      try
      {
         mIstr = mFc.openInputStream();
      }
      catch (Exception ex)
      {
         mFc.close();
         throw ex;
      }
   }

   public long getLength()
   {
      return mFc.fileSize();
   }
    
   public int readBytes(byte[] dst, int dstOffset, int len) throws Exception
   {
      int ret = mIstr.read(dst, dstOffset, len);
      // Only positive counts move the position, so an end-of-stream -1 leaves it unchanged.
      if (ret > 0)
      {
         mPosition += ret;
      }
      return ret;
   }      
   
   public void skip(long count) throws Exception
   {
      mPosition += mIstr.skip(count);
   }
      
   public long getPosition()
   {
      return mPosition;
   }   
        
   public boolean isEndOfBuffer()
   {
      // End of buffer is judged against the current file size, which is queried on every call.
      return mPosition >= getLength();
   }
                            
   public void close()
   {
      try
      {                  
         mIstr.close();
         mFc.close();
      }
      catch (Exception ex)
      {
         OnyxLogger.error("Close failed!");
      }                          
   }
}
