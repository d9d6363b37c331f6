/*
 * Clickable widget drawn as three small rectangles stacked at the horizontal centre of its box.
 * The rectangles are painted twice, first with the paint as earlier calls left it and then filled
 * grey. draw hands off to drawSkin, and clicks go to the supplied listener.
 */
package vario.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import jk.widget.Button;

public class ButtonMenu extends jk.widget.Widget {
    @Override
    public boolean isClickable() {
        return true;
    }

    public ButtonMenu( float anchor_x, float anchor_y, float width, float height, Button.OnClickListener listener) {
        super("button_menu", null, anchor_x, anchor_y, width, height);
        setOnClickListener(listener);

    }
    Path path = new Path();
    @Override
    protected void onSize(float width, float height)
    {

    }
    
    @Override
    public void draw(Canvas c, float anchor_x, float anchor_y, float width, float height) {
        drawSkin(c, anchor_x, anchor_y, width, height);
    }

    @Override
    protected void invalidate() {

    }

    public void drawSkin(Canvas c, float anchor_x, float anchor_y, float width, float height) {

        // h is half the bar width: the smaller of a tenth of the height and half the width,
        // halved. A 60x100 box gives min(10, 30) / 2 = 5, so the bars are 10 wide.
        float h = Math.min(height * 0.1f, width / 2) / 2;
        float cx = anchor_x + width / 2;
        float cy = anchor_y;

        // Bars span 0.15 to 0.25, 0.45 to 0.55 and 0.75 to 0.85 of the height below the top edge.
        // This first pass uses the paint's current style and colour, which after an earlier
        // drawSkin is the black stroke set at its end.
        c.drawRect(cx - h, cy + 0.15f * height, cx + h, cy + 0.25f * height, paint);
        c.drawRect(cx - h, cy + 0.45f * height, cx + h, cy + 0.55f * height, paint);
        c.drawRect(cx - h, cy + 0.75f * height, cx + h, cy + 0.85f * height, paint);


        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff888888);
        // Set after setColor, since setColor also resets alpha.
        setTransparent(paint, transparent);
        c.drawPath(path, paint);

        c.drawRect(cx - h, cy + 0.15f * height, cx + h, cy + 0.25f * height, paint);
        c.drawRect(cx - h, cy + 0.45f * height, cx + h, cy + 0.55f * height, paint);
        c.drawRect(cx - h, cy + 0.75f * height, cx + h, cy + 0.85f * height, paint);


        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        setTransparent(paint, transparent);
        c.drawPath(path, paint);
    }
}
