/*
 * Parses a dBase attribute table from a byte buffer. The constructor reads the header and its
 * field descriptors once, and each later readNextRecord call takes the next active record from the
 * same reader, so records come out strictly in file order. Header owns the field descriptor array
 * and a name-to-index table, and every Record shares both to find values by name. Each
 * FieldDescriptorRecord turns the fixed-width bytes of its column into a trimmed String, or, for
 * numeric columns, into an Integer or a Double depending on its decimal count.
 */
package shared.onyx.map.overlay.importexport.shapefile;

import java.util.Hashtable;
import java.util.Vector;

import shared.onyx.io.ByteBufferReader;
import shared.onyx.io.IByteBuffer;
import shared.onyx.log.OnyxLogger;

public class DbasefileReader {

    /**
     * These codes describe how a value was stored, not the raw type byte from the file, so an 'F'
     * column is reported as FieldTypeDouble or FieldTypeInteger.
     */
    public static final char FieldTypeString = 'C';
    public static final char FieldTypeInteger = 'I';
    public static final char FieldTypeDouble = 'N';

    /**
     * Every Record made by this reader holds a reference to this same header, so the field
     * definitions and their read buffers are common to all records.
     */
    private Header mHeader = new Header();
    private ByteBufferReader mByteReader;

    /**
     * Constructor for DbasefileReader.
     *
     * @param byteBuffer
     *            Buffer to read from.
     */
    public DbasefileReader(IByteBuffer byteBuffer) throws Exception
    {
        mByteReader = new ByteBufferReader(byteBuffer);
        // The header must be consumed first so that the reader sits at the first record when
        // readNextRecord runs; a malformed header makes the constructor throw.
        mHeader.read(mByteReader);
    }

    /**
     * Reads the next record, returns null at end of file or on error.
     */
    public Record readNextRecord()
    {
        try {
            // A fresh Record is made on each call, so records returned earlier keep their values;
            // end of file and any parse failure both give null.
            Record rec = new Record(mHeader);
            rec.fill(mByteReader);
            return !rec.mIsEndOfFile ? rec : null;
        }
        catch (Exception e) {
            OnyxLogger.error("readNextRecord", e);
            return null;
        }
    }

    /**
     * Record.<br/>
     */
    public static class Record {

        /**
         * Compared against the first byte of each record in fill.
         */
        private static final byte StartRecordMarker = 0x20;
        private static final byte DeletedRecordMarker = 0x2A;
        private static final byte EndOfFileMarker = 0x1A;

        private Header mHeader;
        private Object[] mValues;

        /**
         * Set by fill when the end-of-file marker appears where a record should start;
         * readNextRecord then discards this record.
         */
        boolean mIsEndOfFile;


        Record(Header header)
        {
            mHeader = header;
            // One slot per field; the slots stay null until fill reads a record.
            mValues = new Object[mHeader.mFieldDefinitions.length];
        }

        public String getString(int fieldIdx)
        {
            // Text columns hold a String and numeric columns an Integer or Double, so numbers come
            // back re-formatted: "007" in a column with no decimals was parsed to 7 and returns
            // "7".
            return mValues[fieldIdx].toString();
        }

        public double getDouble(int fieldIdx)
        {
            // Only for numeric columns with a positive decimal count, whose values readNumeric
            // stores as Double; any other value fails the cast.
            return (Double) mValues[fieldIdx];
        }

        public int getInteger(int fieldIdx)
        {
            // Only for numeric columns with a decimal count of zero, whose values readNumeric
            // stores as Integer.
            return (Integer) mValues[fieldIdx];
        }

        public int getFieldCount()
        {
            return mHeader.mFieldDefinitions.length;
        }

        public String getFieldName(int fieldIdx)
        {
            return mHeader.mFieldDefinitions[fieldIdx].mFieldName;
        }

        /** @return FieldTypes - FieldTypeString|FieldTypeInteger|FieldTypeDouble */
        public char getFieldType(int fieldIdx)
        {
            FieldDescriptorRecord fieldDef = mHeader.mFieldDefinitions[fieldIdx];
            // Mirrors the choice in readNumeric: an 'N' column with 2 decimals holds Double values
            // and reports FieldTypeDouble, one with 0 decimals holds Integer and reports
            // FieldTypeInteger; every other type, including 'D' and 'L', is read as text.
            if (fieldDef.mFieldType == 'N' || fieldDef.mFieldType == 'F') {
                return fieldDef.mFieldDecimalCount > 0 ? FieldTypeDouble : FieldTypeInteger;
            }

            return FieldTypeString;
        }

        public String getAllFieldValues(String sep)
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0, limit = getFieldCount(); i < limit; ++i) {
                // Builds "NAME: value" pairs, each followed by sep including the last, e.g. "ID:
                // 4;TYPE: road;" for sep ";".
                sb.append(getFieldName(i)).append(": ").append(getString(i)).append(sep);
            }

            return sb.toString();
        }

        public int getFieldIndex(String fieldName)
        {
            // Names match exactly as trimmed from the descriptors; if two fields share a name, the
            // later index overwrote the earlier one in the table, so only the later one is found.
            Integer idxObj = (Integer) mHeader.mName2FieldDefinitionIdx.get(fieldName);
            return idxObj != null ? idxObj : -1;
        }

        public int getFieldIndexThrow(String fieldName) throws Exception
        {
            int idx = getFieldIndex(fieldName);
            if (idx < 0) {
                // The message lists every field name so that a mistyped name can be spotted.
                throw new Exception("Field not found \"" + fieldName + "\" available fields \""
                        + getAllFieldNames() + "\"");
            }

            return idx;
        }

        void fill(ByteBufferReader byteReader) throws Exception
        {
            byte startByte = byteReader.readByte();
            // A deleted record is skipped by reading all of its field values and throwing them
            // away; several deleted records in a row are all passed over before the next marker is
            // checked.
            while (startByte == DeletedRecordMarker) {
                for (int i = 0; i < mHeader.mFieldDefinitions.length; ++i) {
                    mHeader.mFieldDefinitions[i].readFieldValue(byteReader);
                }
                startByte = byteReader.readByte();
            }
            if (startByte == EndOfFileMarker) {
                mIsEndOfFile = true;
                return;
            }
            else if (startByte != StartRecordMarker) {
                // Any other byte means the reader is out of step with the record layout;
                // readNextRecord catches this and returns null.
                throw new RuntimeException("Start record byte not found 0x20, current: " + startByte);
            }

            for (int i = 0; i < mHeader.mFieldDefinitions.length; ++i) {
                // Values lie back to back in descriptor order, so they must be read in that order.
                mValues[i] = mHeader.mFieldDefinitions[i].readFieldValue(byteReader);
            }
        }

        private String getAllFieldNames()
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mHeader.mFieldDefinitions.length; ++i) {
                if (sb.length() != 0) {
                    sb.append(",");
                }
                sb.append(mHeader.mFieldDefinitions[i].mFieldName);
            }

            return sb.toString();
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mValues.length; ++i) {
                if (sb.length() != 0) {
                    sb.append(",");
                }
                sb.append(mValues[i]);
            }

            return sb.toString();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    /** Header - Struct definitions */
    static class Header {

        public byte mVersion;
        public byte[] mDate;
        public int mRecordCount;
        public short mHeaderLength;
        public short mRecordLength;
        public FieldDescriptorRecord[] mFieldDefinitions;
        public Hashtable mName2FieldDefinitionIdx = new Hashtable();

        public void read(ByteBufferReader byteReader) throws Exception
        {
            // The fixed part is 1 + 3 + 4 + 2 + 2 + 20 = 32 bytes before the field descriptors.
            mVersion = byteReader.readBytes(1)[0];
            mDate = byteReader.readBytes(3);
            mRecordCount = byteReader.readInt(false);
            mHeaderLength = byteReader.readShort(false);
            mRecordLength = byteReader.readShort(false);

            byteReader.skip(20L); // 20 reserved byte

            Vector fieldDescriptors = new Vector();
            // Descriptors are read until one starts with the terminator byte; each real descriptor
            // takes 32 bytes, the terminator only 1.
            for(;;) {
                FieldDescriptorRecord fieldRec = new FieldDescriptorRecord();
                fieldRec.read(byteReader);
                if (fieldRec.mIsTerminator) {
                    break;
                }
                else {
                    fieldDescriptors.addElement(fieldRec);
                }
            }

            mFieldDefinitions = new FieldDescriptorRecord[fieldDescriptors.size()];
            for (int i = 0; i < mFieldDefinitions.length; ++i) {
                mFieldDefinitions[i] = (FieldDescriptorRecord) fieldDescriptors.elementAt(i);
                // The index is boxed because Hashtable holds objects; getFieldIndex unboxes it.
                mName2FieldDefinitionIdx.put(mFieldDefinitions[i].mFieldName, new Integer(i));
            }

            // skip remaining bytes
            long reaminingBytes = mHeaderLength - byteReader.getPosition();
            // Realigns the reader with the first record: with three fields the position is 32 + 3
            // * 32 + 1 = 129, so a header length of 130 skips one byte; at or past the header
            // length nothing is skipped.
            if (reaminingBytes > 0) {
                System.out.println("WARNING: Need to skip byted \"" + reaminingBytes + "\"");
                byteReader.skip(reaminingBytes);
            }
        }

        public void show()
        {
            System.out.println("mVersion    : " + mVersion);
            System.out.println("mRecordCount: " + mRecordCount);
            System.out.println("mHeaderLength: " + mHeaderLength);
            System.out.println("mRecordLength: " + mRecordLength);

            for (int i = 0; i < mFieldDefinitions.length; ++i) {
                System.out.println("field " + mFieldDefinitions[i]);
            }
        }

    } // end of class Header

    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Struct definitions<br/>
     */
    static class FieldDescriptorRecord {

        /**
         * The first byte of a descriptor slot that ends the descriptor list.
         */
        private static final byte TerminatingByte = 0x0D;

        public String mFieldName;
        public char mFieldType;
        public int mFieldLength;
        public byte mFieldDecimalCount;
        public boolean mIsTerminator;
        /**
         * Scratch buffers for readString, sized to mFieldLength on first use and then reused for
         * every value of this column in every record.
         */
        public byte[] mByteData;
        public char[] mCharData;

        public void read(ByteBufferReader byteReader) throws Exception
        {
            byte[] fieldNameData = new byte[11];
            // Only one byte is read at first, so a terminator consumes a single byte and leaves
            // the reader on the record data.
            int read = byteReader.readBytes(fieldNameData, 0, 1);
            if (read != 1) {
                throw new RuntimeException("Failed reading 1st byte of FieldDescriptorRecord!");
            }
            if (fieldNameData[0] == TerminatingByte) {
                mIsTerminator = true;
                return;
            }

            read = byteReader.readBytes(fieldNameData, 1, fieldNameData.length - 1);
            if (read != fieldNameData.length - 1)  {
                throw new RuntimeException("Failed reading remaining byte of FieldDescriptorRecord"
                    + " read: " + read + " expected: " + (fieldNameData.length - 1));
            }
            // trim drops the padding of the 11-byte name, since String.trim removes spaces and
            // control characters including zero bytes.
            mFieldName = toString(fieldNameData, null).trim();
            mFieldType = (char)byteReader.readByte();
            byteReader.skip(4); // skip 4 placeholder byte
            // Read unsigned so that lengths above 127 stay positive, up to 255.
            mFieldLength = byteReader.readUnsignedByte();
            mFieldDecimalCount = byteReader.readByte();
            byteReader.skip(14); // skip to end marker
        }

        public void show()
        {
            System.out.println("mFieldName    : " + mFieldName);
            System.out.println("mFieldType: " + mFieldType);
            System.out.println("mFieldLength: " + mFieldLength);
            System.out.println("mFieldDecimalCount: " + mFieldDecimalCount);
        }

        Object readFieldValue(ByteBufferReader byteReader) throws Exception
        {
            // Dates ('D') and 'L' and 'M' values come back as trimmed text; any other type throws,
            // which aborts reading the whole record.
            switch(mFieldType) {
                case 'C':
                case 'L':
                case 'M':
                    return readString(byteReader);
                case 'D':
                    return readDate(byteReader);
                case 'N':
                case 'F':
                    return readNumeric(byteReader);
            }

            throw new RuntimeException("Unsupported FieldType \"" + mFieldType + "\"!");
        }

        private String readDate(ByteBufferReader byteReader) throws Exception
        {
            return readString(byteReader);
        }

        private Object readNumeric(ByteBufferReader byteReader)
        {
            String numericString = null;
            try {
                numericString = readString(byteReader);
                // The decimal count picks Integer or Double the same way getFieldType reports it.
                if (mFieldDecimalCount > 0) {
                    return Double.valueOf(numericString);
                }
                return Integer.valueOf(numericString);
            }
            catch (Exception e) {
                // Bad numeric text does not abort the record: a blank value trims to "", fails to
                // parse and becomes 0 or 0.0, and "1.5" in a column with no decimals also becomes
                // 0.
                System.out.println("WARNING: readNumeric(\"" + mFieldName + "\")"
                    + " val: \"" + numericString + "\" - " + e.getMessage());

                if (mFieldDecimalCount > 0) {
                    return 0.0;
                }
                return 0;
            }
        }

        private String readString(ByteBufferReader byteReader) throws Exception
        {
            if (mByteData == null) {
                mByteData = new byte[mFieldLength];
                mCharData = new char[mFieldLength];
            }

            int read = byteReader.readBytes(mByteData, 0, mByteData.length);
            // Fewer bytes than the field length means the buffer ended inside a record.
            if (read != mByteData.length) {
                throw new RuntimeException("readString(" + mFieldName + ") failed,"
                    + " read: " + read + " exp: " + mByteData.length);
            }

            // new String copies the chars, so the returned value stays valid after the buffer is
            // reused for the next record.
            return toString(mByteData, mCharData).trim();
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("Name: \"").append(mFieldName).append("\" ");
            sb.append(mFieldType).append(" ").append(mFieldLength).append(".").append(mFieldDecimalCount);

            return sb.toString();
        }

        private static String toString(byte[] asciiBytes, char[] chars)
        {
            // Name parsing passes null and gets a fresh array sized to the input.
            if (chars == null) {
                chars = new char[asciiBytes.length];
            }

            for (int i = 0; i < asciiBytes.length; ++i) {
                // One byte per char, read unsigned, so each byte maps to its ISO-8859-1 character.
                chars[i] = (char)(asciiBytes[i] & 0xFF);
            }

            return new String(chars);
        }

    } // end of class FieldDescriptorRecord
}
