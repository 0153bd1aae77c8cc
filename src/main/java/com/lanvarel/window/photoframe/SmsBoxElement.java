package com.lanvarel.window.photoframe;

import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

/**
 * The count of unread SMS in the inbox as text, queried at most every 5 s. A failed query keeps
 * the last count.
 */
final class SmsBoxElement extends Element
{
    private static final Uri INBOX = Uri.parse("content://sms/inbox");
    private long nextRead;

    SmsBoxElement(String type)
    {
        super(type);
    }

    private void readCount()
    {
        long now = SystemClock.elapsedRealtime();
        if(now < nextRead)
            return;
        nextRead = now + 5000L;
        try(Cursor cursor = engine.getContext().getContentResolver().query(INBOX, new String[] {"_id"}, "read = 0", null, null))
        {
            if(cursor != null)
                text = String.valueOf(cursor.getCount());
        }
        catch(Exception ignored) { }
    }

    @Override
    public void prepare()
    {
        readCount();
        super.prepare();
    }

    @Override
    public void update()
    {
        super.update();
        readCount();
    }
}
