/*
 * Resolves a path inside a package file to a byte range and hands a stream positioned there to a
 * FileInputStream. One reader is cached per package path; it opens the package (one file, several
 * numbered block files, or an in-memory resource) and reads a sorted directory of folder hashes
 * with their addresses. It then loads the chosen folder's sorted table of (file hash, offset,
 * size) triples, keeping up to 16 such tables, and seeks to the entry. Addresses are global across
 * blocks; seek splits them into a block index and an offset within that block.
 */
package shared.onyx.io.pk;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import onyx.resource.ResourceHelper;

import shared.onyx.io.FileInputStream;
import shared.onyx.io.ISeekable;
import shared.onyx.io.RandomAccessByteArrayInputStream;
import shared.onyx.log.OnyxLogger;
import shared.onyx.util.IVectorNsRead;

public final class Pk2FileRead implements FileInputStream.Sem
{
	/**
	 * Turns a sign-extended int back into its unsigned 32-bit value, e.g. int -1 read into a long
	 * becomes 4294967295.
	 */
	private static final long INT_TO_LONG_MASK = 4294967295L;

    private long mPK_BLOCK_SIZE;
    /**
     * Round-robin cache of 16 folder tables; slot [0] holds the folder hash, followed by (file
     * hash, offset, size) triples read from the package.
     */
    private int[][] table = new int[16][1];
    /**
     * Directory table as flat pairs (folder hash, folder address); null means the directory still
     * has to be read.
     */
    private long[] d_table = null;
    /**
     * Next slot of table to overwrite, kept in 0..15.
     */
    private int counter;
    private DataInput[] din;
    /**
     * Address just past the directory table; single-pack file offsets are relative to it.
     */
    private long offset;
    /**
     * Current global address; getCurrentBlock(mCurAdr) picks the stream handed to the caller.
     */
    private long mCurAdr = 0;
    private boolean mMultiPack;
	private boolean mSemOpen;
	
	/**
	 * Readers keyed by package path, so each package's streams and tables are shared by all
	 * lookups into it.
	 */
	private static final Hashtable<String, Pk2FileRead> mReaderCache = new Hashtable<String, Pk2FileRead>();

    private Pk2Header mHeader;
    
    private PkFileUrl mPck;
    
    
    public String mLock;
	
	protected Pk2FileRead(boolean isMultiPack)
	{
	    mMultiPack = isMultiPack;
	}

	/**
	 * @param fileName e.g. tileset.pk2/unique/memo/tiles/woods/bigrock.tga
	 * @throws Exception
	 */
	public static FileInputStream getFile(String fileName, boolean isOpen, FileInputStream inBuf) throws Exception
	{
		try
		{
			PkFileUrl pkFileUrl = new PkFileUrl(fileName);
			boolean isPack2 = pkFileUrl.isPk2(); 
			if (inBuf == null)
			{
				inBuf = new FileInputStream();
			}
			// A URL with no package part yields an untouched stream.
			if (pkFileUrl.getPkfile() != null)
			{
				Pk2FileRead reader = null;
				// Lookup and insertion happen under one lock, so two threads asking for the same
				// package get the same reader.
				synchronized (mReaderCache)
				{
					reader =  mReaderCache.get(pkFileUrl.getPkfile());
					if (reader == null)
					{
					    reader = new Pk2FileRead(isPack2);
					    mReaderCache.put(pkFileUrl.getPkfile(), reader);
					}
				}
				
				inBuf.mSem = reader; 
				inBuf.open(isOpen);
				// getFile seeks the reader's stream to the entry and returns its size, or -1 when
				// the folder, the file or the package is not found.
				int size = reader.getFile(pkFileUrl);
				inBuf.mHeader = reader.mHeader;
				inBuf.mLimit = size;
				inBuf.init((InputStream) reader.din[reader.getCurrentBlock(reader.mCurAdr)], size);
			}
			return inBuf;
		}
		catch (Exception ex)
		{
			OnyxLogger.error("getFile '" + fileName + "' failed '" + ex.getMessage() + "'", ex);
			throw ex;
		}
	}

	public static void closeAll()
	{
		synchronized (mReaderCache)
		{
			// close removes the reader from mReaderCache, so the values are copied first to avoid
			// changing the table while iterating it.
			ArrayList<Pk2FileRead> list = new ArrayList<Pk2FileRead>();
			list.addAll(mReaderCache.values());
			for (Pk2FileRead pkRead : list)
			{
				pkRead.close();
			}
		}
	}

	
    public void close()
    {
        mCurAdr = 0;
        if (din != null)
        {
            try
            {
            	mReaderCache.remove(mPck.getPkfile());
            	
                d_table = null;
                synchronized (this)
                {
	                for (DataInput i : din)
                    {
	                    if (i != null)
                        {
	                        ((InputStream) i).close();
						}
					}
	                setOpen(false);
                    // Wakes one thread waiting on this reader's monitor after its streams are
                    // closed.
                    notify();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            
            din = null;
        }
    }
    
    
    @Override
	public boolean isOpen() {
		return mSemOpen;
	}


	@Override
	public void setOpen(boolean open) {
		mSemOpen = open;
	}


	public void finalize()
    {
        close();
    }

	private int getFile(PkFileUrl pkFileUrl) throws Exception
	{        
		int k = -1; 
		
		// Switching to another package drops the open streams and both cached tables, since hashes
		// and addresses belong to one package.
		if (!pkFileUrl.isPkFileEqual(mPck))
		{
			close();
			resetTable();
		}
		mPck = pkFileUrl;
		
        try
        {
            // Lookups use hashes of the lower-cased names, so matching ignores case; names whose
            // hashes collide cannot be told apart.
            int fKey = pkFileUrl.getFolder().toLowerCase().hashCode();
            int eKey = pkFileUrl.getFile().toLowerCase().hashCode();
            
            int headerOffset = 0;
            if (d_table == null)
            {
                if (!open())
                {
                    return -1;
                }
                if (mMultiPack)
                {
                    if (mHeader == null)
                    {
                        mHeader = new Pk2Header();
                        if (!mHeader.read(din[0]))
                        {
                            return -1;
                        }
                        headerOffset = mHeader.getDataLength();
                        mPK_BLOCK_SIZE = mHeader.mBlockSize;
                        if (mPK_BLOCK_SIZE <= 0)
                        {
                            return -1;
                        }
                    }
                    else
                    {
                        // header already known, skip it
                        headerOffset = mHeader.getDataLength();
                        // A header read before is not parsed again, only skipped to reach the
                        // directory.
                        if (din[0].skipBytes(headerOffset) <= 1)
                        {
                            return -1;
                        }
                    }
                }
                // directory table: pairs of folder hash and folder address
                int len = din[0].readInt();
                if(len > 10000 || len < 0)return -1;
                d_table = new long[len*2];
                for(int i = 0; i < d_table.length; i++)
                {
                    d_table[i] = mMultiPack ? din[0].readLong() : din[0].readInt();
                }
                // The directory ends after the count int and len*2 entries; e.g. len 3 gives 6
                // entries, so 28 bytes for ints, or 52 bytes plus the header for longs.
                mCurAdr = mMultiPack ? (long) (d_table.length*8 + 4 + headerOffset) : d_table.length*4 + 4;
                offset = mCurAdr;
            }
            
            int counter_adr = -1;
            // Reuses a folder table already loaded for this hash instead of reading it again.
            for(int i = 0; i < table.length; i++)
            {
                if(table[i][0] == fKey)
                {
                    counter_adr = i;
                    break;
                }
            }
            
            // d_table must be sorted ascending by folder hash; the matching address sits at
            // f_idx+1.
            int f_idx = binarySearch(d_table,fKey, 2,0);
            if(f_idx >= 0)
            {
                // Single-pack addresses were stored as ints, so they are masked back to unsigned.
                mCurAdr = mMultiPack ? d_table[f_idx+1] : (d_table[f_idx+1]) & INT_TO_LONG_MASK;
                
                if(counter_adr==-1)
                {
                    try
                    {
                        if(mCurAdr <= 0)
                        {
                            return -1;
                        }
                        seek(mCurAdr);
                        int len = din[getCurrentBlock(mCurAdr)].readInt();
                        if(len > 10000 || len < 0)return -1;
                        // Takes the next slot and wraps at 16, replacing the table loaded longest
                        // ago.
                        counter_adr = counter++;
                        counter %= 16;
                        
                        table[counter_adr] = new int[len*3+1];
                        table[counter_adr][0] = fKey;
                        
                        
                        for(int i = 1; i < table[counter_adr].length; i ++)
                        {
                            table[counter_adr][i] = din[getCurrentBlock(mCurAdr)].readInt();
                        }
                    }
                    catch (EOFException eofx)
                    {
                        OnyxLogger.error("Possible invalid PK format! " + pkFileUrl);
                        return -1;
                    }
                }
    
                // Moves past the folder table on disk: the count int plus len*3 ints, which equals
                // the array length times 4 (e.g. len 2 gives 7 ints, 28 bytes).
                mCurAdr+=table[counter_adr].length*4;
                
                // Triples are sorted by file hash at position 1, 4, 7, …; the offset and size
                // follow the hash.
                int h_idx = binarySearch(table[counter_adr],eKey,3,1) ;
                if(h_idx >= 0)
                {
                    // Multi-pack offsets count from the end of the folder table; single-pack
                    // offsets count from the end of the directory.
                    long adr = mMultiPack ? ((table[counter_adr][h_idx+1]) & INT_TO_LONG_MASK) + mCurAdr : (table[counter_adr][h_idx+1] & INT_TO_LONG_MASK) + offset;
                    long size = (table[counter_adr][h_idx+2]);
                    seek(adr);
                    mCurAdr = adr;
                    k = (int)size;
                }
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
        return k;
	}
	
	private void resetTable()
	{
	    if (d_table != null)
	    {
	    	d_table = null;
	    	table = new int[16][1];
	    }
	}
	
	private int getCurrentBlock(long adr)
	{
	    // Block index of a global address; e.g. block size 1000 and address 2500 give block 2,
	    // while a single pack always uses block 0.
	    return (int) (mMultiPack && mPK_BLOCK_SIZE > 0 ? adr / mPK_BLOCK_SIZE : 0);
	}
	
	private void seek(long newAdr) throws IOException
	{
	    if (mMultiPack && mPK_BLOCK_SIZE <= 0)
	    {
	        throw new IOException("Invalid block size " + mPK_BLOCK_SIZE);
	    }
	    // Splits the global address into a block and a local position, e.g. 2500 becomes block 2,
	    // position 500 with block size 1000.
	    int block = (int) (mMultiPack ? newAdr / mPK_BLOCK_SIZE : 0);
	    long adr = mMultiPack ? newAdr%mPK_BLOCK_SIZE : newAdr;
	    seekWithBlock(adr, block);
	}
	
	private void seekWithBlock(long adr, int block) throws IOException
	{
	    ((ISeekable)din[block]).seek(adr);
	}
	
    private boolean open()
    {
        // Any streams left open from earlier use are closed before new ones are opened.
        close();
        try
        {
        	if (mPck.getPkfile().startsWith("res:/"))
        	{
	        	// built in onyx ressource
	        	InputStream inResource = ResourceHelper.getResourceAsStream(mPck.getPkfile());
	        	
                din = new DataInput[1];
	        	
	        	if (inResource != null)
	        	{
	        		int len = inResource.available();
	        		// Resources are loaded whole into memory only when available() reports 1 to
	        		// 999999 bytes; otherwise open returns false.
	        		if (len > 0 && len < 1000000)
	        		{
	        			byte[] data = new byte[len];
	        			int n = 0;
	        			// read may return fewer bytes than asked, so the loop continues until len
	        			// bytes arrive or the stream ends.
	        			while (n < len)
	        			{
	        				int read = inResource.read(data, n, len - n);
	        				if (read < 0)
	        				{
	        					break;
	        				}
	        				else
	        				{
	        					n += read;
	        				}
	        			}
	        			inResource.close();
	        			din[0] = new RandomAccessByteArrayInputStream(data);
	        			return true;
	        		}
	        		
	        		inResource.close();
	        	}
	        	return false;
        	}
        	else
        	{
	            IVectorNsRead<String> parts = mPck.getAllBlockFiles();
	            din = new DataInput[parts.size()];
	            
	            // Part i becomes din[i], so the block index from getCurrentBlock selects the
	            // matching file.
	            for (int i = 0; i < parts.size(); i++)
	            {
	            	FileConnection fc = (FileConnection) Connector.open(parts.elementAt(i), Connector.READ_RANDOM_ACCESS);
	            	din[i] =  (DataInput) fc.openDataInputStream();
	            }
            }
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    /*
     * Binary search over every interval-th element of an int[] or long[], starting at offset.
     */
    private static int binarySearch(Object a, int key, int interval, int offset)
    {
        int low = 0;
        int high;
        int[] l_a = null;
        long[] d_a = null;
        if(a instanceof int[])
        {
        	l_a = (int[])a;
        	high = l_a.length/interval -1; 
        }
        else
        {
        	d_a = (long[])a;
        	high = d_a.length/interval -1; 
        }

        // Compares entries as signed values; e.g. {5,100,9,200} with key 9, interval 2, offset 0
        // checks 5 and then 9, and returns index 2.
        while (low <= high)
        {
            int mid = (low + high) >>> 1;
            long midVal = (l_a != null) ? (l_a[mid*interval+offset]) : (d_a[mid*interval+offset]);


            if (midVal < key)
                low = mid + 1;
            else if (midVal > key)
                high = mid - 1;
            else
                return mid*interval+offset; // key found
        }
        // Negative result encodes the insertion point in entries, not in array elements.
        return -(low + 1); // key not found.
    }


}
