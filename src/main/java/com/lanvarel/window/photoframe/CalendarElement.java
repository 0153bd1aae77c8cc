package com.lanvarel.window.photoframe;

/**
 * Today's date as the element's text, in the pattern of the "format" attribute (default
 * "yyyy-MM-dd").
 */
final class CalendarElement extends DigitalClockElement
{
    CalendarElement(String type)
    {
        super(type, "yyyy-MM-dd");
    }
}
