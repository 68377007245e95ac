package shared.onyx.track;

import shared.onyx.location.Coordinate;

public class Tuple2d
{
    public Tuple2d()
    {
    }

    public Tuple2d(Coordinate c)
    {
        // x is longitude and y latitude. All arithmetic is planar, in degrees.
        this.x = c.getLongitude();
        this.y = c.getLatitude();
    }


    public Tuple2d(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

    public double x;

    public double y;

    public String toString()
    {
        return x + ":" + y;
    }

    public double distanceSquared( final Tuple2d other){
        return (x-other.x)*(x-other.x) + (y-other.y)*(y-other.y);
    }


    public double length(Tuple2d a){
        double dx = this.x - a.x;
        double dy = this.y - a.y;
        return Math.sqrt( dx*dx + dy*dy );
    }


    public double lengthSquared(){
        return x*x + y*y;
    }


    public double length(){
        return Math.sqrt( x*x + y*y );
    }


    public Tuple2d minus(Tuple2d a){
        return new Tuple2d(this.x - a.x, this.y - a.y);

    }

    /**
     * Rotates by 90 degrees counterclockwise: (x,y) becomes (-y,x).
     */
    public Tuple2d getNormal(){
        return new Tuple2d(-y, x);
    }

    /**
     * Returns the squared distance to the nearest point of segment a..b,
     * which is enough for comparing.
     */
    public double distanceSquaredToSegment(Tuple2d a, Tuple2d b){
        Tuple2d cP = getClosestPoint(a,b);
        return this.distanceSquared(cP);
    }

    Tuple2d getClosestPoint(
            final Tuple2d start,
            final Tuple2d end )
    {
        // Vector pointing from start to this (call it c)
        Tuple2d c = this.minus(start); // line is a->b, line vector v is b-a

        // distance between the the two point
        Tuple2d v = end.minus(start);

        double d = v.length();
        // A zero-length segment is a single point, so the start is the closest.
        if ( d == 0.0 ) {
            return start;
        }
        v = v.times(1/d);
        // Component of c along v:
        double t = v.dot( c );

        // If t<0, the start is the closest.
        if ( t < 0.0 ) {
            // Returns the argument object itself, not a copy.
            return start;
        }
        // If t>d, the m_end is the closest.
        if ( t > d ) {
            return end;
        }
        // Otherwise the start + v*t is the clostes point.
        v = v.times(t);
        return start.plus(v);
    }


    public Tuple2d plus(Tuple2d a){
        return new Tuple2d(this.x + a.x, this.y + a.y);

    }


    public void  divideEquals(double a){
        this.x /= a;
        this.y /= a;

    }

    public void plusEquals(Tuple2d a){
        this.x += a.x;
        this.y += a.y;

    }

    public double dot(Tuple2d a){
        return this.x*a.x + this.y*a.y;
    }


    public Tuple2d times(double a){
        return new Tuple2d(this.x*a, this.y*a);
    }

    @Override
    public boolean equals(Object o){
        Tuple2d t = (Tuple2d)o;
        return x == t.x && y == t.y;
    }

    @Override
    public int hashCode()
    {
        // Truncates both coordinates to int, so nearby tuples collide. Equal tuples still give
        // equal hashes.
        return (int)x ^ (int)y;
    }
}
