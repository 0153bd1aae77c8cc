package com.lanvarel.window.photoframe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

/**
 * The "background" element: its image is drawn by WallpaperEngine.drawBackground at the layout
 * size, scrolled with the layout unless lock_background keeps it still.
 */
final class BackgroundElement extends Element
{
    private Matrix matrix = new Matrix();

    BackgroundElement(String type)
    {
        super(type);
    }

    @Override
    public void draw(Canvas canvas, Paint paint)
    {
        // Without a usable image there is nothing to draw (drawBackground would fail on it).
        ElementImage image = getCurrentImage(0);
        BitmapDrawable d = image != null ? image.getDrawable() : null;
        Bitmap bmp = d != null ? d.getBitmap() : null;
        if(bmp == null || bmp.isRecycled())
            return;
        engine.drawBackground(canvas, -WallpaperEngine.offsetX, -WallpaperEngine.offsetY, rotation, paint, matrix);
    }
}
