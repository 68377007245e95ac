/*
 * Command-line action that cuts one file into numbered part files beside it. executeTyped works
 * out the part size and part count from the two options. It then calls copyStreamContent again and
 * again on one shared input stream, so each call resumes where the previous part stopped.
 * copyStreamContent returns true once the input is exhausted, which ends the loop. Part names
 * insert _N before the extension, and an existing part file aborts the split.
 */
package onyx.cli.actions.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import onyx.cli.core.Action;
import onyx.cli.core.Option;
import onyx.cli.core.Parameter;
import onyx.cli.core.ToolActionBase;

import shared.onyx.io.FileIo;

@Action(name="splitfile", description="Splits a given file into parts")
public class ActionSplitFile extends ToolActionBase {

  private int maxPartCount;
  private int partSize;

  @Option(description="Max. number of parts if skipped 2 is used.")
  public void setMaxPartCount(int maxPartCount) {this.maxPartCount = maxPartCount;}
  
  @Option(description="Size of one part, if skipped the size is input size / parts")
  public void setPartSize(int partSize) {this.partSize = partSize;}
  
  public void executeTyped(
      @Parameter(name="input", description="Existing file") File file
      ) throws Exception {
    
    if(!file.exists()) throw new Exception("File does not exist '"+file+"'!");
    
    long totalSize = file.length();

    long usedPartSize = partSize;
    int usedPartCount = maxPartCount;
    // With neither option set, two parts are used; with only a part size set, usedPartCount stays
    // 0, which the loop below treats as no limit.
    if(maxPartCount == 0 && partSize==0) usedPartCount = 2;
    
    // Example: 10 bytes into 2 parts gives 10/2+1 = 6 bytes per part, so the parts hold 6 and 4
    // bytes; the +1 stops integer truncation from leaving a short tail that would need an extra
    // part.
    if(partSize==0) usedPartSize = totalSize / usedPartCount + 1;

    if(usedPartCount > 0) System.out.println("Split into "+usedPartCount+" parts");
    System.out.println("Part size "+usedPartSize);
    
    InputStream istr = new FileInputStream(file);
    try {
    int partCnt = 0;
    boolean finished = false;
    // The loop stops when a copy hits end of input, when the parts written so far already cover
    // totalSize, or at the part-count limit at the bottom.
    while(!finished && partCnt * usedPartSize < totalSize) {
        File dstFile = new File(file.getParentFile(), FileIo.removeExt(file.getName())+"_"+partCnt+FileIo.getExt(file.getName()));
    
        // An existing target aborts the run instead of being overwritten, and the parts already
        // written stay on disk.
        if(dstFile.exists()) throw new Exception("Destination file already exists '"+dstFile+"'!");

        System.out.println(" Writing part "+partCnt);
        FileOutputStream fos = new FileOutputStream(dstFile);
        finished = copyStreamContent(istr, fos, usedPartSize);
        fos.close();
        partCnt++;
        // a part count of 0 means no limit on the number of parts
        if(usedPartCount > 0 && partCnt >= usedPartCount) break;
    }
    } finally {
    istr.close();
    }
  }

  
  /**
   * Copies until limit bytes are written or the input ends, and returns true only at end of input.
   * A limit of 0 or less copies in 4096-byte reads until end of input.
   */
  private boolean copyStreamContent(InputStream srcStream, OutputStream dstStream, long limit) throws Exception {
    byte[] data = new byte[4096];
    long totalRead = 0;
    long prevPercent = 0;
    while(true) {
      long neededReadCount = limit-totalRead;
      // The read size never exceeds the buffer or the bytes still allowed, so a part never
      // receives more than limit bytes.
      long readCount = neededReadCount < data.length ? neededReadCount : data.length;
      
      int l = srcStream.read(data, 0, limit > 0 ? (int)readCount : data.length);
      // A negative count means end of input; returning true tells the caller that no further part
      // is needed.
      if(l < 0) return true;
      
      dstStream.write(data, 0, l);
      
      totalRead += l;
      if(totalRead >= limit && limit > 0) {
        if(limit > 0) System.out.println();
        return false;
      }

      if(limit > 0) {
        // A line is printed only when the whole-number percentage changes, e.g. 2048 of 6000 bytes
        // gives 204800/6000 = 34%.
        long percent = totalRead * 100 / limit;
        if(percent != prevPercent) {
          prevPercent = percent;
          System.out.println("Progress "+percent+"%\r");
        }
      }
    }
  }
}
