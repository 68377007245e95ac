/*
 * An AArea subtype; InMemoryOverlaySource also indexes the cells enclosed by its outline.
 */
package shared.onyx.map.overlay;

public class PolygonOverlay extends AArea
{
}
