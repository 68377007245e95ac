/*
 * Collects rendered HTML in a buffer, and while mEnabled is false append discards its text, so a
 * filter can hide output for a while.
 */
package shared.onyx.tour;

public class StringRenderTarget
{

    public StringBuffer mCurrent = new StringBuffer();
    public boolean mEnabled = true;

    public StringRenderTarget append(String str)
    {
        if (mCurrent != null && mEnabled)
        {
            mCurrent.append(str);
        }
        return this;
    }

    public String toString()
    {
        return mCurrent.toString();
    }
}
