/*
 * Serves an in-memory byte array through IByteBuffer; readBytes and skip move a read position that
 * getPosition and isEndOfBuffer report.
 */
package shared.onyx.io;

public class ByteBufferFromArray implements IByteBuffer
{
   private byte[] mData; //whole data blob   
   private long mPos;   
   
   public ByteBufferFromArray(byte[] data) 
   { 
      mData = data;     
   }
   
   public long getLength() 
   { 
      return mData.length; 
   }
   
   public int readBytes(byte[] dst, int dstOffset, int len) 
   {  
      // A request past the end is cut to the bytes left. With mPos 8 in a 10-byte array, asking
      // for 5 copies 2 and returns 2.
      if (mPos + len > mData.length)
      {         
         len = (int)(mData.length - mPos);               
         System.out.println("***** LEN: "+len);
      }  
      for(int i=0;i<len;i++)
      {
         dst[dstOffset+i] = mData[(int)((long)mPos + (long)i)]; 
      }      
      mPos += len;
      return len;
   }      
   
   public void skip(long count) 
   {
      mPos += count;
      // Going past the end clamps to the last index, not to the length. A negative result clamps
      // to zero.
      if (mPos > mData.length)
      {
         mPos = mData.length - 1;         
      }
      if (mPos < 0)
      {
         mPos = 0;
      }
   }
   
   public boolean isEndOfBuffer() 
   {
      return mPos >= mData.length;
   }                                    
   
   public long getPosition() 
   {  
      return mPos; 
   }
   
   public void close() 
   {
   }
}
