/*
 * Converts a folder of map tiles into a destination tree and writes new manifest files for it. The
 * source is laid out as zoom-level folders holding x folders of y-named images. In the default low
 * format each 2x2 block of source tiles is stitched into one tile at half the coordinates, and the
 * zoom number drops by one; with the high format flag tiles are copied one to one. start picks the
 * layout, processZoomLevel handles each level in a counting pass and then a writing pass on four
 * threads, and the box mBox gathered from written tiles goes into the atlas manifest.
 */
package onyx.cli.actions.map;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageOutputStream;

import onyx.image.ImageHelper;
import onyx.io.pk.IFilePatcher;
import onyx.io.pk.MapManifestTemplate;
import onyx.location.BoundingBoxWorld;
import onyx.map.CompressionLevels;
import onyx.util.StdoutProgressDisplay;

import shared.onyx.util.MyHashtable;
import shared.onyx.util.MyHashtableKeepOrder;

public class OpenMapConcatenator
{
    private static final String AtlasFileName = "atlas.mf";
    private static final String MapFileName = "map.mf";
    private static final String PropFileName = "properties.mf";

    private static final String TiledColumns = "TiledColumns";
    private static final String TiledRows = "TiledRows";
    private static final String TiledWidth = "TiledWidth";
    private static final String TiledHeight = "TiledHeight";

    private File srcFolder;
    private File dstFolder;
    private boolean forceJpg;
    private boolean inputHighFormat;
    /**
     * Grows with the path of every tile scheduled for writing, across all zoom levels, and is
     * handed to the atlas manifest at the end.
     */
    private onyx.location.BoundingBoxWorld mBox = new onyx.location.BoundingBoxWorld();
    /**
     * Set only from the atlas BoundingBox property; when present, tiles whose path it does not
     * contain are skipped.
     */
    private BoundingBoxWorld mBoxSource;
    private CompressionLevels compressionLevels;
    private IFilePatcher imagePatcher;
    private StdoutProgressDisplay stdoutProgressDisplay = new StdoutProgressDisplay();
    /**
     * Starts at -1 so the first computed percentage, even 0, is reported.
     */
    private int lastReportedProgress = -1;
    /**
     * Shared by the worker threads; reset at the start of each pass and increased only inside the
     * synchronized requestDisplayProgress.
     */
    private int filesProcessed;
    /**
     * Canonical destination paths already claimed in the current pass; a fresh set is created per
     * pass and guarded by locking on itself.
     */
    private Set<String> dstFilesProcessed;

    /**
     * Claims a destination tile atomically, so that of the up to four source tiles mapping to the
     * same destination only the first schedules work. Canonical paths make different spellings of
     * one file count as one.
     */
    private boolean addIfNew(File dstFile) throws Exception {
        synchronized (dstFilesProcessed) {
            String fullPath = dstFile.getCanonicalPath();
            if (dstFilesProcessed.contains(fullPath)) {
                return false;
            }
            dstFilesProcessed.add(fullPath);
            return true;
        }
    }


    /**
     * With no destination given, a sibling folder named after the source plus _dest is used, e.g.
     * /maps/alps gives /maps/alps_dest.
     */
    public OpenMapConcatenator(File srcFolder, File dstFolder)
    {
        this.srcFolder = srcFolder;

        if (dstFolder == null ) {
            this.dstFolder = new File(srcFolder.getParentFile(), srcFolder.getName() + "_dest");
        }
        else {
            this.dstFolder = dstFolder;
        }
    }


    public OpenMapConcatenator setImagePatcher(IFilePatcher imagePatcher) {
        this.imagePatcher = imagePatcher;
        return this;
    }

    /**
     * Chooses the layout from the files present: an atlas manifest selects the atlas conversion, a
     * properties manifest alone selects the overlay conversion, and with neither the atlas
     * conversion runs with default properties.
     */
    public void start() throws Exception
    {
        File atlasFile = new File(srcFolder, AtlasFileName);
        File propertiesFile = new File(srcFolder, PropFileName);

        if (atlasFile.exists()) {
            startOsmAtlas();
        }
        else if (propertiesFile.exists()) {
            startOverlay();
        }
        else {
            System.out.println("No known file in source rolder defaulting to startOsmAtlas");
            startOsmAtlas();
        }
    }


    public OpenMapConcatenator setForceJpg(boolean forceJpg) {
        this.forceJpg = forceJpg;
        return this;
    }

    public void setHighFormat(boolean highFormat) {
        this.inputHighFormat = highFormat;
    }

    /**
     * Synchronized because progress arrives from worker threads.
     */
    protected synchronized void onProgress(int progressPercent) {
        stdoutProgressDisplay.showProgress(progressPercent);
    }

    protected void onNewZoomLevel(String info) {
        System.out.println(info);
    }

    /**
     * Overlay layout: the properties manifest is copied with its tilesize doubled (256 when
     * absent, so 512), and each subfolder is processed as one zoom level without explicit JPEG
     * quality.
     */
    private void startOverlay() throws Exception
    {
        makeDirs(dstFolder);
        copyMfFile(new File(srcFolder, PropFileName), new File(dstFolder, PropFileName), props -> {
            props.put("tilesize", "" + props.getInt("tilesize", 256) * 2);
        });

        File[] subs = srcFolder.listFiles();
        Objects.requireNonNull(subs, "subs must not be null!");

        for (File cur : subs) {

            if (cur.isDirectory()) {
                File curDest = new File(dstFolder, cur.getName());
                makeDirs(curDest);
                processZoomLevel(cur, curDest, 0.0f);
            }
        }
    }

    /**
     * Atlas layout with per-map manifests: each manifest is copied with column and row counts
     * halved and tile width and height doubled, e.g. 8 columns of 256 become 4 of 512. The map
     * folder's single subfolder is then processed as the zoom level.
     */
    private void startAtlas() throws Exception
    {
        makeDirs(dstFolder);
        copyMfFile(new File(srcFolder, AtlasFileName), new File(dstFolder, AtlasFileName), null);

        File[] subs = srcFolder.listFiles();
        Objects.requireNonNull(subs, "subs must not be null!");

        for (File cur : subs) {

            if (cur.isDirectory()) {
                File curDest = new File(dstFolder, cur.getName());
                makeDirs(curDest);

                File destMapMf = new File(curDest, MapFileName);
                File curMapMf = new File(cur, MapFileName);

                copyMfFile(curMapMf, destMapMf, props -> {

                    props.put(TiledColumns, ""+props.getInt(TiledColumns) / 2);
                    props.put(TiledRows, ""+props.getInt(TiledRows) / 2);
                    props.put(TiledWidth, ""+props.getInt(TiledWidth)*2);
                    props.put(TiledHeight, ""+props.getInt(TiledHeight)*2);
                });


                File curSub = getOneSubFolder(cur);

                if ( curSub != null ) {
                    File curDestSub = new File(curDest, curSub.getName());
                    processZoomLevel(curSub, curDestSub, 0.0f);
                }
            }

        }


    }

    /**
     * Each directory under the source is one zoom level. It holds the x folders directly or, in
     * the nested layout, a single numbered subfolder that holds them. For each level the tiles are
     * written, then a map manifest, and finally one atlas manifest listing every level.
     */
    private void startOsmAtlas() throws Exception
    {
        makeDirs(dstFolder);

        File[] subs = srcFolder.listFiles();
        Objects.requireNonNull(subs, "Subs must not be null!");

        List<MapManifestTemplate.NameAndZoom> zoomLevelNames = new ArrayList<>();
        MyHashtable atlasProperties = getAtlasProperties(srcFolder);

        String mapName = atlasProperties.getString("MapName");
        // Makes the name end in an underscore, e.g. Alps becomes Alps_, so it can prefix level
        // folder names.
        mapName = mapName.endsWith("_") ? mapName : mapName+"_";

        String boundingBox = atlasProperties.getString("BoundingBox");

        // filter out
        if ( boundingBox != null && boundingBox.length() > 0 ) {
            // The box restricts which tiles are converted; it is taken out of the properties
            // handed to the atlas manifest, which receives mBox instead.
            mBoxSource = new BoundingBoxWorld(boundingBox);
            atlasProperties.remove("BoundingBox");
            System.out.println("BBOX = " + mBoxSource);
        }

        // Decided once from the first directory and then applied to every directory, so all levels
        // are read with the first one's layout.
        Boolean subFolder = null;

        for (File cur : subs) {

            if (cur.isDirectory()) {

                if ( subFolder == null ) {
                    subFolder = hasApemapSubFolder(cur);
                }

                // A null means the nested folder was missing, and the level is skipped.
                File curSub = subFolder ? getOneSubFolder(cur) : cur;
                if ( curSub == null ) continue;
                // Level folders not already containing the map name get it as a prefix, e.g. 14
                // becomes Alps_14.
                String name = cur.getName().contains(mapName) ? cur.getName() : mapName + cur.getName();
                String curDest = new File(dstFolder, name).getCanonicalPath();

                String levelStr = curSub.getName();
                // In the low format each output level is one below its source, since two source
                // tiles per axis become one; e.g. folder 14 gives level 13.
                int level = inputHighFormat ? Integer.parseInt(levelStr) : Integer.parseInt(levelStr) - 1;


                File curDestSub = new File(curDest, curSub.getName());
                String path = curDestSub.getCanonicalPath();

                if (!inputHighFormat) {
                    // The greedy (.*) makes each replacement hit the last remaining occurrence of
                    // the level number. Two passes therefore rename both the subfolder and the map
                    // folder, e.g. .../Alps_14/14 becomes .../Alps_13/13.
                    path = path.replaceFirst("(?s)(.*)" + levelStr, "$1" + level);
                    path = path.replaceFirst("(?s)(.*)" + levelStr, "$1" + level);
                }

                curDestSub = new File(path);

                processZoomLevel(curSub, curDestSub, getCompression(level));

                String[] dirs = cur.list();
                // A level folder with no entries is marked virtual in its manifest.
                boolean virtual = dirs == null || dirs.length == 0;

                File destMapMf = new File(curDestSub.getParentFile(), MapFileName);
                new File(cur.getCanonicalPath().replaceAll(levelStr, "" + level), MapFileName);

                zoomLevelNames.add(MapManifestTemplate.writeOsmMf(destMapMf, mapName, level, true, virtual));
            }
        }

        // Runs after all levels, since mBox is complete only once every tile has been scheduled.
        MapManifestTemplate.writeOsmAtlas(new File(dstFolder, AtlasFileName), zoomLevelNames, mBox, atlasProperties);

    }

    /**
     * Reads a manifest, lets the optional modifier change its properties in place, and writes the
     * result to dst.
     */
    private void copyMfFile(File src, File dst, IPropertyModifier modifier) throws Exception {
        MyHashtable props = MapManifestTemplate.loadProps(src);

        if ( modifier != null ) {
            modifier.modifyProperties(props);
        }

        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(dst));
        props.save(writer);
        writer.close();
    }

    /**
     * Returns the only directory inside dir, ignoring plain files. Throws if there are several,
     * and returns null after printing a note if there are none.
     */
    private static File getOneSubFolder(File dir) throws Exception {
        File[] entries = dir.listFiles();
        Objects.requireNonNull(entries, "entries must not be null!");

        File ret = null;

        for(File cur:entries) {
            if (cur.isDirectory()) {
                if ( ret != null ) {
                    throw new Exception("Contains more than one folder! \"" + dir.getCanonicalPath() + "\"!");
                }
                ret = cur;
            }
        }

        if ( ret == null ) {
            System.out.println("Does not contain a subfolder \"" + dir.getCanonicalPath() + "\"!");
        }

        return ret;
    }

    /**
     * Detects the nested layout: dir holds one numeric subfolder whose number appears in dir's own
     * name, e.g. Alps_14 containing 14. Any exception counts as false: several folders, none (the
     * null subfolder throws) or a non-numeric name.
     */
    private static boolean hasApemapSubFolder(File dir) {

        try {
            File subFolder = getOneSubFolder(dir);
            int subfolderZoom = Integer.parseInt(subFolder.getName());
            return dir.getName().contains(String.valueOf(subfolderZoom));
        }
        catch(Exception ex) {
            return false;
        }
    }

    public void setCompressionLevels(CompressionLevels compressionLevels) {
        this.compressionLevels = compressionLevels;
    }

    /**
     * Runs a counting pass first, so the writing pass can report progress as a share of the real
     * tile total; both passes apply the same filters.
     */
    private int processZoomLevel(File baseFolder, File dstFolder, float compress) throws Exception {
        int maxTiles = processZoomLevel(baseFolder, dstFolder, true, 0, compress);
        processZoomLevel(baseFolder, dstFolder, false, maxTiles, compress);
        return maxTiles;
    }

    /**
     * Walks the x folders and their y files and schedules one task per distinct destination tile,
     * returning how many were scheduled. A simulate pass submits nothing and only counts, though
     * destination x folders are still created.
     */
    private int processZoomLevel(File baseFolder, File dstFolder, boolean simulate, int maxTiles, float compression) throws Exception {

        makeDirs(dstFolder);

        int cnt = 0;

        JPEGImageWriteParam writeParam = null;
        filesProcessed = 0;
        ExecutorService executor = simulate ? null : Executors.newFixedThreadPool(4);
        dstFilesProcessed = new HashSet<>();

        // Explicit JPEG quality applies only to values above 0.25 and up to 1.0, e.g. 0.8. Zero,
        // returned when no setting exists, and smaller values leave the writer's default.
        if ( compression > 0.25f && compression <= 1.0f ) {
            writeParam = new JPEGImageWriteParam(null);
            writeParam.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
            writeParam.setCompressionQuality(compression);
        }

        // Effectively final copies, for use inside the worker lambda.
        JPEGImageWriteParam jpegParams = writeParam;
        final boolean forceJpg = this.forceJpg;


        onNewZoomLevel((simulate ? "Loading " : "Process ") + baseFolder + " => " + dstFolder + (compression > 0.25f ? " compression => " + compression : ""));

        File[] folders = baseFolder.listFiles();
        Objects.requireNonNull(folders, "folders must not be null!");

        for( File xFolder : folders) {

            if ( !xFolder.isDirectory() ) continue;

            int x = Integer.parseInt(xFolder.getName());


            File[] yFiles = xFolder.listFiles();
            Objects.requireNonNull(yFiles, "yFiles must not be null!");

            for(File curFile : yFiles) {

                if ( !curFile.isFile() ) continue;
                // With a source box, only files whose path lies inside it are converted.
                if ( mBoxSource == null || mBoxSource.contains(curFile.getPath())) {

                    String name = curFile.getName().replace('/', '\\');
                    // The file name is expected as y.ext, e.g. 5.png gives y 5 and extension png.
                    String[] parts = name.split("\\.");

                    int y = Integer.parseInt(parts[0]);

                    String ext = forceJpg ? "jpg" : parts[1];
                    String extWithDot = "." + parts[1];
                    String dstExtWithDot = forceJpg ? ".jpg" : "." + parts[1];

                    // In the low format four source tiles share one destination, e.g. 6/2, 7/2,
                    // 6/3 and 7/3 all give 3/1.
                    File destFile = getDestinationFile(dstFolder, x, y, dstExtWithDot, inputHighFormat);

                    // Tiles already present, under their own name or with the .npg extension, are
                    // skipped and left untouched.
                    if ( isExists(destFile)) continue;
                    if ( !addIfNew(destFile) ) continue;

                    cnt++;

                    if (!simulate) {

                        // The high format copies the same x/y file when it exists, while the low
                        // format stitches four quadrants; either way progress is counted
                        // afterwards.
                        executeCallable("", executor, () -> {

                            if (inputHighFormat) {
                                File f = createFileName(baseFolder, x, y, false, extWithDot);

                                if (f.exists()) {
                                    Files.copy(f.toPath(), destFile.toPath());
                                }

                                patchImageFile(destFile);
                            }
                            else {
                                concatOneTile(baseFolder, jpegParams, forceJpg, x, y, ext, extWithDot, destFile);
                            }

                            requestDisplayProgress(maxTiles);
                            return null;
                        });

                        // Runs on this thread right after submission, so mBox includes every
                        // scheduled tile even if its task later fails.
                        mBox.addSpan(destFile.getPath());
                    }
                }
            }
        }

        // Waits for all tasks, so the level's tiles exist before the caller writes manifests or
        // moves to the next level.
        if ( executor != null ) {
            executor.shutdown();
            executor.awaitTermination(10, TimeUnit.DAYS);
        }

        return cnt;
    }

    /**
     * Prints any exception with the context, so one failing tile doesn't stop the others.
     */
    private void executeCallable(String context, ExecutorService executor, Callable callable) {
        executor.execute(() -> {
            try {
                callable.call();
            }
            catch (Exception e) {
                System.out.println("ERROR: "+e.getMessage()+" / "+context);
            }
        });
    }

    /**
     * Called by worker threads; synchronized so the shared counter and last percentage stay
     * consistent. A percentage is reported only when it changes: with 400 tiles, the 4th tile
     * reports 1 and the 5th reports nothing.
     */
    private synchronized void requestDisplayProgress(double maxTiles) {

        filesProcessed++;


        if (maxTiles > 0) {

            double progressF = filesProcessed / maxTiles;
            int progress = (int) (progressF * 100.0);


            if (progress != lastReportedProgress) {
                lastReportedProgress = progress;
                onProgress(progress);
            }
        }
    }

    /**
     * Builds one destination tile from the 2x2 source block whose top-left corner is the even
     * coordinate at or below x and y. For example, x 7 and y 3 read tiles 6/2, 7/2, 6/3 and 7/3.
     * Missing quadrants are passed as null. Errors are printed and swallowed, so the task still
     * counts toward progress.
     */
    private void concatOneTile(File baseFolder, JPEGImageWriteParam jpegParams, boolean forceJpg, int x, int y, String ext, String extWithDot, File destFile) {
        try {
            int baseX = x % 2 == 0 ? x : x - 1;
            int baseY = y % 2 == 0 ? y : y - 1;
            BufferedImage tl = getMapImage(baseFolder, baseX, baseY, extWithDot);

            // A 512-pixel top-left tile means the source is already doubled, and it is not
            // stitched again.
            if (tl != null && tl.getWidth() == 512) {
                throw new Exception("Wrong ImageFormat (512) - the high format is required");
            }

            BufferedImage tr = getMapImage(baseFolder, baseX + 1, baseY + 0, extWithDot);
            BufferedImage bl = getMapImage(baseFolder, baseX + 0, baseY + 1, extWithDot);
            BufferedImage br = getMapImage(baseFolder, baseX + 1, baseY + 1, extWithDot);

            // Transparency is kept only for PNG output; with forceJpg the result is written as
            // JPEG.
            boolean alpha = ext.equals("png") && !forceJpg;
            BufferedImage result = ImageHelper.concatImages(tl, tr, bl, br, alpha);

            // The explicit JPEG writer is used only when a quality is set and no alpha is kept;
            // otherwise ImageIO's default encoder for the extension writes the tile.
            if (jpegParams == null || alpha) {
                ImageIO.write(result, ext, destFile);
            }
            else {
                ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
                FileImageOutputStream out = new FileImageOutputStream(destFile);
                try {
                    writer.setOutput(out);
                    writer.write(null, new IIOImage(result, null, null), jpegParams);
                }
                finally {
                    out.close();
                    writer.dispose();
                }
            }

            patchImageFile(destFile);
        }
        catch (Exception ex) {
            System.out.println("Error: "+ex.getMessage());
        }
    }


    /**
     * True if the file exists, or a file of the same name with the extension .npg; e.g. 3/1.png is
     * also found as 3/1.npg.
     */
    public boolean isExists(File f)
    {
        String fn = f.getAbsolutePath();
        int dotIndex = fn.lastIndexOf('.');

        if (dotIndex != -1 ) {
            fn = fn.substring(0, dotIndex)+".npg";
        }

        return new File(fn).exists() || f.exists();
    }

    private void patchImageFile(File img) throws Exception {

        if ( imagePatcher != null )
        {
            imagePatcher.patchFile(img);
        }
    }

    /**
     * Maps a level's percentage setting to a fraction, e.g. 80 gives 0.8. With no setting it
     * returns 0, which processZoomLevel treats as no explicit quality.
     */
    private float getCompression(int level) {

        if ( compressionLevels != null ) {
            Integer compression = compressionLevels.getCompression(level);

            if (compression != null) {
                return (float) compression / 100.0f;
            }
        }
        return 0.0f;
    }

    /**
     * Builds folder/x/y plus ext, creating the x folder first when asked; ext includes its dot.
     */
    private static File createFileName(File folder, int x, int y, boolean createDir, String ext) {

        if ( createDir ) {
            File dstFile = new File(folder, "" + x);
            makeDirs(dstFile);
        }

        return new File(folder, "" + x + "/" + y + ext);
    }

    /**
     * The low format halves coordinates with integer division, as each destination tile covers two
     * source tiles per axis.
     */
    private static File getDestinationFile(File baseFolder, int x256, int y256, String ext, boolean highFormat) {
        return highFormat ? createFileName(baseFolder, x256, y256, true, ext) : createFileName(baseFolder, x256/2, y256/2, true, ext);
    }

    /**
     * Returns null for a missing tile, so absent quadrants reach concatImages as null.
     */
    private static BufferedImage getMapImage(File baseFolder, int x, int y, String ext) throws Exception
    {
        File f = createFileName(baseFolder, x, y, false, ext);

        if (!f.exists()) {
            return null;
        }

        return ImageHelper.loadImage(f);
    }

    private static void makeDirs(File file) {
        if (!file.exists()) {
            if (!file.mkdirs())
                throw new RuntimeException("Creating directory '"+file+"' failed!");
        }
    }

    /**
     * Takes the last component of the canonical path, treating backslashes as separators; e.g.
     * C:\maps\alps gives alps.
     */
    private static String getDefaultName(File sourceFolder) throws IOException {

        String source = sourceFolder.getCanonicalPath();
        source = source.replace('\\', '/');

        int si = source.lastIndexOf("/");

        if ( si != -1 ) {
            return source.substring(si + 1);
        }

        return source;
    }

    /**
     * Without an atlas manifest, MapName and MapNickName both default to the source folder's name.
     */
    private MyHashtable getAtlasProperties(File sourceFolder) throws Exception {

        File atlasFile = new File(srcFolder, AtlasFileName);

        if (atlasFile.exists()) {
            return MapManifestTemplate.loadProps(atlasFile);
        }
        else {
            String defaultName = getDefaultName(sourceFolder);
            MyHashtableKeepOrder props = new MyHashtableKeepOrder();

            props.put("MapName", defaultName);
            props.put("MapNickName", defaultName);
            return props;
        }
    }

    /**
     * Edits manifest properties in place before copyMfFile saves them.
     */
    interface IPropertyModifier {
        void modifyProperties(MyHashtable props);
    }
}
