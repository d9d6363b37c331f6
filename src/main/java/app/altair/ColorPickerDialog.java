/*
 * Shows a dialog with a hue ring for choosing a color. Touching or dragging on the ring sets the
 * center disk to the color under the finger, which is found by its angle. Pressing the disk and
 * releasing inside it passes that color to the caller's listener and closes the dialog. The view
 * keeps the press state between touch events, and onCreate() wraps the caller's listener so that a
 * selection also dismisses the dialog.
 */
package app.altair;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerDialog extends Dialog {

    public interface ColorListener {
        public void onColorSelected(int color);
    }

    private ColorListener listener;
    private int initialColor;

    public ColorPickerDialog(Context context, ColorListener listener, int initialColor) {
        super(context);

        this.listener = listener;
        this.initialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wrapped so that each selection dismisses the dialog after the caller has been told.
        ColorPickerDialog.ColorListener home = new ColorPickerDialog.ColorListener() {

            @Override
            public void onColorSelected(int color) {
                listener.onColorSelected(color);
                dismiss();
            }
        };

        setContentView(new ColorWheel(getContext(), home, initialColor));
        setTitle("Pick a Color");
    }


    private static class ColorWheel extends View {
        private Paint wheelPaint;
        private Paint centerPaint;
        /**
         * The sweep's color stops, spread evenly around the ring; the first and last are equal so
         * the ring has no seam.
         */
        private final int[] colors = new int[]{
                0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
        };
        /**
         * pressed means the current gesture began on the center disk; highlighted means the finger
         * is inside the disk now.
         */
        private boolean pressed;
        private boolean highlighted;
        private ColorListener listener;
        RectF bounds = new RectF();

        ColorWheel(Context context, ColorListener listener, int initialColor) {
            super(context);
            this.listener = listener;

            // Centered at the origin, which matches onDraw() translating the canvas to the middle
            // of the view.
            SweepGradient s = new SweepGradient(0, 0, colors, null);

            wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            wheelPaint.setShader(s);
            wheelPaint.setStyle(Paint.Style.STROKE);
            wheelPaint.setStrokeWidth(32);

            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setColor(initialColor);
            centerPaint.setStrokeWidth(5);
        }

        /**
         * Linear step from src toward dest, rounded. Example: src 0, dest 255 and unit 0.5 give 0
         * + round(127.5) = 128.
         */
        private int interpolate(int src, int dest, float unit) {
            return src + Math.round(unit * (dest - src));
        }

        /**
         * @param index 0 -> first color; 1.0 -> last color
         */
        private int colorAt(final int[] colors, float index) {
            if (index <= 0) {
                return colors[0];
            } else if (index >= 1) {
                return colors[colors.length - 1];
            }

            // Scales index over the six gaps between seven stops, then blends the two stops on
            // either side. Example: index 0.25 gives p 1.5, so i is 1 and the result lies halfway
            // between colors[1] and colors[2].
            float p = index * (colors.length - 1);
            int i = (int) p;
            index = p - i;

            int c0 = colors[i];
            int c1 = colors[i + 1];

            int a = interpolate(Color.alpha(c0), Color.alpha(c1), index);
            int r = interpolate(Color.red(c0), Color.red(c1), index);
            int g = interpolate(Color.green(c0), Color.green(c1), index);
            int b = interpolate(Color.blue(c0), Color.blue(c1), index);

            return Color.argb(a, r, g, b);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The stroke is centered on the path, so a radius of 100 - 16 = 84 keeps the 32-wide
            // ring inside the 200 by 200 view.
            final float r = 100 - wheelPaint.getStrokeWidth() * 0.5f;

            bounds.set(-r, -r, r, r);
            canvas.translate(100, 100);
            canvas.drawOval(bounds, wheelPaint);

            canvas.drawCircle(0, 0, 32, centerPaint);

            if (pressed) {
                final int color = centerPaint.getColor();

                // setAlpha() below changes the paint's color, so the saved color is put back after
                // the ring around the disk is drawn, and the next onDraw() fills the disk with it.
                centerPaint.setStyle(Paint.Style.STROKE);

                if (highlighted) {
                    centerPaint.setAlpha(0xFF);
                } else {
                    centerPaint.setAlpha(0x80);
                }

                // Ring radius 5 + 32 = 37 places it just outside the disk of radius 32.
                final float r1 = centerPaint.getStrokeWidth() + 32;
                canvas.drawCircle(0, 0, r1, centerPaint);

                centerPaint.setStyle(Paint.Style.FILL);
                centerPaint.setColor(color);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Fixed size in pixels; the drawing and touch math assume the center is at 100, 100.
            setMeasuredDimension(200, 200);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final float x = event.getX() - 100;
            final float y = event.getY() - 100;
            // Uses the same disk radius of 32 that onDraw() draws.
            boolean inCenter = Math.sqrt(x * x + y * y) <= 32;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pressed = inCenter;
                    if (inCenter) {
                        highlighted = true;
                        break;
                    }
                    // a touch on the wheel picks a color like a move does
                case MotionEvent.ACTION_MOVE:
                    if (pressed) {
                        // While a center press is held, a redraw is needed only when the finger
                        // crosses the edge of the disk.
                        if (highlighted != inCenter) {
                            highlighted = inCenter;
                        } else {
                            return true;
                        }
                    } else {
                        // atan2 gives -π to π; dividing by 2π and adding 1 to negatives maps that
                        // to 0..1. Example: a point straight above the center gives -π/2, so unit
                        // is -0.25 and becomes 0.75.
                        float angle = (float) Math.atan2(y, x);
                        float unit = angle / 6.283185f;
                        if (unit < 0) {
                            unit += 1;
                        }
                        centerPaint.setColor(colorAt(colors, unit));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (pressed) {
                        // Releasing outside the disk ends the press without choosing a color.
                        if (inCenter) {
                            listener.onColorSelected(centerPaint.getColor());
                        }
                        pressed = false;
                    } else {
                        return true;
                    }
                    break;
                default:
                    // Other actions, cancel among them, leave the state and the drawing unchanged.
                    return true;
            }

            invalidate();
            return true;
        }
    }
}
