package com.lanvarel.window.photoframe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Arrays;
import java.util.List;

/**
 * The photo frame: shows the slideshow's photos, passing from one to the next with the
 * photo_transition setting ("0" cut, "1" fade, "2" slide). photo_effect is a ";" list of
 * "grey", "sepia", "negative". Until the first photo arrives the template image is drawn.
 */
final class PhotoEffect extends Element
{
    private Bitmap current;
    // The photo being replaced while a transition runs
    private Bitmap previous;
    // Transition progress in percent; 100 = done
    private int progress = 100;
    private String transition = "0";
    private String effectName;
    private ColorFilter effectFilter;
    private final Rect src = new Rect(), dst = new Rect(), inner = new Rect();
    private static final List<String> EFFECTS = Arrays.asList("grey", "sepia", "negative");

    public PhotoEffect(String type)
    {
        super(type);
    }

    /** Moves on to the next decoded photo of the engine's FileScanner, if there is one. */
    @Override
    public void start()
    {
        super.start();
        FileScanner manager = engine != null ? engine.getPhotoManager() : null;
        if(manager == null)
            return;
        PhotoInfo info = manager.takeNext();
        if(info == null || info.getBitmap() == null)
            return;
        synchronized(this)
        {
            // A transition still running is cut short
            if(previous != null)
                previous.recycle();
            previous = current;
            current = info.getBitmap();
            transition = WallpaperEngine.photoTransition;
            progress = 0;
            if(previous == null || WallpaperEngine.photoTransitionStep <= 0 || !("1".equals(transition) || "2".equals(transition)))
                finishTransition();
        }
    }

    private void finishTransition()
    {
        progress = 100;
        if(previous != null)
        {
            previous.recycle();
            previous = null;
        }
    }

    @Override
    public void update()
    {
        super.update();
        synchronized(this)
        {
            if(progress < 100)
            {
                progress += WallpaperEngine.photoTransitionStep;
                if(progress >= 100)
                    finishTransition();
            }
        }
    }

    @Override
    protected synchronized void drawContent(Canvas canvas, Paint paint, Rect r)
    {
        if(current == null)
        {
            super.drawContent(canvas, paint, r);
            return;
        }
        int oldColor = paint.getColor();
        int oldAlpha = paint.getAlpha();
        Paint.Style oldStyle = paint.getStyle();
        ColorFilter oldFilter = paint.getColorFilter();
        if(WallpaperEngine.photoFrame == 1)
        {
            int color = WallpaperEngine.photoFrameColor;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            paint.setAlpha((color >>> 24) * oldAlpha / 255);
            canvas.drawRect(r, paint);
            paint.setColor(oldColor);
            paint.setAlpha(oldAlpha);
        }
        // Border on each side: photo_border, or half the padding saveTemplate gives photo elements
        int insetX = Math.max(WallpaperEngine.photoBorder, padding.x / 2);
        int insetY = Math.max(WallpaperEngine.photoBorder, padding.y / 2);
        inner.set(r.left + insetX, r.top + insetY, r.right - insetX, r.bottom - insetY);
        if(inner.width() > 0 && inner.height() > 0)
        {
            ColorFilter filter = getEffectFilter();
            if(filter != null)
                paint.setColorFilter(filter);
            canvas.save();
            canvas.clipRect(inner);
            if(previous != null && "2".equals(transition))
            {
                // Slide: the new photo comes in from the right, pushing the old one out
                int dx = inner.width() * progress / 100;
                drawPhoto(canvas, paint, previous, inner, -dx);
                drawPhoto(canvas, paint, current, inner, inner.width() - dx);
            } else if(previous != null)
            {
                // Fade: the new photo over the old one, more opaque each tick
                drawPhoto(canvas, paint, previous, inner, 0);
                paint.setAlpha(oldAlpha * progress / 100);
                drawPhoto(canvas, paint, current, inner, 0);
                paint.setAlpha(oldAlpha);
            } else
            {
                drawPhoto(canvas, paint, current, inner, 0);
            }
            canvas.restore();
            paint.setColorFilter(oldFilter);
        }
        paint.setStyle(oldStyle);
        paint.setColor(oldColor);
        paint.setAlpha(oldAlpha);
    }

    /** The bitmap centre-cropped into rect, moved dx to the right. */
    private void drawPhoto(Canvas canvas, Paint paint, Bitmap bitmap, Rect rect, int dx)
    {
        if(bitmap.isRecycled())
            return;
        int[] fit = AppHelper.getFitRects(1, bitmap.getWidth(), bitmap.getHeight(), rect.width(), rect.height());
        src.set(fit[0], fit[1], fit[2], fit[3]);
        dst.set(fit[4], fit[5], fit[6], fit[7]);
        dst.offset(rect.left + dx, rect.top);
        canvas.drawBitmap(bitmap, src, dst, paint);
    }

    /** The colour filter of photo_effect, null when it names no effect; remade when it changes. */
    private ColorFilter getEffectFilter()
    {
        String name = WallpaperEngine.photoEffect != null ? WallpaperEngine.photoEffect : "";
        if(name.equals(effectName))
            return effectFilter;
        effectName = name;
        effectFilter = null;
        ColorMatrix matrix = new ColorMatrix();
        boolean any = false;
        String[] effects = name.split(";");
        for(int i = 0; i < effects.length; i++)
        {
            // the names stand for Element's filter kinds 1, 2 and 3; others are passed over
            ColorMatrix m = filterMatrix(EFFECTS.indexOf(effects[i].trim()) + 1);
            if(m == null)
                continue;
            matrix.postConcat(m);
            any = true;
        }
        if(any)
            effectFilter = new ColorMatrixColorFilter(matrix);
        return effectFilter;
    }

    /** With photo_touch_erase on, a touch moves on to the next photo. */
    @Override
    public boolean touchDown(int x, int y)
    {
        if(WallpaperEngine.photoTouchErase != 1)
            return false;
        start();
        return true;
    }

    @Override
    public synchronized void release()
    {
        super.release();
        if(previous != null)
            previous.recycle();
        if(current != null)
            current.recycle();
        previous = null;
        current = null;
        progress = 100;
    }
}
