/*
 * Streams named locations out of a UTF-8 comma-separated export, one line at a time. readNext
 * splits each line with quote awareness and takes the name from column 2 and latitude and
 * longitude from columns 6 and 7, counting from zero. It skips any line where that fails, e.g. one
 * whose columns 6 and 7 are not numbers. The caller reads until null and then calls close.
 */
package onyx.cli.actions.legacy.exec;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import shared.onyx.location.Coordinate;
import shared.onyx.services.INamedLocation;
import shared.onyx.util.VectorNS;

public class NamedLocationLoaderFromPoiCvsExport {

  BufferedReader mReader;
  
  public NamedLocationLoaderFromPoiCvsExport(String file) throws Exception {        
    mReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf8"));
    
  }
  
  public INamedLocation readNext() throws Exception {
    
    while(true) {
      String line = mReader.readLine();
      if(line == null) return null;
      
      VectorNS<String> parts = splitStringConsideringQuotes(line,',','"');
      try {
        // Any exception while reading these columns only skips the line, so short or non-numeric
        // rows never end the stream.
        final String name = parts.elementAt(2);
        double lat = Double.valueOf(parts.elementAt(6));
        double lon = Double.valueOf(parts.elementAt(7));
        final Coordinate pos = new Coordinate(lat,lon,0);
        
        return new INamedLocation() {          
          public Coordinate getLocation() { return pos; }          
          public String getName() { return name; }                    
          public String getInfoUrl() { return null; }
          public String toString() { return "\""+name+"\": "+pos; }
          public String getDescription() { return ""; }
          public String getCategory() { return ""; }
        };
        
      } catch(Exception e) {          
      }
    }        
  }

  /**
   * Quote characters toggle quoting and are dropped, and separators inside quotes stay in the
   * field: a,"b,c",d gives a, b,c and d, while a doubled quote "" adds no character.
   */
  private static VectorNS<String> splitStringConsideringQuotes(String str, char sepChar, char quoteChar) {
    VectorNS<String> ret = new VectorNS<String>();

    boolean inQuotes = false;
    StringBuffer curSegment = new StringBuffer();
    for(int i=0; i<str.length(); i++) {
      char ch  = str.charAt(i);
      if(ch == quoteChar) {
        inQuotes = !inQuotes;
      } else {
         if(inQuotes) {
           // inside quotes, seperator does not matter
           curSegment.append(ch);
         } else {
           // not inside quotes currently
           if(ch == sepChar) {
             // enter new segment
             ret.addElement(curSegment.toString());
             curSegment = new StringBuffer(); 
           } else {
             curSegment.append(ch);
           }
         }        
      }        
    }
    // The last field has no trailing separator, so it is added here; an empty line gives one empty
    // field.
    ret.addElement(curSegment.toString());
    
    return ret;
  }

  /**
   * Errors on close are ignored, so the caller's cleanup never throws.
   */
  public void close() {
    if(mReader != null) {
      try {
        mReader.close();
      } catch(Exception e) {        
      }      
    }
  }  
}
