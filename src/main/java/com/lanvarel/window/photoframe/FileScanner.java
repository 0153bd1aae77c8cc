package com.lanvarel.window.photoframe;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

/**
 * Lists photo files. Scan use (source -1, recursive): the image files under one root, folder by
 * folder, read with next(). Slideshow use: the image files of the selected folders, decoded a
 * batch at a time on a background thread and taken one by one with takeNext().
 */
final class FileScanner
{
    // Photos decoded per loadNext()
    private static final int batchSize = 3;

    private final String folders;
    private final boolean recursive;
    private final int source;
    private final Vector<String> files = new Vector<String>();
    private final Vector<PhotoInfo> pending = new Vector<PhotoInfo>();
    private int position;
    private int active;
    // Bumped by reset() and release(): photos decoded for an older generation are dropped
    private int generation;
    private boolean released;

    FileScanner(Context ctx, String folders, boolean recursive, int source)
    {
        this.folders = folders != null ? folders : "";
        this.recursive = recursive;
        this.source = source;
        listFiles();
    }

    private static boolean isImage(File file)
    {
        String name = file.getName().toLowerCase();
        return file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif"));
    }

    private static File[] sortedList(File dir)
    {
        File[] list = dir.listFiles();
        if(list == null)
            return new File[0];
        Arrays.sort(list);
        return list;
    }

    /**
     * Fills files for a new pass: recursively from the root for the scan use, the folders' own
     * images for source 0, nothing for the other sources.
     */
    private void listFiles()
    {
        files.clear();
        position = 0;
        if(source == -1)
        {
            if(folders.length() > 0)
                scanFolder(new File(folders));
            return;
        }
        if(source != 0)
            return;
        String[] paths = folders.split("\n");
        for(int i = 0; i < paths.length; i++)
        {
            String path = paths[i].trim();
            if(path.length() == 0)
                continue;
            File[] list = sortedList(new File(path));
            for(int j = 0; j < list.length; j++)
            {
                if(isImage(list[j]))
                    files.add(list[j].getAbsolutePath());
            }
        }
        if(WallpaperEngine.photoNextRandomOrder == 1)
            Collections.shuffle(files);
    }

    /**
     * Adds the images of dir, then walks its sub folders, so the files of one folder stay
     * together. Hidden folders are skipped.
     */
    private void scanFolder(File dir)
    {
        File[] list = sortedList(dir);
        for(int i = 0; i < list.length; i++)
        {
            if(isImage(list[i]))
                files.add(list[i].getAbsolutePath());
        }
        for(int i = 0; i < list.length; i++)
        {
            if(recursive && list[i].isDirectory() && !list[i].getName().startsWith("."))
                scanFolder(list[i]);
        }
    }

    public final synchronized int getCount()
    {
        return files.size();
    }

    /** The next path of the list, null at its end. */
    public final synchronized String next()
    {
        if(position >= files.size())
            return null;
        return files.get(position++);
    }

    public final synchronized void close()
    {
        files.clear();
        position = 0;
    }

    /** Starts decoding the next batch of the list on a background thread. */
    public final synchronized void loadNext()
    {
        if(released || position >= files.size())
            return;
        int end = Math.min(position + batchSize, files.size());
        final ArrayList<String> batch = new ArrayList<String>(files.subList(position, end));
        position = end;
        active += batch.size();
        final int batchGeneration = generation;
        new Thread(() -> decode(batch, batchGeneration)).start();
    }

    private void decode(ArrayList<String> batch, int batchGeneration)
    {
        for(int i = 0; i < batch.size(); i++)
        {
            String path = batch.get(i);
            Bitmap bitmap = null;
            try
            {
                bitmap = AppHelper.loadBitmap(path, WallpaperEngine.screenWidth, WallpaperEngine.screenHeight, false);
            }
            catch(Throwable e)
            {
                // a photo too large or unreadable is skipped
            }
            synchronized(this)
            {
                active--;
                if(bitmap == null)
                    continue;
                if(released || batchGeneration != generation)
                {
                    bitmap.recycle();
                    continue;
                }
                File file = new File(path);
                pending.add(new PhotoInfo(file.getName(), file.getParent(), null, path, bitmap));
            }
        }
    }

    /** Photos decoded and not yet taken. */
    public final synchronized int getPendingCount()
    {
        return pending.size();
    }

    /** Photos being decoded now. */
    public final synchronized int getActiveCount()
    {
        return active;
    }

    /** The next decoded photo, its bitmap now owned by the caller; null when none is pending. */
    public final synchronized PhotoInfo takeNext()
    {
        if(pending.isEmpty())
            return null;
        return pending.remove(0);
    }

    private void dropPending()
    {
        for(int i = 0; i < pending.size(); i++)
        {
            Bitmap bitmap = pending.get(i).getBitmap();
            if(bitmap != null)
                bitmap.recycle();
        }
        pending.clear();
    }

    /**
     * Drops the untaken photos. At the end of the list a new pass starts, listed again so
     * photos added meanwhile show up (and shuffled again in random order).
     */
    public final synchronized void reset()
    {
        generation++;
        dropPending();
        if(!released && position >= files.size())
            listFiles();
    }

    public final synchronized void release()
    {
        released = true;
        generation++;
        dropPending();
        files.clear();
        position = 0;
    }
}
