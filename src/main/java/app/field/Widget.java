/*
 * Widget is an abstract base for a screen element that shows a smoothed value as outlined text,
 * with an optional title band above it. Position and size are kept as percentages of the screen
 * and turned into pixels through the static scaleWidth and scaleHeight, so those must be positive
 * before refreshLayout or layoutContent will do anything. layoutContent splits the inner box into
 * title and content rectangles and sizes the fonts; draw then paints the frame, title, value text
 * and optional corner marks from those rectangles. Colour and size fields left at zero or negative
 * fall back to the shared defaults or static values when read through their getters. Settings move
 * in and out through Settings2 and XML attributes, and every bounds change goes through
 * refreshLayout.
 */
package app.field;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import app.altair.Settings2;

import org.xmlpull.v1.XmlPullParser;

// Encapsulates a value to draw

public abstract class Widget implements Timed {
	private float 	xPercent = 0; 	// where to draw the widget, in percent of the screen
	private float 	yPercent = 0;
	private float	widthPercent = 100; // including any space for a title
	private float 	heightPercent =80;
	private boolean visible = true;
	/**
	 * Start at -1, meaning the screen size is not known yet; refreshLayout returns early until
	 * both are positive.
	 */
	public static float scaleWidth = -1;
	public static float scaleHeight = -1;
	/**
	 * Grid spacing in pixels; a value of 1 or less turns off snapping in snap and skips drawGrid.
	 */
	public static float gridX = 1;
	public static float gridY = 1;
	/**
	 * One listener shared by every widget, told by notifyListener which widget changed.
	 */
	protected static Listener listener = null;

	public Paint paint = new Paint();
	public String title = "Widget";
	/**
	 * Starts true so the first drawText lays the widget out; layoutContent clears it and
	 * invalidateLayout sets it again.
	 */
	private boolean needsLayout = true;
	public String parameterName = null;
	/**
	 * bindSource registers this averager with the value source, and the averaging-time and
	 * average-value methods read and write it.
	 */
	protected SmoothedValue averager = new SmoothedValue();
	protected boolean highlighted = false;
	protected boolean dirty = false;
	public static boolean antiAlias = true;
	public static boolean showCorners = false;
	static Paint cornerPaint = new Paint();
	public static float cornerLength = 0;
	public static float defaultRadius = 0;
	public static float defaultBorderWidth = 0;
	public static float defaultScale = 1;

	public interface Listener {
		void onWidgetChanged(Widget w);
	}

	// default colors and styles
	public boolean drawBorder = true;
	public boolean drawCaption = true;
	/**
	 * A negative value means unset, so getBorderWidth returns defaultBorderWidth.
	 */
	public float borderWidth = -1;
	public float cornerRadiusOverride = -1;
	/**
	 * Each colour of 0 means unset; its getter then returns the matching colour from defaults.
	 */
	public int borderColor = 0;
	public int textColor = 0;
	public int textBorderColor = 0;
	public int titleColor = 0;
	public int backgroundColor = 0;
	/**
	 * Holds transparency rather than opacity: applyAlpha gives paints 255 minus this value.
	 */
	public int alpha = 0;
	/**
	 * Fallback colours and flags for every widget, built through the private constructor so no
	 * bounds, paints or source are set up.
	 */
	public static Widget defaults = new Widget() {
	};

	static {
		defaults.borderColor = Color.BLACK;
		defaults.textColor = Color.YELLOW;
		defaults.textBorderColor = Color.BLACK;
		defaults.backgroundColor = Color.TRANSPARENT;
		defaults.titleColor = Color.BLACK;
		defaults.drawBorder = true;
		defaults.drawCaption = true;
	}

	// fixed properties
	public static float textPadding = 0f; // as fraction of text size
	public static float textSpacing = 0.12f; // as fraction of text size
	public static float outlineWidth = 2;
	public static float cornerStrokeWidth = 3;
	public static float insetPadding = 1; // inset of widget box
	public static HorizontalAlign defaultHorizontalAlign = HorizontalAlign.RIGHT;
	public static VerticalAlign defaultVerticalAlign = VerticalAlign.BOTTOM;
	public static float defaultTextSize = 0;
	RectF contentBounds = new RectF();
	RectF titleBounds = new RectF( 0,0,0,0);
	public Paint textPaint = new Paint();
	public Paint outlinePaint = new Paint();
	protected String overrideText = null;
	/**
	 * Set from the text paint when overrideText is fitted in layoutContent, and applied again by
	 * drawText before it refits text.
	 */
	float maxTextSize = 0; // maximum text size allowed
	float measuredTextWidth = 0;

	public HorizontalAlign horizontalAlign = HorizontalAlign.NONE;
	public VerticalAlign verticalAlign = VerticalAlign.NONE;

	private float titleSize = 0;
	private float titleSizePct =0; // fraction of screen height


	/**
	 * Used for defaults, which needs no bounds, paints or source.
	 */
	private Widget() {
	}

	/**
	 * Bounds are percentages; negative x or y counts from the right or bottom edge, as setBounds
	 * handles.
	 */
	public Widget(String parameterName, float x, float y, float w, float h) {
		paint.setAntiAlias(antiAlias);
		this.parameterName = parameterName;
		setBounds(x,y,w,h);

		initPaints();
	}

	/**
	 * Starts with a default box at 20%,30% of size 20%x10%, which loadSettings or loadFromXml can
	 * replace later.
	 */
	public Widget(String parameterName, String title, ValueHolder source) {
		paint.setAntiAlias(antiAlias);
		this.parameterName = parameterName;
		setBounds(20,30,20,10);

		initPaints();
		setTitle(title);
		bindSource(source);
	}
	/**
	 * Paints are set up after the bounds so initPaints sees the colour fields, and the source is
	 * bound last.
	 */
	public Widget(String parameterName, ValueHolder source,float x, float y, float w, float h) {
		paint.setAntiAlias(antiAlias);
		this.parameterName = parameterName;
		setBounds(x,y,w,h);

		initPaints();
		bindSource(source);
	}

	/**
	 * Finds the largest whole text size whose width and height, each with padding on both sides,
	 * stay under the given box; the size is left set on the paint and also returned.
	 */
	public static int computeTextSize( Paint textPaint, String text, float width, float height, float textPadding ) {

		// try larger and larger font sizes until the text won't fit anymore
		int textSize = 1;
		// A null paint is replaced by a fresh one, so only the return value is useful to the
		// caller in that case.
		if (textPaint == null) {
			textPaint = new Paint();
		}

		float padding = 0;

		while(true) {
			textSize++;
			textPaint.setTextSize(textSize);
			float textWidth = textPaint.measureText(text);
			// The padding is a fraction of the text size applied to both sides. For example, 0.12
			// at size 20 gives 4.8 pixels in total.
			padding = textPadding * textSize * 2;
			// Height is checked against the text size itself, not the font metrics. With a height
			// of 20 and no padding, the loop stops at 20.
			if(textWidth + padding >= width || textSize + padding >= height) {
				// text is too big, use last text size
				break;
			}
		}
		// Steps back to the last size that fit, which would be 19 in the example above.
		textSize--;  // last size worked, use it
		textPaint.setTextSize(textSize);

		// ensure textSize is valid
		if(textSize <= 0) {
			textSize = 1;
			textPaint.setTextSize(textSize);
		}
		return textSize;
	}
	public static void setListener(Listener l) { listener = l; };

	/**
	 * Draws faint lines every gridX and gridY pixels across the full scaled screen.
	 */
	public static void drawGrid(Canvas canvas) {
		if( gridX <=1 || gridY <=1) return;

		// This colour stays on cornerPaint afterwards; draw saves and restores the colour around
		// its own corner marks.
		cornerPaint.setColor(0x33333333);
		for( float y = 0; y <= scaleHeight; y += gridY)
			canvas.drawLine( 0, y,scaleWidth,y, cornerPaint);
		for( float x = 0; x <= scaleWidth; x += gridX)
			canvas.drawLine( x, 0,x,scaleHeight, cornerPaint);
	}

	/**
	 * Converts between pixels and screen percent. For example, with scaleWidth 1080, 540 px is 50%
	 * and 25% is 270 px.
	 */
	public static float toPercentX( float x) { return (x / scaleWidth) * 100; }
	public static float toPercentY( float y) { return (y / scaleHeight) * 100; }
	public static float toPixelX(float x) { return x * scaleWidth / 100; }
	public static float toPixelY(float y) { return y * scaleHeight / 100; }

	/**
	 * The pixel and rendered sizes are the same value, and so are the left and top edges.
	 */
	public float getPixelWidth() { return toPixelX( widthPercent);  }
	public float getPixelHeight() { return toPixelY( heightPercent);  }
	public float getRenderedWidth() { return toPixelX( widthPercent);  }
	public float getRenderedHeight() { return toPixelY( heightPercent);  }
	public float getLeftEdge() { return toPixelX( xPercent); }
	public float getTopEdge() { return toPixelY( yPercent); }
	public float getPixelLeft() { return toPixelX( xPercent); }
	public float getPixelTop() { return toPixelY( yPercent); }
	public float getRightEdge() { return getLeftEdge() + getRenderedWidth(); }
	public float getBottomEdge() { return getTopEdge() + getRenderedHeight(); }
	public float getCenterX() { return getPixelLeft() + getRenderedWidth()/2; }
	public float getCenterY() { return getPixelTop() + getRenderedHeight()/2;  }
	/**
	 * Does nothing until the screen scale is known, so layout is left to the first drawText
	 * through needsLayout.
	 */
	public void refreshLayout() {
		if( scaleWidth <= 0 || scaleHeight <= 0) return;
		layoutContent(getPixelWidth(), getPixelHeight());
	}

	/**
	 * Each edge is passed back into its resize method, which snaps it. The left edge moves first,
	 * so the right-edge call sees the new left edge.
	 */
	public void snapToGrid() {

		// snap the widget bounds to the grid
		if( gridX > 1) {
			resizeFromLeft(getPixelLeft());
			resizeFromRight(getRightEdge());
		}
		if( gridY > 1) {
			resizeFromTop( getPixelTop());
			resizeFromBottom(getBottomEdge());
		}
	}
	/**
	 * Colour and title-size fields are zeroed so their getters return the defaults. Bounds, alpha
	 * and alignment are left unchanged.
	 */
	public void reset() {
		textColor = 0;
		textBorderColor = 0;
		borderColor = 0;
		titleColor = 0;
		backgroundColor = 0;
		titleSizePct = 0;
		titleSize = 0;

		drawBorder = defaults.drawBorder;
		drawCaption = defaults.drawCaption;

		markDirty();
	}
	public boolean isVisible() { return visible; }

	/**
	 * Does nothing when no callback has been set.
	 */
	public void fireCallback() {
		if( callback != null) callback.tick();
	};

	protected void notifyListener() {
		if( listener != null) listener.onWidgetChanged(this);
	}

	//============== public instance methods

	public void setWidth( float width) {
		// The width is in pixels, snapped to the grid and kept at least one grid step before it is
		// stored as a percentage.
		float pixelWidth = snap(width, gridX);

		if( pixelWidth < gridX) pixelWidth = gridX;
		widthPercent = toPercentX( pixelWidth);
		this.refreshLayout();
	}
	/**
	 * Splits the inner box from getLayoutBounds into a title band of one title text height and a
	 * content box below it, then fits the text paint to the content.
	 */
	protected void layoutContent(float w, float h) {
		needsLayout = false;

		if( contentBounds == null || titleBounds == null) return;

		RectF bounds = getLayoutBounds();
		if(bounds == null) return;

		float width = bounds.width();
		float height = bounds.height();

		contentBounds.set(bounds);
		titleBounds.set( 0,0,0,0);

		// A title size from getTitleSizePx replaces the paint's size; otherwise the paint's
		// current size is used as it is.
		float titleTextSize = getTitleSizePx();
		if( titleTextSize > 0) {
			paint.setTextSize(titleTextSize);
		} else {
			titleTextSize = paint.getTextSize();
		}
		String title = getTitle();
		if (title != null && drawCaption == true) {

			// set title size and shrink text to fit
			if (titleTextSize > bounds.height()) {
				// A title taller than the whole box is cut to half the box height, which leaves
				// room for the content.
				titleTextSize = bounds.height() / 2;
				paint.setTextSize(titleTextSize);
			}
			// The content box starts below the title band, and the title band ends where the
			// content begins.
			contentBounds.top += titleTextSize;
			titleBounds.top = bounds.top;
			titleBounds.bottom = contentBounds.top;
			titleBounds.left = bounds.left;
			titleBounds.right = bounds.right;

			// shrink to fit if necessary
			float titleWidth = paint.measureText( title);
			// Shrinks only a title that is too wide; computeTextSize sets the reduced size
			// directly on the title paint.
			if( titleWidth > titleBounds.width()) {
				computeTextSize(paint, title, titleBounds.width(), titleBounds.height(), textPadding);
			}
			// Height left for the value text once the title band is taken.
			height -= titleTextSize;
		}

		// compute largest font size for micro text
		float textWidth=0;
		String fitText;
		// Fixed override text is fitted and its size kept as maxTextSize; dynamic text is fitted
		// without updating maxTextSize.
		if( overrideText != null) {
			fitText = overrideText;
			computeTextSize(textPaint, fitText, width, height, textPadding + textSpacing);
			maxTextSize = textPaint.getTextSize();
			textWidth = textPaint.measureText(fitText);
		} else {
			fitText = getDynamicText();
			// With no dynamic text, layout stops here and the outline paint keeps its previous
			// size.
			if( fitText == null) return;

			computeTextSize(textPaint, fitText, width, height, textPadding + textSpacing);
			textWidth = textPaint.measureText(fitText);
		}
		measuredTextWidth = textWidth;

		// init text drawing routines
		outlinePaint.setTextSize(textPaint.getTextSize());
		// The stroke is centred on the glyph edge, so doubling it leaves about outlineWidth
		// showing outside each glyph.
		outlinePaint.setStrokeWidth(outlineWidth * 2);
	}

	/**
	 * Negative values count back from the far edge. With x=-30 and w=-10, xPercent becomes 70 and
	 * widthPercent becomes (100-70)-10 = 20.
	 */
	void setBounds(float x, float y, float w, float h) {
		this.xPercent = x >= 0 ? x : x + 100;
		this.yPercent = y >= 0 ? y : y + 100;
		this.widthPercent = w >= 0 ? w : (100 - this.xPercent) + w;
		this.heightPercent = h >= 0 ? h : (100 - this.yPercent) + h;
	}

	public void updateBounds(float x, float y, float w, float h) {
		setBounds(x, y, w, h);
		refreshLayout();
	}

	/**
	 * Clamps to 0..255, stores the value and applies it to all three paints.
	 */
	public void setAlpha(int alpha) {
		if (alpha < 0) alpha = 0;
		if (alpha > 255) alpha = 255;
		this.alpha = alpha;

		applyAlpha(paint, alpha);
		applyAlpha(textPaint, alpha);
		applyAlpha(outlinePaint, alpha);
	}

	/**
	 * Uses the widget's own paint for the frame, at its full pixel bounds.
	 */
	protected void drawFrame(Canvas canvas) {
		drawBox(canvas, paint, getLeftEdge(), getTopEdge(), getRenderedWidth(), getRenderedHeight());
	}

	/**
	 * A positive corner radius draws an inset round rectangle; otherwise an optional filled
	 * background is drawn, then four border lines on the exact edges.
	 */
	void drawBox(Canvas canvas, Paint paint, float x, float y, float w, float h) {
		if (getCornerRadius() > 0) {
			roundRectBounds.left = x + insetPadding;
			roundRectBounds.top = y + insetPadding;
			roundRectBounds.right = x + w - insetPadding;
			roundRectBounds.bottom = y + h - insetPadding;

			drawRoundRect(canvas, paint, roundRectBounds, getCornerRadius());
		} else {
			if (getBackgroundColor() != 0) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(getBackgroundColor());
				canvas.drawRect(x, y, x + w, y + h, paint);
			}
			// Saves the stroke width so the paint keeps it after the border lines are drawn.
			float width = paint.getStrokeWidth();
			paint.setStrokeWidth(getBorderWidth());
			paint.setColor(getBorderColor());
			canvas.drawLine(x, y, x + w, y, paint);
			canvas.drawLine(x, y + h, x + w, y + h, paint);
			canvas.drawLine(x, y, x, y + h, paint);
			canvas.drawLine(x + w, y, x + w, y + h, paint);
			paint.setStrokeWidth(width);
		}
	}

	RectF roundRectBounds = new RectF();
	/**
	 * Saves style, stroke width, anti-alias and colour first and restores them afterwards, so the
	 * shared paint is unchanged for later title drawing.
	 */
	void drawRoundRect(Canvas canvas, Paint paint, RectF bounds, float radius) {
		Paint.Style oldStyle = paint.getStyle();
		float oldWidth = paint.getStrokeWidth();
		boolean oldAntiAlias = paint.isAntiAlias();
		int oldColor = paint.getColor();

		if(getBackgroundColor() != 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(getBackgroundColor());
			canvas.drawRoundRect(bounds, radius, radius, paint);
		}
		paint.setColor(getBorderColor());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(getBorderWidth());
		paint.setAntiAlias(true);
		canvas.drawRoundRect(bounds, radius, radius, paint);

		paint.setColor(oldColor);
		paint.setStyle(oldStyle);
		paint.setStrokeWidth(oldWidth);
		paint.setAntiAlias(oldAntiAlias);
	}

	/**
	 * The stored value is transparency, so the paint gets its inverse. For example, 64 gives a
	 * paint alpha of 191, and 0 gives fully opaque.
	 */
	protected void applyAlpha(Paint p, int alpha) {
		if( alpha < 0) alpha = 0;
		if( alpha > 255) alpha = 255;
		this.alpha = alpha;

		alpha = 255 - alpha;
		p.setAlpha(alpha);
	}

	/**
	 * Insets by the padding plus half the border width, so content starts inside the stroke, which
	 * is centred on the box edge.
	 */
	public void computeInnerRect( RectF bounds) {
		bounds.left = getLeftEdge() + insetPadding + getBorderWidth()/2;
		bounds.top = getTopEdge() + insetPadding + getBorderWidth()/2;
		bounds.right = getLeftEdge() + getRenderedWidth() - insetPadding - getBorderWidth()/2;
		bounds.bottom = getTopEdge() + getRenderedHeight() - insetPadding - getBorderWidth()/2;
	}

	/**
	 * Writes the raw fields rather than the getters, so a colour left at 0 is saved as unset and
	 * still falls back to the defaults after loading.
	 */
	public void saveSettings(final Settings2.Writer writer) {
		writer.put("parameter", parameterName);
		writer.put("x", xPercent);
		writer.put("y", yPercent);
		writer.put("width", widthPercent);
		writer.put("height", heightPercent);
		writer.put("averaging_time", getAveragingTime());
		writer.put("draw_border", drawBorder);
		writer.putInt("transparent", alpha);
		writer.put("draw_caption", drawCaption);
		writer.put("text_color", textColor, 0);
		writer.put("text_border_color", textBorderColor, 0);
		writer.put("border_color", borderColor, 0);
		writer.put("title_color", titleColor, 0);
		writer.put("bg_color", backgroundColor, 0);
		writer.put("title_size_pct", titleSizePct, 0f);
	}

	/**
	 * The current values act as defaults for missing keys. The absolute title_size is read only
	 * when no positive title_size_pct was stored.
	 */
	public void loadSettings(final Settings2.Reader reader) {
		float defaultX = xPercent;
		float defaultY = yPercent;
		float defaultWidth = widthPercent;
		float defaultHeight = heightPercent;
		float x = reader.getFloat("x", defaultX);
		float y = reader.getFloat("y", defaultY);
		float w = reader.getFloat("width", defaultWidth);
		float h = reader.getFloat("height", defaultHeight);
		updateBounds(x, y, w, h);
		float time = reader.getFloat("averaging_time", getAveragingTime());
		setAveragingTime(time);
		drawBorder = reader.getBoolean("draw_border", defaults.drawBorder);
		drawCaption = reader.getBoolean("draw_caption", defaults.drawCaption);
		setAlpha(reader.getInt("transparent", 0));
		textColor = reader.getInt("text_color", 0);
		textBorderColor = reader.getInt("text_border_color", 0);
		titleColor = reader.getInt("title_color", 0);
		borderColor = reader.getInt( "border_color", 0);
		backgroundColor = reader.getInt("bg_color", 0);
		titleSizePct = reader.getFloat("title_size_pct", titleSizePct);
		if( titleSizePct <= 0)
			titleSize = reader.getFloat("title_size", titleSize);
	}

	public void setCallback( Tick b) {
		callback = b;
	}
	/**
	 * A null source is ignored and leaves the averager with no source.
	 */
	public void bindSource(ValueHolder source) {
		if( source != null)
			source.addListener(averager);
	}

	public void setHorizontalAlign(HorizontalAlign halign) {
		this.horizontalAlign = halign;
	}

	/**
	 * Missing attributes keep the current bounds, averaging time and colours. A missing
	 * transparent attribute resets alpha to 0, and the two flags turn off only for the exact value
	 * "no". Malformed numbers throw NumberFormatException.
	 */
	public void loadFromXml(XmlPullParser xml) {

		String xString = xml.getAttributeValue(null, "x");
		float x = xString == null ? xPercent : Float.parseFloat(xString);

		String yString = xml.getAttributeValue(null, "y");
		float y = yString == null ? yPercent : Float.parseFloat(yString);

		String wString = xml.getAttributeValue(null, "width");
		float w = wString == null ? widthPercent : Float.parseFloat(wString);

		String hString = xml.getAttributeValue(null, "height");
		float h = hString == null ? heightPercent : Float.parseFloat(hString);

		updateBounds(x, y, w, h);

		String time = xml.getAttributeValue(null, "averaging_time");
		double averagingTime = time == null ? getAveragingTime() : Double.parseDouble(time);
		setAveragingTime((float) averagingTime);

		String drawBorder = xml.getAttributeValue(null, "draw_border");
		this.drawBorder = !(drawBorder != null && drawBorder.equals("no"));

		String drawCaption = xml.getAttributeValue(null, "draw_caption");
		this.drawCaption = !(drawCaption != null && drawCaption.equals("no"));

		String alpha = xml.getAttributeValue(null, "transparent");
		setAlpha(alpha != null ? Integer.parseInt(alpha) : 0);

		String textColor = xml.getAttributeValue(null, "text_color");
		if (textColor != null) this.textColor = Integer.parseInt(textColor);

		String textBorderColor = xml.getAttributeValue(null, "text_border_color");
		if (textBorderColor != null) this.textBorderColor = Integer.parseInt(textBorderColor);

		String borderColor = xml.getAttributeValue(null, "border_color");
		if (borderColor != null) this.borderColor = Integer.parseInt(borderColor);

		String bgColor = xml.getAttributeValue(null, "bg_color");
		if (bgColor != null) this.backgroundColor = Integer.parseInt(bgColor);

		String cs = xml.getAttributeValue(null, "title_size");
		if (cs != null) titleSize = Float.parseFloat(cs);
		// Both title sizes may be set; getTitleSizePx uses the percentage first when it is
		// positive.
		cs = xml.getAttributeValue(null, "title_size_pct");
		if (cs != null) titleSizePct = Float.parseFloat(cs);
	}
	public void setDirty(boolean dirty) { this.dirty = dirty; }

	// returns true if all corners of the other widget lie inside this one
	public boolean containsWidget(Widget other) {
		// containsPoint uses inclusive bounds, so a widget sharing an edge with this one still
		// counts as inside.
		return containsPoint(other.getLeftEdge(), other.getTopEdge()) &&
				containsPoint(other.getLeftEdge(), other.getBottomEdge()) &&
				containsPoint(other.getRightEdge(), other.getTopEdge()) &&
				containsPoint(other.getRightEdge(), other.getBottomEdge());
	}
	/**
	 * Returning null makes layoutContent stop before fitting text and makes drawText skip the
	 * value.
	 */
	public String getDynamicText() {
		return null;
	}

	public void setHeight(float height) {
		// Same rule as setWidth: the pixel height is snapped and kept at least one grid step.
		float pixelHeight = snap(height, gridY);
		if( pixelHeight < gridY) pixelHeight = gridY;
		heightPercent = toPercentY( pixelHeight);
		this.refreshLayout();
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	// draws the widget on the canvas
	public void draw(Canvas canvas) {
		// A hidden widget draws nothing, including its frame and corner marks.
		if( !visible) return;
		if (drawBorder) drawFrame(canvas);
		float dx = getLeftEdge();
		float dy = getTopEdge();
		float x2 = dx + getPixelWidth();
		float y2 = dy + getPixelHeight();
		// Lays out the widget if needed before the title and value are drawn inside the frame.
		drawText(canvas, getLeftEdge(), getTopEdge(), getPixelWidth(), getPixelHeight());

		// draw corner marks
		if (showCorners) {
			int color = cornerPaint.getColor();
			float strokeWidth = cornerPaint.getStrokeWidth();
			cornerPaint.setStrokeWidth(cornerStrokeWidth);
			cornerPaint.setColor(0xFF000088);
			// A highlighted widget gets thicker red marks in place of the normal blue ones.
			if (highlighted) {
				cornerPaint.setStrokeWidth(cornerStrokeWidth * 1.6f);
				cornerPaint.setColor(0xFFCC0000);
			}
			// With no fixed length, a mark is one twelfth of the smaller screen side. On 1080x1920
			// that is 90 px, cut down to the widget's size if it is smaller.
			float cornerWidth = cornerLength > 0 ? cornerLength : Math.min( scaleWidth, scaleHeight) / 12;
			float cornerHeight = cornerWidth;
			if( cornerWidth > getPixelWidth()) cornerWidth = getPixelWidth();
			if( cornerHeight > getPixelHeight()) cornerHeight = getPixelHeight();
			canvas.drawLine(dx, dy, dx + cornerWidth, dy, cornerPaint);
			canvas.drawLine(dx, dy, dx, dy + cornerHeight , cornerPaint);
			canvas.drawLine(x2, dy, x2 - cornerWidth, dy, cornerPaint);
			canvas.drawLine(x2, dy, x2, dy + cornerHeight, cornerPaint);
			canvas.drawLine(dx, y2, dx + cornerWidth, y2, cornerPaint);
			canvas.drawLine(dx, y2, dx, y2 - cornerHeight, cornerPaint);
			canvas.drawLine(x2, y2, x2 - cornerWidth, y2, cornerPaint);
			canvas.drawLine(x2, y2, x2, y2 - cornerHeight, cornerPaint);

			cornerPaint.setColor(color);
			cornerPaint.setStrokeWidth(strokeWidth);
		}
	}

	public void drawText(Canvas canvas, float xx, float yy, float width, float height) {
		// Layout is done lazily here, because refreshLayout may have skipped it before the scale
		// was known.
		if(needsLayout) layoutContent( width, height);

		// draw title
		String title = getTitle();
		if (title != null && drawCaption == true) {
			float x = titleBounds.left;
			if( getHorizontalAlign() == HorizontalAlign.CENTER) {
				float titleWidth = paint.measureText(title);
				x = titleBounds.left + (titleBounds.width() - titleWidth) / 2;
			}

			paint.setColor(getTitleColor());

			// Places the baseline so the glyphs are centred vertically in the title band; the sum
			// of ascent and descent gives the offset from the centre line.
			canvas.drawText(title, x, titleBounds.bottom - titleBounds.height() / 2 - (paint.descent() + paint.ascent()) / 2, paint);
		}

		// draw micro-text inside the widget box
		String text = getDynamicText();
		if (text != null && text.length() > 0) {
			// draw full text - if the text does not fit, shrink the text until it does fit
			float textWidth = outlinePaint.measureText(text);
			// Refits the text when it overflows the content box or its size has grown past the
			// limit, starting again from maxTextSize.
			if( contentBounds.width() < textWidth
				|| textWidth > maxTextSize
				|| outlinePaint.getTextSize() > contentBounds.height()) {
				textPaint.setTextSize( maxTextSize);

				fitText(text);

				textWidth = outlinePaint.measureText(text);
			}
			float padding = outlinePaint.getTextSize() * textPadding;
			// The default position ends the text at the right edge of the content box, less the
			// padding.
			float xpos = contentBounds.left + contentBounds.width() - padding - textWidth;
			// The default baseline sits at the bottom of the content box, raised by half the gap
			// between the font's full height and its nominal size.
			float ypos = contentBounds.bottom - (textPaint.descent() - textPaint.ascent() - textPaint.getTextSize())/2;

			if(getHorizontalAlign() == HorizontalAlign.CENTER) {
				xpos = contentBounds.left + (contentBounds.width() - textWidth)/2;
			}
			if(getVerticalAlign() == VerticalAlign.CENTER) {
				ypos = contentBounds.bottom - contentBounds.height() / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
			}

			// draw the text
			outlinePaint.setColor(getTextBorderColor());
			applyAlpha(outlinePaint, alpha);
			canvas.drawText(text, xpos, ypos, outlinePaint);
			textPaint.setColor(getTextColor());
			applyAlpha(textPaint, alpha);
			canvas.drawText(text, xpos, ypos, textPaint);
		}
	}
	public void setHighlighted( boolean b) { highlighted = b; }
	public boolean hasCallback() { return callback != null; }

	// returns true if point is inside the widget
	public boolean containsPoint( float x, float y) {
		// let widget be selected by clicking anywhere inside it
		float x1 = toPercentX( x);
		// The point is compared in percent against the stored bounds, edges included.
		float y1 = toPercentY(y);
		return x1 >= xPercent && x1 <= xPercent + widthPercent
			&& y1 >= yPercent && y1 <= yPercent + heightPercent;
	}

	// rounds v to the nearest multiple of grid
	float snap( float v, float grid) {
		// Rounds to the nearest multiple by adding 0.5 and truncating. For example, 37 on a grid
		// of 10 gives (int)4.2 = 4, which is 40.
		if( grid <= 1) return v;
		return  grid * (int) (v / grid + 0.5);
	}
	public void setAveragingTime( float seconds) {
		averager.setTimeConstant(seconds);
	}
	public void setTextBorderColor(int color) { textBorderColor = color; }
	protected void drawAt(Canvas canvas, float x, float y, float w, float h) {
		drawBox(canvas, paint, x, y, w, h);
	}
	public double getAverageValue() {
		return averager.getValue();
	}
	// move the widget to the x,y pixel point
	public void moveTo(float x, float y) {
		// The position is snapped, then clamped so the widget stays within 0..100 percent on both
		// axes. For example, a widget 30% wide moved to 80% stops at 70%.
		x = snap(x, gridX);
		y = snap(y, gridY);
		float xPct = toPercentX(x);
		float yPct = toPercentY(y);
		if (xPct < 0) xPct = 0;
		if (yPct < 0) yPct = 0;

		if( widthPercent +xPct > 100) xPct = 100 - widthPercent;
		if( heightPercent + yPct > 100) yPct = 100 - heightPercent;
		xPercent = xPct;
		yPercent = yPct;

		this.refreshLayout();
	};

	public void setTitleColor(int color) {
		titleColor = color;
	}

	public float getAveragingTime() {
		return averager.getTimeConstant();
	}

	public void setTitleSize(float size) {
		// Also records the size as a fraction of screen height when the scale is known, so it
		// still applies after the screen size changes.
		titleSize = size;
		if( scaleHeight > 0)
			titleSizePct = titleSize / scaleHeight;
	}

	public void setBorderColor(int color) {
		borderColor = color;
	}

	protected SmoothedValue getAverager() {
		return averager;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	void fitText(String text) {
		// Refits the text to the content box from the last layout and syncs the outline paint's
		// size and stroke to it.
		if( getLayoutBounds() == null) return;
		if( text == null) return;

		computeTextSize( textPaint, text, contentBounds.width(), contentBounds.height(), textPadding  + textSpacing);

		outlinePaint.setTextSize(textPaint.getTextSize());
		outlinePaint.setStrokeWidth(outlineWidth * 2);
	}
	public void resizeFromLeft(float x) {
		// The right edge stays fixed. For example, with the right edge at 500 and x snapped to
		// 200, the width becomes 300 px; the result is then clipped to the screen.
		float right = getLeftEdge() + getPixelWidth();
		if( x >= right) {
			return;
		}
		x = snap(x, gridX);
		float width = right - x;
		if( width < gridX) width = gridX;
		xPercent = toPercentX(x);
		widthPercent = toPercentX(width);
		if( xPercent < 0) xPercent = 0;
		if( xPercent + widthPercent > 100) widthPercent = 100 - xPercent;
		refreshLayout();
	}

	public String getTitle() {
		return title;
	}

	public void resizeFromRight(float x) {
		// The left edge stays fixed, and a target at or left of it is ignored.
		float offset = getLeftEdge();
		if( offset >= x) return;
		float pixelWidth = snap(x,gridX) - offset;
		if( pixelWidth < gridX) pixelWidth = gridX;
		widthPercent = toPercentX(pixelWidth);
		if( xPercent + widthPercent > 100) widthPercent = 100 - xPercent;
		refreshLayout();
	}

	/**
	 * The next drawText will lay the widget out again.
	 */
	protected void invalidateLayout() {
		needsLayout = true;
	}

	public void resizeFromTop(float y) {
		// The bottom edge stays fixed, and a target at or below it is ignored; otherwise this
		// works like resizeFromLeft on the vertical axis.
		float bottom = getTopEdge() + getPixelHeight();
		if( y >= bottom)
			return;
		y = snap(y, gridY);
		float height = bottom - y;
		if( height < gridY) height = gridY;
		yPercent = toPercentY(y);
		heightPercent = toPercentY(height);
		if( yPercent < 0) yPercent = 0;
		if( yPercent + heightPercent > 100) heightPercent = 100 - yPercent;
		refreshLayout();
	}

	public void resizeFromBottom(float y) {
		// The top edge stays fixed, and the height is clipped so the widget stays on screen.
		float offset = getTopEdge();
		if( offset >= y) return;
		float pixelHeight = snap(y,gridY) - offset;
		if( pixelHeight < gridY) pixelHeight = gridY;
		heightPercent = toPercentY(pixelHeight);
		if( yPercent + heightPercent > 100) heightPercent = 100 - yPercent;
		refreshLayout();
	}

	public boolean isDirty() {
		return dirty;
	}

	public void markDirty() {
		this.dirty = true;
	}

	/**
	 * Zero means unset, so setting any colour to 0 brings back the default.
	 */
	public int getTextColor() {
		return textColor != 0 ? textColor : defaults.textColor;
	}

	public int getTextBorderColor() {
		return textBorderColor != 0 ? textBorderColor : defaults.textBorderColor;
	}

	public int getTitleColor() {
		return titleColor != 0 ? titleColor : defaults.titleColor;
	}


	public HorizontalAlign getHorizontalAlign() {
		return horizontalAlign != HorizontalAlign.NONE ? horizontalAlign : defaultHorizontalAlign;
	}

	public VerticalAlign getVerticalAlign() {
		return verticalAlign != VerticalAlign.NONE ? verticalAlign : defaultVerticalAlign;
	}

	/**
	 * A negative width or radius selects the static default value.
	 */
	public float getBorderWidth() { return borderWidth >= 0 ? borderWidth : defaultBorderWidth; }
	public float getCornerRadius() { return cornerRadiusOverride >= 0 ? cornerRadiusOverride : defaultRadius; }
	public int getBorderColor() { return borderColor != 0 ? borderColor : defaults.borderColor; }
	public int getBackgroundColor() {
		return backgroundColor != 0 ? backgroundColor  : defaults.backgroundColor;
	}
	/**
	 * The percentage comes first. An absolute size is turned into a percentage the first time it
	 * is used, so later calls follow scale changes. For example, 0.02 on a 1920 screen gives 38.4
	 * px.
	 */
	public float getTitleSizePx() {
		if( titleSizePct > 0 && scaleHeight > 0)
			return titleSizePct * scaleHeight;

		if( titleSize > 0 && scaleHeight > 0) {
			titleSizePct = titleSize / scaleHeight;
			return titleSize;
		}
		return defaultTextSize;
	};

	/**
	 * Recomputes and returns the same RectF each time, so callers see it overwritten on the next
	 * call.
	 */
	public final  RectF getLayoutBounds() {
		computeInnerRect(layoutBounds);
		return layoutBounds;
	}
	RectF layoutBounds = new RectF();

	/**
	 * The text paint fills the glyphs and the outline paint strokes them; the outline stroke width
	 * is reset later by layoutContent and fitText.
	 */
	protected void initPaints() {
		textPaint.setColor(getTextColor());
		textPaint.setAntiAlias(antiAlias);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth( 0);

		outlinePaint.setColor(getTextBorderColor());
		outlinePaint.setAntiAlias(antiAlias);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(4);
	}

	public enum HorizontalAlign {
		NONE, CENTER, LEFT, RIGHT
	}

	public enum VerticalAlign {
		NONE, CENTER, TOP, BOTTOM
	}

	/**
	 * Run by fireCallback when set; hasCallback reports whether one is set.
	 */
	public Tick callback = null;
}
