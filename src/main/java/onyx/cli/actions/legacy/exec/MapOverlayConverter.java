/*
 * Reads every overlay from a source file, or from all recognized overlay files under a folder, and
 * writes them all to one destination through a writer from OverlayWriterFactory. The constructor
 * only stores the paths and parses the options; process does the work and holds every overlay in
 * memory before writing. Each source's EPSG code is read from the first line of a sibling .epsg
 * file; without that file the code is 0 and the reader gets no converter.
 */
package onyx.cli.actions.legacy.exec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;

import onyx.map.proj.Proj4Converter;

import shared.onyx.io.FileIo;
import shared.onyx.map.overlay.AOverlay;
import shared.onyx.map.overlay.importexport.IOverlayReader;
import shared.onyx.map.overlay.importexport.IOverlayWriter;
import shared.onyx.map.overlay.importexport.OverlayReaderFactory;
import shared.onyx.map.overlay.importexport.OverlayWriterFactory;
import shared.onyx.util.ParameterHash;
import shared.onyx.util.VectorNS;

public class MapOverlayConverter {
  public MapOverlayConverter(String srcFileOrDirs, String dstFile, String properties) throws Exception {
    mSrcFileOrFolder = srcFileOrDirs; 
    mDstFile = dstFile; 
    if(properties != null) setProperties(properties);
  }

  /**
   * Only defaultcolor is accepted and any other key aborts. The whole string, values included, is
   * lower-cased first, so keys match in any case.
   */
  private void setProperties(String propertiesStr) throws Exception {
    String knownProperties = "defaultcolor";
    
    ParameterHash properties = new ParameterHash(propertiesStr.toLowerCase());
    Enumeration<String> values = properties.keys();    
    while(values.hasMoreElements()) {
      String propName = values.nextElement();        
      // Put your properties here
      if(!propName.equals("defaultcolor")) {
        throw new Exception("Unknown property \""+propName+"\"! Allowed properties "+knownProperties);
      }
      
      // process applies the color only when it is 0 or more, so the initial -1 means not set.
      mDefaultColor = properties.getInt(propName);
    }    
  }
  
  public void process() throws Exception {

    VectorNS<AOverlay> overlays = new VectorNS<AOverlay>();

    VectorNS<String> srcFiles = getOverlayFiles(mSrcFileOrFolder);    
    
    for(String srcFileStr : srcFiles) {
      // Declared outside the try so that the error message can show the code in use, or -1 if the
      // failure came before it was read.
      int epsgCode =-1;      
      try {
        System.out.println("**** file: \""+srcFileStr+"\"");
        File srcFile = new File(srcFileStr);
        epsgCode = requestGetEpsgCode(srcFileStr);
      
        String srcFileUrl = srcFile.toURI().toString();
        IOverlayReader ovlReader = OverlayReaderFactory.createOverlayReader(srcFileUrl, createConverter(epsgCode), false);
      
        while(true) {
          AOverlay ovl = ovlReader.readNext();
          if(ovl == null) break;
          overlays.addElement(ovl);
        }
      } catch(Exception e) {
        // Any failure aborts the whole run, and nothing is written, because the writer is created
        // only after all reads are done.
        throw new Exception("Reading \""+srcFileStr+"\" Epsgcode: "+epsgCode+" Error: \""+e.getMessage()+"\"");
      }
    }

    IOverlayWriter writer = OverlayWriterFactory.createOverlayWriter(mDstFile);
    if(writer==null) throw new Exception("Could not create overlay writer for \""+ mDstFile+"\"!");
    if(mDefaultColor >= 0) writer.setDefaultColor(mDefaultColor);
    for(int i=0; i<overlays.size(); i++) {
      AOverlay ovl = overlays.elementAt(i);      
      System.out.print("Write overlay "+i+"/"+overlays.size()+"\r");
      writer.writeOverlay(ovl);
    }
    System.out.println();
    writer.close();

    System.out.println("overlays: "+overlays.size());
    
  }
  
  
  /**
   * Cuts at the last dot, e.g. maps/track.gpx gives maps/track; a dot only in a folder name cuts
   * there too, so maps/a.b/track gives maps/a.
   */
  private static String getFileNameNoExt(String fileName) {
    int pos = fileName.lastIndexOf(".");
    if(pos>=0) return fileName.substring(0, pos);        
    return fileName;
  }
  
  /**
   * Returns only the first line, or null when the file is absent; an empty file also gives null
   * from readLine.
   */
  private static String getFileContent(String fileName) throws Exception {        
    File file = new File(fileName);
    if(!file.exists()) return null;
    
    BufferedReader rd = null;
    try {
      rd = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
      return rd.readLine();          
    } finally {
      if(rd != null) rd.close();
    }
  }

  private static int requestGetEpsgCode(String fileName) throws Exception {
    String fileNameNoExt = getFileNameNoExt(fileName);    
    
    String epsgContent = getFileContent(fileNameNoExt+".epsg");
    // E.g. a .epsg file whose first line is 31287 selects that code; surrounding spaces make
    // parseInt throw.
    if(epsgContent != null) return Integer.parseInt(epsgContent);
        
    // the .prj content is read but not evaluated
    getFileContent(fileNameNoExt+".prj");
       
    // 0 stands for no known code, which createConverter treats like 4326 and so returns no
    // converter.
    return 0;    
  }
  
  
  private static Proj4Converter createConverter(int epsgCode) {
    // Codes of 0 or less and 4326 (WGS 84) give null, so the reader gets no converter for them.
    if(epsgCode <= 0 || epsgCode==4326) return null;
    return new Proj4Converter(epsgCode);
  }
  
  
  private static VectorNS<String> getOverlayFiles(String fileOrFolderStr) {
    VectorNS<String> ret = new VectorNS<String>();
    getFilesRecursive(fileOrFolderStr, ret);
    return ret;
  }

  private static void getFilesRecursive(String fileOrFolderStr, VectorNS<String> ret) {
    File fileOrFolder = new File(fileOrFolderStr);
    // Recurses through every subfolder; plain files, including a single file given as the
    // argument, are kept only if the reader factory recognizes them.
    if(fileOrFolder.isDirectory()) {
      // folder
      String[] files = fileOrFolder.list();
      for(String curFile : files) {
        String fullPath = FileIo.combinePath(fileOrFolderStr, curFile);
        getFilesRecursive(fullPath, ret);
      }
    } else {
      // file
      if(OverlayReaderFactory.isKnownOverlayFile(fileOrFolderStr)) {
        ret.addElement(fileOrFolderStr);
      }
    }    
  }
  

  /**
   * Set by the constructor and read by process; mDefaultColor stays -1 unless the defaultcolor
   * property is given.
   */
  private String mSrcFileOrFolder;
  private  String mDstFile;
  private int mDefaultColor = -1;
}
