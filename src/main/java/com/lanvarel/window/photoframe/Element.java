/*
 * Turns one template tag into a drawable element and keeps its per-frame state. parse reads the
 * attributes into the layout rectangle, image list, text and look settings. prepare later fills
 * any width or height the tag left out, using the first image or else the text. update steps the
 * animator frame and moves the drawn alpha between alpha and alphaDelta. draw turns and scales the
 * canvas about the pivot, paints the backdrop and hands the rectangle to drawContent, putting back
 * the paint settings it changed.
 */
package com.lanvarel.window.photoframe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base of every template element: a rectangle of the scaled layout with images (frames), text and
 * the settings the edit screen changes. Subclasses call super.parse first and draw through
 * drawContent.
 */
class Element
{
    /**
     * Set by parse; getTypeface and playSound check it for null before use.
     */
    protected WallpaperEngine engine;
    protected String type;
    protected int index;
    // Layout coordinates (px of the scaled layout); the scroll offset is not applied.
    protected Rect location = new Rect();
    /**
     * Frames in src order; frame indexes into this list and getCurrentImage wraps the index.
     */
    protected Vector<ElementImage> images = new Vector<>();
    protected int frame;
    protected String text;
    /**
     * Stays opaque white unless the color attribute parses.
     */
    protected int textColor = 0xFFFFFFFF;
    /**
     * 0 means no size attribute; getTextSize then derives a size from the rectangle.
     */
    protected float textSize;
    protected String font;
    protected String sound, action;
    protected boolean hidden, disabled, locked, fixed, visible, playing;
    /**
     * opacity is the alpha of the black backdrop drawn under the content; filter picks a colour
     * matrix kind in filterMatrix.
     */
    protected int alpha = 255, alphaDelta = 255, rotation, opacity, filter;
    protected float scale = 1f;
    /**
     * A pivot coordinate of -1 means the centre on that axis; shift is added to location when
     * drawing; padding is the total inset, split half to each side.
     */
    protected Point pivot = new Point(-1, -1), shift = new Point(), padding = new Point();

    /**
     * True only when w or h parsed, so prepare leaves that side alone.
     */
    private boolean widthGiven, heightGiven;
    /**
     * The alpha draw actually uses; update moves it and setAlpha and setAlphaDelta reset it.
     */
    private int drawAlpha = 255;
    /**
     * Direction of the alpha sweep: true heads toward alphaDelta, false back toward alpha.
     */
    private boolean towardDelta = true;
    /**
     * The filter kind colorFilter was last built for; it starts at 0, which matches filter 0 and
     * its null filter.
     */
    private int filterKind;
    private ColorFilter colorFilter;

    public Element(String type)
    {
        this.type = type;
    }

    /**
     * Reads the tag's attributes. Only x and y are required: without them (or with junk) the
     * element is skipped. Other junk values keep their defaults. Images are not checked here,
     * because the cache loads after parsing; a missing image draws nothing.
     */
    public boolean parse(WallpaperEngine engine, XmlPullParser parser, int index)
    {
        this.engine = engine;
        this.index = index;
        int x, y;
        try
        {
            // A missing x or y makes value.trim() in parsePosition throw, so a missing value and
            // junk both reject the element here.
            x = parsePosition(attr(parser, "x"), WallpaperEngine.scaledWidth);
            y = parsePosition(attr(parser, "y"), WallpaperEngine.scaledHeight);
        }
        catch(Exception e)
        {
            return false;
        }
        // A missing or bad w or h leaves 0 and its flag false, so prepare derives that side after
        // the bitmaps load.
        int w = 0, h = 0;
        widthGiven = false;
        heightGiven = false;
        try
        {
            String value = attr(parser, "w");
            if(value != null)
            {
                w = parsePosition(value, WallpaperEngine.scaledWidth);
                widthGiven = true;
            }
        }
        catch(Exception ignored) { }
        try
        {
            String value = attr(parser, "h");
            if(value != null)
            {
                h = parsePosition(value, WallpaperEngine.scaledHeight);
                heightGiven = true;
            }
        }
        catch(Exception ignored) { }
        location.set(x, y, x + w, y + h);

        String src = attr(parser, "src");
        if(src != null)
        {
            // The cache may be null here; ElementImage then returns no drawable unless one is set
            // on it.
            BitmapCache cache = engine != null ? engine.getBitmapCache() : null;
            // For example "a.png; ;b.png" gives two images, a.png and b.png; empty pieces are
            // skipped.
            String names[] = src.split(";");
            for(int i = 0; i < names.length; i++)
            {
                String name = names[i].trim();
                if(name.length() > 0)
                    images.add(new ElementImage(cache, name));
            }
        }
        // Every element starts on its first frame.
        frame = 0;

        text = attr(parser, "text");
        try
        {
            String value = attr(parser, "color");
            // Color.parseColor throws on an unknown colour, which keeps the white default.
            if(value != null)
                textColor = Color.parseColor(value.trim());
        }
        catch(Exception ignored) { }
        try
        {
            String value = attr(parser, "size");
            if(value != null)
                textSize = Float.parseFloat(value.trim()) * WallpaperEngine.scaleFactor;
        }
        catch(Exception ignored) { }
        font = attr(parser, "font");

        // isTrue accepts only "1" or "true" in any case; anything else, or no attribute, is false.
        hidden = isTrue(attr(parser, "hidden"));
        disabled = isTrue(attr(parser, "disabled"));
        locked = isTrue(attr(parser, "locked"));
        fixed = isTrue(attr(parser, "fixed"));

        try
        {
            String value = attr(parser, "alpha");
            if(value != null)
                alpha = clamp(Integer.parseInt(value.trim()));
        }
        catch(Exception ignored) { }
        // Without alphadelta the element stays at its alpha.
        alphaDelta = alpha;
        try
        {
            String value = attr(parser, "alphadelta");
            if(value != null)
                alphaDelta = clamp(Integer.parseInt(value.trim()));
        }
        catch(Exception ignored) { }
        // The sweep starts at alpha and heads toward alphaDelta first.
        drawAlpha = alpha;
        towardDelta = true;
        try
        {
            String value = attr(parser, "rotation");
            if(value != null)
                rotation = Integer.parseInt(value.trim());
        }
        catch(Exception ignored) { }
        try
        {
            String value = attr(parser, "scale");
            if(value != null)
                scale = Float.parseFloat(value.trim());
        }
        catch(Exception ignored) { }
        try
        {
            String value = attr(parser, "filter");
            if(value != null)
                filter = Integer.parseInt(value.trim());
        }
        catch(Exception ignored) { }
        sound = attr(parser, "sound");
        action = attr(parser, "action");
        // Animators play from the start; the edit screen stops them.
        playing = true;
        return true;
    }

    protected static String attr(XmlPullParser parser, String name)
    {
        return parser.getAttributeValue(null, name);
    }

    // "25%" is a share of the scaled layout; a plain value is template px, scaled to the layout.
    private static int parsePosition(String value, int total)
    {
        String v = value.trim();
        // Percent values are used as parseDimension returns them; plain values are also multiplied
        // by scaleFactor and rounded.
        if(v.endsWith("%"))
            return AppHelper.parseDimension(v, total);
        return Math.round(AppHelper.parseDimension(v, total) * WallpaperEngine.scaleFactor);
    }

    private static boolean isTrue(String value)
    {
        return value != null && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }

    private static int clamp(int value)
    {
        // Keeps alpha-like values within 0 to 255.
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }

    /**
     * Default content: the current image stretched into r (inset by half the padding on each
     * side), then the text centred in r.
     */
    protected void drawContent(Canvas canvas, Paint paint, Rect r)
    {
        // Offset 0 picks the frame shown now.
        ElementImage image = getCurrentImage(0);
        BitmapDrawable d = image != null ? image.getDrawable() : null;
        Bitmap bmp = d != null ? d.getBitmap() : null;
        // Recycled bitmaps are skipped so that a bitmap freed elsewhere is never drawn.
        if(bmp != null && !bmp.isRecycled())
        {
            Rect dst = new Rect(r);
            // For example a padding of (10, 6) shrinks the rectangle by 5 px on the left and right
            // and by 3 px on the top and bottom.
            dst.inset(padding.x / 2, padding.y / 2);
            // A null source rectangle stretches the whole bitmap; the paint brings drawAlpha and
            // the colour filter set by draw.
            canvas.drawBitmap(bmp, null, dst, paint);
        }
        if(text != null && text.length() > 0)
            drawText(canvas, paint, r, text);
    }

    protected void drawText(Canvas canvas, Paint paint, Rect r, String s)
    {
        if(s == null)
            return;
        // The paint's alpha (drawAlpha when called from draw) scales the text colour's own alpha:
        // a colour with alpha 128 drawn at 128 gives 128*128/255 = 64.
        int drawnAlpha = paint.getAlpha();
        paint.setColor(textColor);
        paint.setAlpha(Color.alpha(textColor) * drawnAlpha / 255);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getTextSize(r));
        paint.setTypeface(getTypeface());
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their mean centres the glyphs
        // vertically; ascent -30 and descent 8 on centre 100 give baseline 100 + 11 = 111.
        float baseline = r.exactCenterY() - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(s, r.exactCenterX(), baseline, paint);
        // Only the alpha is put back here; draw restores the colour and the other settings.
        paint.setAlpha(drawnAlpha);
    }

    // Without a size attribute the text takes most of the element's height.
    private float getTextSize(Rect r)
    {
        // With no size, a rectangle 50 px tall gives text 30 px tall.
        if(textSize > 0f)
            return textSize;
        if(r != null && r.height() > 0)
            return r.height() * 0.6f;
        // prepare passes null, so a text-only element without a size is measured at 16 px times
        // scaleFactor; a non-positive scaleFactor counts as 1.
        return 16f * (WallpaperEngine.scaleFactor > 0f ? WallpaperEngine.scaleFactor : 1f);
    }

    private Typeface getTypeface()
    {
        if(font == null || engine == null || engine.getFontCache() == null)
            return Typeface.DEFAULT;
        Typeface face = engine.getFontCache().get(font);
        return face != null ? face : Typeface.DEFAULT;
    }

    protected void playSound()
    {
        if(sound == null || engine == null)
            return;
        AudioCache cache = engine.getAudioCache();
        if(cache != null)
            cache.play(sound);
    }

    public String getType()
    {
        return type;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public boolean isFixed()
    {
        return fixed;
    }

    // Screen rectangle before scaling: location + shift, scrolled unless fixed.
    private Rect getDrawRect()
    {
        // A copy, so the offsets below never move location itself.
        Rect r = new Rect(location);
        r.offset(shift.x, shift.y);
        // Fixed elements ignore the scroll offsets and stay put on screen.
        if(!fixed)
            r.offset(WallpaperEngine.offsetX, WallpaperEngine.offsetY);
        return r;
    }

    // The pivot on screen: -1 is the centre of r; otherwise a layout point moved like the element.
    private float[] getPivotPoint(Rect r)
    {
        int dx = shift.x + (fixed ? 0 : WallpaperEngine.offsetX);
        int dy = shift.y + (fixed ? 0 : WallpaperEngine.offsetY);
        // For example pivot (100, 50) with shift (10, 0) and offsetX -200 on an unfixed element
        // gives px = 100 + 10 - 200 = -90.
        float px = pivot.x == -1 ? r.exactCenterX() : pivot.x + dx;
        float py = pivot.y == -1 ? r.exactCenterY() : pivot.y + dy;
        return new float[] { px, py };
    }

    /**
     * The on-screen rectangle after scaling about the pivot, as canvas.scale does in draw; only
     * scale is applied, not rotation.
     */
    public Rect getBounds()
    {
        Rect r = getDrawRect();
        if(scale == 1f)
            return r;
        float p[] = getPivotPoint(r);
        // Each corner moves toward the pivot by the scale; a rectangle from 0 to 100 with a centre
        // pivot of 50 and scale 0.5 spans 25 to 75.
        return new Rect(Math.round(p[0] + (r.left - p[0]) * scale), Math.round(p[1] + (r.top - p[1]) * scale),
                Math.round(p[0] + (r.right - p[0]) * scale), Math.round(p[1] + (r.bottom - p[1]) * scale));
    }

    public Rect getLocationRect()
    {
        // Returns a copy; changing it leaves the element unmoved.
        return new Rect(location);
    }

    /**
     * Turns and scales the canvas about the pivot, draws the black backdrop of opacity, then the
     * content with the drawn alpha and the colour filter. The paint is left as it was given.
     */
    public void draw(Canvas canvas, Paint paint)
    {
        // The rectangle and pivot are computed before the canvas is transformed, so rotate and
        // scale below map them to the screen.
        Rect r = getDrawRect();
        float p[] = getPivotPoint(r);
        int oldColor = paint.getColor();
        Paint.Style oldStyle = paint.getStyle();
        ColorFilter oldFilter = paint.getColorFilter();
        float oldTextSize = paint.getTextSize();
        Typeface oldTypeface = paint.getTypeface();
        Paint.Align oldAlign = paint.getTextAlign();
        boolean oldAntiAlias = paint.isAntiAlias();
        boolean oldFilterBitmap = paint.isFilterBitmap();
        // The restore in finally undoes the transforms and paint changes even if drawContent
        // throws.
        canvas.save();
        try
        {
            if(rotation != 0)
                canvas.rotate(rotation, p[0], p[1]);
            if(scale != 1f)
                canvas.scale(scale, scale, p[0], p[1]);
            // The backdrop is drawn inside the transformed canvas, so it turns and scales with the
            // content; its filter is cleared so it stays black.
            if(opacity > 0)
            {
                paint.setColorFilter(null);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(clamp(opacity), 0, 0, 0));
                canvas.drawRect(r, paint);
            }
            // setColor also replaces the alpha, so it must come before setAlpha; the opaque black
            // colour lets a bitmap draw with only drawAlpha.
            paint.setColor(0xFF000000);
            paint.setAlpha(drawAlpha);
            paint.setColorFilter(getColorFilter());
            // Smooths bitmaps stretched into the rectangle.
            paint.setFilterBitmap(true);
            drawContent(canvas, paint, r);
        }
        finally
        {
            canvas.restore();
            paint.setColor(oldColor);
            paint.setStyle(oldStyle);
            paint.setColorFilter(oldFilter);
            paint.setTextSize(oldTextSize);
            paint.setTypeface(oldTypeface);
            paint.setTextAlign(oldAlign);
            paint.setAntiAlias(oldAntiAlias);
            paint.setFilterBitmap(oldFilterBitmap);
        }
    }

    private ColorFilter getColorFilter()
    {
        // The filter is rebuilt when filter differs from the kind last built, so setFilter takes
        // effect on the next draw; for example switching from 0 to 2 builds a sepia filter once.
        int kind = filter;
        if(kind != filterKind || (colorFilter == null && kind != 0))
        {
            colorFilter = makeColorFilter(kind);
            filterKind = kind;
        }
        return colorFilter;
    }

    private static ColorFilter makeColorFilter(int kind)
    {
        ColorMatrix matrix = filterMatrix(kind);
        return matrix != null ? new ColorMatrixColorFilter(matrix) : null;
    }

    // 0 none (null), 1 grey, 2 sepia, 3 negative; PhotoEffect's photo_effect uses the same ones.
    protected static ColorMatrix filterMatrix(int kind)
    {
        ColorMatrix matrix = new ColorMatrix();
        switch(kind)
        {
        case 1:
            // Saturation 0 maps every pixel to its grey value.
            matrix.setSaturation(0f);
            break;
        case 2:
            // Each output channel is a weighted sum of the input red, green and blue; the alpha
            // row passes alpha through unchanged.
            matrix.set(new float[] {
                0.393f, 0.769f, 0.189f, 0f, 0f,
                0.349f, 0.686f, 0.168f, 0f, 0f,
                0.272f, 0.534f, 0.131f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f });
            break;
        case 3:
            // Each colour channel becomes 255 minus itself, so 200 turns into 55; alpha is kept.
            matrix.set(new float[] {
                -1f, 0f, 0f, 0f, 255f,
                0f, -1f, 0f, 0f, 255f,
                0f, 0f, -1f, 0f, 255f,
                0f, 0f, 0f, 1f, 0f });
            break;
        default:
            // Kinds other than 1 to 3 give null, so the content is drawn with no filter.
            return null;
        }
        return matrix;
    }

    /**
     * One tick: an animator that plays shows its next frame, and the drawn alpha moves one step
     * toward alphaDelta, then back toward alpha, so one sweep takes about a second.
     */
    public void update()
    {
        int count = images.size();
        // Only an element whose type is "animator" (any case) with two or more frames advances; 3
        // frames cycle 0, 1, 2, 0.
        if(playing && count > 1 && "animator".equalsIgnoreCase(type))
            frame = (frame + 1) % count;

        int lo = Math.min(alpha, alphaDelta);
        int hi = Math.max(alpha, alphaDelta);
        // Equal ends mean there is nothing to sweep, so the element is drawn at alpha.
        if(lo == hi)
        {
            drawAlpha = alpha;
            return;
        }
        // The span is covered in WallpaperEngine.step ticks each way, at least 1 per tick; alpha
        // 255 and alphaDelta 55 with step 20 move 10 per tick.
        int amount = Math.max(1, (hi - lo) / Math.max(1, WallpaperEngine.step));
        int target = towardDelta ? alphaDelta : alpha;
        // Clamping first keeps the sweep inside the range after alpha or alphaDelta change.
        int value = drawAlpha < lo ? lo : drawAlpha > hi ? hi : drawAlpha;
        if(value < target)
            value = Math.min(target, value + amount);
        else
            value = Math.max(target, value - amount);
        // Reaching the target turns the sweep around; in the example above 255 falls by 10s to 55,
        // then climbs back to 255.
        if(value == target)
            towardDelta = !towardDelta;
        drawAlpha = value;
    }

    /**
     * After the bitmaps load: a width or height the template did not give comes from the first
     * image (template px, so times scaleFactor), or from the text when there is no image.
     */
    public void prepare()
    {
        // When the tag gave both sides, the rectangle is already final.
        if(widthGiven && heightGiven)
            return;
        int w = location.width(), h = location.height();
        ElementImage image = getImage(0);
        BitmapDrawable d = image != null ? image.getDrawable() : null;
        Bitmap bmp = d != null ? d.getBitmap() : null;
        if(bmp != null && !bmp.isRecycled())
        {
            if(!widthGiven)
                w = Math.round(bmp.getWidth() * WallpaperEngine.scaleFactor);
            if(!heightGiven)
                h = Math.round(bmp.getHeight() * WallpaperEngine.scaleFactor);
        }
        else if(text != null && text.length() > 0)
        {
            Paint measure = new Paint();
            // No rectangle exists yet, so the text is measured at textSize or the 16 px default.
            measure.setTextSize(getTextSize(null));
            measure.setTypeface(getTypeface());
            Paint.FontMetrics fm = measure.getFontMetrics();
            if(!widthGiven)
                w = Math.round(measure.measureText(text));
            if(!heightGiven)
                h = Math.round(fm.descent - fm.ascent);
        }
        // The left and top edges stay put; with neither image nor text, a missing side stays 0.
        location.right = location.left + w;
        location.bottom = location.top + h;
    }

    public void preload()
    {
    }

    public void start()
    {
        playing = true;
    }

    public void stop()
    {
        playing = false;
    }

    public void setVisible(boolean v)
    {
        visible = v;
    }

    public boolean touchDown(int x, int y)
    {
        return false;
    }

    public boolean touchMove(int x, int y)
    {
        return false;
    }

    public void move(int dx, int dy)
    {
        // Locked elements ignore moves; moving changes location, not shift.
        if(!locked)
            location.offset(dx, dy);
    }

    // The images belong to the released cache, so they are dropped; the element then draws nothing.
    public void release()
    {
        playing = false;
        visible = false;
        images.clear();
        frame = 0;
    }

    public ElementImage getImage(int i)
    {
        // Indexes the list directly and ignores the current frame; out of range gives null.
        return i >= 0 && i < images.size() ? images.get(i) : null;
    }

    public ElementImage getCurrentImage(int i)
    {
        int count = images.size();
        if(count == 0)
            return null;
        // The offset counts from the current frame and wraps; frame 2 plus 1 with 3 images gives
        // image 0. Math.abs keeps the index non-negative.
        return images.get(Math.abs(frame + i) % count);
    }

    public int getAlpha()
    {
        return alpha;
    }

    public void setAlpha(int alpha)
    {
        // Restarts the sweep from the new alpha toward alphaDelta.
        this.alpha = clamp(alpha);
        drawAlpha = this.alpha;
        towardDelta = true;
    }

    public int getAlphaDelta()
    {
        return alphaDelta;
    }

    public void setAlphaDelta(int alphaDelta)
    {
        this.alphaDelta = clamp(alphaDelta);
        // Restarts the sweep from alpha with the new target.
        drawAlpha = alpha;
        towardDelta = true;
    }

    public float getScale()
    {
        return scale;
    }

    public void setScale(float scale)
    {
        // Not clamped; a scale of exactly 1 skips the canvas scaling in draw.
        this.scale = scale;
    }

    public int getRotation()
    {
        return rotation;
    }

    public void setRotation(int rotation)
    {
        this.rotation = rotation;
    }

    public int getOpacity()
    {
        return opacity;
    }

    public void setOpacity(int opacity)
    {
        // Clamped to 0 to 255; 0 draws no backdrop.
        this.opacity = clamp(opacity);
    }

    public int getFilter()
    {
        return filter;
    }

    public void setFilter(int filter)
    {
        this.filter = filter;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public Point getPivot()
    {
        // Returns the live Point, so changes made to it move the pivot on the next draw.
        return pivot;
    }

    public void setPivot(int x, int y)
    {
        pivot.set(x, y);
    }

    public Point getShift()
    {
        // Returns the live Point; changing it moves the element on the next draw.
        return shift;
    }

    public void setShiftX(int x)
    {
        shift.x = x;
    }

    public void setShiftY(int y)
    {
        shift.y = y;
    }

    public void setLocation(int x, int y)
    {
        // offsetTo moves the top left corner and keeps the width and height.
        location.offsetTo(x, y);
    }

    public void setPadding(int x, int y)
    {
        // The total inset; drawContent takes half of each value from each side.
        padding.set(x, y);
    }
}
