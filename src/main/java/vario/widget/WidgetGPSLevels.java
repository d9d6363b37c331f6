/*
 * Draws the satellite data kept by WidgetGPS as a row of SNR bars, one for each satellite that is
 * not totally lost, under its own parameter name. Bars sit on the bottom edge, and their fill and
 * color show whether a satellite is current and used in the fix.
 */
package vario.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class WidgetGPSLevels extends WidgetGPS {
    /**
     * The row always has room for at least 12 bars, so a few satellites do not stretch to full
     * width.
     */
    final int MIN_IN_ROW = 12;
    final float SNR_TOP_VALUE = 40;

    public WidgetGPSLevels(float x, float y, float w, float h) {
        super(x, y, w, h);

        parameter_name = "gps_levels";
    }
    @Override
    public void draw(Canvas canvas, float x, float y, float w, float h) {
        drawRect(canvas, x, y, w, h);
        Paint.Style s0 = paint.getStyle();
        int c = paint.getColor();
        float w0 = paint.getStrokeWidth();

        // For example, w = 240 with 8 in view gives 12 slots of 20 px, and d = 1 px of gap on each
        // side of a bar.
        int in_row = Math.max(in_view_count, MIN_IN_ROW);
        float w_sat = w/in_row;
        float d = w_sat * 0.05f;

        paint.setStyle(Paint.Style.FILL);

        int n = 0;
        for(Satellite s: satellites)
            if(s != null && s.num >= 0 && ! s.isTotalLost()) {
                // An SNR of 40 or more fills the full height. For example, SNR 20 with h = 100
                // gives a 50 px bar.
                float s_h = Math.min( (s.snr * h)/SNR_TOP_VALUE, h);
                float x1 = x + n * w_sat;

                paint.setStyle(Paint.Style.FILL);

                // Stale entries are gray outlines. Current ones are white unless used in the fix,
                // in which case they take the SNR color.
                if(s.isTemporaryLost()) {
                    paint.setColor(Color.GRAY);
                    paint.setStyle(Paint.Style.STROKE);
                } else if(s.used_in_fix) {
                    paint.setColor(getSNRColor(s));
                } else {
                    paint.setColor(Color.WHITE);
                }
                canvas.drawRect(x1 + d, y + h, x1 + w_sat - d, y + h - s_h, paint);

                n++;
            }

        paint.setStyle(s0);
        paint.setColor(c);
        paint.setStrokeWidth(w0);
    }

}
