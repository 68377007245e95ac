/*
 * Helpers for slash-separated paths: split an id into a three-level folder path, take the last
 * segment or the parent of a path, create a directory with all its missing parents, and delete a
 * file or a whole tree. createDirectoryRecursive calls getDirectoryFromPath to climb toward the
 * root before it creates each level on the way back down.
 */
package onyx.tour;

import java.io.File;

//////////////////////////////////////////////////////////////////////
/// DirectoryHelper
//////////////////////////////////////////////////////////////////////
public class DirectoryHelper {
	/////////////////////////////////
	// getFolderName
	/////////////////////////////////
	public static String getFolderName(String id, int praefix_len, int suffix_len) throws Exception {
		StringBuffer sb = new StringBuffer();
		int len = id.length();
		// The +1 keeps the middle part at least one character long; e.g. id "ABCDEFG" with
		// praefix_len 2 and suffix_len 2 needs 5 characters and yields "AB/CDE/FG".
		int exp_len = praefix_len + suffix_len + 1;
		if (len < exp_len)
			throw new Exception("Invalid Id: " + id + " Len: " + len + " Min: " + exp_len);
		
		String part1 = id.substring(0, praefix_len);
		String part2 = id.substring(praefix_len, len - suffix_len);
		String part3 = id.substring(len - suffix_len, len);
		
		sb.append(part1);
		sb.append("/");
		sb.append(part2);
		sb.append("/");
		sb.append(part3);
		
		return sb.toString();
	}
	
	/////////////////////////////////
	// createDirectoryRecursive
	/////////////////////////////////
	public static void createDirectoryRecursive(String dir) {
		if (dir == null || dir.trim().length() == 0)
			return;
		File f = new File(dir);
		if (!f.exists()) {
			// Parents are made first; for "a/b/c" the calls reach "", which returns at once, and
			// then create a, a/b and a/b/c in that order.
			createDirectoryRecursive(getDirectoryFromPath(dir));
			boolean result = f.mkdir();
			if (!result) {
				throw new RuntimeException("Creating directory \"" + dir + "\" failed!, mkdir() returned false, typically this is an issue of missing filesystem rights, try chmod +w (e.g. Tomcat)");
			}
		}
	}
	
	/////////////////////////////////
	// getFileFromPath
	/////////////////////////////////
	public static String getFileFromPath(String path) {
		int pos = path.lastIndexOf('/');
		if (pos < 0)
			return path;
		// "a/b/c.png" gives "c.png"; a path ending in a slash gives an empty string.
		return path.substring(pos+1);
	}
	
	/////////////////////////////////
	// getDirectoryFromPath
	/////////////////////////////////
	public static String getDirectoryFromPath(String path) {
		int pos = path.lastIndexOf('/');
		// With no slash the parent is "", which is what stops the recursion in
		// createDirectoryRecursive.
		if (pos < 0)
			return "";
		return path.substring(0,pos);
	}
	
	/////////////////////////////////
	// deleteFileOrDirectory
	/////////////////////////////////
	public static void deleteFileOrDirectory(String dirOrFile) throws Exception {
		File f = new File(dirOrFile);
		if (f.isDirectory()) {
			String[] subs = f.list();
			for (int i=0; i<subs.length; i++) {
				// Children are removed before the directory itself, because File.delete removes a
				// directory only when it is empty.
				deleteFileOrDirectory(dirOrFile + "/" + subs[i]);
			}
			f.delete();
		} else {
			f.delete();
		}
	}
}
