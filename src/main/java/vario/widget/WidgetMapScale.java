package vario.widget;

import android.graphics.Canvas;

import jk.widget.Value;
import jk.widget.Widget;

import vario.Vario;

/**
 * Виджет масштаба карты.
 */
public class WidgetMapScale extends Widget {
    /**
     * создаётся виджет с параметром pix2meter. после того, как ширина становится известна
     * (в onSize) - получаем длину линейки в метрах.
     */
    public WidgetMapScale(String name, Value pix2meter, float x, float y, float w, float h) {
        super("scale", pix2meter, x, y, w, h);
        setTitle(name);

        this.defaultTitle = name;
        this.pix2meter = pix2meter;
        this.draw_title = false;
    }
    @Override
    public void draw(Canvas canvas, float x, float y, float w, float h) {
        // The title is rebuilt only when the distance units string differs by identity.
        if(curUnits != WidgetDistance.valueConverterDefault.Units()) {
            curUnits = WidgetDistance.valueConverterDefault.Units();
            setTitle(defaultTitle + ", " + Vario.getUnitText(curUnits));
        }
        super.draw(canvas, x, y, w, h);

        final float d = default_line_width * 2.5f;

        final float H = 3.0f * default_line_width;
        float y2 = y + h - H;
        // Ruler length in pixels is the rounded distance divided by metres per pixel. It is
        // centred horizontally.
        float w2 = (float)(getValue() / pix2meter.getValue());
        float x1 = x + (w - w2) / 2;
        float x2 = x + w - (w - w2) / 2;

        paint.setStrokeWidth(default_line_width);
        canvas.drawLine(x1, y2 + default_line_width, x2, y2 + default_line_width, paint);
        canvas.drawLine(x1, y2 - d, x1, y2 + d, paint);
        canvas.drawLine(x2, y2 - d, x2, y2 + d, paint);
    }
    final String defaultTitle;
    final Value pix2meter;
    float width = 0;

    String curUnits = null;
    double scaleValue = 0;
    double scaleValueSrc = 0;
    String scaleUnits = null;

    @Override
    protected void invalidate() {
    }

    /**
     * Rounds down to one leading digit: 347 gives 300, 0.0347 gives 0.03, and 0 gives 0. Each loop
     * is capped at 20 steps.
     */
    double calcScaleValue(double val) {
        int c = 0;
        double K = 1;
        if (val >= 1) {
            while (val > 10 * K && c < 20) {
                K *= 10;
                c++;
            }
            return Math.floor(val / K) * K;
        } else {
            while (val < 1 / K && c < 20) {
                K *= 10;
                c++;
            }
            return Math.floor(val * K) / K;
        }
    }
    /**
     * Преобразует pix2meter * ширину в округлённое значение в текущих единицах (возвращается в метрах).
     */
    public double getValue() {
        // Recomputed only when the raw width in metres or the distance units change. Rounding is done
        // in display units, and the result is converted back to metres.
        double v = pix2meter.getValue() * width;
        if(scaleValueSrc != v || scaleUnits != WidgetDistance.valueConverterDefault.Units()) {
            scaleUnits = WidgetDistance.valueConverterDefault.Units();
            this.scaleValue = calcScaleValue(WidgetDistance.valueConverterDefault.convert(v));
            this.scaleValue = WidgetDistance.valueConverterDefault.revert(this.scaleValue);
            scaleValueSrc = v;
        }
        return scaleValue;
    }
    @Override
    public String getText() {
        return Double.toString(WidgetDistance.valueConverterDefault.convert(getValue()));
    }

    @Override
    protected void onSize(float w, float h) {
        // Width is 0 until the first onSize, so the scale is 0 before then.
        this.width = w;
        super.onSize(w, h);
    }
}
