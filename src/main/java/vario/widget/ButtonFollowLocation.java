/*
 * Clickable widget whose skin is five concentric stroked circles centred in its box. draw hands
 * off to drawSkin, and clicks go to the listener passed to the constructor.
 */
package vario.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import jk.widget.Button;

public class ButtonFollowLocation extends jk.widget.Widget {

    @Override
    public boolean isClickable() {
        return true;
    }

    /**
     * Registers the caller's listener under the fixed name button_FollowLocation and passes null
     * as the value.
     */
    public ButtonFollowLocation(float anchor_x, float anchor_y, float width, float height, Button.OnClickListener listener) {
        super("button_FollowLocation", null, anchor_x, anchor_y, width, height);
        setOnClickListener(listener);
    }

    @Override
    public void draw(Canvas c, float anchor_x, float anchor_y, float width, float height) {
        drawSkin(c, anchor_x, anchor_y, width, height);
    }

    @Override
    protected void invalidate() {

    }

    public void drawSkin(Canvas c, float anchor_x, float anchor_y, float width, float height) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        // Transparency is applied after setColor, because setColor replaces the whole ARGB colour,
        // alpha included.
        setTransparent(paint, transparent);

        // Radii step down from 0.45 to 0.05 of the shorter side, so a 100x80 box gives radii 36,
        // 28, 20, 12 and 4 around its centre.
        c.drawCircle(anchor_x + width / 2, anchor_y + height / 2, Math.min(height, width) * 0.45f, paint);
        c.drawCircle(anchor_x + width / 2, anchor_y + height / 2, Math.min(height, width) * 0.35f, paint);
        c.drawCircle(anchor_x + width / 2, anchor_y + height / 2, Math.min(height, width) * 0.25f, paint);
        c.drawCircle(anchor_x + width / 2, anchor_y + height / 2, Math.min(height, width) * 0.15f, paint);
        c.drawCircle(anchor_x + width / 2, anchor_y + height / 2, Math.min(height, width) * 0.05f, paint);

    }
}
