/*
 * Widget is an abstract base for rectangular display elements whose position and size are kept as
 * percentages of a shared static screen size and turned into pixels whenever they are read. Style
 * fields hold sentinels (NOCOLOR, -1, 0, NONE) that their getters replace with static defaults.
 * onSize splits the client area into a caption strip and a value strip and fits font sizes to
 * them. draw(Canvas) paints the border, then the title and value text, then corner marks in
 * customize mode. Geometry setters snap to a grid, clamp to 0..100 percent and re-run layout, and
 * settings can be saved to and loaded from SharedPreferences or XML.
 */
package jk.widget;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

/**
 * Subclasses supply invalidate and usually override getText, because the base getText returns null
 * and then no value text is laid out or drawn.
 */
public abstract class Widget implements Button {
    /**
     * Sentinel meaning "not set, use the static default"; because it is 0, an explicit color value
     * of 0 is also treated as unset.
     */
    public static final int NOCOLOR = 0;
    /**
     * Screen size in pixels, -1 until assigned; every percent/pixel conversion divides or
     * multiplies by these, and onSize() does nothing while either is not positive.
     */
    static public float screen_width = -1;
    static public float screen_height = -1;
    /**
     * Grid cell size in pixels for snapping; a value of 1 or less turns snapping off in stick and
     * hides the grid in drawCustomizeCell.
     */
    static public float cell_size_x = 1;
    static public float cell_size_y = 1;
    static public boolean antialiasing = true;
    /**
     * Global customize mode: when true, draw(Canvas) adds corner marks to every visible widget.
     */
    static public boolean is_customizing = false;
    static Paint customize_paint = new Paint();

    /**
     * Length of the customize corner marks; 0 means one twelfth of the smaller screen side.
     */
    static public float customize_corner_size = 0;
    static public boolean draw_border_default = true;
    static public boolean draw_title_default = true;
    /**
     * Used when the instance's border_round_size or border_stroke_width is negative; a round size
     * above 0 switches drawRect to the rounded path.
     */
    static public float default_border_round_size = 0;
    static public float default_border_stroke_width = 0;
    static public int default_border_color = Color.BLACK;
    static public int default_bg_color = NOCOLOR;
    static public int default_title_color = Color.BLACK;
    static public float default_line_width = 1;
    static public int default_text_color = Color.YELLOW;
    static public int default_text_border_color = Color.BLACK;
    /**
     * Multipliers of the font size: determineMaxTextSize reserves size times their sum on each
     * side of the value text, and draw offsets right-aligned text by text_margin_k times the size.
     */
    static public float text_margin_k = 0;
    static public float text_border_size_k = 0.12f;
    /**
     * Half the stroke width that onSize gives the text outline paint, so the default outline
     * stroke is 4 pixels.
     */
    static public float text_border_size = 2;
    static public float customize_border_stroke_width = 3;
    static public float default_margin_size = 1;
    static public HALIGN default_text_halign = HALIGN.RIGHT;
    static public VALIGN default_text_valign = VALIGN.BOTTOM;
    /**
     * 0 keeps the paint's current text size instead of forcing one.
     */
    static public float default_text_size = 0;


    /**
     * NONE on an instance means "use the static default alignment".
     */
    public static enum HALIGN {NONE, CENTER, LEFT, RIGHT}
    public static enum VALIGN {NONE, CENTER, TOP, BOTTOM}

    /**
     * Geometry in percent of screen width and height, 0..100; pixel values are derived from these
     * on each read.
     */
    private float left_pct = 0;
    private float top_pct = 0;
    private float width_pct = 100;
    private float height_pct = 80;
    private boolean is_visible = true;
    public Paint paint = new Paint();
    public String title = "Widget";
    /**
     * Starts true so the first draw call lays out the text before painting it.
     */
    private boolean needResize = true;
    public String parameter_name = null;
    /**
     * Receives input values once setValue registers it as a listener; its averaging time is saved
     * and loaded with the settings.
     */
    protected FilteredValue value = new FilteredValue();
    protected boolean is_customized = false;
    /**
     * Flag that the widget's customization changed; restoreDefaults sets it and callers may clear
     * it.
     */
    protected boolean is_customize_was_changed = false;
    public boolean draw_border = true;
    public boolean draw_title = true;
    /**
     * Negative means unset; 0 is a valid explicit value.
     */
    public float border_stroke_width = -1;
    public float border_round_size = -1;
    public int border_color = NOCOLOR;
    public int bg_color = NOCOLOR;
    public int title_color = NOCOLOR;
    public int text_color = NOCOLOR;
    public int text_border_color = NOCOLOR;
    /**
     * Transparency 0..255; paints get alpha 255 minus this, so 0 is opaque.
     */
    public int transparent = 0;

    /**
     * Rectangles filled by onSize: caption_rect is the title strip (empty when no title is shown)
     * and value_rect the area below it.
     */
    RectF value_rect = new RectF();
    RectF caption_rect = new RectF(0, 0, 0, 0);
    public Paint value_paint = new Paint();
    public Paint value_paint_border = new Paint();
    /**
     * When set, the value font is sized to fit this sample string instead of the current text.
     */
    protected String sample = null;
    float text_font_size = 0;
    float text_sample_size_x = 0;
    public HALIGN text_halign = HALIGN.NONE;
    public VALIGN text_valign = VALIGN.NONE;
    public float text_size = 0;
    /**
     * Reused objects so drawing and layout allocate no new rectangles.
     */
    RectF client_rect = new RectF();
    RectF border_rect = new RectF();

    public OnClickListener onClickListener = null;

    public void setTitle(String new_title) {
        title = new_title;
    }

    public String getTitle() {
        return title;
    }

    protected void setNeedResize() {
        needResize = true;
    }

    protected FilteredValue getFilteredValue() {
        return value;
    }

    public boolean isCustomizeWasChanged() {
        return is_customize_was_changed;
    }

    public void setCustomizeWasChanged(boolean changed) {
        is_customize_was_changed = changed;
    }

    public void setCustomizeWasChanged() {
        is_customize_was_changed = true;
    }

    /**
     * Example: with text_color left at NOCOLOR this returns default_text_color; any other value is
     * returned unchanged.
     */
    public int getTextColor() {
        return (text_color != NOCOLOR) ? text_color : default_text_color;
    }

    public int getTextBorderColor() {
        return (text_border_color != NOCOLOR) ? text_border_color : default_text_border_color;
    }

    public void setTextColor(int new_color) {
        text_color = new_color;
    }

    public void setTextBorderColor(int new_color) {
        text_border_color = new_color;
    }

    public int getTitleColor() {
        return (title_color != NOCOLOR) ? title_color : default_title_color;
    }

    public void setTitleColor(int new_color) {
        title_color = new_color;
    }

    public void setHAling(HALIGN new_align) {
        text_halign = new_align;
    }

    public void setVAling(VALIGN new_align) {
        text_valign = new_align;
    }

    /**
     * Resolves NONE to the static default; draw only treats CENTER specially.
     */
    public HALIGN getTextAlighH() {
        return (text_halign != HALIGN.NONE) ? text_halign : default_text_halign;
    }

    public VALIGN getTextAlighV() {
        return (text_valign != VALIGN.NONE) ? text_valign : default_text_valign;
    }

    /**
     * A negative instance width falls back to the default, while 0 stays 0.
     */
    public float getBorderStrokeWidth() {
        return border_stroke_width >= 0 ? border_stroke_width : default_border_stroke_width;
    }

    public float getBorderRoundSize() {
        return border_round_size >= 0 ? border_round_size : default_border_round_size;
    }

    public int getBorderColor() {
        return border_color != NOCOLOR ? border_color : default_border_color;
    }

    public void setBorderColor(int new_color) {
        border_color = new_color;
    }

    public int getBGColor() {
        return bg_color != NOCOLOR ? bg_color : default_bg_color;
    }

    public void setBGColor(int new_color) {
        bg_color = new_color;
    }

    /**
     * Only a positive instance size overrides the default.
     */
    public float getTextSize() {
        return text_size > 0 ? text_size : default_text_size;
    }

    /**
     * Returns the shared client_rect, which the next call overwrites.
     */
    public final RectF getClientRect() {
        getClientRect(client_rect);
        return client_rect;
    }

    /**
     * Insets the widget by the margin plus half the border stroke, because the stroke is centred
     * on the edge. Example: x 100, margin 1, stroke 4 gives left 103.
     */
    public void getClientRect(RectF new_client_rect) {
        new_client_rect.left = getX() + default_margin_size + getBorderStrokeWidth()/2;
        new_client_rect.top = getY() + default_margin_size + getBorderStrokeWidth()/2;
        new_client_rect.right = getX() + getWidth() - default_margin_size  - getBorderStrokeWidth()/2;
        new_client_rect.bottom = getY() + getHeight() - default_margin_size  - getBorderStrokeWidth()/2;
    }

    /**
     * constructor
     *
     * @param new_parameter_name name of Value, which should be displayed
     * @param left Left position of widget as percent value of screen with
     * @param top Top position of widget as percent value of screen height
     * @param width Width of widget as percent value of screen with
     * @param height Height of widget as percent value of screen height
     */
    @SuppressWarnings("unused")
    public Widget(String new_parameter_name, float left, float top, float width, float height) {
        // Only stores the geometry without layout, since the screen size may not be known yet; the
        // first draw lays out text through needResize.
        paint.setAntiAlias(antialiasing);
        parameter_name = new_parameter_name;
        setRectNoSize(left, top, width, height);
        Init();
    }

    /**
     * constructor
     *
     * @param new_parameter_name  name of Value, which should be displayed
     * @param input               Value object as the input for this widget
     * @param left Left position of widget as percent value of screen with
     * @param top Top position of widget as percent value of screen height
     * @param width Width of widget as percent value of screen with
     * @param height Height of widget as percent value of screen height
     */
    @SuppressWarnings("unused")
    public Widget(String new_parameter_name, Value input, float left, float top, float width, float height) {
        // Same as the other constructor, then registers the widget's FilteredValue on input, after
        // the paints are set up by Init.
        paint.setAntiAlias(antialiasing);
        parameter_name = new_parameter_name;
        setRectNoSize(left, top, width, height);
        Init();
        setValue(input);
    }

    /**
     * Sets up the value fill paint and outline paint from the current colors; onSize later
     * replaces the outline stroke width with text_border_size * 2.
     */
    protected void Init() {
        value_paint.setColor(getTextColor());
        value_paint.setAntiAlias(antialiasing);
        value_paint.setStyle(Paint.Style.FILL);
        value_paint.setStrokeWidth(0);
        value_paint_border.setColor(getTextBorderColor());
        value_paint_border.setAntiAlias(antialiasing);
        value_paint_border.setStyle(Paint.Style.STROKE);
        value_paint_border.setStrokeWidth(4);
    }

    /**
     * Draws title and value text inside the rectangles computed by onSize; the rectangles come
     * from the widget's own position, so positions come from those rectangles rather than from the
     * arguments.
     */
    public void draw(Canvas canvas, float x, float y, float width, float height) {
        if (needResize)
            onSize(width, height);
        String t = getTitle();
        if (t != null && draw_title) {
            // Title starts at the caption's left edge and is centred horizontally only for CENTER
            // alignment.
            float xc = caption_rect.left;
            if (getTextAlighH() == HALIGN.CENTER) {
                float w = paint.measureText(t);
                xc = caption_rect.left + (caption_rect.width() - w) / 2;
            }
            paint.setColor(getTitleColor());
           // Vertically centres the glyphs: ascent is negative, so subtracting (descent +
           // ascent)/2 moves the baseline below the middle. Example: bottom 40, height 20, ascent
           // -10, descent 3 gives baseline 33.5.
           canvas.drawText(t, xc, caption_rect.bottom - caption_rect.height() / 2 - (paint.descent() + paint.ascent()) / 2, paint);
        }
        String s = getText();
        if (s != null) {
            // If the text has grown wider than the value area, layout is rerun to shrink the font;
            // onSize() does nothing until the screen size is known, and with a sample set the font
            // is refitted to the sample, not to this text.
            float text_w = value_paint_border.measureText(s);
            if (value_rect.width() < text_w) {
                onSize();
                text_w = value_paint_border.measureText(s);
            }
            // Right-aligned by default: right edge minus margin minus text width; every alignment
            // other than CENTER keeps this position.
            float text_x = value_rect.left + value_rect.width() - text_margin_k * value_paint_border.getTextSize() - text_w;
            // Baseline sits at the bottom, raised by half of the paint's extra line spacing beyond
            // the text size.
            float text_y = value_rect.bottom - (value_paint.descent() - value_paint.ascent() - value_paint.getTextSize())/2;
            if (getTextAlighH() == HALIGN.CENTER) {
                text_x = value_rect.left + (value_rect.width() - text_w) / 2;
            }
            if (getTextAlighV() == VALIGN.CENTER) {
                text_y = value_rect.bottom - value_rect.height() / 2 - (value_paint.descent() + value_paint.ascent()) / 2;
            }
            // The outline is drawn first and the fill on top, so only the outer half of the
            // outline stroke shows around the glyphs.
            value_paint_border.setColor(getTextBorderColor());
            canvas.drawText(s, text_x, text_y, value_paint_border);
            value_paint.setColor(getTextColor());
            canvas.drawText(s, text_x, text_y, value_paint);
        }
    }

    /**
     * Base implementation has no value text; with no sample either, onSize stops before fitting a
     * value font.
     */
    public String getText() {
        return null;
    }

    /*
    *  Grows the text size of paint until text with margins (size * border_margin
    *  on each side) no longer fits into maxWidth x maxHeight.
    */
    private int determineMaxTextSize(Paint paint, String text, float maxWidth, float maxHeight, float border_margin) {
        // The loop stops at the first size that fails and steps back one, but a size of 1 is kept
        // even if it fails. Example: margin 0.12, height limit 30: height needs size*1.24 < 30, 25
        // fails, so 24 is set and returned. Callers ignore the return and read the paint; with a
        // null paint the result exists only in the return value.
        int size = 0;
        if (paint == null)  paint = new Paint();
        do {
            paint.setTextSize(++size);
        } while(paint.measureText(text) + 2*size*border_margin < maxWidth && size + 2*size*border_margin < maxHeight);
        if (size > 1)
            paint.setTextSize(--size);
        return size;
    }

    protected void onSize(float width, float height) {
        // Cleared first so draw does not repeat the layout; the width and height arguments are not
        // read, and the area comes from getClientRect.
        needResize = false;
        if (value_rect == null || caption_rect == null)
            return;
        RectF r = getClientRect();
        if (r == null)
            return;
        float paint_width = r.width();
        float paint_height = r.height();
        value_rect.set(r);
        // Reset so that with no title nothing is reserved and draw skips the caption.
        caption_rect.set(0, 0, 0, 0);
        // An explicit size is applied to the title paint; otherwise the paint's current size is
        // used for the caption strip height.
        float font_size = getTextSize();
        if (font_size > 0)
            paint.setTextSize(font_size);
        else
            font_size = paint.getTextSize();
        String t = getTitle();
        if (t != null && draw_title) {
            // Limits the title to half the client height when the font is taller than the whole
            // area.
            if (font_size > r.height()) {
                // restrict font size, if it's bigger then client rect height
                font_size = r.height()/2;
                paint.setTextSize(font_size);
            }
            // The caption strip is one font size tall, and the value area starts right below it.
            value_rect.top += font_size;
            caption_rect.top = r.top;
            caption_rect.bottom = value_rect.top;
            caption_rect.left = r.left;
            caption_rect.right = r.right;
            float current_w = paint.measureText(t);
            // A title too wide for the strip only shrinks the paint's font; the strip keeps its
            // height.
            if (current_w > caption_rect.width()) {
                determineMaxTextSize(paint, t, caption_rect.width(), caption_rect.height(), text_margin_k);
            }
            // Only the height left for the value shrinks; the width stays the full client width.
            paint_height -= font_size;
        }
        if (sample != null) {
            // Sizing to the sample keeps the value font steady while the shown text changes; the
            // chosen size is kept in text_font_size.
            determineMaxTextSize(value_paint, sample, paint_width, paint_height, text_margin_k + text_border_size_k);
            text_font_size = value_paint.getTextSize();
            text_sample_size_x = value_paint.measureText(sample);
        }
        else {
            String s = getText();
            // Without text or sample there is nothing to fit, so the outline paint keeps its
            // earlier size.
            if (s == null)
                return;
            determineMaxTextSize(value_paint, s, paint_width, paint_height, text_margin_k + text_border_size_k);
            text_sample_size_x = value_paint.measureText(s);
        }
        // The outline paint follows the fitted fill size so both strokes line up in draw.
        value_paint_border.setTextSize(value_paint.getTextSize());
        value_paint_border.setStrokeWidth(text_border_size * 2);
    }

    /**
     * Averaging time lives in the FilteredValue and is saved with the settings.
     */
    public void setAveragingTime(double new_averaging_time) {
        value.setT(new_averaging_time);
    }

    public double getAveragingTime() {
        return value.getT();
    }



    /**
     * A null input is ignored; otherwise the FilteredValue is registered to receive the input's
     * new values.
     */
    public void setValue(Value input) {
        if (input != null) {
			input.addNewValueListener(value);
		}
    }

    public double getValue() {
        return value.getValue();
    }

    /**
     * Pixel to percent. Example: screen_width 800, x 200 gives 25.
     */
    static float x2internal(float x) {
        return x/screen_width * 100;
    }

    static float y2internal(float y) {
        return y/screen_height * 100;
    }

    /**
     * Percent to pixel. Example: screen_height 480, 50 percent gives 240.
     */
    static float internal2x(float x_internal) {
        return screen_width * x_internal / 100;
    }

    static float internal2y(float y_internal) {
        return screen_height * y_internal / 100;
    }

    /**
     * Hit test in pixels; converts to percent and counts points on the edges as inside.
     */
    public boolean isIn(float x, float y) {
        x = x2internal(x);
        y = y2internal(y);
        return (x >= left_pct && x <= left_pct + width_pct && y >= top_pct && y <= top_pct + height_pct);
    }

    //Check if position in percents is inside widget rect
    public boolean isInPct(float x, float y) {
        return (x >= left_pct && x <= left_pct + width_pct && y >= top_pct && y <= top_pct + height_pct);
    }

    //Check if all corners of w lie inside this widget
    public boolean isIn(Widget w) {
        // For axis-aligned rectangles, having all four corners inside means w lies fully within
        // this widget.
        return    isInPct(w.left_pct, w.top_pct) && isInPct(w.left_pct, w.top_pct + w.height_pct)
               && isInPct(w.left_pct + w.width_pct, w.top_pct)
               && isInPct(w.left_pct + w.width_pct, w.top_pct + w.height_pct);
    }

    public float Width() {
        return internal2x(width_pct);
    }

    public float Height() {
        return internal2y(height_pct);
    }

    public float getWidth() {
        return internal2x(width_pct);
    }

    public float getHeight() {
        return internal2y(height_pct);
    }

    public float getX() {
        return internal2x(left_pct);
    }

    public float getY() {
        return internal2y(top_pct);
    }

    public float getLeft() {
        return internal2x(left_pct);
    }

    public float getTop() {
        return internal2y(top_pct);
    }

    public float getRight() {
        return getX() + getWidth();
    }

    public float getBottom() {
        return getY() + getHeight();
    }

    public float getXCenter() {
        return getLeft() + getWidth() / 2;
    }

    public float getYCenter() {
        return getTop() + getHeight() / 2;
    }


    /**
     * Rounds x to the nearest multiple of s when s > 1. Example: s 50, x 130: 2.6 + 0.5 truncates
     * to 3, giving 150; x 120 gives 100.
     */
    float stick(float x, float s) {
        return (s > 1)?s*(int)(x/s + 0.5):x;
    }

    /**
     * Layout needs real pixel sizes, so it is skipped until screen_width and screen_height are
     * positive.
     */
    public void onSize() {
        if (screen_width <= 0 || screen_height <= 0) return;
        onSize(Width(), Height());
    }

    void setRectNoSize(float left, float top, float width, float height) {
        // Negative values count from the far edge: left -30 gives 70, and width -5 with left 70
        // gives 100 - 70 - 5 = 25.
        this.left_pct       = (left < 0) ? 100 + left : left;
        this.top_pct        = (top < 0) ? 100 + top : top;
        this.width_pct      = (width < 0) ? 100 - this.left_pct + width  : width;
        this.height_pct     = (height < 0) ? 100 - this.top_pct  + height : height;
        if (width > 100) width = 100;
        if (height > 100) height = 100;
        if (left < 0)                               left = 0;
        if (left + width > 100)                     left = 100 - width;
        if (top < 0)                                top = 0;
        if (top + height > 100)                     top = 100 - height;
    }

    /**
     * Like setRectNoSize but reruns layout at once, so use it only after the screen size is set or
     * expect layout to wait.
     */
    public void setRect(float left, float top, float width, float height) {
        setRectNoSize(left, top, width, height);
        onSize();
    }


    /**
     * Re-snaps each edge by feeding its current pixel value back through its setter; the left and
     * top are set before the right and bottom so the later call works from the snapped start.
     */
    public void stick() {
        if (cell_size_x > 1) {
            setLeft(getLeft());
            setRight(getRight());
        }
        if (cell_size_y > 1) {
            setTop(getTop());
            setBottom(getBottom());
        }
    }

    /**
     * Moves the widget while keeping its size: the position is snapped in pixels, converted to
     * percent, then shifted back inside the screen rather than shrunk.
     */
    public void setPos(float left, float top) {
        float x = stick(left, cell_size_x);
        float y = stick(top, cell_size_y);
        float left_      = x2internal(x);
        float top_        = y2internal(y);
        if (left_ < 0)
            left_ = 0;
        if (top_ < 0)
            top_ = 0;
        if (left_ + width_pct > 100)
            left_ = 100 - width_pct;
        if (top_ + height_pct > 100)
            top_ = 100 - height_pct;
        this.left_pct       = left_;
        this.top_pct        = top_;
        onSize();
    }

    /**
     * Unlike the two-argument form, overflow is handled by shrinking width or height, and only the
     * position is snapped.
     */
    public void setPos(float left, float top, float width, float height) {
        float x = stick(left, cell_size_x);
        float y = stick(top, cell_size_y);
        float left_      = x2internal(x);
        float top_        = y2internal(y);
        float width_      = x2internal(width);
        float height_       = y2internal(height);
        if (left_ < 0)
            left_ = 0;
        if (left_ + width_ > 100)
            width_ = 100 - left_;
        if (top_ < 0)
            top_ = 0;
        if (top_ + height_ > 100)
            height_ = 100 - top_;
        this.left_pct       = left_;
        this.top_pct        = top_;
        this.width_pct      = width_;
        this.height_pct     = height_;
        onSize();
    }

    /**
     * Width is computed from the current right edge and the snapped left, with at least one cell.
     * Example: cell 50, right 400, left 130 snaps to 150, giving width 250. A left at or past the
     * right edge is ignored.
     */
    public void setLeft(float left) {
        float right = getX() + Width();
        if (left >= right)
            return;
        float left_      = stick(left, cell_size_x);
        float width_      = right - left_;
        if (width_ < cell_size_x) width_ = cell_size_x;
        left_      = x2internal(left_);
        width_     = x2internal(width_);
        if (left_ < 0)
            left_ = 0;
        if (left_ + width_ > 100)
            width_ = 100 - left_;
        this.left_pct       = left_;
        this.width_pct      = width_;
        onSize();
    }
    /**
     * Keeps the left edge, snaps the right one, enforces one cell of width, and trims the width so
     * the widget stays within 100 percent.
     */
    public void setRight(float right) {
        float left = getX();
        if (left >= right)
            return;
        float width_      = stick(right, cell_size_x) - left;
        if (width_ < cell_size_x) width_ = cell_size_x;
        width_     = x2internal(width_);
        if (left_pct + width_ > 100)
            width_ = 100 - left_pct;
        this.width_pct      = width_;
        onSize();
    }
    /**
     * Vertical counterpart of setLeft: height comes from the current bottom and the snapped top,
     * with at least one cell.
     */
    public void setTop(float top) {
        float bottom = getY() + Height();
        if (top >= bottom)
            return;
        float top_        = stick(top, cell_size_y);
        float height_     = bottom - top_;
        if (height_ < cell_size_y) height_ = cell_size_y;
        top_       = y2internal(top_);
        height_    = y2internal(height_);
        if (top_ < 0)
            top_ = 0;
        if (top_ + height_ > 100)
            height_ = 100 - top_;
        this.top_pct        = top_;
        this.height_pct     = height_;
        onSize();
    }
    /**
     * Vertical counterpart of setRight: keeps the top and trims the height at the screen bottom.
     */
    public void setBottom(float bottom) {
        float top = getY();
        if (top >= bottom)
            return;
        float height_     = stick(bottom, cell_size_y) - top;
        if (height_ < cell_size_y) height_ = cell_size_y;
        height_    = y2internal(height_);
        if (top_pct + height_ > 100)
            height_ = 100 - top_pct;
        this.height_pct     = height_;
        onSize();
    }
    /**
     * Snaps the width itself to a whole number of cells with at least one cell; the position is
     * not changed or clamped.
     */
    public void setWidth(float width) {
        float width_ = stick(width, cell_size_x);
        if (width_ < cell_size_x) width_ = cell_size_x;
        width_pct = x2internal( width_ );
        onSize();
    }
    public void setHeight(float height) {
        float height_ = stick(height, cell_size_y);
        if (height_ < cell_size_y) height_ = cell_size_y;
        height_pct = y2internal( height_ );
        onSize();
    }


    public void setCustomize(boolean cur_customize) {
        is_customized = cur_customize;
    }

    /**
     * The rounded path insets by the margin and delegates; the square path fills the full
     * rectangle and draws four edge lines, restoring only the stroke width afterwards.
     */
    void drawRect(Canvas canvas, Paint paint, float x, float y, float width, float height) {
        if (getBorderRoundSize() > 0) {
            border_rect.left = x + default_margin_size;
            border_rect.top = y + default_margin_size;
            border_rect.right = x + width - default_margin_size;
            border_rect.bottom = y + height - default_margin_size;

            drawRoundRect(canvas, paint, border_rect, getBorderRoundSize());
        }
        else {
            if (getBGColor() != NOCOLOR) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(getBGColor());
                canvas.drawRect(x, y, x + width, y + height, paint);
            }
            float stroke_width = paint.getStrokeWidth();
            paint.setStrokeWidth(getBorderStrokeWidth());
            paint.setColor(getBorderColor());
            canvas.drawLine(x, y, x + width, y, paint);
            canvas.drawLine(x, y + height, x + width, y + height, paint);
            canvas.drawLine(x, y, x, y + height, paint);
            canvas.drawLine(x + width, y, x + width, y + height, paint);
            paint.setStrokeWidth(stroke_width);
        }
    }

    /**
     * Saves and restores style, stroke width, antialiasing and color, so the shared paint is
     * unchanged after the call; the border is always antialiased.
     */
    void drawRoundRect(Canvas canvas, Paint paint, RectF rect, float round) {
        Paint.Style previous_style = paint.getStyle();
        float stroke_width = paint.getStrokeWidth();
        boolean is_anti_alias = paint.isAntiAlias();
        int cur_color = paint.getColor();
        if (getBGColor() != NOCOLOR) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getBGColor());
            canvas.drawRoundRect(rect, round, round, paint);
        }
        paint.setColor(getBorderColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getBorderStrokeWidth());
        paint.setAntiAlias(true);
        canvas.drawRoundRect(rect, round, round, paint);
        paint.setColor(cur_color);
        paint.setStyle(previous_style);
        paint.setStrokeWidth(stroke_width);
        paint.setAntiAlias(is_anti_alias);
    }

    protected void drawRect(Canvas canvas, float x0, float y0, float width, float height) {
        drawRect(canvas, paint, x0, y0, width, height);
    }

    protected void drawRect(Canvas canvas) {
        drawRect(canvas, paint, getX(), getY(), getWidth(), getHeight());
    }

    /**
     * Subclasses decide how a redraw is requested.
     */
    abstract protected void invalidate();

    /**
     * Clamps to 0..255 and applies alpha 255 minus value to the title, value and outline paints.
     * Example: 64 gives alpha 191.
     */
    public void setTransparent(int value) {
        if (value < 0) value = 0;
        if (value > 255) value = 255;
        transparent = value;
        setTransparent(paint, value);
        setTransparent(value_paint, value);
        setTransparent(value_paint_border, value);
    }

    protected void setTransparent(Paint paint, int value) {
        if (value < 0) value = 0;
        if (value > 255) value = 255;
        transparent = value;
        paint.setAlpha(255 - transparent);
    }

    /**
     * Draw widget on canvas if it visible
     * @param canvas
     */
    public void draw(Canvas canvas) {
        // Order matters: border first, then text, then customize marks on top.
        if (is_visible) {
            if (draw_border == true)
                drawRect(canvas);
            float x0 = getX();
            float y0 = getY();
            float w = Width();
            float h = Height();
            float x1 = x0 + w;
            float y1 = y0 + h;
            draw(canvas, getX(), getY(), Width(), Height());
            // Stroke width and color are saved so customize_paint is unchanged after the marks are
            // drawn.
            if (is_customizing) { //Draw corner marks around widget in customize mode, red if it is selected
                int saved_color = customize_paint.getColor();
                float square_width = customize_paint.getStrokeWidth();
                customize_paint.setStrokeWidth(customize_border_stroke_width);
                customize_paint.setColor(0xff000088);
                if (is_customized) {
                    customize_paint.setStrokeWidth(customize_border_stroke_width * 1.6f);
                    customize_paint.setColor(0xffcc0000);
                }

                // Mark length defaults to one twelfth of the smaller screen side, e.g. 40 for
                // 800x480, and is capped separately by the widget's width and height.
                float cs = customize_corner_size > 0 ? customize_corner_size : Math.min(screen_width, screen_height)/12;
                float cy = cs;
                if (cs > w) cs = w;
                if (cy > h) cy = h;
                // Two lines per corner, each pointing inward along one edge.
                canvas.drawLine(x0, y0, x0 + cs, y0, customize_paint);
                canvas.drawLine(x0, y0, x0, y0 + cy, customize_paint);
                canvas.drawLine(x1, y0, x1 - cs, y0, customize_paint);
                canvas.drawLine(x1, y0, x1, y0 + cy, customize_paint);
                canvas.drawLine(x0, y1, x0 + cs, y1, customize_paint);
                canvas.drawLine(x0, y1, x0, y1 - cy, customize_paint);
                canvas.drawLine(x1, y1, x1 - cs, y1, customize_paint);
                canvas.drawLine(x1, y1, x1, y1 - cy, customize_paint);
                customize_paint.setColor(saved_color);
                customize_paint.setStrokeWidth(square_width);
            }
        }
    }

    /**
     * Resets style fields to their sentinels so the getters fall back to the static defaults;
     * geometry, alignment and transparency are kept.
     */
    public void restoreDefaults() {
        text_color = NOCOLOR;
        text_border_color = NOCOLOR;
        border_color = NOCOLOR;
        title_color = NOCOLOR;
        bg_color = NOCOLOR;
        text_size = 0;
        draw_border = Widget.draw_border_default;
        draw_title = Widget.draw_title_default;
        setCustomizeWasChanged();
    }

    /**
     * Keys are widget_name plus a suffix; geometry and averaging time are stored as strings, which
     * LoadValue can read back. Unset style values are removed so older saved values do not come
     * back on load.
     */
    public void SaveSettings(SharedPreferences.Editor ed, String widget_name) {

        ed.putString(widget_name + ".parameter_name", parameter_name);
        ed.putString(widget_name + ".x", Float.toString(left_pct));
        ed.putString(widget_name + ".y", Float.toString(top_pct));
        ed.putString(widget_name + ".width", Float.toString(width_pct));
        ed.putString(widget_name + ".height", Float.toString(height_pct));
        FilteredValue fv = getFilteredValue();
        ed.putString(widget_name + ".averaging_time", Float.toString((float)fv.getT()));
        ed.putBoolean(widget_name + ".draw_border", draw_border);
        ed.putBoolean(widget_name + ".draw_caption", draw_title);
        ed.putInt(widget_name + ".transparent", transparent);
        if (text_color != NOCOLOR)
            ed.putInt(widget_name + ".text_color", text_color);
        else
            ed.remove(widget_name + ".text_color");
        if (text_border_color != NOCOLOR)
            ed.putInt(widget_name + ".text_border_color", text_border_color);
        else
            ed.remove(widget_name + ".text_border_color");
        if (border_color != NOCOLOR)
            ed.putInt(widget_name + ".border_color", border_color);
        else
            ed.remove(widget_name + ".border_color");
        if (title_color != NOCOLOR)
            ed.putInt(widget_name + ".title_color", title_color);
        else
            ed.remove(widget_name + ".title_color");
        if (text_size > 0)
            ed.putFloat(widget_name + ".title_size", text_size);
        else
            ed.remove(widget_name + ".title_size");
        if (bg_color != NOCOLOR)
            ed.putInt(widget_name + ".bg_color", bg_color);
        else
            ed.remove(widget_name + ".bg_color");
    }

    /**
     * Save widget parameters to XML xml element
     * @param doc - XML file document for data saving.
     * @param element - XML element as for data saving.
     */
    public void SaveSettings(Document doc, Element element) {
        element.setAttribute("name", parameter_name);
        element.setAttribute("x", Float.toString(left_pct));
        element.setAttribute("y", Float.toString(top_pct));
        element.setAttribute("width", Float.toString(width_pct));
        element.setAttribute("height", Float.toString(height_pct));
        FilteredValue fv = getFilteredValue();
        element.setAttribute("averaging_time", Double.toString(fv.getT()));
        element.setAttribute("draw_border", (draw_border)?"yes":"no");
        element.setAttribute("transparent", Integer.toString(transparent));
        element.setAttribute("draw_caption", (draw_title)?"yes":"no");
        if (text_color != NOCOLOR)
            element.setAttribute("text_color", Integer.toString(text_color));
        if (text_border_color != NOCOLOR)
            element.setAttribute("text_border_color", Integer.toString(text_border_color));
        if (border_color != NOCOLOR)
            element.setAttribute("border_color", Integer.toString(border_color));
        if (title_color != NOCOLOR)
            element.setAttribute("title_color", Integer.toString(title_color));
        if (bg_color != NOCOLOR)
            element.setAttribute("bg_color", Integer.toString(bg_color));
        if (text_size > 0)
            element.setAttribute("title_size", Float.toString(text_size));
    }


    /**
     * Reads a float; if the key holds another type, getFloat throws ClassCastException and the
     * stored string is parsed instead. A string that is not a number makes Float.parseFloat throw.
     */
    float LoadValue(SharedPreferences settings, String id, float default_value) {
        float value;
        try {
            value = settings.getFloat(id, default_value);
        }
        catch (ClassCastException e) {
            String tmp = settings.getString(id, null);
            if (tmp == null) {
                value = default_value;
            }
            else {
                value = Float.parseFloat(tmp);
            }
        }
        return value;
    }

    /**
     * Integer variant of the same fallback; the result is widened to float.
     */
    float LoadValue(SharedPreferences settings, String id, int default_value) {
        float value;
        try {
            value = settings.getInt(id, default_value);
        }
        catch (ClassCastException e) {
            String tmp = settings.getString(id, null);
            if (tmp == null) {
                value = default_value;
            }
            else {
                value = Integer.parseInt(tmp);
            }
        }
        return value;
    }

    /**
     * Load widget parameters
     * @param settings Setting object from Android system
     * @param widget_name Name of current widget
     */
    public void LoadSettings(SharedPreferences settings, String widget_name) {
        // Geometry is applied first through setRect, which also reruns layout. Style keys that are
        // missing load as sentinels, so they reset to defaults rather than keeping current values.
        float x, y, width, height;
        x = LoadValue(settings, widget_name + ".x", left_pct);
        y = LoadValue(settings, widget_name + ".y", top_pct);
        width = LoadValue(settings, widget_name + ".width", width_pct);
        height = LoadValue(settings, widget_name + ".height", height_pct);
        setRect(x, y, width, height);
        // The current averaging time is the default, so a missing key leaves it unchanged.
        double averaging_time = LoadValue(settings, widget_name + ".averaging_time", (float)value.averaging_time);
        FilteredValue fv = getFilteredValue();
        fv.setT(averaging_time);
        draw_border = settings.getBoolean(widget_name + ".draw_border", draw_border_default);
        draw_title = settings.getBoolean(widget_name + ".draw_caption", draw_title_default);
        int res = settings.getInt(widget_name + ".transparent", 0);
        setTransparent(res);
        text_color = settings.getInt(widget_name + ".text_color", NOCOLOR);
        text_border_color = settings.getInt(widget_name + ".text_border_color", NOCOLOR);
        title_color = settings.getInt(widget_name + ".title_color", NOCOLOR);
        border_color = settings.getInt(widget_name + ".border_color", NOCOLOR);
        bg_color = settings.getInt(widget_name + ".bg_color", NOCOLOR);
        text_size = settings.getFloat(widget_name + ".title_size", 0);
    }

    /**
     * Load widget parameters from XML data
     * @param parser XML data parser
     * @param parameter_name  name of parameter for display
     */
    public void LoadSettings(XmlPullParser parser, String parameter_name) {
        // Missing geometry or averaging attributes keep the current values; draw_border and
        // draw_caption count as true unless they are exactly "no".
        Float x, y, width, height;
        String att = parser.getAttributeValue(null, "x");
        x = (att == null) ? left_pct : Float.parseFloat(att);

        att = parser.getAttributeValue(null, "y");
        y = (att == null) ? top_pct : Float.parseFloat(att);

        att = parser.getAttributeValue(null, "width");
        width = (att == null) ? width_pct : Float.parseFloat(att);

        att = parser.getAttributeValue(null, "height");
        height = (att == null) ? height_pct : Float.parseFloat(att);

        setRect(x, y, width, height);
        att = parser.getAttributeValue(null, "averaging_time");
        double averaging_time = (att == null) ? value.averaging_time : Double.parseDouble(att);
        FilteredValue fv = getFilteredValue();
        fv.setT(averaging_time);
        att = parser.getAttributeValue(null, "draw_border");
        draw_border = (att == null) ? true : !att.equals("no");
        att = parser.getAttributeValue(null, "draw_caption");
        draw_title = (att == null) ? true : !att.equals("no");
        att = parser.getAttributeValue(null, "transparent");

        int res = att != null ? Integer.parseInt(att) : 0;
        setTransparent(res);

        // Unlike the SharedPreferences loader, missing color and size attributes leave the current
        // values untouched.
        att = parser.getAttributeValue(null, "text_color");
        if (att != null) {
            text_color = Integer.parseInt(att);
        }
        att = parser.getAttributeValue(null, "text_border_color");
        if (att != null) {
            text_border_color = Integer.parseInt(att);
        }
        att = parser.getAttributeValue(null, "border_color");
        if (att != null) {
            border_color = Integer.parseInt(att);
        }
        att = parser.getAttributeValue(null, "title_color");
        if (att != null) {
            title_color = Integer.parseInt(att);
        }
        att = parser.getAttributeValue(null, "bg_color");
        if (att != null) {
            bg_color = Integer.parseInt(att);
        }
        att = parser.getAttributeValue(null, "title_size");
        if (att != null) {
            text_size = Float.parseFloat(att);
        }
    }


    /**
     * Draw cell's dimensions canvas in customize mode
     * @param canvas
     */
    static public void drawCustomizeCell(Canvas canvas) {
        // The grid is drawn only when both cell sizes are above 1, with one line per cell from 0
        // up to the screen size.
        if (cell_size_x <= 1 || cell_size_y <= 1) return;

        customize_paint.setColor(0x33333333);
        for (float y = 0; y <= screen_height; y += cell_size_y)
            canvas.drawLine(0, y, screen_width, y, customize_paint);
        for (float x = 0; x <= screen_width; x += cell_size_x)
            canvas.drawLine(x, 0, x, screen_height, customize_paint);
    }

    @Override
    public boolean isClickable() {
        return onClickListener != null;
    }

    public void setVisible(boolean value) {
        is_visible = value;
    }

    public boolean isVisible() {
        return is_visible;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }
    /**
     * Does nothing when no listener is set.
     */
    public void onClick() {
        if (onClickListener != null)
            onClickListener.onClick();
    }
}
