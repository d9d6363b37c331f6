package vario.navigation;

import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

/**
 * Glider polar as a parabola y = a*(v-v0)^2 + y0 with its vertex at (v0,y0). Speeds are in m/s,
 * and sink is negative.
 */
public class Polar{

    double v0,y0,v1,y1,a;
    
    /**
     * Default polar: 44 km/h at -0.9 m/s, 90 km/h at -3.8 m/s
     */
    public Polar(){
        // 44 km/h and 90 km/h expressed in m/s.
        v0=12.222222222222221; y0=-0.9;
        v1=25.0; y1=-3.8;
        set(v0, y0, v1, y1);
    }
    
    public Polar(double v0, double y0, double v1, double y1){
        set(v0, y0, v1, y1);
    }
    
    /***
     * Set polar.
     * Input parameters: two points on polar v0,y0, v1,y1
     */
    public void set(double v0, double y0, double v1, double y1){
        this.v0 = v0; this.y0 = y0;
        this.v1 = v1; this.y1 = y1;
        if (v1!=v0) {
            // Fits the parabola through (v1,y1). With the default, a = -2.9/12.778² ≈ -0.01776.
            // Equal speeds give a = 0, a flat polar at y0, and the tangent methods then return 0.
            a = (y1-y0)/((v1-v0)*(v1-v0));
        } else a = 0;
    }

    /***
     * Show common glider polar
     * speed - speed, m/s
     * return vertical speed, m/s of glider for speed
     */
    public double getVertSpeed(double speed){
        return a*(speed-v0)*(speed-v0) + y0;
    }

    /**
     * Update polar for current wind
     * corrected speed = speed inpolar + speed_compensation(relatively ground)
     */
    double getVertSpeed (double speed, double speed_compensation, double air_vario){
        // Shifts the polar by speed_compensation and lifts it by air_vario.
        return a*(speed+speed_compensation-v0)*(speed+speed_compensation-v0) + y0 + air_vario;
    }

    /***
     * Calculation tangent to polar
     * Methods for best speed. Compensation for wind
     * @param wind_speed     wind speed on [speed]
     * @param air_vario   current air vario
     */
    double getTangent (double wind_speed, double air_vario){
        //   y = a*(v-v0)^2 + y0
        //  y = k*x + l
        //  k = -sqrt(4*a*y0) -2*a*v0
        double v0_cor=v0+wind_speed;
        double y0_cor=y0+air_vario;
        double line_k = 0;
        if (a!=0){
            // A line k*x touches the parabola when k*x = a*(x-v)^2 + y has a single root. That
            // gives k = -2a*v ± sqrt(4a(a*v²+y)), and the minus sign is taken. The default gives k
            // ≈ -0.0683, a glide ratio of about 14.6. A negative root argument, where the polar
            // lies above the origin, is taken as 0, the limit that the tangent reaches there.
            line_k = -sqrt( Math.max(0, 4*a*(a*v0_cor*v0_cor+y0_cor)) ) - 2*a*v0_cor;
        }		
        return line_k;
    }

    /***
     * Calculation point on polar where line from 0,0 tangent polar
     */
    double getBGSpeed (){
        //  x = (-k - 2*a*v0)/(2*a)
        double line_k = getTangent(0, 0);
        double x=0;
        if (a!=0){
            // The tangent point is x = (2a*v0 + k)/(2a). The default gives about 14.14 m/s,
            // roughly 51 km/h.
            x = (a*2*v0+line_k) / (2*a);
        }
        return x;
    }

    /**
    Calculation point on polar where line from 0,0 tangent polar
    wind_speed = wind speed on [speed]
     **/
    double getBGSpeed (double wind_speed){
        //  x = (-k - 2*a*v0)/(2*a)
        double v0_cor=v0+wind_speed;
        double line_k = getTangent(wind_speed, 0);
        double x=0;
        if (a!=0){
            // The tangent is found on the polar shifted by the wind and then shifted back, so the
            // result is an airspeed.
            x = (a*2*v0_cor+line_k) / (2*a) - wind_speed;
        }
        return x;
    }

    /**
    Calculation point on polar where line from 0,0 tangent polar
    Speed corrected for wind
    wind_speed - speed compensation for wind
     */
    double getBGSpeed (double wind_speed, double air_vario){
        //  x = (-k - 2*a*v0)/(2*a)
        //  y = a*(v-v0)^2 + y0
        //  y = k*x + l
        //  k = -sqrt(4*a*y0) -2*a*v0
        double x=0;
        double v0_cor=v0+wind_speed;
        double y0_cor=y0+air_vario;

        if (a!=0){
            double line_k = -sqrt( Math.max(0, 4*a*(a*v0_cor*v0_cor+y0_cor)) ) - 2*a*v0_cor;
            x = (a*2*v0_cor+line_k) / (2*a) - wind_speed;
        }
        return x;
    }

    /**
       Calculation height loss for glider flying distance target_L
       on azimut target_azimut_abs with wind
       target_L distance to target
       V True Airspeed (TAS)
       wind_speed Wind speed
       wind_direction Wind direction
     ***/
    public double getAltToTarget (
    double	target_L,
    // current conditions
    double V,
    double target_azimut_abs,
    double wind_speed,
    double wind_direction
    ){
        double D = 0;

        // Azimuth and wind direction are in radians. The wind vector is used as is, and the heading
        // is crabbed so that the track runs to the target.
        double V_y=target_azimut_abs;

        double	Vb_y = V*cos(V_y);
        double	Vb_x = V*sin(V_y);

        double	Vw_y = wind_speed*cos(wind_direction);
        double	Vw_x = wind_speed*sin(wind_direction);

        double Vw_along = Vw_y*cos(V_y) + Vw_x*sin(V_y);
        double Vw_cross = Vw_x*cos(V_y) - Vw_y*sin(V_y);
        double Vg = Vw_along + sqrt(Vb_y*Vb_y + Vb_x*Vb_x - Vw_cross*Vw_cross); // Ground speed

        // A zero ground speed gives infinity.
        double t_to_target = target_L/Vg;	// time to target (s)

        // Sink is negative, so D is negative for a descending glide.
        D = getVertSpeed(V)*t_to_target;

        return D;
    }

    /**
     Speed compensation for wind on the target course
     return wind_speed_compensation
    **/
    double getWindCompensation (
    double target_azimut_abs,
    double wind_speed,
    double wind_direction
    ){
        double air_speed_BG=getBGSpeed();
        // Here a is the angle between course and wind, and it hides the polar coefficient field.
        double a = target_azimut_abs-wind_direction;

        // Law of cosines. With a = 0, wind 5 and best glide 14.14, v_gnd is 9.14 and the
        // compensation is +5. With a = π the compensation is -5.
        double v_gnd = sqrt(air_speed_BG*air_speed_BG + wind_speed*wind_speed -2*air_speed_BG*wind_speed*cos(a)) ;

        return air_speed_BG - v_gnd;
    }

    /***
     get best speed with auto compensation for wind
     target_azimut_abs   target abs azimut
     wind_speed Wind speed
     wind_direction Wind direction
     ***/
    double getBGSpeed (
    double target_azimut_abs,
    double wind_speed,
    double wind_direction){
        double wind_speed_compensation = getWindCompensation(target_azimut_abs, wind_speed, wind_direction);
        return  getBGSpeed(wind_speed_compensation); 
    }

    /***
     get best speed with auto compensation for wind
     Vertical speed corrected for variometer
     target_azimut_abs   target abs azimut
     wind_speed Wind speed
     wind_direction Wind direction
     air_vario current air vario
     ***/
    double getBGSpeed (
    double target_azimut_abs,
    double wind_speed,
    double wind_direction,
    double air_vario
    ){
        double wind_speed_compensation = getWindCompensation(target_azimut_abs, wind_speed, wind_direction);
        return  getBGSpeed(wind_speed_compensation, air_vario); 
    }

    /**
         Calculation height loss at best-glide speed for distance target_L
         on azimut target_azimut_abs with auto compensation for wind
     */
    double getAltBGToTarget (
    double	target_L,
    double target_azimut_abs,
    double wind_speed,
    double wind_direction
    ){
        double D;
        double Vec=getBGSpeed(target_azimut_abs, wind_speed, wind_direction);	// best-glide speed
        D = getAltToTarget(target_L, Vec, target_azimut_abs, wind_speed, wind_direction);	// D - signed altitude loss
        return D;
    }

        /**
    Calculation McCready vario
    target_azimut_abs   target abs azimut
    wind_speed Wind speed
    wind_direction Wind direction
    air_speed  TAS air speed
    vario   vario
    return McCready value
    	 */
    double getMCVario (
    double target_azimut_abs,
    double wind_speed,
    double wind_direction,
    double air_speed,
    double vario
    ){
        // 1. air_vario - difference between measured vario and expected (from polar for indicate air_speed)
        double expected_vario=getVertSpeed(air_speed);
        // Measured vario minus the polar sink at the current airspeed, which is the vertical
        // movement of the air mass.
        double air_vario = vario-expected_vario;

        // 2. get speed compensation
        double wind_speed_compensation = getWindCompensation(target_azimut_abs, wind_speed, wind_direction);

        // 3. get best speed
        double air_speed_BG=getBGSpeed(wind_speed_compensation, air_vario);

        //5. calculate vario for this speed
        double v=getVertSpeed(air_speed_BG, 0, air_vario);

        double res = vario - v;
        return res;
    }


}
