package com.lanvarel.window.photoframe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import java.util.Calendar;

/**
 * An analogue clock: image 0 is the dial, images 1..3 the hour, minute and second hands. Each is
 * drawn over the bounds, the hands turned about the centre by the time read in update().
 */
final class AnalogueClockElement extends Element
{
    // Angles in degrees for the dial (always 0) and the hour, minute and second hands.
    private final float[] angles = new float[4];

    AnalogueClockElement(String type)
    {
        super(type);
    }

    private void readTime()
    {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        angles[1] = hour * 30f + minute * 0.5f;
        angles[2] = minute * 6f + second * 0.1f;
        angles[3] = second * 6f;
    }

    @Override
    public void prepare()
    {
        super.prepare();
        readTime();
    }

    @Override
    public void update()
    {
        super.update();
        readTime();
    }

    @Override
    protected void drawContent(Canvas canvas, Paint paint, Rect r)
    {
        for(int i = 0; i < angles.length; i++)
        {
            ElementImage image = getImage(i);
            BitmapDrawable drawable = image != null ? image.getDrawable() : null;
            Bitmap bitmap = drawable != null ? drawable.getBitmap() : null;
            if(bitmap == null || bitmap.isRecycled())
                continue;
            canvas.save();
            canvas.rotate(angles[i], r.exactCenterX(), r.exactCenterY());
            canvas.drawBitmap(bitmap, null, r, paint);
            canvas.restore();
        }
    }
}
