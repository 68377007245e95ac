/*
 * Describes a download job that a caller starts, may cancel when supportsCancel allows it, and
 * observes through listeners it adds and removes.
 */
package shared.onyx.web;

public interface IDownloadable
{
    public String getUrl();
    public ReceivedUrl getReceivedUrl();
    public int getFilesizeInMb();
    public void start();
    public boolean supportsCancel();
    public void cancelDownload();
    public String getDownloadFilepath();
    public void addListener (IDownloadableListener downloadFinished);
    public void removeListener (IDownloadableListener downloadFinished);
    public Object getTag();
}
