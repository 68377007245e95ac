/*
 * Splits a custom-scheme URL into its protocol, its address without the query, and its query
 * parameters, and reads fileSize, filecount and https from those parameters. From these parts it
 * builds http or https URLs for one or more numbered parts, matching destination paths in a
 * folder, and marker file paths. The numbering is shared: part 1 keeps the plain name and parts 2
 * and up get "_n" before the extension, so getHttpUrls and getFileUrls line up index by index. A
 * callback can be attached and is run by notifyDownloadFinished.
 */
package shared.onyx.web;

import shared.onyx.io.FileIo;
import shared.onyx.util.IAction0;
import shared.onyx.util.ParameterHash;
import shared.onyx.util.StringHelper;
import shared.onyx.util.VectorNS;

public class ReceivedUrl
{
    /**
     * Same text as the path segment that createApemapLegacyUrl builds.
     */
    public static final String LEGACY_DOWNLOAD = "legacyDownload";

    private String url;
    private String protocol;
    private String urlNoParameters;
    private ParameterHash parameters;
    private int fileSize;
    private int fileCount;
    private boolean https;
    /**
     * Run by notifyDownloadFinished; while null, finishing a download triggers nothing.
     */
    private IAction0 urlProcessed;

    /**
     * Extension given to marker files by getMarkerFileUrl and toMarkerFileUrl.
     */
    private static final String UrlExt = ".amurl";

    public ReceivedUrl(String url)
    {
       this.url = url;
       // protocol and urlNoParameters are what StringHelper takes from the start of url up to ':'
       // and up to '?'.
       protocol = StringHelper.takeFromStart(url,":",false);
       urlNoParameters = StringHelper.takeFromStart(url,"?",false);
       String paramsStr= StringHelper.takeToEnd(url,"?",false);
       if (paramsStr!=null)
       {
           // '&' separators are rewritten to ';' before the query text is handed to ParameterHash.
           parameters = new ParameterHash(paramsStr.replace("&",";"));
       }
       else
       {
           parameters = new ParameterHash();
       }
       // Keys are looked up exactly as written: "fileSize", "filecount" and "https".
       fileSize = parameters.getInt("fileSize");
       fileCount = parameters.getInt("filecount");
       // Any filecount below 1 is raised to 1, so the default getHttpUrls and getFileUrls each
       // yield at least one entry.
       if (fileCount<1)
           fileCount=1;
        https = parameters.getBool("https");

    }

    public String getUrlNoProtocol()
    {
        //apemap://com/xy
        String ret = StringHelper.takeToEndFirst(url,":",false);
        if (ret.startsWith("//"))
            ret = ret.substring(2);
        if (ret.startsWith("/"))
            ret = ret.substring(1);

       return ret;
    }

    public String getUrlNoParameters() {
        return urlNoParameters;
    }

    public ParameterHash getParameters() {
        return parameters;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName()
    {
        return  FileIo.getFileFromPath(urlNoParameters);
    }

    public String getHttpUrl()
    {
        //yyproto://host.example - > http://host.example
        return toHttpUrl(urlNoParameters);
    }


    /**
     * Puts "_" and cnt between the name without its extension and the extension that FileIo
     * returns, then swaps the protocol as getHttpUrl does.
     */
    public String getHttpUrl(int cnt)
    {
        String ext = FileIo.getExt(urlNoParameters);
        String urlNoExt = FileIo.removeExt(urlNoParameters);

        return toHttpUrl(urlNoExt + "_" + cnt + ext );
    }

    public IAction0 getUrlProcessed() {
        return urlProcessed;
    }

    public void setUrlProcessed(IAction0 urlProcessed) {
        this.urlProcessed = urlProcessed;
    }

    /**
     * fileNr 1 (or less) keeps the plain file name, and 2 and above get the "_n" suffix, which
     * mirrors the part URLs.
     */
    private String getDstFileUrl(String folderUrl, int fileNr)
    {
        String fileName = FileIo.getFileFromPath(urlNoParameters);
        String ext = FileIo.getExt(fileName);
        String fileNameNoEx = FileIo.removeExt(fileName);
        if (fileNr<2)
            return FileIo.combinePath(folderUrl, fileName);
        else
            return FileIo.combinePath(folderUrl, fileNameNoEx + "_" + fileNr + ext );
    }

    public String[] getHttpUrls()
    {
        return getHttpUrls(getFileCount());
    }

    /**
     * A requestedFileCount of 0 or less falls back to the parsed fileCount; for 3 the list is the
     * plain URL, then _2 and _3.
     */
    public String[] getHttpUrls(int requestedFileCount)
    {
        int fileCount = requestedFileCount > 0 ? requestedFileCount : getFileCount();
        VectorNS<String> urls = new VectorNS<>();
        urls.add(getHttpUrl());
        for (int i=0; i<fileCount-1;i++)
        {
            urls.add(getHttpUrl(i+2));
        }

        return urls.toArray(new String[urls.size()]);
    }

    public String[] getFileUrls(String destFolder)
    {
        return getFileUrls(getFileCount(), destFolder);
    }

    /**
     * Counts from 1, so for 3 the paths are the plain name, then _2 and _3, each matching the same
     * index in getHttpUrls.
     */
    public String[] getFileUrls(int requestedFileCount, String destFolder)
    {
        int fileCount = requestedFileCount > 0 ? requestedFileCount : getFileCount();
        VectorNS<String> urls = new VectorNS<>();
        for (int i=0; i<fileCount;i++)
        {
            urls.add(getDstFileUrl(destFolder,i+1));
        }

        return urls.toArray(new String[urls.size()]);
    }

    /**
     * The marker path uses the file name without its extension plus UrlExt, placed in the given
     * folder.
     */
    public String getMarkerFileUrl(String folderUrl)
    {
        String fileName = FileIo.getFileFromPath(urlNoParameters);
        String fileNameNoEx = FileIo.removeExt(fileName);
        return FileIo.combinePath(folderUrl, fileNameNoEx + UrlExt );
    }

    /**
     * Removes an extension twice when the name ends in ".temp" and once otherwise, then appends
     * UrlExt.
     */
    public static String toMarkerFileUrl(String otherFile)
    {
        String file = otherFile;
        if (file.endsWith(".temp"))
        {
            file = FileIo.removeExt(file);
        }
        return FileIo.removeExt(file) + UrlExt;
    }


    public String getProtocol() {
        return protocol;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getFileCount() {
        return fileCount;
    }

    public boolean isHttps() {
        return https;
    }

    /**
     * The atlas name becomes the value of the name parameter, appended as given.
     */
    public static ReceivedUrl createApemapLegacyUrl (String altasName)
    {
        return new ReceivedUrl("apemap://legacyDownload?name=" + altasName);
    }

    /**
     * Does nothing when no callback has been set.
     */
    public void notifyDownloadFinished()
    {
        if (urlProcessed!=null)
            urlProcessed.apply();
    }

    private String toHttpUrl(String url)
    {
        String protocol = getProtocol();

        if (url.startsWith(protocol))
        {
            return (isHttps() ? "https" : "http") + url.substring(protocol.length());
        }
        return url;
    }

}
