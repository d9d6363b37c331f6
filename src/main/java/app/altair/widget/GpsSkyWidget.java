/*
 * Keeps per-satellite state from GPS status callbacks and draws it as a sky plot. It registers
 * itself with GpsTracker when constructed. Each onGpsStatus call refreshes the satellites it
 * reports, stamps them with one shared timestamp, marks every other satellite invisible and
 * recounts used and visible satellites before notifying listeners. The drawing methods read that
 * array on each frame and pick symbol colors from signal strength and age. The subclass
 * GpsLevelsWidget draws from the same array.
 */
package app.altair.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.GpsSatellite;
import android.location.GpsStatus;

import app.altair.GpsTracker;
import app.field.Widget;

import java.util.ArrayList;

public class GpsSkyWidget extends Widget implements GpsTracker.GpsStatusCallback {

    /**
     * Holds the last reported state of one satellite. A prn of -1 means the slot has never been
     * filled.
     */
    class SatelliteInfo {
        int prn = -1;
        float snr = 0;
        float elevation = 0;
        float azimuth = 0;
        long lastSeen = 0;
        boolean usedInFix = false;
        boolean visible = false;
    }

    @Override
    protected void notifyListener() {
        super.notifyListener();
    }

    int usedCount = 0;
    int visibleCount = 0;

    int satelliteCount = 0;

    ArrayList satellite_list = new ArrayList();
    /**
     * The array is indexed by PRN, so a slot's index always equals its prn once the slot is
     * filled.
     */
    SatelliteInfo satellites[] = new SatelliteInfo[33];

    /**
     * Keeps existing entries at their PRN index; the new tail slots start null.
     */
    private void growSatellites(int newLength) {
        SatelliteInfo newArray[] = new SatelliteInfo[newLength];
        System.arraycopy(satellites, 0, newArray, 0, satellites.length);
        satellites = newArray;
    }

    public GpsSkyWidget(String axis, float x, float y, float sx, float sy) {
        super("gps", x, y, sx, sy);
        setTitle(axis);
        GpsTracker.addListener(this);
    }

    /**
     * Every satellite in this report gets the same now value, which lets the second loop find the
     * satellites missing from the report by comparing timestamps.
     */
    public void onGpsStatus(int event, GpsStatus status) {
        long now = System.currentTimeMillis();

        int usedCount = 0;
        int visibleCount = 0;

        for (GpsSatellite sat: status.getSatellites()) {
            int svid = sat.getPrn();
            if (svid < 0) {
                continue;
            }
            // A PRN of 40 grows the array to 41 slots before it is stored.
            if (svid >= satellites.length) {
                growSatellites(svid + 1);
            }
            if (satellites[svid] == null) {
                satellites[svid] = new SatelliteInfo();
            }
            SatelliteInfo info = satellites[svid];
            if (info == null) {
                continue;
            }
            info.prn = svid;
            info.lastSeen = now;
            info.elevation = sat.getElevation();
            info.azimuth = sat.getAzimuth();
            info.snr = sat.getSnr();
            info.usedInFix = sat.usedInFix();
            info.visible = true;

            if (info.usedInFix) {
                usedCount++;
            }
        }

        for (SatelliteInfo info: satellites) {
            if (info == null) {
                continue;
            }
            // A satellite absent from this report keeps its old data but stops counting as
            // visible.
            if (info.lastSeen != now) {
                info.visible = false;
            }
            else {
                visibleCount++;
            }
        }
        this.usedCount = usedCount;
        this.visibleCount = visibleCount;
        notifyListener();
    }

    /**
     * Staleness wins over signal. A satellite last seen more than 1 s ago is light gray. Otherwise
     * an SNR of 12 gives magenta, 18 gives yellow, and 20 or more gives the final color constant.
     */
    int colorFor(SatelliteInfo info) {
        long now = System.currentTimeMillis();

        if (info.lastSeen < now - 1000) {
            return Color.LTGRAY;
        }
        if (info.snr < 10) {
            return Color.RED;
        }
        if (info.snr < 15) {
            return Color.MAGENTA;
        }
        if (info.snr < 20) {
            return Color.YELLOW;
        }
        return 0xFF00FF00;
    }

    /**
     * Draws two range rings and crosshairs, then the satellites seen in the last 15 s. Satellites
     * are drawn in two passes, so fix satellites paint over the others.
     */
    public void drawText(Canvas canvas, float x, float y, float w, float h) {
        long now = System.currentTimeMillis();

        float cx = x + w / 2;
        float cy = y + h / 2;
        float r = Math.min(w, h) / 2;

        paint.setStyle(Paint.Style.STROKE);

        canvas.drawCircle(cx, cy, r, paint);
        canvas.drawCircle(cx, cy, r / 2, paint);
        canvas.drawLine(cx, y, cx, y + h, paint);
        canvas.drawLine(x, cy, x + w, cy, paint);

        // satellites not used in the fix first, so the used ones are drawn on top
        for (SatelliteInfo sat : satellites) {
            if (sat == null) {
                continue;
            }
            if (sat.usedInFix) {
                continue;
            }
            if (sat.prn < 0) {
                continue;
            }
            if (sat.lastSeen < now - 15000) {
                continue;
            }
            drawSatellite(sat, canvas, cx, cy, r);
        }
        for (SatelliteInfo sat : satellites) {
            if (sat == null) {
                continue;
            }
            if (!sat.usedInFix) {
                continue;
            }
            if (sat.prn < 0) {
                continue;
            }
            if (sat.lastSeen < now - 15000) {
                continue;
            }
            drawSatellite(sat, canvas, cx, cy, r);
        }
    }

    /**
     * Draws a filled circle for a fix satellite or an outlined ring otherwise, restores the paint,
     * then writes the PRN and SNR label at the same point.
     */
    public void drawSatellite(SatelliteInfo sat, Canvas canvas, float cx, float cy, float r) {
        // Elevation 90 maps to the center, 45 to the inner ring, and 0 to the outer ring.
        double rd = (90 - sat.elevation) / 90 * r;

        // The angle is shifted by 90 degrees and y is negated. Azimuth 0 therefore plots straight
        // above the center and azimuth 90 to its left.
        float x = (float)(rd * Math.cos((sat.azimuth + 90) * Math.PI / 180));
        float y = (float)(-rd * Math.sin((sat.azimuth + 90) * Math.PI / 180));
        float symr = r / 10;

        Paint.Style style = paint.getStyle();
        int color = paint.getColor();
        float width = paint.getStrokeWidth();

        paint.setColor(colorFor(sat));
        if (sat.usedInFix) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx + x, cy + y, symr, paint);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(symr * 0.4f);
            canvas.drawCircle(cx + x, cy + y, symr * 0.8f, paint);
        }
        paint.setStyle(style);
        paint.setColor(color);
        paint.setStrokeWidth(width);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(String.valueOf(sat.prn) + "/" + String.valueOf(sat.snr), cx + x, cy + y, paint);
    }

}
