/*
 * Vertical bar meter for a signed vertical-speed value: a coloured bar grows up or down from a
 * centre line, and m_vario_value_height units fill half the box. Speeds beyond that restart from
 * the top or bottom edge. Tick marks at whole-unit steps are drawn over the bar. The scale is the
 * max_value ext setting, edited through getExtProperty and setExtProperty and stored in
 * SharedPreferences.
 */
package vario.widget;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import jk.widget.Value;
import jk.widget.Widget;

public class VarioWidget extends Widget implements WidgetExtSettings {
    static float m_boreder_k = 0.05f;
    static float m_sector_boreder_k = 0.0f;

    static float m_border_h_k = 0.05f;
    static float m_riska_k = 0.15f;

    /**
     * The only ext setting, holding the key, the value type and the label. The key is the one
     * getExtProperty and setExtProperty accept.
     */
    static String[][] ext_settings = {
            {"max_value", "integer", "Max Value"}
    };

    public VarioWidget(String value_name, Value value, float left, float top, float width, float height){
        super(value_name, value, left, top, width, height);
    }

    /**
     * Transparency is also pushed into this class's own paint, which is the one draw uses.
     */
    @Override
    public void setTransparent(int transparent_value) {
        super.setTransparent(transparent_value);
        setTransparent(paint, transparent_value);
    }

    /**
     * Hides the inherited paint field, so draw and setTransparent here work on this separate
     * instance.
     */
    Paint paint = new Paint();

    /**
     * Speed is truncated toward zero before the switch, so 2.7 picks case 2 and -0.9 picks case 0.
     * Any truncated speed outside -4 to 7 falls through to 0xffff0000.
     */
    int getVarioColor(double vario_speed) {
        switch ((int) vario_speed) {
            case -4:
                return 0xffee1100;
            case -3:
                return 0xffcc3300;
            case -2:
                return 0xffaa5500;
            case 7:
                return 0xffee1100;
            case 6:
                return 0xffcc3300;
            case 5:
                return 0xffaa5500;

            case 4:
                return 0xff887700;

            case 3:
                return 0xff669900;
            case 2:
                return 0xff44bb00;
            case 1:
                return 0xff22dd00;
            case 0:
                return 0xff00ff00;
            case -1:
                return 0xff887700;
        }
        return 0xffff0000;
    }

    @Override
    public void draw(Canvas c, float anchor_x, float anchor_y, float width, float height) {
        float left = anchor_x + 1;
        float w = width - 1;
        float right = left + w;
        // The border scales with the width, and twice the border is taken off each half-height
        // before it is split into steps. A 101x200 box (w = 100) with max 4 gives (100 - 10) / 4 =
        // 22.5 pixels per step.
        float border = m_border_h_k * w;
        float center_y = anchor_y + height / 2;
        float sector_height = (height / 2 - 2 * border) / m_vario_value_height;

        double value = getValue();

        paint.setColor(getVarioColor(value));
        paint.setStyle(Paint.Style.FILL);
        // The bar runs from the centre line to y1, one half-height per m_vario_value_height units.
        // With height 200 and max 4, a speed of 2 ends 50 pixels above the centre.
        float y1 = center_y - (height / 2) * ((float) value / m_vario_value_height);
        float dir = value < 0 ? -1 : 1;
        // Past full scale, the bar restarts at the outer edge on the speed's side. With height 200
        // and max 4, a speed of 6 is drawn from the top edge down to 50 pixels below it, and -6
        // from the bottom edge up by 50.
        if (Math.abs(value) > m_vario_value_height) {
            y1 = anchor_y + height / 2 - (height / 2) * dir * (((float) Math.abs(value) - m_vario_value_height) / m_vario_value_height);
            center_y = center_y - dir * height / 2;
        }
        c.drawRect(left, center_y, right, y1, paint);


        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // center_y may have been moved to an edge above, so it is recomputed for the zero line and
        // the ticks.
        center_y = anchor_y + height / 2;
        c.drawLine(left, center_y, right, center_y, paint);

        float riska_x = w * m_riska_k;
        // Ticks sit at whole multiples of sector_height above and below the centre, on both edges,
        // m_sector_count - 1 on each side. Each is riska_x, 15% of w, long.
        for (int i = 1; i < m_sector_count; i++) {
            c.drawLine(left, center_y + i * sector_height, left + riska_x, center_y + i * sector_height, paint);
            c.drawLine(right, center_y + i * sector_height, right - riska_x, center_y + i * sector_height, paint);
            c.drawLine(left, center_y - i * sector_height, left + riska_x, center_y - i * sector_height, paint);
            c.drawLine(right, center_y - i * sector_height, right - riska_x, center_y - i * sector_height, paint);
        }
    }

    @Override
    protected void invalidate() {

    }

    int m_sector_per_1ms = 5;
    /**
     * The speed that fills half the height; setExtProperty and LoadSettings only accept positive
     * values for it.
     */
    int m_vario_value_height = 4;
    float m_sector_count = 4;

    @Override
    public String getExtProperty(String name)
    {
        if(name.equals("max_value"))
            return Integer.toString(m_vario_value_height);
        return null;
    }

    @Override
    public void setExtProperty(String name, String new_value)
    {
        if(name.equals("max_value"))
        {
            try
            {
                // Non-numeric input prints a stack trace, and zero or negative values are ignored;
                // either way the current scale is kept.
                int max_value = Integer.parseInt(new_value);
                if(max_value > 0)
                    m_vario_value_height = max_value;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public String[][] getExtSettings()
    {
		return ext_settings;
    }

    @Override
    public void SaveSettings(SharedPreferences.Editor out, String PropertyName)
    {
        super.SaveSettings(out, PropertyName);
        out.putInt(PropertyName + ".max_value", m_vario_value_height);
    }

    @Override
    public void LoadSettings(SharedPreferences in, String PropertyName)
    {
        super.LoadSettings(in, PropertyName);
        // The current scale is the default when nothing is stored, and a stored value of zero or
        // less is ignored.
        int max_value = in.getInt(PropertyName + ".max_value", m_vario_value_height);
        if(max_value > 0)
            m_vario_value_height = max_value;        
    }
}
