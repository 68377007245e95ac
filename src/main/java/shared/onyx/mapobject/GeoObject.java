/*
 * Empty common base type for GeoPoint and GeoPath.
 */
package shared.onyx.mapobject;

public class GeoObject 
{
}
