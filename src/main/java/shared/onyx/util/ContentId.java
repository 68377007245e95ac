/*
 * Wraps a content identifier as raw bytes, built either directly or from a hex string through
 * StringHelper, and renders it back as hex in toString.
 */
package shared.onyx.util;

public class ContentId
{
    public byte[] mContentId;

    public ContentId(byte[] contentId)
    {
        mContentId = contentId;
    }

    public ContentId(String contentIdStr)
    {
        mContentId = StringHelper.hex2bytes(contentIdStr);
    }

    public boolean equalsContentIdString(String contentIdStr)
    {
        return equals(new ContentId(contentIdStr));
    }

    /**
     * Overloads rather than overrides Object.equals, so hash-based collections still compare
     * ContentIds by identity.
     */
    public boolean equals(ContentId contentId)
    {
        // lengths have to be equal
        return StringHelper.equals(contentId.mContentId, mContentId, contentId.mContentId.length);
    }

    @Override
    public String toString()
    {
        return StringHelper.bytes2hex(mContentId);
    }
}
