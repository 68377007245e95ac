package shared.onyx.track;

/**
 * A point of the elevation profile in float precision: x is the track length, y the altitude.
 */
public class Tuple2f
{
    public float x;

    public float y;

    public Tuple2f(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    public String toString()
    {
        return x + ":" + y;
    }

    public float distanceSquared(final Tuple2f other)
    {
        return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y);
    }

    public Tuple2f minus(Tuple2f a)
    {
        return new Tuple2f(this.x - a.x, this.y - a.y);
    }

    public float dot(Tuple2f a)
    {
        return this.x * a.x + this.y * a.y;
    }

    public Tuple2f times(float a)
    {
        return new Tuple2f(this.x * a, this.y * a);
    }

    /**
     * Length of the segment prev..this divided by its run in x: the factor by which the
     * altitude change stretches the distance. 1 when both points share the same x.
     */
    public float slope(Tuple2f prev)
    {
        float dx = x - prev.x;
        if (dx == 0.0f)
        {
            return 1.0f;
        }
        float dy = y - prev.y;
        return (float)(Math.sqrt(dx * dx + dy * dy) / Math.abs(dx));
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Tuple2f))
        {
            return false;
        }
        Tuple2f t = (Tuple2f)o;
        return x == t.x && y == t.y;
    }

    @Override
    public int hashCode()
    {
        return Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y);
    }
}
