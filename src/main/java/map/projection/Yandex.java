/*
 * Maps latitude to y as the log of the spherical Mercator term divided by a correction term raised
 * to the power k, and maps back with a four-term sine series; longitude passes through unchanged,
 * in radians.
 */
package map.projection;

public class Yandex implements Projection
{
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

    @Override
    public double lat2y(double a)
    {
        double k = 0.0818191908426;
        double f = k * Math.sin(a);
        double h = Math.tan(Math.PI / 4 + a / 2);
        double j = Math.pow(Math.tan(Math.PI / 4 + Math.asin(f) / 2), k);
        return Math.log(h / j);
    }

    @Override
    public double y2lat(double a)
    {
        double n = 0.003356551468879694,
                k = 6.57187271079536e-6,
                h = 1.764564338702e-8,
                m = 5.328478445e-11;
        // g is the spherical Mercator inverse of y, so a=0 gives g=0 and latitude 0; the sine
        // terms then add corrections to g.
        double g =  (Math.PI / 2) - 2 * Math.atan(1 /  Math.exp(a));
        return g + n * Math.sin(2 * g) + k * Math.sin(4 * g) + h * Math.sin(6 * g) + m * Math.sin(8 * g);
    }
}
