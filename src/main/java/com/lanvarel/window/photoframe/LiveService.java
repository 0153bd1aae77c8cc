/*
 * The live wallpaper service. It owns the one WallpaperEngine that every FrameEngine draws, and
 * the main-thread handler the engines post their frames on. On create it sets the paths, loads
 * the preferences and, once per install, writes a user key and reports the install; the
 * uninstall report is sent when the service is destroyed.
 */
package com.lanvarel.window.photoframe;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.util.UUID;

public class LiveService extends WallpaperService
{
    /**
     * Set when the wallpaper must be reloaded but the engine is hidden; the engine acts on it the
     * next time it is shown.
     */
    static boolean reloadPending;
    private static LiveService instance;
    WallpaperEngine wallpaper;
    Handler handler = new Handler(Looper.getMainLooper());
    Bitmap settingsIcon;
    long lastShownTime;
    boolean previewMode;
    private FrameEngine engine;

    public static LiveService getInstance()
    {
        return instance;
    }

    /**
     * Reads lwp_settings again. A visible engine gets its wallpaper closed at once, so the redraw
     * task loads it anew; otherwise the reload waits for the engine to be shown.
     */
    public static void reloadSettings()
    {
        LiveService service = instance;
        if(service == null)
            return;
        WallpaperEngine.loadPreferences(service.getSharedPreferences("lwp_settings", 0));
        FrameEngine current = service.engine;
        if(current != null && current.visible && service.wallpaper != null)
            service.wallpaper.close();
        else
            reloadPending = true;
    }

    /**
     * The engine made last by onCreateEngine, or null before the first.
     */
    FrameEngine getEngine()
    {
        return engine;
    }

    @Override
    public Engine onCreateEngine()
    {
        engine = new FrameEngine(this);
        return engine;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        WallpaperEngine.initPaths(this);
        WallpaperEngine.loadPreferences(getSharedPreferences("lwp_settings", 0));
        wallpaper = new WallpaperEngine(this);
        new AppsTask(this).execute();
        // The user file marks an install that has already been reported.
        if(WallpaperEngine.userFile != null && !AppHelper.checkPath(WallpaperEngine.userFile, false))
        {
            String key = UUID.randomUUID().toString();
            AppHelper.writeFile(WallpaperEngine.userFile, key);
            new Thread(new InstallReportTask(key)).start();
        }
    }

    @Override
    public void onDestroy()
    {
        new Thread(new UninstallReportTask(AppHelper.readFile(WallpaperEngine.userFile))).start();
        if(wallpaper != null)
            wallpaper.close();
        if(instance == this)
            instance = null;
        super.onDestroy();
    }
}
