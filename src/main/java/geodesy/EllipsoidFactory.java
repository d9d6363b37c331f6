package geodesy;

public class EllipsoidFactory{

    /**
     * Ids are case-sensitive. Unknown ids and a null id return null.
     */
    public static Ellipsoid create(String shapeId){
        if( "wgs84".equals(shapeId) )
            return new Wgs84();
        else if( "fai-sphere".equals(shapeId) )
            return new FaiSphere();

        return null;
    }

}
