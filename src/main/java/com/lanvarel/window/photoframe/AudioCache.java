/*
 * The template's sounds, loaded into one SoundPool and played by file name. The pool is made on
 * the first load, so a template without sounds holds none.
 */
package com.lanvarel.window.photoframe;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.util.HashMap;

final class AudioCache
{
    private static final int MAX_STREAMS = 4;
    private final String dir;
    private final HashMap<String, Integer> sounds = new HashMap<>();
    private SoundPool pool;

    AudioCache(Context ctx, String dir)
    {
        this.dir = dir;
    }

    /**
     * Loads fileName from the template folder. Returns its SoundPool id, or null when the file is
     * missing or the pool refuses it. A name already loaded returns the same id.
     */
    synchronized Object loadSound(String fileName)
    {
        if(fileName == null || dir == null)
            return null;
        Integer id = sounds.get(fileName);
        if(id != null)
            return id;
        File file = new File(dir, fileName);
        if(!file.isFile())
            return null;
        try
        {
            if(pool == null)
            {
                AudioAttributes attributes = (new AudioAttributes.Builder())
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
                pool = (new SoundPool.Builder()).setMaxStreams(MAX_STREAMS).setAudioAttributes(attributes).build();
            }
            int soundId = pool.load(file.getAbsolutePath(), 1);
            if(soundId == 0)
                return null;
            id = Integer.valueOf(soundId);
            sounds.put(fileName, id);
            return id;
        }
        catch(Exception e)
        {
            AppHelper.log("cannot load sound " + fileName);
            return null;
        }
    }

    /**
     * Plays a loaded sound once at full volume; an unknown name does nothing.
     */
    synchronized void play(String fileName)
    {
        if(pool == null || fileName == null)
            return;
        Integer id = sounds.get(fileName);
        if(id != null)
            pool.play(id.intValue(), 1F, 1F, 1, 0, 1F);
    }

    synchronized int getCount()
    {
        return sounds.size();
    }

    synchronized void release()
    {
        if(pool != null)
        {
            pool.release();
            pool = null;
        }
        sounds.clear();
    }
}
