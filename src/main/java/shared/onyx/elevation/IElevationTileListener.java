/*
 * Callback interface with a single method that receives an ElevationTile.
 */
package shared.onyx.elevation;

public interface IElevationTileListener
{
	void notifyTile(ElevationTile tile);
}
