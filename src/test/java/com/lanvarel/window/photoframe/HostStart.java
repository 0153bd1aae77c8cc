/*
 * The program's start under Robolectric, which stands in for Android here. It plays only the
 * host's part: it starts LiveService, attaches the engine that the service makes and gives it a
 * 480x800 surface, shows it for a few seconds, then opens Start and Settings as the launcher and
 * the wallpaper chooser do. What the surface and each screen show is written as PNG files under
 * target/host. Run it with README's start command.
 */
package com.lanvarel.window.photoframe;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class HostStart
{
    static final File OUT = new File("target/host");

    /** A surface as Android gives one: a canvas on a bitmap, whose last posted frame is kept. */
    static final class BitmapSurfaceHolder extends BaseSurfaceHolder
    {
        final Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        final Bitmap posted = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        int frames;

        public Canvas lockCanvas()
        {
            return new Canvas(frame);
        }

        public void unlockCanvasAndPost(Canvas canvas)
        {
            new Canvas(posted).drawBitmap(frame, 0, 0, null);
            frames++;
        }

        public Rect getSurfaceFrame()
        {
            return new Rect(0, 0, 480, 800);
        }

        public void onUpdateSurface() { }
        public void onRelayoutContainer() { }
        public boolean onAllowLockCanvas() { return true; }
        public boolean isCreating() { return false; }
        public void setFixedSize(int width, int height) { }
        public void setKeepScreenOn(boolean screenOn) { }
    }

    /** The same surface for a SurfaceView in an activity, whose holder Robolectric fakes. */
    static final class BitmapViewHolder extends ShadowSurfaceView.FakeSurfaceHolder
    {
        final BitmapSurfaceHolder surface = new BitmapSurfaceHolder();

        public Canvas lockCanvas()
        {
            return surface.lockCanvas();
        }

        public void unlockCanvasAndPost(Canvas canvas)
        {
            surface.unlockCanvasAndPost(canvas);
        }
    }

    public static void main(String[] args)
    {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(HostStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception
    {
        OUT.mkdirs();
        StubServer server = StubServer.start(new File("stubs/catalogue"));
        LiveService service = Robolectric.setupService(LiveService.class);
        FrameEngine engine = (FrameEngine)service.onCreateEngine();
        BitmapSurfaceHolder surface = show(engine, false);
        runFor(4000);
        save(surface.posted, "wallpaper.png");

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(service.getPackageName());
        ResolveInfo start = service.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(start.activityInfo.packageName, start.activityInfo.name);
        Robolectric.buildActivity(Start.class, launcher).setup();
        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity previewActivity = Robolectric.buildActivity(Preview.class, preview).setup().get();
        SurfaceView surfaceView = previewActivity.findViewById(R.id.preview_surface);
        BitmapViewHolder viewHolder = attach(surfaceView);
        runFor(3000);
        save(screen(previewActivity, surfaceView, viewHolder.surface.posted), "preview.png");

        Intent chooser = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(service.getPackageName());
        ResolveInfo wallpaper = service.getPackageManager().queryIntentServices(chooser, PackageManager.GET_META_DATA).get(0);
        String settingsActivity = new WallpaperInfo(service, wallpaper).getSettingsActivity();
        Intent settings = new Intent().setClassName(service.getPackageName(), settingsActivity);
        Activity settingsScreen = Robolectric.buildActivity(Settings.class, settings).setup().get();
        runFor(2000);
        save(screen(settingsScreen, null, null), "settings.png");
        System.out.println("stub server requests: " + server.requests());
        server.stop();
    }

    /**
     * Attaches the engine as Android does: its wrapper, made without a constructor, and a surface;
     * then creates it, gives it the 480x800 surface and shows it.
     */
    static BitmapSurfaceHolder show(WallpaperService.Engine engine, boolean preview) throws Exception
    {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Class wrapperClass = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
        Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapperClass);
        set(wrapperClass, wrapper, "mIsPreview", preview);
        set(WallpaperService.Engine.class, engine, "mIWallpaperEngine", wrapper);
        BitmapSurfaceHolder surface = new BitmapSurfaceHolder();
        set(WallpaperService.Engine.class, engine, "mSurfaceHolder", surface);
        engine.onCreate(surface);
        engine.onSurfaceCreated(surface);
        engine.onSurfaceChanged(surface, 1, 480, 800);
        engine.onVisibilityChanged(true);
        return surface;
    }

    /** Gives a SurfaceView in an activity the same kind of surface, and tells its callbacks of it. */
    static BitmapViewHolder attach(SurfaceView view) throws Exception
    {
        BitmapViewHolder holder = new BitmapViewHolder();
        ShadowSurfaceView shadow = shadowOf(view);
        for(SurfaceHolder.Callback callback : shadow.getFakeSurfaceHolder().getCallbacks())
            holder.addCallback(callback);
        set(ShadowSurfaceView.class, shadow, "fakeSurfaceHolder", holder);
        holder.emitSurfaceChanged(1, view.getWidth(), view.getHeight());
        return holder;
    }

    static void set(Class type, Object target, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Lets the main looper and the program's own threads run for about that long. */
    static void runFor(long millis) throws Exception
    {
        for(long waited = 0; waited < millis; waited += 50)
        {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** What an activity's window shows: its views, with the surface's frame where its SurfaceView is. */
    static Bitmap screen(Activity activity, View surfaceView, Bitmap surfaceFrame)
    {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if(surfaceView != null)
        {
            int[] at = new int[2];
            surfaceView.getLocationInWindow(at);
            canvas.save();
            canvas.clipRect(at[0], at[1], at[0] + surfaceView.getWidth(), at[1] + surfaceView.getHeight());
            canvas.drawBitmap(surfaceFrame, at[0], at[1], null);
            canvas.restore();
            for(int id : new int[] {R.id.topbar, R.id.bottombar})
            {
                View bar = activity.findViewById(id);
                if(bar == null || bar.getVisibility() != View.VISIBLE)
                    continue;
                bar.getLocationInWindow(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                bar.draw(canvas);
                canvas.restore();
            }
        }
        return bitmap;
    }

    static void save(Bitmap bitmap, String name) throws Exception
    {
        File file = new File(OUT, name);
        try(FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getAbsolutePath());
    }
}
