package com.lanvarel.window.photoframe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.hardware.*;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.zip.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/** Each element type of a template holding every tag, loaded through WallpaperEngine.load. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElementTypesTest
{
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;
    Application app = RuntimeEnvironment.getApplication();
    Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    WallpaperEngine engine;

    /** A provider answering every query with `rows` rows. */
    public static class Rows extends ContentProvider
    {
        int rows;
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o)
        {
            MatrixCursor c = new MatrixCursor(new String[] {"_id"});
            for(int i = 0; i < rows; i++) c.addRow(new Object[] {i});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static byte[] png(int w, int h, int top, int bottom)
    {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(top);
        Canvas c = new Canvas(b);
        c.clipRect(0, h / 2, w, h);
        c.drawColor(bottom, PorterDuff.Mode.SRC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static void await(BooleanSupplier done) throws InterruptedException
    {
        for(long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(5))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    @Before
    public void load() throws Exception
    {
        WallpaperEngine.templateProps = null;
        WallpaperEngine.screenWidth = 480;
        WallpaperEngine.screenHeight = 800;
        WallpaperEngine.lockBackground = WallpaperEngine.photoNextRandom = WallpaperEngine.photoNextRandomOrder = 0;
        WallpaperEngine.shortcutMode = WallpaperEngine.soundFlags = WallpaperEngine.photoTouchErase = WallpaperEngine.photoFrame = 1;
        WallpaperEngine.photoSource = WallpaperEngine.photoNextTimeout = 0;
        WallpaperEngine.photoEffect = "";
        WallpaperEngine.photoTransition = "1";
        WallpaperEngine.photoTransitionStep = 50;
        WallpaperEngine.photoBorder = 5;
        WallpaperEngine.photoFrameColor = 0xFFFFFF00;
        File photos = new File(app.getFilesDir(), "photos");
        photos.mkdirs();
        int[] colors = {RED, 0xFF00FF00, BLUE};
        for(int i = 0; i < 8; i++)
            Files.write(new File(photos, "p" + i + ".png").toPath(), png(60, 40, colors[i % 3], colors[i % 3]));
        Files.write(new File(photos, "notes.txt").toPath(), new byte[1]);
        WallpaperEngine.photoFolder = photos.getPath();
        shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE)).addSensor(orientation);
        WallpaperEngine.initPaths(app);
        WallpaperEngine.fromAssets = false;
        // as on storage: lwpDir apart from privateLwpDir (one folder when from assets)
        WallpaperEngine.lwpDir = WallpaperEngine.rootDir + "/ext";
        new File(WallpaperEngine.lwpDir).mkdirs();
        String hours = "";
        Map<String, byte[]> files = new HashMap<>();
        for(int i = 0; i < 24; i++)
        {
            hours += "h" + i + ".png;";
            files.put("h" + i + ".png", png(4, 4, WHITE, WHITE));
        }
        for(String name : new String[] {"a.png", "b.png", "b0.png", "b1.png", "b2.png", "b3.png", "ev.png", "frame.png"})
            files.put(name, png(4, 4, WHITE, WHITE));
        files.put("bg.png", png(48, 80, RED, BLUE));
        files.put("needle.png", png(80, 80, RED, BLUE));
        files.put("hand.png", png(80, 80, RED, 0));
        files.put("dial.png", png(80, 80, 0, 0));
        files.put("click.wav", "RIFF".getBytes());
        files.put("oslw.xml", ("<screen w='480' h='800'><background x='0' y='0' w='480' h='800' src='bg.png'/>"
                + "<animator x='0' y='0' w='40' h='40' src='a.png;b.png'/><text x='50' y='0' w='100' h='40' text='Hi'/>"
                + "<analogueclock x='0' y='100' w='80' h='80' src='dial.png;hand.png'/><digitalclock x='100' y='100' w='100' h='40'/>"
                + "<calendar x='100' y='150' w='100' h='40' format='yyyy/MM/dd'/><hourclock x='0' y='200' w='40' h='40' src='" + hours + "'/>"
                + "<battery x='50' y='200' w='40' h='40' src='b0.png;b1.png;b2.png;b3.png'/><batterylevel x='100' y='200' w='60' h='40'/>"
                + "<compass x='0' y='300' w='80' h='80' src='needle.png'/><smsbox x='100' y='300' w='40' h='40'/>"
                + "<eventnotifier x='150' y='300' w='40' h='40' src='ev.png'/><controller x='0' y='400' w='40' h='40' target='1'/>"
                + "<actor x='50' y='400' w='40' h='40' action='iandroid.settings.SETTINGS' sound='click.wav'/>"
                + "<photo x='0' y='500' w='200' h='150' src='frame.png'/><photo x='240' y='500' w='200' h='150' src='frame.png'/></screen>").getBytes());
        try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(WallpaperEngine.lwpDir + "/t.zip")))
        {
            for(Map.Entry<String, byte[]> f : files.entrySet())
            {
                zip.putNextEntry(new ZipEntry(f.getKey()));
                zip.write(f.getValue());
            }
        }
        AppHelper.deleteDir(new File(WallpaperEngine.privateLwpDir, "t.zip"), true);
        engine = new WallpaperEngine(app);
        engine.setActive(true);
        assertEquals(0, engine.load("t.zip"));
        assertEquals(16, engine.elements.size());
    }

    void stop() throws Exception
    {
        engine.stopAnimation();
        for(Thread t : new Thread[] {engine.animThread, engine.photoThread})
            if(t != null)
                t.join(3000);
    }

    @After
    public void close() throws Exception
    {
        stop();
        engine.close();
        WallpaperEngine.fromAssets = true;
    }

    Element el(int i)
    {
        return (Element)engine.elements.get(i);
    }

    /** What the element draws alone on the screen. */
    static Bitmap drawn(Element e)
    {
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        e.draw(new Canvas(b), new Paint());
        return b;
    }

    int px(int i, int x, int y)
    {
        return drawn(el(i)).getPixel(x, y);
    }

    static Object get(Class c, Object o, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Updates e until no minute/day/hour passed meanwhile; the time text it then shows. */
    static String now(Element e, String pattern)
    {
        String t;
        do
        {
            t = new SimpleDateFormat(pattern).format(new Date());
            e.update();
        } while(!t.equals(new SimpleDateFormat(pattern).format(new Date())));
        return t;
    }

    @Test
    public void analogueClockTurnsHourHand()
    {
        now(el(3), "HH:mm");
        Calendar c = Calendar.getInstance();
        double a = Math.toRadians(c.get(Calendar.HOUR) * 30 + c.get(Calendar.MINUTE) * 0.5);
        int dx = (int)Math.round(25 * Math.sin(a)), dy = (int)Math.round(-25 * Math.cos(a));
        Bitmap b = drawn(el(3));
        assertEquals(RED, b.getPixel(40 + dx, 140 + dy));
        assertEquals(0, b.getPixel(40 - dx, 140 - dy));
    }

    @Test
    public void clocksShowTheTime()
    {
        assertEquals(now(el(4), "HH:mm"), el(4).getText());
        assertEquals(now(el(5), "yyyy/MM/dd"), el(5).getText());
        assertSame(el(6).getImage(Integer.parseInt(now(el(6), "H"))), el(6).getCurrentImage(0));
    }

    @Test
    public void batteryReadsStickyBroadcast()
    {
        assertNull(el(8).getText());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 50));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        el(7).update();
        el(8).update();
        assertSame(el(7).getImage(2), el(7).getCurrentImage(0));
        assertEquals("60%", el(8).getText());
    }

    @Test
    public void compassFollowsSensorWhileVisible()
    {
        SensorManager sm = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
        assertEquals(RED, px(9, 40, 315));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
                .setValues(new float[] {180, 0, 0}).setTimestamp(1).build());
        assertEquals(BLUE, px(9, 40, 315));
        engine.onVisibilityChanged(false);
        assertFalse(shadowOf(sm).hasListener((SensorEventListener)el(9)));
    }

    @Test
    public void smsAndMissedCallsFromProviders()
    {
        assertNull(el(10).getText());
        assertEquals(0, px(11, 170, 320));
        Robolectric.setupContentProvider(Rows.class, "sms").rows = 2;
        Robolectric.setupContentProvider(Rows.class, "call_log").rows = 1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        el(10).update();
        el(11).update();
        assertEquals("2", el(10).getText());
        assertEquals(WHITE, px(11, 170, 320));
    }

    @Test
    public void controllerTogglesTarget()
    {
        assertTrue(engine.onTouchDown(20, 420));
        assertTrue(el(1).isDisabled());
        assertTrue(engine.onTouchDown(20, 420));
        assertFalse(el(1).isDisabled());
    }

    void loadPhotos() throws Exception
    {
        engine.getPhotoManager().loadNext();
        await(() -> engine.getPhotoManager().getPendingCount() == 3);
    }

    /** Every photo left in this pass, batch after batch, in the order taken. */
    static List<String> drain(FileScanner fs) throws Exception
    {
        List<String> names = new ArrayList<>();
        for(int n = -1; n < names.size(); )
        {
            n = names.size();
            fs.loadNext();
            await(() -> fs.getActiveCount() == 0);
            for(PhotoInfo p; (p = fs.takeNext()) != null; )
                names.add(p.getName());
        }
        return names;
    }

    static List<String> photos(int n)
    {
        List<String> names = new ArrayList<>();
        for(int i = 0; i < n; i++)
            names.add("p" + i + ".png");
        return names;
    }

    @Test
    public void scannerShufflesEachPass() throws Exception
    {
        WallpaperEngine.photoNextRandomOrder = 1;
        FileScanner fs = new FileScanner(app, WallpaperEngine.photoFolder, false, 0);
        List<String> a = drain(fs);
        fs.reset();
        List<String> b = drain(fs);
        assertFalse(a.equals(photos(8)) && b.equals(photos(8)));
        a.sort(null);
        b.sort(null);
        assertEquals(a, b);
        assertEquals(photos(8), a);
    }

    @Test
    public void scannerReloadsInBatchesAndStartsNewPass() throws Exception
    {
        FileScanner fs = engine.getPhotoManager();
        loadPhotos();
        assertEquals("p0.png", fs.takeNext().getName());
        fs.reset();
        assertEquals(0, fs.getPendingCount());
        assertEquals(photos(8).subList(3, 8), drain(fs));
        Files.write(new File(WallpaperEngine.photoFolder, "p8.png").toPath(), png(4, 4, RED, RED));
        fs.reset();
        assertEquals(photos(9), drain(fs));
    }

    @Test
    public void photoFrameShowsNextPhotoInItsFrame() throws Exception
    {
        assertEquals(WHITE, px(14, 100, 575));
        loadPhotos();
        el(14).start();
        assertEquals(RED, px(14, 100, 575));
        assertEquals(0xFFFFFF00, px(14, 2, 502));
    }

    @Test
    public void transitionEndsAndFreesOldPhoto() throws Exception
    {
        loadPhotos();
        el(14).start();
        Bitmap first = (Bitmap)get(PhotoEffect.class, el(14), "current");
        el(14).start();
        assertEquals(RED, px(14, 100, 575));
        el(14).update();
        int mid = px(14, 100, 575);
        assertTrue(mid != RED && mid != 0xFF00FF00);
        el(14).update();
        assertEquals(0xFF00FF00, px(14, 100, 575));
        assertTrue(first.isRecycled());
        assertNull(get(PhotoEffect.class, el(14), "previous"));
        WallpaperEngine.photoTransition = "0";
        el(14).start();
        assertEquals(BLUE, px(14, 100, 575));
    }

    @Test
    public void touchErasesOnlyWhenOn() throws Exception
    {
        loadPhotos();
        WallpaperEngine.photoTouchErase = 0;
        assertFalse(engine.onTouchDown(100, 575));
        assertEquals(WHITE, px(14, 100, 575));
        WallpaperEngine.photoTouchErase = 1;
        assertTrue(engine.onTouchDown(100, 575));
        assertEquals(RED, px(14, 100, 575));
    }

    @Test
    public void slideshowPicksFramesAtRandom() throws Exception
    {
        // a seed whose first 8 picks are all frame 1 (element 15)
        long seed = -1;
        for(int k = 0; k < 8; )
        {
            Random r = new Random(++seed);
            for(k = 0; k < 8 && r.nextInt(2) == 1; k++);
        }
        ((Random)get(AppHelper.class, null, "random")).setSeed(seed);
        WallpaperEngine.photoNextRandom = 1;
        engine.startAnimation();
        await(() -> px(15, 340, 575) != WHITE);
        stop();
        assertEquals(WHITE, px(14, 100, 575));
    }

    @Test
    public void slideshowWithoutShownFrameStops() throws Exception
    {
        el(14).setDisabled(true);
        el(15).setDisabled(true);
        engine.startAnimation();
        await(() -> !engine.photoThread.isAlive());
    }
}
