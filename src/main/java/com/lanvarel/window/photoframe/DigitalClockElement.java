package com.lanvarel.window.photoframe;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

/**
 * The current time as the element's text, in the pattern of the "format" attribute (default
 * "HH:mm"; CalendarElement gives its own).
 */
class DigitalClockElement extends Element
{
    private final String defaultPattern;
    private SimpleDateFormat dateFormat;

    DigitalClockElement(String type)
    {
        this(type, "HH:mm");
    }

    DigitalClockElement(String type, String defaultPattern)
    {
        super(type);
        this.defaultPattern = defaultPattern;
    }

    @Override
    public boolean parse(WallpaperEngine engine, XmlPullParser parser, int index)
    {
        if(!super.parse(engine, parser, index))
            return false;
        String pattern = attr(parser, "format");
        try
        {
            dateFormat = new SimpleDateFormat(pattern != null ? pattern : defaultPattern);
        }
        catch(IllegalArgumentException e)
        {
            dateFormat = new SimpleDateFormat(defaultPattern);
        }
        return true;
    }

    // The text is set before Element sizes itself from it.
    @Override
    public void prepare()
    {
        text = dateFormat.format(new Date());
        super.prepare();
    }

    @Override
    public void update()
    {
        super.update();
        text = dateFormat.format(new Date());
    }
}
