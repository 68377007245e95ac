/*
 * Declares an extension that lets a file connection set its last-modified time.
 */
package shared.onyx.microedition.io;

public interface IFileConnectionEx {
  void setLastModified(long newLastModified);
}
