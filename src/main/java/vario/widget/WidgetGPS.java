/*
 * Draws a sky plot of GPS satellites. The widget registers itself for GPS status events when it is
 * built, and onGpsStatusChanged fills a satellites array indexed by PRN, growing the array when a
 * PRN does not fit. NMEA text can also be fed through receive_nmea, which splits it into lines and
 * updates the same array from $GPGSV sentences. Both update paths reset the static time, and the
 * staleness checks in drawing and coloring compare against that time. So "now" means the moment of
 * the latest update, not the moment of drawing.
 */
package vario.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.text.format.Time;

import java.util.ArrayList;

import jk.widget.Widget;

import vario.GPS;

public class WidgetGPS extends Widget implements GPS.GpsStatusListener {
    public WidgetGPS(float x, float y, float w, float h) {
        super("gps", x, y, w, h);
        GPS.addGpsStatusListener(this);
    }
    /**
     * Fix and view counts from the latest status event, read by subclasses such as the level bars.
     */
    int in_fix_count = 0;
    int in_view_count = 0;
    int total_satellites = 0;
    ArrayList ss = new ArrayList();

    /**
     * Holds text received after the last newline until the line is completed.
     */
    String current_nmea;
    void receive_nmea(String s) {
        current_nmea = current_nmea + s;

        // Each complete line is parsed, and only the tail after the last newline stays buffered.
        int nn = current_nmea.indexOf("\n");
        while(nn != -1) {
            try {
                parse_nmea_message(current_nmea.substring(0, nn));
            } catch (NumberFormatException e) {
                // the fields after an empty or non-numeric one keep their previous values
            }
            // The buffer advances past the line even when parsing threw, so a bad line is dropped
            // and not retried.
            current_nmea = current_nmea.substring(nn + 1);
            nn = current_nmea.indexOf("\n");
        }
    }
    void parse_nmea_message(String msg) {
        time.setToNow();
        // Field 4 is taken as the satellite index and fields 5–7 as elevation, azimuth and SNR.
        // The checksum is cut off first. Missing trailing fields keep their previous values, and
        // non-numeric fields make the parse calls throw.
        if(msg.indexOf("$GPGSV") != -1) {
            String a[] = msg.split("\\*")[0].split(",");
            if(a.length >= 5) {
                int n = Integer.parseInt(a[4]);
                // PRNs outside the current array are ignored here; this path does not grow the
                // array, unlike onGpsStatusChanged.
                if(n >= 0 && n < satellites.length) {
                    if(satellites[n] == null)
                        satellites[n] = new Satellite();
                    Satellite s = satellites[n];
                    if(s != null) {
                        s.num = n;
                        // used_in_fix is not touched on this path, so it keeps whatever the last
                        // status event set.
                        s.update_time = time.toMillis(true);
                        if(a.length >= 6) {
                            s.elevation = Float.parseFloat(a[5]);
                            if(a.length >= 7) {
                                s.azimuth = Float.parseFloat(a[6]);
                                if(a.length >= 8) {
                                    s.snr = Float.parseFloat(a[7]);
                                }
                            }
                        }
                    };
                }
            }
        }
    }

    /**
     * Shared by every instance, so an update in one widget moves the reference time for all of
     * them.
     */
    static Time time = new Time();

    static boolean isLost(Satellite s) { return s.update_time < time.toMillis(true) - 1000; };

    /**
     * A satellite not updated within 1 s of the reference time is gray. Otherwise the SNR picks
     * the color: below 10 red, below 15 magenta, below 20 yellow, else green. For example, an SNR
     * of 17 gives yellow.
     */
    int getSNRColor(Satellite s) {
        if(s.update_time < time.toMillis(true) - 1000) return Color.LTGRAY;
        if(s.snr < 10) return Color.RED;
        if(s.snr < 15) return Color.MAGENTA;

        if(s.snr < 20) return Color.YELLOW;
        return Color.GREEN;
    }
    /**
     * Рисует спутник по азимуту и углу возвышения, цвет зависит от snr.
     */
    public void drawSatellite(Satellite s, Canvas canvas, float x, float y, float R) {
        // Elevation 90 maps to the center and 0 to the outer circle. Elevation 45 gives R/2, which
        // lands on the inner ring drawn in draw.
        float r = R * ((90 - s.elevation) / 90f);
        // The angle is azimuth + 90 degrees with y negated, so azimuth 0 is plotted straight up
        // and azimuth 90 to the left of the center.
        float x1 = (float)(r * Math.cos(Math.PI * (s.azimuth + 90f)/180));
        float y1 = (float)-(r * Math.sin(Math.PI * (s.azimuth + 90f)/180));
        float sat_r = R / 10f;

        // Style, color and stroke width are saved so that the settings for this satellite do not
        // leak into later drawing.
        Paint.Style s0 = paint.getStyle();
        int c = paint.getColor();
        float w = paint.getStrokeWidth();

        paint.setColor(getSNRColor(s));

        // Satellites used in the fix are filled discs of radius R/10. The others are rings of
        // radius 0.8·R/10 with a stroke of 0.4·R/10.
        if(s.used_in_fix) {
            paint.setStyle(Paint.Style.FILL);

            canvas.drawCircle(x + x1, y + y1, sat_r, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(sat_r * 0.4f);
            canvas.drawCircle(x + x1, y + y1, sat_r * 0.8f, paint);
        }
        paint.setStyle(s0);
        paint.setColor(c);
        paint.setStrokeWidth(w);

        // The label is drawn after the restore, with FILL set, so the paint is left in FILL style
        // on return.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(String.valueOf(s.num) + "/" + String.valueOf(s.snr), x + x1, y + y1, paint);
    }
    /**
     * выглядит как круг. Подкрашиваем внутри кружочки по уровню snr.
     */
    public void draw(Canvas canvas, float x, float y, float w, float h) {
        float xc = x + w/2;
        float yc = y + h/2;
        // R is half the shorter side, so the plot fits inside a non-square area.
        float R = (float)(Math.min(w, h) / 2);

        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(xc, yc, R, paint);
        canvas.drawCircle(xc, yc, R/2, paint);

        // The crosshair spans the full widget rectangle, not only the circle.
        canvas.drawLine(xc, y, xc, y + h, paint);
        canvas.drawLine(x, yc, x + w, yc, paint);

        // There are two passes so that satellites used in the fix are drawn over the ones that are
        // not. Only entries updated within 15 s of the reference time are drawn.
        for(Satellite s: satellites) {
            if(s != null && ! s.used_in_fix) {
                if (s.num >= 0 && s.update_time >= time.toMillis(true) - 15 * 1000) {
                    drawSatellite(s, canvas, xc, yc, R);
                }
            }
        }
        for(Satellite s: satellites) {
            if(s != null && s.used_in_fix) {
                if (s.num >= 0 && s.update_time >= time.toMillis(true) - 15 * 1000) {
                    drawSatellite(s, canvas, xc, yc, R);
                }
            }
        }
    }
    /**
     * Indexed directly by PRN, so the starting slots cover PRNs 0 to 32.
     */
    Satellite[] satellites = new Satellite[33];

    /**
     * Existing entries keep their indexes. It is called only with a size larger than the current
     * length.
     */
    private void resize(int new_size) {
        Satellite temp[] = new Satellite[new_size];
        System.arraycopy(satellites, 0, temp, 0, satellites.length);
        satellites = temp;
    }

    @Override
    public void onGpsStatusChanged(int event, GpsStatus status) {
        time.setToNow();

        // These locals shadow the fields, which are assigned once at the end, so readers never see
        // a count that is still being built.
        int in_fix_count = 0;
        int in_view_count = 0;

        Iterable<GpsSatellite> list = status.getSatellites();

        for (GpsSatellite satellite : list) {
            int n = satellite.getPrn();

            // A PRN is used as the array index, and negative PRNs are skipped.
            if(n >= 0) {
                if(n >= satellites.length) {
                    resize(n + 1);
                }
                if(satellites[n] == null) {
                    satellites[n] = new Satellite();
                }
                Satellite s = satellites[n];

                if (s != null) {
                    s.num = n;
                    s.update_time = time.toMillis(true);
                    s.elevation = satellite.getElevation();
                    s.azimuth = satellite.getAzimuth();
                    s.snr = satellite.getSnr();
                    s.used_in_fix = satellite.usedInFix();

                    if(s.used_in_fix)
                        in_fix_count ++;
                    in_view_count++;
                }
            }

        }

        this.in_fix_count = in_fix_count;
        this.in_view_count = in_view_count;
    }
    @Override
    protected void invalidate() {
    }
    /**
     * num stays -1 until the slot is filled by an update, and the draw loops skip such entries.
     */
    class Satellite {
        int num = -1;
        float snr = 0;
        float elevation = 0;
        float azimuth = 0;
        long update_time = 0;
        boolean used_in_fix = false;

        /**
         * Lost means more than 1 s older than the shared reference time, and totally lost means
         * more than 15 s.
         */
        boolean isTemporaryLost() { return update_time < time.toMillis(true) - 1000; }
        boolean isTotalLost() { return update_time < time.toMillis(true) - 15 * 1000; }
    };
}
