/*
 * Typefaces made from the template's font files, kept by file name. A file that is missing or
 * not a font is remembered as null so it is not tried again on every frame.
 */
package com.lanvarel.window.photoframe;

import android.graphics.Typeface;

import java.io.File;
import java.util.HashMap;

final class FontCache
{
    private final String dir;
    private final HashMap<String, Typeface> fonts = new HashMap<>();

    FontCache(String dir)
    {
        this.dir = dir;
    }

    synchronized Typeface loadFont(String fileName)
    {
        if(fileName == null || dir == null)
            return null;
        if(fonts.containsKey(fileName))
            return fonts.get(fileName);
        Typeface typeface = null;
        File file = new File(dir, fileName);
        if(file.isFile())
        {
            try
            {
                typeface = Typeface.createFromFile(file);
            }
            catch(Exception e)
            {
                AppHelper.log("cannot load font " + fileName);
            }
        }
        fonts.put(fileName, typeface);
        return typeface;
    }

    /**
     * The typeface for fileName, loaded on first use; null when there is none.
     */
    Typeface get(String fileName)
    {
        return loadFont(fileName);
    }
}
