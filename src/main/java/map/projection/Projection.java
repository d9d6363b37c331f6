/*
 * Converts between latitude/longitude and planar map coordinates in both directions, with each
 * implementation supplying its own formulas.
 */
package map.projection;

public interface Projection
{
    public double lat2y(double a);
    public double lon2x(double a);
    public double y2lat(double a);
    public double x2lon(double a);
}
