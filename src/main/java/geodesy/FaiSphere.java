/*
 * Sphere: both axes 6371000.0, so both eccentricities are zero.
 */
package geodesy;

public class FaiSphere extends Ellipsoid{

    public FaiSphere(){
        super( 6371000.0, 6371000.0 );
    }

}
