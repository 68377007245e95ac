/*
 * Reads the geometry records of a shapefile one at a time, optionally pairing each shape with the
 * next row of a DbasefileReader. The constructor consumes the 100-byte file header. Each
 * readNextContent call reads a record header, picks the record class from its shape type, lets
 * that class read its geometry and then attaches the next attribute row, so both files must list
 * their records in the same order. Point coordinates pass through an optional ICoordinateConverter
 * as they are read, and any failure ends reading with a null result.
 */
package shared.onyx.map.overlay.importexport.shapefile;

import shared.onyx.io.ByteBufferReader;
import shared.onyx.io.IByteBuffer;
import shared.onyx.location.ICoordinateConverter;
import shared.onyx.log.OnyxLogger;

public class ShapefileReader {

    public Header mHeader = new Header();

    private ByteBufferReader mByteReader;
    private ICoordinateConverter mCoordinateConverter;
    private DbasefileReader mDbaseReader;


    /**
     * Constructor for ShapefileReader.
     *
     * @param byteBuffer
     *            Buffer to read from.
     */
    public ShapefileReader(IByteBuffer byteBuffer, IByteBuffer dBaseDataReader) throws Exception
    {
        mByteReader = new ByteBufferReader(byteBuffer);
        // The file header must be read before any record so that the reader sits at the first
        // record header.
        mHeader.read(mByteReader);

        // Without dBase data every record keeps null attributes, and getObjectId returns "-1".
        if (dBaseDataReader != null) {
            mDbaseReader = new DbasefileReader(dBaseDataReader);
        }
    }

    /**
     * Reads the next shape record, returns null at end of buffer or on error.
     */
    public AContentRecord readNextContent()
    {
        try {
            // A clean end of the buffer returns null before any record header is read.
            if (mByteReader.isEndOfBuffer()) {
                return null;
            }

            ContentRecordHeader contentRecordHeader = new ContentRecordHeader();
            contentRecordHeader.read(mByteReader);

            // An unknown shape type gives null here, so fill throws a NullPointerException that
            // the outer catch turns into a null result, which ends reading for callers that stop
            // at null.
            AContentRecord rec = createContentRecord(contentRecordHeader);
            rec.fill(mByteReader, mCoordinateConverter);

            if (mDbaseReader != null) {
                try {
                    // One attribute row is taken for every shape record, a NullShape included,
                    // which keeps rows aligned; at the end of the dBase data this sets null.
                    rec.mAttributes = mDbaseReader.readNextRecord();
                }
                catch (Exception e) {
                    System.out.println("WARNING: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            return rec;
        }
        catch (Exception e) {
            OnyxLogger.error("readNextRecord", e);
            return null;
        }
    }

    /**
     * Only points read after this call are converted, so set it before the first readNextContent.
     */
    public void setCoordinateConverter(ICoordinateConverter converter)
    {
        mCoordinateConverter = converter;
    }

    ////////////////////////////////////////////////////////////////////////////////

    private static void checkCounts(ContentRecordHeader header, int fixedBytes, int numParts, int numPoints)
            throws Exception
    {
        // Long arithmetic keeps large counts from corrupt data from overflowing; fixedBytes counts
        // the 4-byte shape type already read by ContentRecordHeader plus box and count fields. For
        // a polyline with 2 parts and 5 points, 44 + 8 + 80 = 132 bytes, rejected if
        // mContentLength is 120.
        long requiredBytes = fixedBytes + 4L * numParts + 16L * numPoints;
        // Runs before the arrays are allocated, so their sizes are bounded by the declared record
        // length.
        if (numParts < 0 || numPoints < 0 || requiredBytes > header.mContentLength) {
            throw new Exception("Invalid record " + header + ", parts: " + numParts + ", points: " + numPoints);
        }
    }

    private static AContentRecord createContentRecord(ContentRecordHeader contentRecordHeader)
    {
        switch (contentRecordHeader.mShapeType) {
        case NullShape.Type :
            return new NullShape(contentRecordHeader);
        case PointRecord.Type :
            return new PointRecord(contentRecordHeader);
        case PolyLineRecord.Type :
            return new PolyLineRecord(contentRecordHeader);
        case PolygonRecord.Type :
            return new PolygonRecord(contentRecordHeader);
        case MultiPointRecord.Type :
            return new MultiPointRecord(contentRecordHeader);
        }

        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////

    public abstract static class AContentRecord {

        public ContentRecordHeader mHeader;
        public DbasefileReader.Record mAttributes;

        protected AContentRecord(ContentRecordHeader contentRecordHeader)
        {
            mHeader = contentRecordHeader;
        }

        public abstract void fill(ByteBufferReader byteReader, ICoordinateConverter converter) throws Exception;

        public String getObjectId()
        {
            // The object id is the first attribute column as text, or "-1" when there are no
            // attributes.
            return mAttributes != null ? mAttributes.getString(0) : "-1";
        }

        public String getAllFieldValues(String sep)
        {
            return mAttributes != null ? mAttributes.getAllFieldValues(sep) : null;
        }

        public String getStringAttribute(String fieldName) throws Exception
        {
            // A missing field name throws; null is returned only when the record has no attributes
            // at all.
            return mAttributes != null ? mAttributes.getString(mAttributes.getFieldIndexThrow(fieldName)) : null;
        }

        public int getIntegerAttribute(String fieldName) throws Exception
        {
            // The field must be numeric with no decimals; the -1 returned without attributes looks
            // the same as a stored -1.
            return mAttributes != null ? mAttributes.getInteger(mAttributes.getFieldIndexThrow(fieldName)) : -1;
        }

        public double getDoubleAttribute(String fieldName) throws Exception
        {
            return mAttributes != null ? mAttributes.getDouble(mAttributes.getFieldIndexThrow(fieldName)) : -1;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    public static class NullShape extends AContentRecord {

        public static final int Type = 0;

        public NullShape(ContentRecordHeader contentRecordHeader)
        {
            super(contentRecordHeader);
        }

        /**
         * A null shape has no content after its shape type.
         */
        public void fill(ByteBufferReader byteReader, ICoordinateConverter converter)
        {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    public static class PointRecord extends AContentRecord {

        public static final int Type = 1;

        public Point mPoint = new Point();

        public PointRecord(ContentRecordHeader contentRecordHeader)
        {
            super(contentRecordHeader);
        }

        public void fill(ByteBufferReader byteReader, ICoordinateConverter converter) throws Exception
        {
            // A point record holds one 16-byte X,Y pair.
            mPoint.fill(byteReader, converter);
        }
    }

    public static class PolyLineRecord extends AContentRecord {

        public static final int Type = 3;

        public int[] mParts;
        public Point[] mPoints;

        public PolyLineRecord(ContentRecordHeader contentRecordHeader)
        {
            super(contentRecordHeader);
        }

        public void fill(ByteBufferReader byteReader, ICoordinateConverter converter) throws Exception
        {
            // skip box min,max double[4]
            byteReader.skip(32L);
            // The counts follow the 32-byte bounding box, which is skipped rather than stored; 4 +
            // 32 + 8 gives the 44 fixed bytes passed to checkCounts.
            int numParts = byteReader.readInt(false);
            int numPoints = byteReader.readInt(false);
            checkCounts(mHeader, 44, numParts, numPoints);

            mParts = new int[numParts];
            for (int i = 0; i < numParts; ++i) {
                // Each entry is the index in mPoints where that part starts.
                mParts[i] = byteReader.readInt(false);
            }
            mPoints = new Point[numPoints];
            for (int i = 0; i < numPoints; ++i) {
                mPoints[i] = new Point();
                mPoints[i].fill(byteReader, converter);
            }
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("(" + getObjectId() + ")PolyLineRecord,");
            for (int i = 0; i < mParts.length; ++i) {
                // A part runs from its start index to the next part's start, or to the end of
                // mPoints for the last part: parts {0, 3} with 5 points give "#0,3" and points 0
                // to 2, then "#3,2" and points 3 to 4.
                int partEndIdx = i < mParts.length-1 ? mParts[i+1]: mPoints.length;
                sb.append("#");
                sb.append(mParts[i]).append(",");
                sb.append(String.valueOf(partEndIdx - mParts[i]));

                for (int z = mParts[i]; z < partEndIdx; ++z) {
                    sb.append(mPoints[z].toString());
                }
            }

            return sb.toString();
        }
    }

    public static class PolygonRecord extends AContentRecord {

        public static final int Type = 5;

        public int[] mParts;
        public Point[] mPoints;

        public PolygonRecord(ContentRecordHeader contentRecordHeader)
        {
            super(contentRecordHeader);
        }

        public void fill(ByteBufferReader byteReader, ICoordinateConverter converter) throws Exception
        {
            // skip box min,max double[4]
            byteReader.skip(32L);
            int numParts = byteReader.readInt(false);
            int numPoints = byteReader.readInt(false);
            // Same layout and limits as PolyLineRecord: shape type, box and two counts make 44
            // fixed bytes.
            checkCounts(mHeader, 44, numParts, numPoints);

            mParts = new int[numParts];
            for (int i = 0; i < numParts; ++i) {
                mParts[i] = byteReader.readInt(false);
            }
            mPoints = new Point[numPoints];
            for (int i = 0; i < numPoints; ++i) {
                mPoints[i] = new Point();
                mPoints[i].fill(byteReader, converter);
            }
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("(" + getObjectId() + ")PolygonRecord,");
            for (int i = 0; i < mParts.length; ++i) {
                // Parts split the points the same way as in PolyLineRecord.toString.
                int partEndIdx = i < mParts.length-1 ? mParts[i+1]: mPoints.length;
                sb.append("#");
                sb.append(mParts[i]).append(",");
                sb.append(String.valueOf(partEndIdx - mParts[i]));

                for (int z = mParts[i]; z < partEndIdx; ++z) {
                    sb.append(mPoints[z].toString());
                }
            }

            return sb.toString();
        }
    }

    public static class MultiPointRecord extends AContentRecord {

        public static final int Type = 8;

        public Point[] mPoints;

        public MultiPointRecord(ContentRecordHeader contentRecordHeader)
        {
            super(contentRecordHeader);
        }

        public void fill(ByteBufferReader byteReader, ICoordinateConverter converter) throws Exception
        {
            // skip box min,max double[4]
            byteReader.skip(32L);
            int numPoints = byteReader.readInt(false);
            // 40 fixed bytes: shape type, box and one count; there is no part array.
            checkCounts(mHeader, 40, 0, numPoints);

            mPoints = new Point[numPoints];
            for (int i = 0; i < numPoints; ++i) {
                mPoints[i] = new Point();
                mPoints[i].fill(byteReader, converter);
            }
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("MultiPoint,");
            for (int i = 0; i < mPoints.length; ++i) {
                sb.append(mPoints[i].toString());
            }

            return sb.toString();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    public static class Point {

        public double mX;
        public double mY;

        void fill(ByteBufferReader byteReader, ICoordinateConverter converter) throws Exception
        {
            // X then Y, 16 bytes in all; a set converter replaces both, taking index 0 of its
            // result as X and index 1 as Y.
            mX = byteReader.readDouble(false);
            mY = byteReader.readDouble(false);
            if (converter != null) {
                double[] convertedValues = converter.convertCoordinate(mX, mY);
                mX = convertedValues[0];
                mY = convertedValues[1];
            }
        }

        public String toString()
        {
            return "(" + mX + ", " + mY + ")";
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    /** Header - Struct definitions */
    static class Header {

        public int mVersion;
        public int mFileLength;
        public int mShapeType;

        public double mMinX;
        public double mMinY;
        public double mMaxX;
        public double mMaxY;

        public void read(ByteBufferReader byteReader) throws Exception
        {
            // The file code is read and discarded, not checked.
            byteReader.readInt(true); // FileCode
            byteReader.skip(20L); // 20 unused byte
            // Stored in 16-bit words: 50 words gives 100 bytes, a file holding only this header.
            mFileLength = byteReader.readInt(true) * 2; // in byte
            mVersion = byteReader.readInt(false);
            mShapeType = byteReader.readInt(false);

            mMinX = byteReader.readDouble(false);
            mMinY = byteReader.readDouble(false);
            mMaxX = byteReader.readDouble(false);
            mMaxY = byteReader.readDouble(false);

            // The header comes to 4 + 20 + 4 + 4 + 4 + 32 + 32 = 100 bytes, so the reader now sits
            // at the first record header.
            byteReader.skip(32L); // skip Zmin, Zmax, Mmin, Mmax
        }

        public void show()
        {
            System.out.println("mVersion    : " + mVersion);
            System.out.println("mFileLength : " + mFileLength);
            System.out.println("mShapeType  : " + mShapeType);
            System.out.println("mMinX       : " + mMinX);
            System.out.println("mMinY       : " + mMinY);
            System.out.println("mMaxX       : " + mMaxX);
            System.out.println("mMaxY       : " + mMaxY);
        }

    } // end of class Header

    ////////////////////////////////////////////////////////////////////////////////

    /** Record header - Struct definitions */
    static class ContentRecordHeader {

        public int mRecordNumber;
        public int mContentLength;
        public int mShapeType;

        public void read(ByteBufferReader byteReader) throws Exception
        {
            // The record number is kept only for toString and show.
            mRecordNumber = byteReader.readInt(true);
            // A point record declares 10 words, 20 bytes: its 4-byte shape type plus one 16-byte
            // X,Y pair.
            mContentLength = byteReader.readInt(true) * 2; // in byte report is in words
            mShapeType = byteReader.readInt(false);
        }

        public void show()
        {
            System.out.println("mRecordNumber    : " + mRecordNumber);
            System.out.println("mContentLength   : " + mContentLength);
            System.out.println("mShapeType       : " + mShapeType);
        }

        public String toString()
        {
            return "Nr." + mRecordNumber + ", " + mContentLength + ", t: " + mShapeType;
        }
    }
}
