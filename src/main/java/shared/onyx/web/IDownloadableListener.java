/*
 * Receives callbacks from a download for progress, received header metadata, finish, error and
 * cancel; every callback except the header one names its download.
 */
package shared.onyx.web;

import shared.onyx.io.IHeaderMetaInfo;

public interface IDownloadableListener
{
    public void onDownloadProgress(int downloadProgress, IDownloadable download);
    public void onDownloadHeaderReceived(IHeaderMetaInfo metaInfo);

    public void onDownloadFinished(IDownloadable download);
    public void onError(String errorMsg, IDownloadable download);
    public void onCancel(IDownloadable download);
}
