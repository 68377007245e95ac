package onyx.io.pk;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import shared.onyx.io.pk.Pk2Header;

/**
 * Writes a folder tree into a pk2 package. Data exceeding the block size
 * continues in additional block files named *_n.pk2.
 */
@SuppressWarnings({"nls"})public class Pk2FileWrite {
    public static void main(String[] args) {
        try {
             System.out.println("create: ");
            Pk2FileWrite f = new Pk2FileWrite();
            f.createPackage(args[0], args[1]);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * default file extensions taken into the package
     */
    public final static String[] TYPES=new String[]{"trk", "gif", "jpg","npg", "bin","png","txt","html","xml","mf","pk"};

    // Default upper bound for one block file: 4,200,000,000 bytes, which stays below 2^32.
    public final static long PK_BLOCK_SIZE=4200000000L;
    
    /**
     * @param blockSize maximum size of one package block
     */
    public Pk2FileWrite(long blockSize){
        mPkBlockSize=blockSize;
    }
    
    public Pk2FileWrite(){
        this(PK_BLOCK_SIZE);
    }

    /**
     * sets the header to write; its block size is set to this writer's block size
     * @param header
     */
    public void setHeader(Pk2Header header){
        mHeader=header;
        // Overwrites the header's own block size, so the written header always matches the limit
        // used for splitting here.
        mHeader.mBlockSize=mPkBlockSize;
    }
    
    /**
     * set the file extensions to include, null sets the default filter {@link #TYPES}
     * @param filterTypes  null or {"trk",...}
     */
    public void setFileFilter(String[] filterTypes){
        // Suffixes are tested without a dot. Until this is called mTypes is null and every file is
        // taken.
        mTypes=filterTypes==null?TYPES:filterTypes;
    }
    
    /**
     * set a matcher deciding by path which files are included.
     * @param matcher
     */
    public void setFilenameMatcher(FilenameMatcher matcher){
        mMatcher=matcher;
    }
    
    /**
     * set a patcher that may modify the file data before it is written.
     * @param patcher
     */
    public void setFiledataPatcher(IFileDataPatcher patcher){
        mPatcher=patcher;
    }
    
    private String[] mTypes;
    private FilenameMatcher mMatcher;
 
    /**
     * 
     * @param fn src root folder
     * @param destinationFile pk file name
     */
    public long createPackage(String fn, String destinationFile) throws Exception {
        mDestinationFile=destinationFile;
        mCurDestinationFile=destinationFile;
        mCountDir=0; mSize=0; mCountBlock=0; mPadding=0; mCountSize=1;
        File d=new File(destinationFile);
        if(d.exists())
            d.delete();   
        File s=new File(fn);
        fn = s.getAbsolutePath();
       
        RandomAccessFile out = new RandomAccessFile(destinationFile, "rw");
        mOut=out;
        try {
        System.out.println(fn+" >> File: "+destinationFile+" ");
        ArrayList<long[]> list = new ArrayList<long[]>();
        
        fn = fn.replace('\\','/');
       
        root="";
        name="";
        int li=fn.lastIndexOf('/');
        if(li==-1)
            return 0;
        root=fn.substring(0,li);
        name=fn.substring(li+1);
        System.out.println("root"+root+" >> name: "+name);
        initCountDir(new File(root+"/"+name));
        // Room for the folder table: a 4-byte count plus an 8-byte hash and an 8-byte pointer per
        // folder. For example, 3 folders give 52 bytes before the header length is added.
        int offset= 4 + (mCountDir * 16);
        Pk2Header head = mHeader != null ? mHeader : new Pk2Header("v2",
                "ape@map", mPkBlockSize, null, null, null);
        System.out.println("header "+head.getDataLength());
        offset+=head.getDataLength();
        // These are placeholder zeros. The header and folder table are only known once every
        // folder is written, and the seek(0) below fills them in.
        out.write(new byte[offset]);
        mPointer = offset;
        createPackage(name, list);
        // initCountDir counts every directory, while the list holds only those createPackage
        // reached. On a mismatch the placeholder size would not fit, so no table is written.
        if(mCountDir!=list.size() ){
        	System.out.println("PK init size error "+mCountDir+"!="+list.size());
        	return 0;
        }
        // mCountBlock counts only the extra *_n files, so the main file adds one.
        head.mBlockCount=mCountBlock+1;
        head.mSize = mSize;
        out.seek(0);
        // Header, count and pairs must fill exactly the placeholder sized from getDataLength
        // above.
        head.write(out);
        out.writeInt(list.size());
        long [][] sortArray = list.toArray(new long[0][0]);
        // Sorted ascending by hash. Arrays.sort on objects is stable, so equal hashes keep folder
        // order.
        Arrays.sort(sortArray, compLong );
        
        for(long[] v:sortArray){
            out.writeLong(v[0]);
            out.writeLong(v[1]);
        }
        return mSize;
        } finally {
            if(mOut!=out)
                ((RandomAccessFile) mOut).close();
            out.close();
        }
    }
    private long mSize;
    private long mCountSize=1;
    private int mCountDir;
    
    public interface FilenameMatcher {
        boolean match(String path);
    }
    
    
    boolean isMatching(String n){
        if(mMatcher!=null)
            return mMatcher.match(n);
        return true;
    }
    boolean isContentType(String n){
        if(mTypes==null)
            return true;
        for(String t:mTypes){
            if(n.endsWith(t))
                return true;
        }
        return false;
    }
    
    private IFileDataPatcher mPatcher;
    
    void patchFileData(byte [] data, String name) throws Exception {
        if(mPatcher!=null){
            mPatcher.patchFileData(data, name );
        }
    }
    
    private void initCountDir(File file){
        if(file.exists() && file.isDirectory()){
            File[] fl = file.listFiles();
            for(File f : fl){
                initCountDir(f);
            }
            mCountDir++;
        }
    }
    
    private DataOutput mOut;
    private String root;
    private String name;
    
    private long mPointer;
    
    private long mPkBlockSize;
    
    private long mPadding;
    private Pk2Header mHeader;
    private long getFileFolderSize(File dir){
        long size = 0;
        if (dir.isDirectory()){
            for (File file : dir.listFiles()){
                if (file.isFile()){
                    size += file.length();}
                else{
                    size += getFileFolderSize(file);}
        }} else if (dir.isFile()) {
            size += dir.length();}
        return size;
    }
    private int mCountBlock;
    private long mBlockSize;
    private String mCurDestinationFile;
    private String mDestinationFile;
    
    // Block numbers above zero are shifted by one: with "map.pk2", block 1 gives "map_2.pk2" and
    // block 2 gives "map_3.pk2". A name without the extension gets it, "map" gives "map_2.pk2".
    private String toBlockName(String name, int block){
        if(block>0){
            block++;
        }
        return (name.endsWith(".pk2") ? name.substring(0, name.length() - 4) : name) + "_"+block+".pk2";
    }
    
    /**
     * recursively create pack file
     * @param fn folder path starting with the root folder name
     * @param dlist collected folder entries (hash, pointer)
     * @throws Exception
     */
    private void createPackage(String fn, ArrayList<long[]> dlist) throws Exception {
        File r = new File(root+"/"+fn);
        long[] lastDirInfo=null;
        String tmp=null;
        if(r.exists() || r.isDirectory()){
            
            
            int li=fn.replace('\\','/').indexOf('/');
            if(li==-1){
                // The root folder is keyed by ".pk2" and subfolders by the lowercased
                // ".pk2/sub/dir", so lookups ignore case.
                lastDirInfo = new long[]{ ".pk2".hashCode(), mPointer};
            } else {
                fn = fn.substring(li+1).replace('\\','/');
                tmp=".pk2/"+fn;

                lastDirInfo = new long[]{tmp.toLowerCase().hashCode(), mPointer};
            }
            if(dlist.isEmpty()){
                // The first block's count starts after the header and folder table, since they
                // share the main file.
                mBlockSize=mPointer;
            }
            dlist.add(lastDirInfo);
        } else
            return;
        File[] fl = r.listFiles();
        int idx = 0;
        int size = 0;
        int relPointer = 0;
        ArrayList<int[]> list = new ArrayList<int[]>();
        ArrayList<byte []> buffer = new ArrayList<byte []>();
        for(File f : fl){
            String p = f.getAbsolutePath().replace('\\','/');
            String n = p.substring(p.lastIndexOf('/')+1);
            
            if (!f.isDirectory() && isContentType(n) && isMatching(p)) {
                		String tmp_file=n.replace('\\','/');
                        // A file entry is keyed by its lowercased name only, not its path.
                        int hash = tmp_file.toLowerCase().hashCode();
                        int len = (int) f.length();
                        
                        byte [] buf=new byte[len];
                        DataInputStream in	= new DataInputStream( new FileInputStream(f));
                        try {
                        in.readFully(buf);
                        } finally {
                        in.close();
                        }
                        // The patcher works on buf in place, so the recorded length stays the file
                        // length.
                        patchFileData(buf, f.getAbsolutePath());
                        list.add( new int[] { hash, size, len});
                        size += len;
                        mBlockSize+=len;
                        mSize+=len;
                        buffer.add(buf);
            }
        }  
        // Prints a counter each time the total passes another 10,000,000 bytes, at most one step
        // per folder.
        if(mSize>mCountSize*10000000l){
            System.out.print("\r "+mCountSize);
            mCountSize++;
        }
        if(list.isEmpty()){
            // A folder without matching files gets pointer -1 and writes nothing.
            lastDirInfo[1]=-1l; // no entry
        } else {
            // Folder index: a 4-byte count plus 12 bytes (hash, offset, length) per file. For
            // example, 3 files give 40 bytes.
            int offset = 4 + (list.size() * 12);
            mSize+=offset;
            // mBlockSize already includes this folder's data, so a folder that would push the
            // block over the limit starts the next file instead.
            if(mBlockSize>mPkBlockSize){
                // continue in the next block file
                mBlockSize=offset+size;
                
                // The main file stays open: the outer createPackage still writes the header and
                // folder table through it.
                if(mCountBlock>0){
                    ((RandomAccessFile) mOut).close();
                }
                
                mCountBlock++;
                
                // The padding makes the switching folder's pointer block number times block size.
                // With block size 100 and a folder at raw position 90: padding is 10 and the pointer
                // becomes 100. A later folder at raw position 130 is stored as 140, which is block 1
                // plus 40 bytes into that file.
                mPadding=mPkBlockSize*mCountBlock-lastDirInfo[1];
                lastDirInfo[1]= +(mPkBlockSize*mCountBlock);
                mCurDestinationFile=toBlockName( mDestinationFile, mCountBlock);
                mOut=new RandomAccessFile(mCurDestinationFile, "rw");
            }else{
            	mBlockSize+=offset;
            	// Folders after a switch add mPadding, so their pointer is block number times
            	// block size plus the position in the block file.
            	lastDirInfo[1]+=mPadding;
            }
            
            mOut.writeInt(list.size());
            int[][] sortArray = list.toArray(new int[0][0]);
            Arrays.sort(sortArray, compInt );
            for(int[] v : sortArray){
                mOut.writeInt(v[0]);
                // relPointer is still 0 here, so file offsets count from the end of this folder's
                // index.
                mOut.writeInt(v[1] + relPointer);
                mOut.writeInt(v[2]);
            }
            mPointer += offset;
            relPointer += offset;
            
            for(byte[] b : buffer){
                mPointer += b.length;
                relPointer += b.length;
                mOut.write(b);
            } 
            buffer.clear();
        }
        for(File f : fl){
            if(f!=null&&f.isDirectory()){
                String n = f.getAbsolutePath().replace('\\','/');
                n = n.substring(root.length()+1);
                // n is the path starting at the root folder name, as the recursive call expects.
                createPackage(n, dlist);
            }
        }
    }
    
    Comparator compLong = new Comparator<long []>(){
        public int compare(long []o1, long []o2) {
            if(o1[0]>o2[0]){
                return 1;
            }else if(o1[0]<o2[0]){
                return -1;
            }else{
                return 0;
            }
        }
    };
    Comparator compInt = new Comparator<int []>(){
        public int compare(int[] o1, int[] o2) {
            if(o1[0]>o2[0]){
                return 1;
            }else if(o1[0]<o2[0]){
                return -1;
            }else{
                return 0;
            }
        }
    };
    
}
