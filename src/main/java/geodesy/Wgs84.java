/*
 * Axes 6378137.0 and 6356752.3141 give e² ≈ 0.0066944.
 */
package geodesy;

public class Wgs84 extends Ellipsoid{

    public Wgs84(){
        super( 6378137.0, 6356752.3141 );
    }

}
