/*
 * Holds a datagram's address and a window into a byte array. setData keeps the caller's array
 * itself with its offset and length, so later changes to that array show through getData.
 * setLength changes only the length, and reset leaves every field as it is.
 */
package javax.microedition.io;

public class Datagram {
    private String mAddress;
    private byte[] mData;
    private int mOffset;
    private int mDataLength;
    
    public String getAddress() {
        return mAddress;
    }
    
    public byte[] getData() {
        return mData;
    }
    
    public int getLength() {
        return mDataLength;
    }
    
    public int getOffset() {
        return mOffset;
    }
    
    public void reset() {
    }
    
    public void setAddress(Datagram reference) {
        mAddress = reference.getAddress();
    }
    
    public void setAddress(String addr) {
        mAddress = addr;
    }
    
    public void setData(byte[] buffer, int offset, int len) {
        mData = buffer;
        mOffset = offset;
        mDataLength = len;
    }
    
    public void setLength(int len) {
        mDataLength = len;
    }
}
