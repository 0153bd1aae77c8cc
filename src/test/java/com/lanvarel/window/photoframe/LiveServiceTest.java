/*
 * Runs LiveService as Android would under Robolectric. Each test writes settings into the
 * "lwp_settings" preferences, sets up the service and optionally writes a template zip. It then
 * takes an engine from onCreateEngine, attaches HostStart's 480x800 bitmap surface and waits for
 * the wallpaper to load. Results are read from the last posted frame with px or seen, or from
 * intents the app started and sounds it played. The template from xml() is 960 wide: a red/blue
 * background, a green/yellow animator at the top left, an actor with an action and sound at (200,
 * 300), and a controller at (0, 600) aimed at element 1. reset() puts the shared statics back
 * before every test and close() shuts the wallpaper after.
 */
package com.lanvarel.window.photoframe;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Environment;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import static com.lanvarel.window.photoframe.WallpaperEngine.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The wallpaper's jobs, run from LiveService as Android runs it, on a 480x800 surface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class LiveServiceTest
{
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00, YELLOW = 0xFFFFFF00, CYAN = 0xFF00FFFF;
    final Application app = RuntimeEnvironment.getApplication();
    LiveService service;
    FrameEngine engine;
    HostStart.BitmapSurfaceHolder surface;

    /** A 960x800 layout: element 0 red on the left screen, blue on the right. */
    static String xml(String tag)
    {
        // bg.png is 20x10, left half red and right half blue, stretched over 960 px, so the first
        // 480-wide screen shows red and the second blue. The animator lists two frames, g.png and
        // y.png.
        return "<screen w='200%' h='100%'><" + tag + " x='0' y='0' w='100%' h='100%' src='bg.png'/>"
            + "<animator x='0' y='0' w='100' h='100' src='g.png;y.png'/>"
            + "<actor x='200' y='300' w='100' h='100' src='g.png' action='iandroid.settings.SETTINGS' sound='s.wav'/>"
            + "<controller x='0' y='600' w='100' h='100' src='y.png' target='1'/></screen>";
    }

    /** Writes a template zip to storage (ownskin/lwp, as without template.ini) and makes it the default one. */
    static void zip(String name, String xml) throws Exception
    {
        // Points lwpDir at external storage, where the engine looks for templates when not reading
        // from assets.
        lwpDir = new File(Environment.getExternalStorageDirectory(), "ownskin/lwp").getPath();
        new File(lwpDir).mkdirs();
        // Pairs of entry name and content. oslw.xml holds the layout, and s.wav is a single byte.
        Object[] files = {"oslw.xml", xml.getBytes(), "bg.png", png(20, 10, RED, BLUE), "g.png", png(2, 2, GREEN, GREEN),
            "y.png", png(2, 2, YELLOW, YELLOW), "s.wav", new byte[] {1}};
        try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(lwpDir + "/" + name)))
        {
            for(int i = 0; i < files.length; i += 2)
            {
                out.putNextEntry(new ZipEntry((String)files[i]));
                out.write((byte[])files[i + 1]);
            }
        }
        // Writing the zip's name into defaultFile makes it the template the next load picks.
        AppHelper.writeFile(defaultFile, name);
        // Cleared so the template is read from lwpDir. Both test classes set it back to true in
        // @After.
        fromAssets = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Makes a PNG whose columns left of w / 2 are one colour and the rest the other. For w = 2
     * that is one column of each.
     */
    static byte[] png(int w, int h, int left, int right)
    {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for(int x = 0; x < w; x++)
            for(int y = 0; y < h; y++)
                bitmap.setPixel(x, y, x < w / 2 ? left : right);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Before
    public void reset()
    {
        templateProps = null;
        screenWidth = 480;
        screenHeight = 800;
        xOffset = yOffset = offsetX = offsetY = 0;
        // fps, step and soundFlags are set to the same values before every test, so one test's
        // settings never carry into the next.
        fps = step = 10;
        soundFlags = 1;
        lockBackground = ownBackground = ownBackgroundColor = 0;
        ownBackgroundImg = "";
        // A pending reload left by the hidden-wallpaper test would otherwise fire in a later one.
        LiveService.reloadPending = false;
    }

    @After
    public void close()
    {
        // service stays null if a test failed before setting it up.
        if(service != null)
            service.wallpaper.close();
        fromAssets = true;
    }

    void prefs(Object... pairs)
    {
        // Booleans become boolean preferences. Every other value must be a String, or the cast
        // throws. commit() writes at once, so the service reads them when it starts.
        SharedPreferences.Editor editor = app.getSharedPreferences("lwp_settings", 0).edit();
        for(int i = 0; i < pairs.length; i += 2)
            if(pairs[i + 1] instanceof Boolean)
                editor.putBoolean((String)pairs[i], (Boolean)pairs[i + 1]);
            else
                editor.putString((String)pairs[i], (String)pairs[i + 1]);
        editor.commit();
    }

    /** The service with its template (tag of element 0, or null for the shipped one). */
    void service(String tag, Object... pairs) throws Exception
    {
        // Preferences are written before setupService so the new service sees them.
        prefs(pairs);
        service = Robolectric.setupService(LiveService.class);
        if(tag != null)
            zip("t.zip", xml(tag));
    }

    void show(boolean preview) throws Exception
    {
        engine = (FrameEngine)service.onCreateEngine();
        surface = HostStart.show(engine, preview);
    }

    void start(String tag, Object... pairs) throws Exception
    {
        service(tag, pairs);
        show(false);
        shown();
    }

    void shown() throws Exception
    {
        // Loading runs off the test thread, so the test polls until it ends. The extra 300 ms lets
        // frames be drawn and posted.
        waitFor(() -> service.wallpaper.isLoaded());
        HostStart.runFor(300);
    }

    static void waitFor(BooleanSupplier done) throws Exception
    {
        // Each poll runs the main looper for 50 ms. The test fails after 8 s.
        for(long end = System.currentTimeMillis() + 8000; !done.getAsBoolean(); HostStart.runFor(50))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    int px(int x, int y)
    {
        return surface.posted.getPixel(x, y);
    }

    /**
     * Samples the pixel every 100 ms and returns the distinct colours seen. More than one colour
     * means the pixel changed in that time.
     */
    Set<Integer> seen(int x, int y, int millis) throws Exception
    {
        Set<Integer> colours = new HashSet<>();
        for(int t = 0; t < millis; t += 100)
        {
            HostStart.runFor(100);
            colours.add(px(x, y));
        }
        return colours;
    }

    void tap(int x, int y)
    {
        // A tap is sent both ways a host delivers one: a touch-down and then the
        // "android.wallpaper.tap" command.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        engine.onCommand("android.wallpaper.tap", x, y, 0, null, false);
    }

    boolean soundPlayed() throws Exception
    {
        // Reads the private SoundPool of the wallpaper's AudioCache and asks Robolectric's shadow
        // whether s.wav, unpacked under privateLwpDir/t.zip, was played.
        Field pool = AudioCache.class.getDeclaredField("pool");
        pool.setAccessible(true);
        String path = new File(privateLwpDir + "/t.zip", "s.wav").getAbsolutePath();
        return shadowOf((SoundPool)pool.get(service.wallpaper.getAudioCache())).wasPathPlayed(path);
    }

    @Test
    public void showsTheShippedTemplateAndBlinksTheSettingsIconForFiveSeconds() throws Exception
    {
        start(null);
        assertEquals("oslw_frame.zip", service.wallpaper.getTemplateName());
        assertEquals(4, service.wallpaper.elements.size());
        int frames = surface.frames;
        HostStart.runFor(500);
        // At least 3 new frames in 500 ms shows drawing goes on while visible.
        assertTrue(surface.frames - frames >= 3);
        assertEquals(255, px(240, 400) >>> 24);
        // (456, 76) is on the settings icon. Two colours in 1.2 s means it blinks. With
        // lastShownTime zeroed, it shows one colour.
        assertTrue(seen(456, 76, 1200).size() > 1);
        service.lastShownTime = 0;
        assertEquals(1, seen(456, 76, 1200).size());
    }

    @Test
    public void animatorFramesShowInTurn() throws Exception
    {
        // With the "step" setting at 3, both animator frames must show at (50, 50) within 1.2 s.
        start("wallpaper", "step", "3");
        assertTrue(seen(50, 50, 1200).containsAll(Arrays.asList(GREEN, YELLOW)));
    }

    @Test
    public void tapOpensSettingsInTheCornerAndElsewhereReachesTheElementUnderIt() throws Exception
    {
        start("wallpaper");
        // (470, 20) is in the top-right corner, which opens Settings rather than reaching an
        // element.
        tap(470, 20);
        assertEquals(Settings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // (250, 350) is inside the actor at (200, 300), so its action is started and its sound
        // played.
        tap(250, 350);
        assertEquals("android.settings.SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(soundPlayed());
        // (50, 650) is the controller. Afterwards the background's red shows at (50, 50), where
        // the animator (element 1) was drawn.
        tap(50, 650);
        HostStart.runFor(300);
        assertEquals(RED, px(50, 50));
    }

    @Test
    public void shakePlaysTheActorSoundWhileVisible() throws Exception
    {
        SensorManager sensors = (SensorManager)app.getSystemService(SensorManager.class);
        // Gives the sensor manager an accelerometer, so the engine has one to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Touch sound is off, so any sound heard comes from the shake.
        start("wallpaper", "sound_shake", true, "sound_touch", false);
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        engine.onSensorChanged(2, new float[] {0, 0, 0});
        // The readings are spaced in time. The second, 20 on every axis after zeros, is the jolt
        // expected to count as a shake.
        Thread.sleep(110);
        engine.onSensorChanged(2, new float[] {20, 20, 20});
        waitFor(() -> { try { return soundPlayed(); } catch(Exception e) { throw new RuntimeException(e); } });
        engine.onVisibilityChanged(false);
        // Hiding the wallpaper must remove its sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void scrollMovesTheWideLayoutButNotALockedBackground() throws Exception
    {
        start("background");
        assertEquals(RED, px(240, 400));
        // An x offset of 1 scrolls to the right end of the 960-wide layout, so the centre shows
        // the blue half.
        engine.onOffsetsChanged(1f, 0f, 0.5f, 0f, 0, 0);
        HostStart.runFor(200);
        assertEquals(BLUE, px(240, 400));
        prefs("lock_background", true);
        // Reloads with lock_background on. The centre is red again although the x offset is still
        // 1.
        LiveService.reloadSettings();
        shown();
        assertEquals(RED, px(240, 400));
        engine.onSurfaceChanged(surface, 1, 480, 700);
        // -50 equals (700 - 800) / 2, and the layout keeps its 960 width.
        assertEquals(-50, offsetY);
        assertEquals(960, scaledWidth);
    }

    @Test
    public void hiddenStopsDrawingAndAnimationAndAReloadWaitsUntilShown() throws Exception
    {
        start("wallpaper");
        engine.onVisibilityChanged(false);
        int frames = surface.frames;
        // A reload asked for while hidden must only be marked pending; the old template stays
        // loaded and no frame is posted.
        LiveService.reloadSettings();
        HostStart.runFor(300);
        assertEquals(frames, surface.frames);
        assertFalse(service.wallpaper.animating);
        assertTrue(LiveService.reloadPending && service.wallpaper.isLoaded());
        engine.onVisibilityChanged(true);
        // Becoming visible takes the pending reload at once, so the template is unloaded right
        // after.
        assertFalse(LiveService.reloadPending || service.wallpaper.isLoaded());
        shown();
        assertTrue(surface.frames > frames && service.wallpaper.animating);
    }

    @Test
    public void receiverBroadcastReloadsAChangedSetting() throws Exception
    {
        start("wallpaper");
        assertEquals(RED, px(240, 400));
        // The colour is stored as the decimal string of GREEN's int value.
        prefs("own_background_color", true, "own_background_color_val", String.valueOf(GREEN));
        // The broadcast alone must make the service pick up the change, with no call from the
        // test.
        app.sendBroadcast(new Intent("com.lanvarel.window.photoframe.Receiver"));
        waitFor(() -> px(240, 400) == GREEN);
    }

    @Test
    public void chooserPreviewWithoutADefaultShowsThePromptAndOpensStart() throws Exception
    {
        service(null);
        // Deletes the default that setup left, so the preview has no template to show.
        new File(defaultFile).delete();
        show(true);
        assertEquals(Start.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        HostStart.runFor(300);
        boolean text = false;
        // Looks for any non-zero pixel in rows 266 to 499, where the prompt text is expected.
        for(int y = 266; y < 500 && !text; y++)
            for(int x = 0; x < 480 && !text; x++)
                text = px(x, y) != 0;
        assertTrue("no prompt drawn, frames " + surface.frames, text);
    }

    @Test
    public void ownBackgroundImageReplacesElementZeroFitted() throws Exception
    {
        File image = new File(app.getFilesDir(), "own.png");
        try(FileOutputStream out = new FileOutputStream(image))
        {
            out.write(png(40, 20, CYAN, CYAN));
        }
        // Fit mode 2 letterboxes, as getFitRects shows. The 2:1 image fills a 960x480 band of
        // element 0's 960x800 area, from y 160 to 640, so (240, 400) is cyan and (240, 120) is
        // not.
        start("wallpaper", "own_background", true, "own_background_img", image.getPath(), "own_background_fitmode", "2");
        assertEquals(CYAN, px(240, 400));
        assertNotEquals(CYAN, px(240, 120));
    }

    @Test
    public void savedLayoutIsRestoredOnTheNextLoad() throws Exception
    {
        service("wallpaper");
        // A separate engine edits and saves the layout before the service's own engine loads it.
        WallpaperEngine editor = new WallpaperEngine(app);
        editor.setActive(true);
        assertEquals(0, editor.load("t.zip"));
        // (250, 350) is inside the actor, index 2. Moving it by -200 puts it at x 0.
        assertEquals(2, editor.selectAt(250, 350));
        editor.moveSelected(-200, 0);
        assertTrue(editor.saveTemplate());
        // Closed before the service's engine shows, so only the saved file carries the change.
        editor.close();
        show(false);
        shown();
        // The actor's green now covers (50, 350), and its old spot at (250, 350) shows the red
        // background.
        assertEquals(GREEN, px(50, 350));
        assertEquals(RED, px(250, 350));
    }
}
