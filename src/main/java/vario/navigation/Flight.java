/*
 * Holds one flight's summary values as public fields that are read and written directly; reset
 * sets all ten back to zero so the object can be reused for the next flight.
 */
package vario.navigation;

public class Flight
{
    public float distance = 0;
    public long start_time = 0;
    public int duration = 0;
    public float utc_offset = 0;
    public float start_alt = 0;
    public float landing_alt = 0;
    public float alt_dif = 0;
    public float alt_max = 0;
    public float alt_sum = 0;
    public float task_distance = 0;

    public void reset()
    {
        distance = 0;
        start_time = 0;
        duration = 0;
        utc_offset = 0;
        start_alt = 0;
        landing_alt = 0;
        alt_dif = 0;
        alt_max = 0;
        alt_sum = 0;
        task_distance = 0;
    }
}
