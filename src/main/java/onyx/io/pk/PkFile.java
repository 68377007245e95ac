/*
 * Packs a folder tree into one binary .pk file, and lists or extracts a packed tree through
 * FileIo. The public createPackage counts every folder first, reserves a folder table of 4 + 8
 * bytes per folder, and then has the recursive createPackage write, for each folder with matching
 * files, a hash-sorted entry table followed by the file bytes. It then seeks back and fills the
 * folder table. The running offset pos, root, name and mCountDir are instance state shared by both
 * createPackage methods. visitAllEntriesOfPkFile does not parse that binary layout; it reads
 * "@folders" and "@files" text listings through FileIo.
 */
package onyx.io.pk;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import shared.onyx.io.FileIo;

@SuppressWarnings({"nls"})public class PkFile {

    // isContentType compares these as name suffixes, so "txt" also matches a name such as "mytxt"
    // that has no dot before it.
    public final static String[] TYPES=new String[]{"trk", "gif", "jpg","png", "bin","png","txt","html","xml","mf"};

    public final static int BLOCK_SIZE=64000;
    
    private String[] mTypes;
    private FilenameMatcher mMatcher;
    
    public PkFile(){
        this(TYPES, null);
    }
    
    public PkFile(String [] filterTypes){
        this(filterTypes, null);
    }
        
    // A null filterTypes accepts every file name, and a null matcher accepts every file.
    public PkFile(String [] filterTypes,FilenameMatcher matcher ){
        mTypes=filterTypes;
        mMatcher=matcher;
    }
    
    public PkFile(String [] filterTypes,FilenameMatcher matcher, FiledataPatcher patcher){
        mTypes=filterTypes;
        mMatcher=matcher;
        mPatcher=patcher;
    }
    
 
    // fn is the source root folder. Only its last path segment and the folders below it are
    // packed. A path without any '/' returns at once and leaves an empty destination file.
    public void createPackage(String fn, String destinationFile) throws Exception {
        File d=new File(destinationFile);
        if(d.exists())
            d.delete();
        
        // The old file is deleted first because opening a RandomAccessFile in "rw" mode does not
        // truncate, so bytes from a longer previous package would otherwise remain at the end.
        RandomAccessFile out = new RandomAccessFile(destinationFile, "rw");
        try {
        System.out.println(" >> File: "+destinationFile+" ");
        ArrayList<int[]> list = new ArrayList<int[]>();
        
        fn = fn.replace('\\','/');
       
        root="";
        name="";
        mCountDir=0;
        pos=0;
        int li=fn.lastIndexOf('/');
        if(li==-1)
            return;
        root=fn.substring(0,li);
        name=fn.substring(li+1);
        initCountDir(new File(root+"/"+name));
        // The table is an int count plus a hash and an offset int for each folder. For example, 3
        // folders reserve 4 + 3*8 = 28 zero bytes, and folder data starts right after them.
        int offset= 4+mCountDir*8;
        out.write(new byte[offset]);
        createPackage(name, out, list);
        // The table space was sized from the first count. If the walk produced a different number
        // of entries, the method returns and leaves the table zeroed.
        if(mCountDir!=list.size() ){
        	System.out.println("PK init size error");
        	return;
        }
        out.seek(0);
        out.writeInt(list.size());
        int[][] sortArray = list.toArray(new int[0][0]);
        // Folder entries are written in ascending signed order of their path hash, not in the
        // order they were walked.
        Arrays.sort(sortArray, comp );
        
        for(int[] v : sortArray){
            out.writeInt(v[0]);
            // Folder positions were recorded relative to the end of the table. Adding offset makes
            // them file positions, so with 28 table bytes a folder at pos 0 is stored as 28.
            out.writeInt(v[1] + offset);
        }
        } finally {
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
    
    private FiledataPatcher mPatcher;
    
    // The patcher receives the buffer and may change its bytes in place. The buffer length cannot
    // change, and the entry table already holds the original file length.
    void patchFileData(byte [] data, String name) throws Exception {
        if(mPatcher!=null){
            mPatcher.patch(data, name );
        }
    }
    
    public  interface FiledataPatcher {
    
        /**
         * if patch is true and the newName!=null then uses this one
         * @param origName filename
         * @return PatchInfo info, can be null
         */
        public PatchInfo shouldPatchCheck(String origName);
        
        public void patch(byte [] data, String name) throws Exception;
    }

    
    // This never returns null. A missing patcher, or one that returns null, yields a PatchInfo
    // meaning "do not patch, keep the name".
    public PatchInfo shouldPatchCheck(String origName) {
        if(mPatcher!=null){
            PatchInfo ret = mPatcher.shouldPatchCheck(origName);
            if(ret!=null) {
               return ret;
            }
        }
        return new PatchInfo(false, null);        
    }
    
    public static class PatchInfo {
        
        public PatchInfo( boolean shouldPatch, String newDestFileName ) {
        super();
        this.shouldPatch = shouldPatch;
        this.newDestFileName = newDestFileName;
        }
        
        private boolean shouldPatch;
        private String  newDestFileName;
        
        public boolean shouldPatch() {
            return shouldPatch;
        }
        public String getNewDestFileName() {
            return newDestFileName;
        }
        
    }
    
    // This counts the given folder plus every folder below it, at any depth. A path that is
    // missing or is not a directory adds nothing.
    private void initCountDir(File file){
        if(file.exists() && file.isDirectory()){
            File[] fl = file.listFiles();
            for(File f : fl){
                initCountDir(f);
            }
            mCountDir++;
        }
    }
    
    private String root;
    private String name;
    private int pos;
    // fn is a path relative to root that begins with the packed folder's name. The top folder is
    // keyed by the hash of ".pk". A subfolder "data/maps/X" is keyed by the hash of ".pk/maps/x",
    // which is the root name replaced by ".pk" and the result lower-cased. Each key is stored with
    // the current pos, before this folder's bytes are written.
    private void createPackage(String fn, DataOutput out, ArrayList<int[]> dlist) throws Exception {
        File r = new File(root+"/"+fn);
        if(r.exists() && r.isDirectory()){
            
            
            int li=fn.replace('\\','/').indexOf('/');
            if(li==-1){
                dlist.add(new int[]{ ".pk".hashCode(), pos});
            } else {
                fn = fn.substring(li+1).replace('\\','/');
                String tmp=".pk/"+fn;

                dlist.add(new int[]{tmp.toLowerCase().hashCode(), pos});
            }
        } else
            return;

        File[] fl = r.listFiles();
        int idx = 0;
        int size = 0;
        ArrayList<int[]> list = new ArrayList<int[]>();
        ArrayList<byte []> buffer = new ArrayList<byte []>();
        for(File f : fl){
            String n = f.getAbsolutePath().replace('\\','/');
            n = n.substring(n.lastIndexOf('/')+1);

            // A rename from the patcher is applied before filtering. The new name is therefore the
            // one tested and hashed, while the bytes are still read from the original file f.
            PatchInfo patchInfo = shouldPatchCheck(n);
            if(patchInfo.shouldPatch() && patchInfo.getNewDestFileName() != null) {
                n = patchInfo.getNewDestFileName ();
            }

            
            // Here the matcher receives only the file name, not its folder path.
            if (!f.isDirectory() && isContentType(n) && isMatching(n)) {
                		String tmp=n.replace('\\','/');
                        int hash = tmp.toLowerCase().hashCode();
                        int len = (int) f.length();

                        byte [] buf=new byte[len];
                        DataInputStream in	= new DataInputStream( new FileInputStream(f));
                        try {
                        in.readFully(buf);
                        } finally {
                        in.close();
                        }
                        if( patchInfo.shouldPatch() ) {
                           patchFileData(buf, f.getAbsolutePath());
                        }
                        
                        // Each entry is {name hash, offset within this folder's data, length}. The
                        // offset is the sum of the lengths of the files accepted before it in
                        // listing order.
                        list.add( new int[] { hash, size, len});
                        size += len;
                        mSize+=len;
                        buffer.add(buf);
            }
        }  
        // This prints a progress counter each time the data total passes another 10,000,000 bytes.
        if(mSize>mCountSize*10000000l){
            System.out.print("\r "+mCountSize);
            mCountSize++;
        }
        // A folder with no accepted files writes nothing. Its folder-table position then equals
        // the position where the next folder's bytes begin.
        if(list.isEmpty()){
            //// no entry
        } else {
            // This is the entry table size: an int count plus 12 bytes per file, so 2 files take
            // 28 bytes.
            int offset = 4 + (list.size() * 12);
           
            out.writeInt(list.size());
            int[][] sortArray = list.toArray(new int[0][0]);
            Arrays.sort(sortArray, comp );
            for(int[] v : sortArray){
                out.writeInt(v[0]);
                // The stored file offset uses the same base as folder positions. With pos 100 and
                // files of 10 and 20 bytes, the second file is stored at 10 + 100 + 28 = 138.
                out.writeInt(v[1] + pos + offset);
                out.writeInt(v[2]);
            }
            pos += offset;
            
            // Buffers are written in listing order, which is the order their offsets were summed.
            // Sorting reorders only the table, so each stored offset still points at its own data.
            for(byte[] b : buffer){
                pos += b.length;
                out.write(b);
            } 
            buffer.clear();
        }
        // Subfolders are visited depth first, after this folder's data, so dlist positions rise in
        // write order.
        for(File f : fl){
            String n = f.getPath().replace('\\','/');
            n = n.substring(root.length()+1);
            if(f.isDirectory())
                createPackage(n, out, dlist);
        }
    }
    
    Comparator comp = new Comparator<int []>(){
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

    // Returning false from either callback ends the whole walk at once.
    interface IFileVisiter {
        public boolean fileFound( String folderName, String fileName ) throws Exception;
        public boolean directoryFound( String fo ) throws Exception;
    }
    
    
    
    public static void visitAllEntriesOfPkFile(final String pkFile, final IFileVisiter visiter ) throws Exception{
        if( visiter == null ) {
           throw new Exception("visiter must not be null!");
        }
        
        if( !pkFile.endsWith( ".pk" ) ) {
           throw new Exception("Unkown File \".pk\" file expected, actual: "+pkFile );
        }

        String p = pkFile;
        if( !p.startsWith( "file:" )) {
           p = "file:///"+p;
        }
        
        String foldersFile = p + "/@folders";
        Vector lines = FileIo.file2LinesFromEnd(foldersFile, -1 );
        
        for( int i=0; i< lines.size(); i++ ) {
            final String folder;
            {
                // This normalizes a listed folder. For example, ".pk\maps" becomes "\maps", then
                // "maps", then "/maps", and finally "/maps/".
                String tmp = (String) lines.elementAt( i );
                if( tmp.startsWith( ".pk" ) ) {
                   tmp= tmp.substring( 3 );
                }
                if( tmp.startsWith( "\\" ) ) {
                   tmp= tmp.substring( 1 );
                }
                if( !tmp.startsWith( "/" ) ) {
                   tmp= "/"+tmp;
                }

                if( !tmp.endsWith( "/" ) ) {
                   tmp= tmp+"/";
                }

                tmp = tmp.replace( '\\', '/' );
                
                folder = tmp;
            }
            
            if( !visiter.directoryFound( folder ) ) {
               return;
            }
            
            String absoluteFolderFilesName = folder+"@files";
            Vector files = FileIo.file2LinesFromEnd( p+absoluteFolderFilesName, -1 );
            
            System.out.println( "files: " + absoluteFolderFilesName + "Count: "+files.size() );
            // The loop starts at index 1, so the first line of each "@files" listing is never
            // reported as a file. Blank lines are skipped.
            for( int fileidx=1; fileidx < files.size(); fileidx++) {
                final String file = (String) files.elementAt( fileidx );
                if( file.trim().length() != 0 ) {
                   if( !visiter.fileFound( folder, file ) ) {
                       return;
                   }
                }                
            }
        }
    }
    
    public static void listContentsOfPkFile( final String pkFile ) throws Exception{
        // The counters are one-element arrays because the anonymous visitor can only reach final
        // locals, yet it must increment them.
        final int[] fileCount = new int[1];
        final int[] folderCount = new int[1];
        
        visitAllEntriesOfPkFile( pkFile, new IFileVisiter() {
          
              public boolean fileFound( String folderName, String fileName ) throws Exception {
                  fileCount[0]++;
                  System.out.println( folderName+fileName );
                  return true;
              }
          
              public boolean directoryFound( String fo ) throws Exception {
                 folderCount[0]++;
                 System.out.println("["+fo+"]" );
                  
                  return true;
              }
            
            });
        
        System.out.println("Folder(s) "+folderCount[0] );
	    System.out.println("File(s)   "+fileCount[0] );

    }
    
    public static void extractContentsOfPkFile( final String pkFile, final String destFolder ) throws Exception{
        // Plain paths become file URLs as in visitAllEntriesOfPkFile, since FileIo reads and writes URLs.
        final String pkUrl = pkFile.startsWith( "file:" ) ? pkFile : "file:///"+pkFile;
        final String destUrl = destFolder.startsWith( "file:" ) ? destFolder : "file:///"+destFolder;
        
        visitAllEntriesOfPkFile( pkFile, new IFileVisiter() {
            
            public boolean fileFound( String folderName, String fileName ) throws Exception {
                // An entry containing a ".." segment would point outside destUrl once it is
                // appended, so the whole extraction stops with an exception.
                if( !isRelativeInside( folderName ) || !isRelativeInside( fileName ) ) {
                   throw new Exception("Invalid entry path: "+folderName+fileName );
                }
                // folderName always starts and ends with '/', so plain concatenation joins
                // destUrl, folder and file name.
                FileIo.createDirectoryRecursive( destUrl+folderName );
                
                byte[] data = FileIo.file2Data( pkUrl+folderName+fileName );
                System.out.println("data:  "+data.length);
                System.out.println("file:  "+destUrl+folderName+fileName);
                FileIo.data2File( data, destUrl+folderName+fileName );
                return true;
            }
        
            public boolean directoryFound( String fo ) throws Exception {
                // do nothing
                return true;
            }
          
          });
        
    }
    
    // Backslashes count as separators here, and the segments are trimmed. "/a/../b" and "a\ ..\b"
    // are both rejected, while "..." is accepted.
    private static boolean isRelativeInside( String path ) {
        for( String part : path.replace( '\\', '/' ).split( "/" ) ) {
            if( part.trim().equals( ".." ) ) {
                return false;
            }
        }
        return true;
    }
    
    // This returns only the summed lengths of accepted file data. Entry tables and the folder
    // table are not counted.
    public long getSize() {
        return mSize;
    }
    
}
