/*
 * Reads the battery charge from the system at most once per interval and turns it into either a
 * percentage text or an image frame index, depending on the element type.
 */
package com.lanvarel.window.photoframe;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemClock;

/**
 * The battery level from the sticky ACTION_BATTERY_CHANGED broadcast, read at most every 5 s:
 * "battery" shows frame level * count / 101, "batterylevel" the text "NN%".
 */
final class BatteryElement extends Element
{
    private long nextRead;

    BatteryElement(String type)
    {
        super(type);
    }

    private void readLevel()
    {
        long now = SystemClock.elapsedRealtime();
        if(now < nextRead)
            return;
        // The next read time is pushed forward before the read, so a failed or empty read also
        // waits the full interval.
        nextRead = now + 5000L;
        try
        {
            // Registering a null receiver only returns the current sticky broadcast; nothing stays
            // registered.
            Intent status = engine.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if(status == null)
                return;
            int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if(level < 0 || scale <= 0)
                return;
            // Scales to a percentage, for example level 45 on scale 50 gives 90, capped at 100.
            level = Math.min(level * 100 / scale, 100);
            if("batterylevel".equalsIgnoreCase(type))
                text = level + "%";
            else if(images.size() > 0)
                frame = level * images.size() / 101;
        }
        catch(Exception ignored) { }
    }

    @Override
    public void prepare()
    {
        // The level is read before Element.prepare so the text or frame is already set when it
        // runs.
        readLevel();
        super.prepare();
    }

    @Override
    public void update()
    {
        super.update();
        readLevel();
    }
}
