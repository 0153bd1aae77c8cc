package com.lanvarel.window.photoframe;

import java.util.Calendar;

/**
 * Shows the frame of the current hour: frame = hour of day % frame count (24 or 12 frames).
 */
final class HourClockElement extends Element
{
    HourClockElement(String type)
    {
        super(type);
    }

    private void readHour()
    {
        if(images.size() > 0)
            frame = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) % images.size();
    }

    @Override
    public void prepare()
    {
        super.prepare();
        readHour();
    }

    @Override
    public void update()
    {
        super.update();
        readHour();
    }
}
