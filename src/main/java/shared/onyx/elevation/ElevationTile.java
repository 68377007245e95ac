/*
 * Holds a tile's grid column, row, storage path and raw byte data; equality and hashing depend
 * only on the path.
 */
package shared.onyx.elevation;

public class ElevationTile
{
	public int mCol;
	public int mRow;
	public int mLevel;
	public String mPath;
	public byte[] mElevationData;
	
	public ElevationTile(int col, int row, String path)
	{
		mCol = col;
		mRow = row;
		mPath = path;
	}
	
	/**
	 * Two tiles with equal paths are equal even when their col, row or data differ.
	 */
	@Override public int hashCode() {return mPath.hashCode();}
	
	@Override public boolean equals(Object other)
	{
		if (other instanceof ElevationTile)
		{
			return mPath.equals(((ElevationTile)other).mPath);
		}
		return false;
	}
	
    @Override public String toString()
    {
    	return "#ElevationTile " + mPath + " " + mElevationData;
    }
}
