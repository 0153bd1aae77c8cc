/*
 * Draws the element only while the device's call log holds missed calls not yet seen. The log is
 * queried again from prepare and from each update, but at most once every 5 s, and the result is
 * kept in shown for draw.
 */
package com.lanvarel.window.photoframe;

import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.provider.CallLog;

/**
 * Drawn only while the call log holds missed calls not yet seen (type MISSED_TYPE and new = 1),
 * queried at most every 5 s. A failed query hides it.
 */
final class EventNotifierElement extends Element
{
    /**
     * Selects missed calls that have not yet been marked as seen.
     */
    private static final String MISSED = CallLog.Calls.TYPE + " = " + CallLog.Calls.MISSED_TYPE + " AND " + CallLog.Calls.NEW + " = 1";
    private long nextRead;
    /**
     * Volatile so that a value written by readCalls is seen by draw, whichever thread calls it.
     */
    private volatile boolean shown;

    EventNotifierElement(String type)
    {
        super(type);
    }

    private void readCalls()
    {
        long now = SystemClock.elapsedRealtime();
        // Between reads the last result stands, so update does not query the log on every tick.
        if(now < nextRead)
            return;
        nextRead = now + 5000L;
        // A null engine, a missing permission (a SecurityException) or any other query failure
        // ends in the catch and hides the element.
        try(Cursor cursor = engine.getContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] {CallLog.Calls._ID}, MISSED, null, null))
        {
            shown = cursor != null && cursor.getCount() > 0;
        }
        catch(Exception e)
        {
            shown = false;
        }
    }

    @Override
    public void prepare()
    {
        super.prepare();
        // Reading at prepare means the first frame already shows the right state.
        readCalls();
    }

    @Override
    public void update()
    {
        super.update();
        readCalls();
    }

    @Override
    public void draw(Canvas canvas, Paint paint)
    {
        if(shown)
            super.draw(canvas, paint);
    }
}
