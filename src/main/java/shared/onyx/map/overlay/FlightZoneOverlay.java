/*
 * Polygon overlay for a flight zone, holding its class, description and lower and upper altitude
 * limits. setPolygon keeps the polygon for hit tests and copies its points into mPoints as
 * coordinates. The altitude setters parse their text into meters at once, so the altitude getters
 * and doesMatchForAltitude rely on setLow and setHigh having been called. Equality and hashing use
 * the info string built from the text fields.
 */
package shared.onyx.map.overlay;

import shared.onyx.geometry.Point2d;
import shared.onyx.geometry.Polygon2d;
import shared.onyx.location.Coordinate;
import shared.onyx.location.OverlayCoordinate;
import shared.onyx.util.VectorNS;

public class FlightZoneOverlay extends PolygonOverlay
{
  private Polygon2d polygon2d;
  private String low;
  private String high;
  private String ac;
  private String description;
  private int altitudeLow;
  private int altitudeHigh;
  
  public void setPolygon(final Polygon2d polygon2d) {
    this.polygon2d = polygon2d;
    VectorNS<OverlayCoordinate> points = new VectorNS<OverlayCoordinate>();
    for(Point2d pt : polygon2d.getPoints()) {
      // Point2d y becomes latitude and x becomes longitude, with zero altitude.
      points.add(new OverlayCoordinate(new Coordinate(pt.y, pt.x, 0.0f)));
    }
    mPoints = points.toArray(new OverlayCoordinate[points.size()]);
  }
  
  public boolean containsPoint(Point2d pt) {
    return polygon2d.contains(pt);
  }

  public String getLow()
  {
    return low;
  }

  public void setLow(String low)
  {
    // toHeight runs before low is stored, so text it rejects leaves both low fields unchanged.
    this.altitudeLow = toHeight(low);
    this.low = low;
  }

  public String getHigh()
  {
    return high;
  }

  public void setHigh(String high)
  {
    this.high = high;
    this.altitudeHigh = toHeight(high);
  }

  public String getAc()
  {
    return ac;
  }

  public void setAc(String ac)
  {
    this.ac = ac;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public int getAltitudeLow()
  {
    return altitudeLow;
  }

  public int getAltitudeHigh()
  {
    return altitudeHigh;
  }

  static int toHeight(String p) {
    // Text shorter than two characters makes charAt throw. In the flight-level form, the text
    // after index 3 is read as hundreds of feet, e.g. 'FL 95' gives 9500 feet, which is 2850
    // meters.
    if (p.charAt(0) == 'F' && p.charAt(1) == 'L') {
      return toMeter(Integer.valueOf(p.substring(3)) * 100);
    }
    else if (p.equalsIgnoreCase("msl")) {
      return 0;
    }
    else if (p.endsWith("msl")) {
      // Strips the 'msl' suffix and an optional 'fl' or 'ft' unit, e.g. '1500 ft msl' gives 1500
      // feet, which is 450 meters.
      String part = p.substring(0, p.length() - 3).trim();
      if (part.endsWith("fl") || part.endsWith("ft")) {
        part = part.substring(0, part.length() - 2).trim();
      }
      try {
        return toMeter(Integer.valueOf(part));
      }
      catch (Exception e) {
        // Unparsable heights count as sea level.
      }
      return 0;
    }
    else if (p.endsWith("agl")) {
      return 0;
    }
    else if (p.equals("UNLTD")) {
      return 1000000;
    }
    else {
      throw new RuntimeException("Unknown Height '" + p + "'");
    }
  }

  public String getInfo() {
    return ac + " " + description + " " + low + "/" + high;
  }
  
  public int hashCode() {
    return getInfo().hashCode();
  }

  public boolean equals(Object other) {
    if(other instanceof FlightZoneOverlay) {
      return getInfo().equals(((FlightZoneOverlay)other).getInfo());
    }
    return false;
  }

  static int toMeter(final int feet) {
    // Multiplies by 3 and divides by 10 in integer arithmetic, truncating, so 1000 feet gives 300
    // meters.
    return (feet * 3) / 10;
  }
  
  public String toString() {
    return getInfo();
  }

  /**
   * @param altitude Height above sea level in meters.
   * 
   * @return TRUE if the altitude lies within the altitude range of this zone.
   */
  public boolean doesMatchForAltitude(final float altitude) {
    // Both limits are inclusive; an UNLTD upper limit is stored as 1000000.
    return altitudeLow <= altitude && altitude <=altitudeHigh;
  }
}
