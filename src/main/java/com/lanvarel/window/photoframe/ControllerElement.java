/*
 * Reads a target index from the element's attributes and, on each touch, flips that element's
 * disabled state.
 */
package com.lanvarel.window.photoframe;

import org.xmlpull.v1.XmlPullParser;

/**
 * A touch shows or hides another element: attribute "target" is its index in the element list.
 */
final class ControllerElement extends Element
{
    private int target = -1;

    ControllerElement(String type)
    {
        super(type);
    }

    @Override
    public boolean parse(WallpaperEngine engine, XmlPullParser parser, int index)
    {
        if(!super.parse(engine, parser, index))
            return false;
        try
        {
            // A missing or non-numeric attribute leaves target at -1, so touches do nothing.
            target = Integer.parseInt(attr(parser, "target").trim());
        }
        catch(Exception ignored) { }
        return true;
    }

    @Override
    public boolean touchDown(int x, int y)
    {
        // Rejects itself and indexes outside the list; for example, target 2 with only 2 elements
        // returns false.
        if(target < 0 || target == index || engine.elements == null || target >= engine.elements.size())
            return false;
        Element element = (Element)engine.elements.get(target);
        element.setDisabled(!element.isDisabled());
        return true;
    }
}
