/*
 * Area overlay adding an integer width and height to the inherited points.
 */
package shared.onyx.map.overlay;

public class EllipseOverlay extends AArea {
  
  public int mWidth;
  public int mHeight;
}
