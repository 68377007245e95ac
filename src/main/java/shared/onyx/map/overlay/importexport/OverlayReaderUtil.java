/*
 * Drains one or more overlay readers into a single vector by calling readNext until it returns
 * null. Both overloads append to the vector passed in and create one when it is null, so overlays
 * from several readers accumulate in array order. The array overload delegates each reader to the
 * single-reader overload.
 */
package shared.onyx.map.overlay.importexport;

import shared.onyx.map.overlay.AOverlay;
import shared.onyx.util.VectorNS;

public class OverlayReaderUtil {

    public static VectorNS<AOverlay> getAllOverlaysFromReader(IOverlayReader[] readers, VectorNS<AOverlay> ret_overlays) throws Exception  {
        if(ret_overlays == null) {
            ret_overlays = new VectorNS<>();
        }
        for(IOverlayReader reader : readers) {
            getAllOverlaysFromReader(reader,ret_overlays);
        }
        return ret_overlays;
    }
    public static VectorNS<AOverlay> getAllOverlaysFromReader(IOverlayReader reader, VectorNS<AOverlay> ret_overlays) throws Exception  {
        if(ret_overlays == null) {
            ret_overlays = new VectorNS<>();
        }
        while(true) {
            AOverlay ovl = reader.readNext();
            if(ovl == null) {
                break;
            }
            ret_overlays.addElement(ovl);
        }
        return ret_overlays;
    }
}
