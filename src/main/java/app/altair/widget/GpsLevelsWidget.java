/*
 * Draws a bar chart of satellite signal strength on top of what the inherited drawAt draws. It
 * reuses the satellite array and the visible count that GpsSkyWidget keeps up to date. There is
 * one bar per visible satellite with a non-negative PRN, in array order, and the paint's style,
 * color and stroke width are restored afterwards.
 */
package app.altair.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class GpsLevelsWidget extends GpsSkyWidget {

    final int minBarCount = 12;
    final float barHeightScale = 40;

    public GpsLevelsWidget(String label, float x, float y, float w, float h) {
        super(label, x, y, w, h);
        parameterName = "gps_levels";
    }

    public void drawText(Canvas canvas, float x, float y, float w, float h) {

        drawAt(canvas, x, y, w, h);

        Paint.Style style = paint.getStyle();
        int color = paint.getColor();
        float width = paint.getStrokeWidth();

        // There are at least 12 slots. With 4 visible satellites on a 120-wide area, each bar is
        // 10 wide with 0.5 trimmed from each side.
        int barCount = Math.max(visibleCount, minBarCount);
        float barWidth = w / barCount;
        float barSeparator = barWidth * 0.05f;

        int index = 0;
        paint.setStyle(Paint.Style.FILL);
        for (SatelliteInfo sat : satellites) {
            if (sat == null) {
                continue;
            }
            if ((sat.prn < 0) || !sat.visible) {
                continue;
            }
            // An SNR of 40 fills the height, so SNR 20 with h = 80 gives 40. A shorter bar is
            // raised to half the bar width, or to h/10 when even that exceeds h.
            float barHeight = Math.min(sat.snr * h / barHeightScale, h);
            if (barHeight < barWidth / 2) {
                if (barWidth / 2 > h) {
                    barHeight = h / 10;
                } else {
                    barHeight = barWidth / 2;
                }
            }
            float left = x + index * barWidth;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(sat.usedInFix ? colorFor(sat) : Color.WHITE);
            // A zero SNR is drawn as a gray outline, so the satellite still keeps its slot.
            if (sat.snr <= 0) {
                paint.setColor(Color.GRAY);
                paint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawRect(left + barSeparator, y + h, left + barWidth - barSeparator, y + h - barHeight, paint);
            index++;
        }
        paint.setStyle(style);
        paint.setColor(color);
        paint.setStrokeWidth(width);

    }

}
