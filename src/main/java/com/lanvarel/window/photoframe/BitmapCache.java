/*
 * The template's images, decoded once and kept by file name. Elements look their frames up here;
 * release recycles every bitmap when the wallpaper is closed.
 */
package com.lanvarel.window.photoframe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

final class BitmapCache
{
    private final Context context;
    private final String dir;
    private final HashMap<String, BitmapDrawable> drawables = new HashMap<>();

    BitmapCache(Context ctx, String dir)
    {
        this.context = ctx;
        this.dir = dir;
    }

    /**
     * Decodes every .png, .jpg and .gif directly in the folder (not in sub-folders) at its own
     * size. A file that cannot be decoded is skipped.
     */
    synchronized void loadAll()
    {
        File[] files = dir != null ? (new File(dir)).listFiles() : null;
        if(files == null)
            return;
        for(File file : files)
        {
            String name = file.getName();
            String lower = name.toLowerCase();
            if(!file.isFile() || !(lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".gif")))
                continue;
            if(drawables.containsKey(name))
                continue;
            // Decoded from a stream; BitmapFactory.decodeFile does the same on a device.
            try(InputStream in = new BufferedInputStream(new FileInputStream(file)))
            {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if(bitmap != null)
                    drawables.put(name, new BitmapDrawable(context.getResources(), bitmap));
            }
            catch(OutOfMemoryError e)
            {
                AppHelper.log("out of memory decoding " + name);
            }
            catch(Exception e)
            {
                AppHelper.log("cannot decode " + name);
            }
        }
    }

    synchronized BitmapDrawable get(String name)
    {
        return name != null ? drawables.get(name) : null;
    }

    synchronized void put(String name, BitmapDrawable d)
    {
        if(name == null)
            return;
        if(d == null)
            drawables.remove(name);
        else
            drawables.put(name, d);
    }

    synchronized void release()
    {
        for(BitmapDrawable d : drawables.values())
        {
            Bitmap bitmap = d.getBitmap();
            if(bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        }
        drawables.clear();
    }
}
