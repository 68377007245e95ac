/*
 * Polls the file-system roots every 500 ms and prints a drive's license and remote key numbers
 * once it goes away. The constructor runs the polling loop itself and returns only if an exception
 * escapes a turn or the sleep. Each turn first clears the touched flag of every known Drive, then
 * registers new roots and touches the ones still present, and finally prints and drops each Drive
 * left untouched. A root is registered only when its navbr/maps folder yields license info through
 * MapDescriptorPatcher.
 */
package onyx.cli.actions.legacy.exec;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import onyx.map.MapDescriptorPatcher;

import shared.onyx.util.StringHelper;

public class DriveMonitor {
  private Hashtable mDrives = new Hashtable();
  private boolean mHadOneDriveOnce = false;
  
  /**
   * Joins four digit pairs, each worth nibble1*16+nibble2, into one int with the first pair as the
   * lowest byte; a last pair worth 128 or more wraps the result negative, and a string shorter
   * than eight characters throws.
   */
  private static int hex2int(String hex) {
    int value = 0;
    int exp = 1;
    for(int i=0; i<8; i+=2) {
      int nibble1 = StringHelper.hex2nibble(hex.charAt(i));    
      int nibble2 = StringHelper.hex2nibble(hex.charAt(i+1));    
      
      int byte_val = nibble1*16 + nibble2;
      value += byte_val*exp;
      exp*=256;
    }    
    return value;
  }
  
  
  /**
   * Callback that forAll applies to each known Drive.
   */
  interface ITouchDrive {
    void touch(Drive drive);
  }
  
  /**
   * One registered root: its license data, read once when it is created, and a touched flag that
   * is reset every turn.
   */
  class Drive {
    File mRoot = null;
    boolean mTouched = false;
    
    String mContentId = null;
    int mRemoteKeyNr = 0;
    int mLicenseNr =0;        
    
    Drive(File root) throws Exception {
      mRoot = root;
      fillDriveInfo(mRoot);
    }
    
    void touch() throws Exception {
      // The path is plain concatenation onto the absolute root path. A missing navbr folder
      // throws, which leaves mTouched false, so the drive is reported and removed this turn.
      File navbr_dir = new File(mRoot.getAbsolutePath()+"navbr");
      if(!navbr_dir.exists()) throw new Exception("Directory does not exist anymore! "+navbr_dir);
      mTouched = true;
    }    
          
    void fillDriveInfo(File root) throws Exception {
      String maps_folder = root.getAbsolutePath()+ "navbr/maps";
      // list returns null when the maps folder is missing, so the loop throws and the root stays
      // unregistered until a later turn.
      String[] dirs = new File(maps_folder).list();
      
      // The first subfolder without a dot whose descriptors give a non-empty content id wins;
      // errors in one folder are swallowed so that the next one is tried.
      for(String dir : dirs) {
        try {
          if(dir.indexOf('.') >= 0) continue;
          String[] parts = MapDescriptorPatcher.patchAllMapDescriptors(maps_folder+"/"+dir,null);
          if(parts == null ||parts[0] == null || parts[0].length() <=0) continue;          
          String content_id = parts[0];
          String license_id = parts[1];
          String remote_key_nr = parts[2];        

          mContentId = content_id;
          mRemoteKeyNr = Integer.parseInt(remote_key_nr);
          mLicenseNr = hex2int(license_id);
          return;          
        } catch(Exception e) {
        }
      }
      // Throwing makes the Drive constructor fail, which keeps the root out of mDrives until a
      // later turn succeeds.
      throw new Exception("No licenseinfo found!");
    }
  }
  
  private void forAll(ITouchDrive touch_drive) {
    for(Enumeration en = mDrives.keys(); en.hasMoreElements(); ) {
      Object key = en.nextElement();
      Drive drive = (Drive)mDrives.get(key);
      touch_drive.touch(drive);
    }    
  }

  public DriveMonitor() {
    try {
      while(true) {
        int drives_touched = testDrivesOneTurn();
        if(drives_touched > 0) mHadOneDriveOnce = true;
        Thread.sleep(500);
      }      
    } catch (Exception e) {
      System.out.println("ERROR: "+e);
      return;
    }    
  }

  /**
   * Indexed by drive letter minus 'A'; it only feeds the added and removed messages.
   */
  boolean[] drives_exists = new boolean[256];
  
  // this function is called every 500ms 
  private int testDrivesOneTurn() { 
    int drive_count = 0;
    
    forAll(new ITouchDrive() {
      public void touch(Drive drive) { drive.mTouched = false; }
    });
    
    File[] roots = File.listRoots();
    for(int i=0; i<roots.length; i++) {
      File root = roots[i];
      try {
        String root_string = root.toString();

        // skip floppy
        if(root_string.toLowerCase().startsWith("a") || root_string.toLowerCase().startsWith("b")) continue;
        
        // E.g. a root of D:\ gives 3.
        int drive_nr = root_string.toUpperCase().charAt(0) - 'A';
        boolean drive_exists = root.exists();
              
        if(drives_exists[drive_nr] != drive_exists) {
          System.out.println((drive_exists ? "drive added" : "drive removed") + " " + root_string);
          drives_exists[drive_nr] = drive_exists;
        }
        
        
        // Only roots whose Drive construction succeeds are stored; an exception skips the touch
        // and the count for this root.
        if(!mDrives.containsKey(root_string)) {
          mDrives.put(root.toString(), new Drive(root));
          System.out.println(" added apemap drive "+root);
        }
                
        Drive drv = (Drive)mDrives.get(root.toString());        
        drv.touch();
        
        drive_count++;
      } catch(Exception e) {
      }
    }

    // Drives left untouched this turn, because the root vanished or lost navbr, are printed once
    // and removed; a returning drive is read again as a new one.
    forAll(new ITouchDrive() {
      public void touch(Drive drive) {        
        if(!drive.mTouched) {
          System.out.println("\n");
          System.out.println("----------------------------------------");
          System.out.println("      Drive   "+drive.mRoot);
          System.out.println("----------------------------------------");
          System.out.println("  LicenseNo.  "+drive.mLicenseNr);
          System.out.println("  RemoteKeyNr "+drive.mRemoteKeyNr);
          System.out.println("----------------------------------------");
          System.out.println("");
          mDrives.remove(drive.mRoot.toString());
        }
      }
    });
    
    // Counts roots that are registered and still have navbr; the constructor sets mHadOneDriveOnce
    // when this is positive.
    return drive_count;
  }  
  
}
