/*
 * Turns a tour description file into one HTML string and optionally copies the images it refers
 * to. unpack resolves the description file, for a .pk path via the tour.trk inside it, then
 * parseTourFile reads it line by line, lets the ITourUnpackerFilter drop or rearrange lines, and
 * feeds the rest to an XmlLineParser whose callbacks re-emit each tag and text into a
 * StringRenderTarget. Every img src seen is recorded in mResources: with embed the image bytes are
 * inlined as a base64 data URI, without it extractResources afterwards copies each recorded file
 * into destDir. Paths starting with # come from the IExternalResourceProvider, all others from
 * FileDB.
 */
package shared.onyx.tour;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import shared.onyx.io.BufferedReader2;
import shared.onyx.io.FileDB;
import shared.onyx.io.FileIo;
import shared.onyx.track.Track;
import shared.onyx.track.TrackParameters;
import shared.onyx.track.TrackUtil;
import shared.onyx.util.IBase64Encoder;
import shared.onyx.util.StringHelper;

public class TourUnpacker
{

    /**
     * Every embedded image is labelled PNG, whatever its actual format.
     */
    private static final String HtmlEmbeddedImagePraefix = "data:image/png;base64,";

    private IExternalResourceProvider mExternalResourceProvider;
    /**
     * Maps each img src of the current unpack to its replacement, a data URI when embedding and
     * otherwise an empty string; the keys drive extractResources.
     */
    private Hashtable mResources = new Hashtable();
    /**
     * Needed only when embedding: file2base64 throws without it, onStartTag swallows that, and the
     * img is left with an empty src.
     */
    private IBase64Encoder mBase64Encoder;
    private ITourUnpackerFilter mFilter;

    /**
     * Konstruktor
     *
     * @param prov provider für externe Ressourcen
     */
    public TourUnpacker(IExternalResourceProvider prov, ITourUnpackerFilter filter)
    {
        mExternalResourceProvider = prov;

        mFilter = filter;
        // mFilter is set only here, so after construction it is never null.
        if (mFilter == null)
        {
            mFilter = new TourDescriptionModifierIPhone();
        }
    }

    public void setBase64Encoder(IBase64Encoder base64)
    {
        mBase64Encoder = base64;
    }

    /**
     * Entpackt eine .trk/.pk-Datei
     *
     * @param tour_file_name Name der .trk/pk- Dateien oder das Verzeichnis, in dem diese liegen.
     * @param destDir        Ziel-Directory.
     * @return erzeugtes HTML der Tourbeschreibung.
     * @throws Exception bei Fehlern beim Lesen/Entpacken
     */
    public String unpack(String tour_file_name, String destDir, boolean embed) throws Exception
    {
        String ret = null;

        mResources.clear();

        String document_url = tour_file_name;
        // For a .pk path the description file is found through the Track read from its tour.trk,
        // not by name.
        if (tour_file_name.endsWith(".pk"))
        {
            String fn = tour_file_name + "/tour.trk";

            // .trk-Datei lesen
            InputStream is = file2stream(fn, fn);
            if (is != null)
            {
                // Tour-Namen ermitteln:
                Track track = new Track(new TrackParameters(), is);
                is.close();
                is = null;

                track.setName(fn);

                document_url = TrackUtil.getFullPathDocumentUrl(track);
            }
        }

        // document_url must contain a '/', or substring throws; basedir is everything before the
        // last one, e.g. tours/x/desc.html gives tours/x. Relative img and link paths are resolved
        // against it.
        String basedir = document_url.substring(0, document_url.lastIndexOf('/'));

        // liest tour.pk
        InputStream is_tour = file2stream(document_url, document_url);
        if (is_tour != null)
        {
            try
            {
                ret = parseTourFile(basedir, is_tour, destDir, embed);
            }
            finally
            {
                is_tour.close();
            }

            // Runs only after parsing, because parsing is what fills mResources.
            if (!embed)
            {
                extractResources(basedir, destDir);
            }

        }
        else
        {
            throw new Exception("Tour file not found \"" + document_url + "\"!");
        }
        return ret;
    }

    /**
     * Übersetzt die Pseudo-Tags cr und sep in br
     */
    private String translateTagName(String tagname, Hashtable tag)
    {
        if (tagname.equals("cr"))
        {
            return "br";
        }
        else if (tagname.equals("sep"))
        {
            // End tags pass null, so only the name changes; a sep start tag loses all its
            // attributes.
            if (tag != null)
            {
                tag.clear();
            }
            return "br";
        }
        return tagname;
    }

    /**
     * tourFile wird geparst und als HTML ausgegeben; Bilder werden dabei eingebettet oder vorgemerkt
     */
    private String parseTourFile(String baseDir, InputStream is_tour_pk, String destDir, final boolean embed) throws Exception
    {
        // Shared by the parser callbacks and the filter, so filter output and re-emitted tags
        // interleave in call order.
        final StringRenderTarget sb = new StringRenderTarget();
        XmlLineParser saxParser = new XmlLineParser()
        {

            protected void onStartTag(String tagname, Hashtable tag) throws Exception
            {
                if (mFilter != null)
                {
                    // A false return skips the tag entirely: no resource recording, no output and
                    // no filterStartTagAfter.
                    if (!mFilter.filterStartTagBefore(tagname, tag, sb))
                    {
                        return;
                    }
                }

                if (tagname.equals("img"))
                {
                    String src = (String) tag.get("src");
                    // Each distinct src is resolved once per unpack; later occurrences reuse the
                    // stored value.
                    if (!mResources.containsKey(src))
                    {
                        String srcNew = "";
                        if (embed)
                        {
                            // Images inline

                            String realtiveUrl = src;
                            String absoluteUrl = StringHelper.ensureSlashAtTheEnd(baseDir) + realtiveUrl;
                            // Any read or encoding failure is swallowed, so the img keeps an empty
                            // src instead of aborting the unpack.
                            try
                            {
                                String base64data = file2base64(realtiveUrl, absoluteUrl);
                                if (base64data != null)
                                {
                                    srcNew = HtmlEmbeddedImagePraefix + base64data;
                                }
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                        // Without embed the value stays empty and only the key matters, for
                        // extractResources.
                        mResources.put(src, srcNew);
                    }

                    if (embed)
                    {
                        // Images inline
                        String srcNew = (String) mResources.get(src);
                        tag.put("src", srcNew);
                    }

                    // Compared with the original src, captured before the replacement; the br is
                    // written ahead of this image's tag.
                    if (src.equals("#profil"))
                    {
                        sb.append("<br>");
                    }

                }
                else if (tagname.equals("a"))
                {
                    String href = (String) tag.get("href");

                    if (href != null && href.length() > 0)
                    {
                        // Root-relative hrefs are prefixed with baseDir and lose their leading
                        // slash.
                        if (href.startsWith("/"))
                        {
                            try
                            {
                                href = StringHelper.ensureSlashAtTheEnd(baseDir) + href.substring(1);
                                tag.put("href", href);
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    }
                }

                // Translation comes after the filter and resource steps, which therefore see cr
                // and sep under their own names.
                tagname = translateTagName(tagname, tag);

                // Attributes come out in Hashtable order, not source order; a self-closing source
                // tag is written open here and gets its end tag separately from onEndTag.
                Enumeration keys = tag.keys();
                sb.append("<").append(tagname);
                while (keys.hasMoreElements())
                {
                    String name = (String) keys.nextElement();
                    String value = (String) tag.get(name);
                    sb.append(" ").append(name).append("=").append("\"").append(value).append("\"");
                }
                sb.append(">");

                if (mFilter != null)
                {
                    // Receives the translated name and the attributes as rewritten above.
                    mFilter.filterStartTagAfter(tagname, tag, sb);
                }
            }

            protected void onEndTag(String tagname) throws Exception
            {
                if (mFilter != null)
                {
                    if (!mFilter.filterEndTag(tagname, sb))
                    {
                        return;
                    }
                }

                tagname = translateTagName(tagname, null);
                sb.append("</").append(tagname).append(">");
            }

            protected void onTextFound(String txt) throws Exception
            {
                if (mFilter != null)
                {
                    if (!mFilter.filterTextFound(txt, sb))
                    {
                        return;
                    }
                }

                // Pipes are removed from emitted text, e.g. Höhen|meter becomes Höhenmeter.
                sb.append(StringHelper.replaceCharWithString(txt, '|', ""));
            }
        };

        // The filter may write its own header; a false return adds this class's minimal one after
        // it.
        if (mFilter == null || !mFilter.beginDocument(saxParser, sb))
        {
            sb.append(HtmlHeader);
        }

        // Each line is parsed on its own and the parser keeps no state between calls, so a tag
        // split over two lines ends up as text.
        BufferedReader2 rd = new BufferedReader2(new InputStreamReader(is_tour_pk));

        while (true)
        {
            String line = rd.readLine();

            if (line == null)
            {
                break;
            }

            if (mFilter != null)
            {
                // A false return skips both parsing and the newline for this line.
                if (!mFilter.filterLine(line, saxParser, sb))
                {
                    continue;
                }
            }

            saxParser.load(line);
            // Keeps the output's line structure, since the parser itself drops line breaks.
            sb.append("\n");
        }

        if (mFilter == null || !mFilter.endDocument(saxParser, sb))
        {
            sb.append(HtmlFooter);
        }

        return sb.toString();
    }

    private void extractResources(String baseDir, String destDir) throws Exception
    {
        Enumeration resourcekeys = mResources.keys();
        while (resourcekeys.hasMoreElements())
        {
            String realtiveUrl = (String) resourcekeys.nextElement();
            String fullUrl = StringHelper.ensureSlashAtTheEnd(baseDir) + realtiveUrl;

            extractResource(realtiveUrl, fullUrl, destDir);
        }
    }

    private void extractResource(String resourceLocalPath, String resourceAbsolutePath, String destDir) throws Exception
    {
        // Paths whose .. segments climb above their start are skipped without error.
        if (!staysInsideBaseDir(resourceLocalPath))
        {
            return;
        }

        // A # resource without a provider yields null and is skipped.
        final byte[] fullDataArray = file2data(resourceLocalPath, resourceAbsolutePath);

        if (fullDataArray == null)
        {
            return;
        }

        // The target mirrors the relative src under destDir; the anonymous FileIo writes the whole
        // buffer in its process callback, run by fileio.process().
        FileIo fileio = new FileIo(StringHelper.ensureSlashAtTheEnd(destDir) + resourceLocalPath, FileIo.MODE_WRITE)
        {

            protected void process(InputStream istr, OutputStream ostream, Object context) throws Exception
            {
                ostream.write(fullDataArray, 0, fullDataArray.length);
            }
        };
        fileio.process();
    }

    /**
     * Prüft, ob ein relativer Pfad innerhalb seines Basisverzeichnisses bleibt
     */
    private static boolean staysInsideBaseDir(String relativePath)
    {
        // Walks segments split at / or \, tracking depth: a name adds one, .. subtracts one, empty
        // and . segments count nothing. Example: img/../a.png goes 1, 0, 1 and passes; a/../../b
        // goes 1, 0, -1 and fails.
        int depth = 0;
        int start = 0;
        int len = relativePath.length();
        // i == len acts as a final separator so the last segment is checked too.
        for (int i = 0; i <= len; i++)
        {
            if (i == len || relativePath.charAt(i) == '/' || relativePath.charAt(i) == '\\')
            {
                String part = relativePath.substring(start, i);
                if (part.equals(".."))
                {
                    if (--depth < 0)
                    {
                        return false;
                    }
                }
                else if (part.length() > 0 && !part.equals("."))
                {
                    ++depth;
                }
                start = i + 1;
            }
        }
        return true;
    }

    private String file2base64(String resourceLocalPath, String resourceAbsolutePath) throws Exception
    {
        byte[] data = file2data(resourceLocalPath, resourceAbsolutePath);
        if (data == null)
        {
            return null;
        }
        // Checked after reading, so a # resource without a provider returns null before the
        // encoder is needed.
        if (mBase64Encoder == null)
        {
            throw new Exception("Kein base64 encoder gesetzt!");
        }
        return mBase64Encoder.convertToBase64String(data);
    }

    private InputStream file2stream(String resourceLocalPath, String resourceAbsolutePath) throws Exception
    {
        byte[] data = file2data(resourceLocalPath, resourceAbsolutePath);
        return new ByteArrayInputStream(data);
    }

    private byte[] file2data(String resourceLocalPath, String resourceAbsolutePath) throws Exception
    {
        InputStream istream = null;

        ByteArrayOutputStream fullData = new ByteArrayOutputStream();

        try
        {
            // # paths go to the external provider with the local path; others are read through
            // FileDB with the absolute path.
            if (resourceLocalPath.startsWith("#"))
            {
                if (mExternalResourceProvider == null)
                {
                    return null;
                }
                istream = mExternalResourceProvider.getExternalResourceAsStream(resourceLocalPath);
            }
            else
            {
                istream = FileDB.getFile(resourceAbsolutePath, null, 10);
            }

            if (istream == null)
            {
                // An unopenable resource throws; for images while embedding, onStartTag catches
                // it.
                throw new Exception("could not open resource \"" + resourceAbsolutePath + "\"!");
            }

            while (true)
            {
                // mBuffer is one instance field reused by every read, so a TourUnpacker must not
                // read on two threads at once. A read of zero bytes also ends the loop.
                int data_len = istream.read(mBuffer);
                if (data_len <= 0)
                {
                    break;
                }

                fullData.write(mBuffer, 0, data_len);

            }

        }
        finally
        {
            // Close failures are ignored so they cannot replace the result or an earlier
            // exception.
            try
            {
                if (istream != null)
                {
                    istream.close();
                }
            }
            catch (Exception ex)
            {
            }
        }
        return fullData.toByteArray();
    }

    private byte[] mBuffer = new byte[2048];

    /**
     * Minimal wrapper added when the filter's beginDocument or endDocument returns false; the
     * default filter returns false, so its styled head precedes this one.
     */
    String HtmlHeader = "<html><header></header><body>";
    String HtmlFooter = "</body></html>";
}
