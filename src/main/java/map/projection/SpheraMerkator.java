/*
 * Spherical Mercator: lat2y computes ln((1+sin a)/cos a) and y2lat inverts it with atan(sinh y),
 * so latitude 0 maps to 0; x equals longitude, and all angles are radians.
 */
package map.projection;

public class SpheraMerkator implements Projection{
    @Override
    public double lat2y(double a)
    {
        return Math.log((1 + Math.sin(a)) / Math.cos(a));
    }

    @Override
    public double y2lat(double a)
    {
        return Math.atan(Math.sinh(a));
    }

    @Override
    public double lon2x(double a)
    {
        return a;
    }

    @Override
    public double x2lon(double a)
    {
        return a;
    }
}
