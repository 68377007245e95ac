/*
 * Base for filled overlay shapes, adding fill and outline styles to AOverlay.
 */
package shared.onyx.map.overlay;

import shared.onyx.map.overlay.style.FillStyle;
import shared.onyx.map.overlay.style.LineStyle;

public abstract class AArea extends AOverlay {
  public FillStyle mFillStyle;
  public LineStyle mLineStyle;

}
