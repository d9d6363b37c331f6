package geodesy;

public class EllipsoidFactory{

    /**
     * Ids are case-sensitive. Unknown ids return null, and a null id throws NullPointerException.
     */
    public static Ellipsoid create(String shapeId){
        if( shapeId.equals("wgs84") )
            return new Wgs84();
        else if( shapeId.equals("fai-sphere") )
            return new FaiSphere();

        return null;
    }

}
