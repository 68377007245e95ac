/*
 * Input stream over a file connection, an in-memory array, or a stream shared through a Sem
 * object. It counts consumed bytes against mLimit so that no read goes past the declared size.
 * open(FileConnection) and open(byte[]) attach a source directly, while open(boolean) claims the
 * semaphore for a stream set up separately. close undoes whichever path was taken. The DataInput
 * view of the same stream serves readInt and readUTF.
 */
package shared.onyx.io;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import javax.microedition.io.file.FileConnection;

public class FileInputStream extends InputStream
{
   public boolean mNet;
   /**
    * Byte bound for the read methods; isEmpty also treats -1 as no content.
    */
   public int mLimit = Integer.MAX_VALUE;
   public IHeaderMetaInfo mHeader;

   protected FileConnection mFc;
   protected InputStream mIs;
   protected DataInput mDi;
   protected int mByteCount;
   protected boolean mCloseable, mOpen;
   protected byte [] mByteArray;

   /**
    * Must be set before open(boolean) or the semaphore path of close, because both synchronize on
    * it.
    */
   public Sem mSem;
   public interface Sem
   {
      public boolean isOpen();
      public void setOpen(boolean val);
      public void close();
   }

   /**
    * closeable true if the semaphore is to be closed when this stream is closed.
    */
   public final void open(boolean closeable) throws Exception
   {
      if (!mOpen)
      {
         synchronized(mSem)
         {
            // Waits at most five times for 4000 ms each, about 20 seconds, for another holder to
            // release the semaphore. wait needs the monitor held by the synchronized block.
            int i = 5;
            while(mSem.isOpen() && i > 0)
            {
               mSem.wait(4000);
               i--;
            }
            if (mSem.isOpen())
            {
               throw new IOException("#Stream timeout!");
            }
            mSem.setOpen(true);
         }
         mOpen = true;
         // Clearing mByteArray keeps close on the semaphore path, which close takes only when both
         // mByteArray and mFc are null.
         mByteArray = null;
         mCloseable = closeable;
      }
   }

   public final void close() throws IOException
   {
      if (mOpen)
      {
         mOpen = false;
         if (mByteArray == null && mFc == null)//cached stream?
         {
            synchronized(mSem)
            {
               // A closeable stream also calls mSem.close before the flag is released.
               if (mCloseable)
               {
                  mSem.close();
               }

               if (mSem.isOpen())
               {
                  mSem.setOpen(false);
                  // Wakes one thread waiting in open(boolean).
                  mSem.notify();
               }
            }
         }
         else
         {
            //not cached
            try { if (mIs != null) mIs.close(); } catch (Exception ex3) { }
            try { if (mFc != null) mFc.close(); } catch (Exception ex3) { } //close also the file connection
         }
      }
   }

   public final void open(FileConnection fc) throws Exception
   {
      // A missing file leaves the stream unopened, and isEmpty then reports true if mIs is still
      // null.
      if (fc.exists())
      {
         mOpen = true;
         mCloseable = true;
         mFc = fc;
         mByteArray = null;
         init(fc.openDataInputStream(), (int)fc.fileSize());
      }
   }

   public final void open(byte[] data) throws Exception
   {      
      mOpen = true;
      mCloseable = true;
      mFc = null;
      mByteArray = data;
      init(new DataInputStream(new ByteArrayInputStream(data)), data.length);
   }
   public void init(InputStream in, int limit)
   {
      mIs = in;
      // The cast needs the stream to implement DataInput; both open methods pass a
      // DataInputStream.
      mDi = (DataInput)in;
      mLimit = limit;
      mByteCount = 0;
   }

   OutputStream mCacheOutputStream = null;

   public void setCacheStream(OutputStream out)
   {
      mCacheOutputStream = out;
   }

   public boolean isEmpty()
   {
      return mIs == null || mLimit == -1;
   }

   public boolean hasByteArray()
   {
      return mByteArray != null;
   }

   public int read() throws IOException
   {
      // At the limit, -1 is returned without touching the underlying stream.
      if (mByteCount >= mLimit)
      {
         return -1;
      }

      int ret = mIs.read();
      if (ret == -1)
      {
         return ret;
      }
      mByteCount++;
      return ret;
   }
   public int read(byte b[], int off, int len) throws IOException
   {
      if (mByteCount >= mLimit)
      {
         return -1;
      }

      // The request is trimmed to the bytes left. With mLimit 10, mByteCount 8 and len 5, at most
      // 2 are read.
      int l = mLimit - mByteCount;
      int n = mIs.read(b, off, len > l ? l : len);
      if (n <= 0)
      {
         return n;
      }
      
      mByteCount += n;
      return n;
   }

   public int read(byte b[]) throws IOException
   {
      return read(b,0, b.length );
   }

   public byte[] readFully() throws IOException
   {
      // An array-backed stream returns its whole array itself, however much has already been read.
      if (mByteArray != null)
      {
         return mByteArray;
      }

      byte[] data = new byte[available()];
      int count;
      int len = data.length;
      for(int n=0;n<len;)
      {
         count = read(data, n, len - n);
         // Stops early at end of stream and leaves the rest of the array zero.
         if (count < 0)
         {
            break;
         }
         n+= count;
      }
      return data;
   }

   public final void mark(int n){ mIs.mark(n); }
   /**
    * The count restarts at zero, so available again reports the full mLimit.
    */
   public final void reset() throws IOException { mByteCount = 0; mIs.reset(); }
   public final int available() throws IOException { return mLimit - mByteCount; }
   public final int size() throws IOException { return mLimit; }

   public final long skip(long n) throws IOException { n= mIs.skip(n); mByteCount += (int)n; return n; }

   public final boolean markSupported(){ return false; }       
   public final int readInt() throws IOException
   {
      // Counted before the read and not checked against mLimit.
      mByteCount+=4; 
      return mDi.readInt();   
   }

   public final String readUTF() throws IOException
   {
      // Reads the DataInput modified UTF-8 layout: a two-byte big-endian length, then that many
      // encoded bytes. All of them are added to the count.
      int utflen = mDi.readUnsignedShort();  
      
      mByteCount+=(utflen+2); 
      
      byte bytearr [] = null;
      char chararr[] = null;

      bytearr = new byte[utflen];
      // One char per byte is enough, because no sequence yields more characters than bytes.
      chararr = new char[utflen];

      int c, char2;
      int count = 0;
      int chararr_count=0;

      mDi.readFully(bytearr, 0, utflen);

      // Fast path that copies leading ASCII bytes directly until the first byte above 127.
      while (count < utflen)
      {
         c = (int)bytearr[count] & 0xff;
         if (c > 127)
         {
            break;
         }
         count++;
         chararr[chararr_count++]=(char)c;
      }

      while (count < utflen)
      {
         c = (int)bytearr[count] & 0xff;
         switch (c >> 4)
         {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
               /* 0xxxxxxx*/
               count++;
               chararr[chararr_count++]=(char)c;
               break;
            case 12:
            case 13:
               /* 110x xxxx   10xx xxxx*/
               count += 2;
               if (count > utflen)
               { throw new UTFDataFormatException("malformed input: partial character at end"); }

               char2 = (int)bytearr[count-1];
               if ((char2 & 0xC0) != 0x80)
               { throw new UTFDataFormatException("malformed input around byte " + count); }

               // Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
               chararr[chararr_count++]=(char)(((c & 0x1F) << 6) | (char2 & 0x3F));
               break;
            case 14:
               /* 1110 xxxx  10xx xxxx  10xx xxxx*/
               count += 3;
               if (count > utflen)
               { throw new UTFDataFormatException("malformed input: partial character at end"); }

               char2 = (int)bytearr[count-2];
               int char3 = (int)bytearr[count-1];
               if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
               { throw new UTFDataFormatException("malformed input around byte " + (count-1)); }

               chararr[chararr_count++]=(char)(((c     & 0x0F) << 12) |
                       ((char2 & 0x3F) << 6) |
                       ((char3 & 0x3F) << 0));
               break;
            // A continuation byte 10xxxxxx used as a lead byte, or a 1111xxxx lead byte, is
            // rejected.
            default:
               /* 10xx xxxx,  1111 xxxx */
               throw new UTFDataFormatException("malformed input around byte " + count);
         }
      }
      return new String(chararr, 0, chararr_count);
   }

   public String toString()
   {      
      return "# net = " + mNet + " " + "#size = " + mLimit + " Sem = "+mSem;
   }
}
