/*
 * Reads overlays from a shapefile, using a same-named .dbf attribute file when present and a
 * properties file naming which attribute fields give each object's name and type. The constructor
 * opens the ShapefileReader and loads those two field names. readNext pulls one record at a time,
 * converts it in toOverlays and buffers the result, handing out one overlay per call. A polyline
 * or polygon record yields one overlay per part, a point record a single 20x20 ellipse, and the
 * type attribute selects a line style from the style definitions.
 */
package shared.onyx.map.overlay.importexport;

import java.io.InputStream;
import java.io.OutputStream;

import shared.onyx.io.ByteBufferFromFile;
import shared.onyx.io.FileIo;
import shared.onyx.location.ICoordinateConverter;
import shared.onyx.location.OverlayCoordinate;
import shared.onyx.map.overlay.AOverlay;
import shared.onyx.map.overlay.EllipseOverlay;
import shared.onyx.map.overlay.LineOverlay;
import shared.onyx.map.overlay.PolygonOverlay;
import shared.onyx.map.overlay.importexport.shapefile.ShapefileReader;
import shared.onyx.map.overlay.style.DrawingStyleDefinitions;
import shared.onyx.map.overlay.style.IDrawingStyleDefinitions;
import shared.onyx.util.MyHashtable;
import shared.onyx.util.VectorNS;

public class ShpLoader extends AOverlayReader implements IOverlayReader {
    private  IDrawingStyleDefinitions  mStyleDefintions;

    private ICoordinateConverter mCoordinateConverter;

    private	ShapefileReader     mShapefileReader;

    private String ObjectNameField = null;
    private String ObjectTypeField = null;

    public  ShpLoader( IDrawingStyleDefinitions styles, String shpFile, ICoordinateConverter coordinateConverter) throws Exception  {
        mStyleDefintions = styles;
        mCoordinateConverter = coordinateConverter;

        // The attribute file path swaps the extension, e.g. roads.shp gives roads.dbf; if it is
        // absent, null is passed and records come without attribute files.
        String dbfFile = FileIo.removeExt(shpFile) + ".dbf";
        ByteBufferFromFile dbfByteBuffer = null;
        if (FileIo.existsDirect(dbfFile))   {
            dbfByteBuffer = new ByteBufferFromFile(dbfFile);
        }
        mShapefileReader = new ShapefileReader(new ByteBufferFromFile(shpFile), dbfByteBuffer);
        mShapefileReader.setCoordinateConverter(coordinateConverter);

        // Looks for roads.prop.mf first and falls back to global.prop.mf in the shapefile's
        // directory.
        String propsFile = FileIo.removeExt(shpFile) + ".prop.mf";
        if (!FileIo.exists(propsFile))  {
            propsFile = FileIo.combinePath(FileIo.getDirectoryFromPath(shpFile), "global.prop.mf");
        }
        // Without a properties file both field names stay null, so overlays get no name and keep
        // their default line style.
        if (FileIo.existsDirect(propsFile))  {
            try {
                final MyHashtable props = new MyHashtable();
                new FileIo(propsFile)   {
                    @Override
                    protected void process(InputStream istream, OutputStream os, Object context) throws Exception    {
                        props.load(istream);
                    }
                }.process();
                // Both keys are read, and any exception while loading or reading them is rethrown
                // as a plain Exception whose message adds the file path; the original is not
                // attached as a cause.
                ObjectNameField = props.getThrow("ObjectNameField");
                ObjectTypeField = props.getThrow("ObjectTypeField");
            } catch (Exception e)   {
                throw new Exception(e.getMessage() + " in File \"" + propsFile + "\"");
            }
        }
    }

    /**
     * Performs no action.
     */
    @Override
    public void close()  throws Exception  {

    }

    /**
     * Overlays built from the current record, with the index of the next one to return; readNext
     * refills them once all are handed out.
     */
    private VectorNS<AOverlay>   mOverlaysOfCurrentShape = new VectorNS<AOverlay>();
    private int     mOverlaysOfCurrentShapeIndex = 0;

    @Override
    public AOverlay readNext() throws Exception  {
        // The buffer is used up, so it is cleared and refilled from the next record.
        if (mOverlaysOfCurrentShapeIndex >= mOverlaysOfCurrentShape.size())    {
            mOverlaysOfCurrentShapeIndex = 0;
            mOverlaysOfCurrentShape.clear();
            ShapefileReader.AContentRecord content = mShapefileReader.readNextContent();
            if (content != null)    {
                toOverlays(content, mOverlaysOfCurrentShape);

                // A record that yields no overlays, such as one with zero parts, also makes this
                // call return null, the same result as the end of the file.
                if (mOverlaysOfCurrentShape.size() > mOverlaysOfCurrentShapeIndex)  {
                    AOverlay ovl = mOverlaysOfCurrentShape.elementAt(mOverlaysOfCurrentShapeIndex);
                    mOverlaysOfCurrentShapeIndex++;
                    return ovl;
                }
                else    {
                    return null;
                }
            }
            else    {
                // No further record: end of input.
                return null;
            }
        }
        else    {
            AOverlay ovl = mOverlaysOfCurrentShape.elementAt(mOverlaysOfCurrentShapeIndex);
            mOverlaysOfCurrentShapeIndex++;
            return ovl;
        }
    }

    /**
     * Passed, together with the overlay class, to the inherited createOverlay for each kind of
     * shape.
     */
    private static IOverlayFactory   mDefaultLineFactory = new IOverlayFactory()      {
        @Override
        public AOverlay createOverlay(Object originator) {
            return new LineOverlay();
        }
    };

    private static IOverlayFactory   mDefaultPolygonFactory = new IOverlayFactory()      {
        @Override
        public AOverlay createOverlay(Object originator) {
            return new PolygonOverlay();
        }
    };

    private static IOverlayFactory   mDefaultEllipseFactory = new IOverlayFactory()      {
        @Override
        public AOverlay createOverlay(Object originator) {
            return new EllipseOverlay();
        }
    };

    /**
     * Appends to the given vector (a new one when null) and returns it; name and type are read
     * only when their field is configured, and info joins every attribute value with newlines.
     */
    private VectorNS<AOverlay> toOverlays(ShapefileReader.AContentRecord content, VectorNS<AOverlay> retOverlays)  throws Exception    {
        if (retOverlays == null)    {
            retOverlays = new VectorNS<AOverlay>();
        }

        String name = ObjectNameField != null ? content.getStringAttribute(ObjectNameField) : null;
        String type = ObjectTypeField != null ? content.getStringAttribute(ObjectTypeField) : null;
        String info = content.getAllFieldValues("\n");

        if (content instanceof ShapefileReader.PolyLineRecord)  {
            final ShapefileReader.PolyLineRecord polyLine = (ShapefileReader.PolyLineRecord)content;
            // mParts holds each part's start index into mPoints, and a part ends where the next
            // begins or at the array end; e.g. parts {0,3} with 5 points give points 0 to 2 and 3
            // to 4.
            for (int i = 0; i < polyLine.mParts.length; i++ )   {
                int partStartIdx = polyLine.mParts[i];
                int partEndIdx = i < polyLine.mParts.length - 1 ? polyLine.mParts[i+1] : polyLine.mPoints.length;
                int pointCount = partEndIdx - partStartIdx;
                final LineOverlay lineOverlay = (LineOverlay) createOverlay(LineOverlay.class, mDefaultLineFactory, polyLine);
                lineOverlay.mPoints = new OverlayCoordinate[pointCount];
                for (int z = partStartIdx; z < partEndIdx; z++ )    {
                    // Shapefile X is used as longitude and Y as latitude.
                    double lat = polyLine.mPoints[z].mY;
                    double lon = polyLine.mPoints[z].mX;

                    // idx restarts at 0 for every part, and isLast marks the part's final point
                    // for the inherited createOverlayCoordinate.
                    int idx = z - partStartIdx;
                    boolean isLast = partEndIdx - z == 1;

                    lineOverlay.mPoints[idx] = createOverlayCoordinate(lineOverlay, idx, isLast, lat, lon, 0);
                }

                lineOverlay.mName = name;
                lineOverlay.mInfo = info;
                // getLineStyleThrow is called only when a type value exists; otherwise the
                // factory's line style stays in place.
                if (type != null)   {
                    lineOverlay.mLineStyle = DrawingStyleDefinitions.getLineStyleThrow(mStyleDefintions, type);
                }
                retOverlays.addElement(lineOverlay);
            }
            return retOverlays;
        }
        else if (content instanceof ShapefileReader.PointRecord)    {
            final ShapefileReader.PointRecord point = (ShapefileReader.PointRecord)content;

            double lat = point.mPoint.mY;
            double lon = point.mPoint.mX;

            // A point becomes a 20 by 20 ellipse whose only coordinate is its center.
            EllipseOverlay ellipseOverlay = (EllipseOverlay) createOverlay(EllipseOverlay.class, mDefaultEllipseFactory, point);
            ellipseOverlay.mPoints = new OverlayCoordinate[1];
            ellipseOverlay.mPoints[0] = createOverlayCoordinate(ellipseOverlay, 0, true, lat, lon, 0);
            ellipseOverlay.mWidth = 20;
            ellipseOverlay.mHeight = 20;

            ellipseOverlay.mName = name;
            ellipseOverlay.mInfo = info;
            if (type != null)   {
                ellipseOverlay.mLineStyle = DrawingStyleDefinitions.getLineStyleThrow(mStyleDefintions, type);
            }

            retOverlays.addElement(ellipseOverlay);

            return retOverlays;
        }
        else if (content instanceof ShapefileReader.PolygonRecord) {
            final ShapefileReader.PolygonRecord polygon = (ShapefileReader.PolygonRecord)content;
            // Same part splitting as polylines, so each ring becomes its own PolygonOverlay and
            // inner rings are not combined with their outer ring.
            for (int i = 0; i < polygon.mParts.length; i++ )   {
                int partStartIdx = polygon.mParts[i];
                int partEndIdx = i < polygon.mParts.length - 1 ? polygon.mParts[i+1] : polygon.mPoints.length;
                int pointCount = partEndIdx - partStartIdx;
                final PolygonOverlay polygonOverlay = (PolygonOverlay) createOverlay(PolygonOverlay.class, mDefaultPolygonFactory, polygon);
                polygonOverlay.mPoints = new OverlayCoordinate[pointCount];
                for (int z = partStartIdx; z < partEndIdx; z++ )    {
                    double lat = polygon.mPoints[z].mY;
                    double lon = polygon.mPoints[z].mX;

                    int idx = z - partStartIdx;
                    boolean isLast = partEndIdx - z == 1;

                    polygonOverlay.mPoints[idx] = createOverlayCoordinate(polygonOverlay, idx, isLast, lat, lon, 0);
                }

                polygonOverlay.mName = name;
                polygonOverlay.mInfo = info;
                if (type != null)   {
                    // Only the line style is set; no fill style is assigned here.
                    polygonOverlay.mLineStyle = DrawingStyleDefinitions.getLineStyleThrow(mStyleDefintions, type);
                }

                retOverlays.addElement(polygonOverlay);
            }
            return retOverlays;
        }
        else    {
            // Any other record class, for example a multipoint, stops reading with this exception.
            throw new Exception("Unsupported shape \"" + content.getClass().getName());
        }
    }
}
