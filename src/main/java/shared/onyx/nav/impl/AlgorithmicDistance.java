/*
 * Computes a trigger distance as the larger of a fixed number of meters and the distance covered
 * in a set number of seconds at the current speed.
 */
package shared.onyx.nav.impl;

public class AlgorithmicDistance {

  private final static int MinSpeedMetersPerSeconds = 1;
  private final static int MaxSpeedMetersPerSeconds = 30;
  
  private int meters;
  private int seconds;

  public AlgorithmicDistance(int distanceMeters, int distanceSeconds) {
    meters = distanceMeters;
    seconds = distanceSeconds;
  }

  public int getDistanceInMeters(double velocityMetersPerSeconds) {
    int distanceFromDuration = 0;
    // Speeds of 1 m/s or less, or 30 m/s or more, add nothing; e.g. 100 m and 10 s give 150 at 15
    // m/s but 100 at 40 m/s.
    if (MinSpeedMetersPerSeconds < velocityMetersPerSeconds &&
        velocityMetersPerSeconds < MaxSpeedMetersPerSeconds  ) {
      distanceFromDuration = (int) (velocityMetersPerSeconds * seconds);
    }
    return Math.max(meters, distanceFromDuration);
  }
  
}
