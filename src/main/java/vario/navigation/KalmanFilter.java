/*
 * Smooths a scalar series with a one-dimensional Kalman filter: each next call blends the reading
 * into the estimate, then widens the estimate's variance for the following step.
 */
package vario.navigation;

public class KalmanFilter
{
    double sig_motion = 1.0;
    double sig_measurement = 10;

    double result = 0;
    double sig_value = 1;

    KalmanFilter( double start_value )
    {
        result = start_value;
    }

    void update( double mean, double variance )
    {
        double new_mean = ( result * variance + sig_value * mean ) / ( sig_value + variance );
        double new_var = 1 / ( 1 / sig_value + 1 / variance );
        result = new_mean;
        sig_value = new_var;
    }

    void predict( double mean, double variance )
    {
        double new_mean = result + mean;
        double new_var = sig_value + variance;
        result = new_mean;
        sig_value = new_var;
    }

    /**
     * Example from start 0 with variance 1: next(10) gives (0*10+1*10)/11 ≈ 0.909 with variance ≈
     * 0.909, and predict then raises the variance to ≈ 1.909.
     */
    double next( double value )
    {
        update( value, sig_measurement );
        predict( 0, sig_motion );
        return result;
    }
}
