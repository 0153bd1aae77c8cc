package com.lanvarel.window.photoframe;

import android.graphics.drawable.BitmapDrawable;

/**
 * One image of an element, named by its file in the template. The drawable is looked up in the
 * bitmap cache on each call, because elements are parsed before the cache loads, until a drawable
 * of its own is set.
 */
class ElementImage
{
    private final BitmapCache cache;
    private final String name;
    private BitmapDrawable drawable;

    ElementImage(BitmapCache cache, String name)
    {
        this.cache = cache;
        this.name = name;
    }

    BitmapDrawable getDrawable()
    {
        if(drawable != null)
            return drawable;
        return cache != null && name != null ? cache.get(name) : null;
    }

    void setDrawable(BitmapDrawable d)
    {
        drawable = d;
    }
}
