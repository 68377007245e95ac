/*
 * Decodes bytes, shorts, ints, longs and doubles in a chosen byte order from an IByteBuffer. Every
 * numeric read goes through readNumeric, which fills a static eight-byte scratch array shared by
 * all readers and builds the value from it.
 */
package shared.onyx.io;

public class ByteBufferReader
{
   public final static boolean LittleEndian = false;
   public final static boolean BigEndian = true;
   
   private static byte[] bytes8 = new byte[8];

   private IByteBuffer mByteBuffer;
      
   public ByteBufferReader(IByteBuffer byteBuffer)
   {
      mByteBuffer = byteBuffer;            
   }
   
   
   public byte[] readBytes(int count) throws Exception
   {
        byte[] data =  new byte[count];
        int read = mByteBuffer.readBytes(data, 0, count);  
        // A short read is an error here, unlike the three-argument overload, which returns the
        // count as it is.
        if (read != count)
        {
           throw new RuntimeException("readBytes not enough bytes read, read:"  + read+" expected: "+count);
        }
        return data;      
   }
   
   public int readBytes(byte[] data, int offset, int count) throws Exception
   {   
        return mByteBuffer.readBytes(data, offset, count);
   }
   
   
   public long getPosition()
   {
      return mByteBuffer.getPosition();
   }   
        
   public boolean isEndOfBuffer() 
   {
      return mByteBuffer.isEndOfBuffer();
   }                  
  
   public int readInt(boolean bigEndian) throws Exception
    {
        return (int) readNumeric(4, bigEndian);
    }

    public byte readByte() throws Exception
    {
        return (byte) readNumeric(1, LittleEndian); //no endian
    }

    public int readUnsignedByte() throws Exception
    {
        // readNumeric masks the byte with 0xff, so this yields 0 to 255, while readByte narrows
        // the same value to -128 to 127.
        return (int) readNumeric(1, LittleEndian); //no endian
    }

    public short readShort(boolean bigEndian) throws Exception
    {
        return (short) readNumeric(2, bigEndian);
    }

    public long readLong(boolean bigEndian) throws Exception
    {
        return readNumeric(8, bigEndian);
    }

    public double readDouble(boolean bigEndian) throws Exception
    {
      return Double.longBitsToDouble(readLong(bigEndian));
    }

    public void skip(long len) throws Exception
    {

      mByteBuffer.skip(len);
    }

    public long readNumeric(int len, boolean bigEndian) throws Exception 
    {
        int read = mByteBuffer.readBytes(bytes8, 0, len);      
        if (read != len)
        {
            throw new RuntimeException("readintNumeric(" + len + ") failed, only \"" + read + "\" bytes read!");
        }
        long ret = 0;
        for (int z = 0; z < len; z++)
        {
            // For big-endian, the last byte read lands in the lowest position: bytes 01 02 give
            // 0x0102, and little-endian gives 0x0201.
            int srcByteIndx = bigEndian ? len - 1 - z : z;
            long tmp = bytes8[srcByteIndx] & 0xff;
            // Each byte fills its own eight bits, so XOR acts as OR here.
            ret ^= tmp << 8*z;            
        }
               
        return ret;
    }
}
