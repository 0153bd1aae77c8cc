/*
 * Checks the rules under the wallpaper's jobs, using the statics imported from WallpaperEngine and
 * the helpers in AppHelper. Dimension strings become pixels or shares of a base. Fit modes turn an
 * image and a target size into source and destination rects. Unzip reports failure with a non-zero
 * code. A load is refused for a broken template, a missing zip, no default or a load already
 * running. A saved layout comes back on the next load. Every test starts from statics reset in
 * paths() and a new active engine, and close() shuts it and sets fromAssets back.
 */
package com.lanvarel.window.photoframe;

import android.app.Application;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static com.lanvarel.window.photoframe.WallpaperEngine.*;
import static org.junit.Assert.*;

/** The rules the wallpaper's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineRulesTest
{
    final Application app = RuntimeEnvironment.getApplication();
    WallpaperEngine engine;

    @Before
    public void paths()
    {
        // The imported WallpaperEngine fields are static and outlive each test, so every one a
        // test may change is set back here before the engine is made.
        templateProps = null;
        initPaths(app);
        // 480 is the base the saved shares are measured against, so "4.1666665%" later reads back
        // as x = 20.
        screenWidth = 480;
        screenHeight = 800;
        xOffset = yOffset = 0;
        lockBackground = ownBackground = ownBackgroundColor = 0;
        engine = new WallpaperEngine(app);
        engine.setActive(true);
    }

    @After
    public void close()
    {
        engine.close();
        // LiveServiceTest.zip clears fromAssets when it writes a template, so it is restored for
        // the next test.
        fromAssets = true;
    }

    /**
     * Builds a zip in memory with a single entry whose content is the one byte 'x'. Its entry
     * names may hold directories.
     */
    static InputStream zipOf(String entry) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(ZipOutputStream out = new ZipOutputStream(bytes))
        {
            out.putNextEntry(new ZipEntry(entry));
            out.write('x');
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    public void dimensionIsAShareOrPixelsAndJunkThrows()
    {
        // A trailing % makes the value a share of the base, so 25% of 480 gives 120. A bare number
        // is taken as pixels.
        assertEquals(120, AppHelper.parseDimension("25%", 480));
        assertEquals(120, AppHelper.parseDimension("25.0%", 480));
        assertEquals(20, AppHelper.parseDimension("4.1666665%", 480));
        assertEquals(120, AppHelper.parseDimension("120", 480));
        // Null, empty, non-numeric, a unit suffix, a lone % and exponent notation must all throw
        // NumberFormatException. fail(junk) names any input that got through.
        for(String junk : new String[] {null, "", "abc", "12px", "%", "1e3"})
        {
            try
            {
                AppHelper.parseDimension(junk, 480);
                fail(junk);
            }
            catch(NumberFormatException expected) { }
        }
    }

    @Test
    public void fitRectsStretchCropOrLetterbox()
    {
        // The first four ints are the source rect and the last four the destination. Mode 0
        // stretches the whole 200x100 image over the whole 100x100 target.
        assertArrayEquals(new int[] {0, 0, 200, 100, 0, 0, 100, 100}, AppHelper.getFitRects(0, 200, 100, 100, 100));
        // Mode 1 crops: the middle 100 columns of the 200-wide image, from 50 to 150, fill the
        // square target.
        assertArrayEquals(new int[] {50, 0, 150, 100, 0, 0, 100, 100}, AppHelper.getFitRects(1, 200, 100, 100, 100));
        assertArrayEquals(new int[] {0, 50, 100, 150, 0, 0, 100, 100}, AppHelper.getFitRects(1, 100, 200, 100, 100));
        // Mode 2 letterboxes: the whole 200x100 image goes into a 100x50 band centred in the
        // target, from y 25 to 75.
        assertArrayEquals(new int[] {0, 0, 200, 100, 0, 25, 100, 75}, AppHelper.getFitRects(2, 200, 100, 100, 100));
        assertArrayEquals(new int[] {0, 0, 100, 200, 25, 0, 75, 100}, AppHelper.getFitRects(2, 100, 200, 100, 100));
        // A zero-width image still yields the full target rect rather than an error.
        assertArrayEquals(new int[] {0, 0, 0, 100, 0, 0, 100, 100}, AppHelper.getFitRects(2, 0, 100, 100, 100));
    }

    @Test
    public void unzipFailsOnNullStreamAndUnreadableZip() throws Exception
    {
        String dir = tmpDir + "/u";
        // A null stream must fail, with a non-zero result, and not throw.
        assertNotEquals(0, AppHelper.unzip(null, dir));
        byte[] zip = zipOf("a/b.txt").readAllBytes();
        // Only the first 40 bytes of the archive are passed, so the zip is cut off.
        assertNotEquals(0, AppHelper.unzip(new ByteArrayInputStream(Arrays.copyOf(zip, 40)), dir));
        assertNotEquals(0, AppHelper.unzipFile(tmpDir + "/missing.zip", dir));
        // Entry "a/b.txt" must land under its own directory, with that directory made.
        assertEquals(0, AppHelper.unzip(new ByteArrayInputStream(zip), dir));
        assertEquals("x", AppHelper.readFile(dir + "/a/b.txt"));
    }

    @Test
    public void loadReportsABrokenTemplateAMissingZipAndNoDefault() throws Exception
    {
        // The template's last tag is never closed, so parsing the layout fails.
        LiveServiceTest.zip("bad.zip", "<screen w='100%' h='100%'><wallpaper x='0' y='0' src='g.png'");
        assertEquals(ERR_LOAD_ASSETS_FAILED, engine.load("bad.zip"));
        assertFalse(engine.isLoaded());
        // A failed load must leave no unpacked copy in privateLwpDir.
        assertFalse(new File(privateLwpDir, "bad.zip").exists());
        assertNotEquals(0, engine.load("missing.zip"));
        // With the default file gone, the same broken zip now gives ERR_DEFAULT_NOTSET instead of
        // the parse error.
        new File(defaultFile).delete();
        assertEquals(ERR_DEFAULT_NOTSET, engine.load("bad.zip"));
    }

    @Test
    public void aSecondLoadWhileOneRunsIsBusy() throws Exception
    {
        LiveServiceTest.zip("t.zip", LiveServiceTest.xml("wallpaper"));
        // A pipe holds the first load in unzip until the test writes the zip into it.
        File pipe = new File(lwpDir, "slow.zip");
        // The exit code must be 0, or no pipe exists and the first load would not block.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        FutureTask<Integer> first = new FutureTask<>(() -> engine.load("slow.zip"));
        new Thread(first).start();
        // Polls every 10 ms until the first load reports busy, failing after 5 s.
        for(long end = System.currentTimeMillis() + 5000; !engine.isBusy(); Thread.sleep(10))
            assertTrue(System.currentTimeMillis() < end);
        FutureTask<Integer> second = new FutureTask<>(() -> engine.load("t.zip"));
        new Thread(second).start();
        Integer busy = null;
        try
        {
            // A second load that returns at once gives its code here. If it blocks for 2 s, busy
            // stays null and the assertion at the end fails.
            busy = second.get(2, TimeUnit.SECONDS);
        }
        catch(TimeoutException waited) { }
        // The pipe is fed before anything is asserted, so the first load is always released.
        // Closing the stream ends the zip for the reader.
        try(FileOutputStream out = new FileOutputStream(pipe))
        {
            out.write(Files.readAllBytes(new File(lwpDir, "t.zip").toPath()));
        }
        assertEquals(Integer.valueOf(0), first.get(5, TimeUnit.SECONDS));
        // Waits for the second load's thread to end before the @After close runs.
        second.get(5, TimeUnit.SECONDS);
        assertEquals("second load", Integer.valueOf(ERR_BUSY), busy);
    }

    @Test
    public void saveTemplateWritesWhatTheNextLoadRestores() throws Exception
    {
        LiveServiceTest.zip("t.zip", "<screen w='100%' h='100%'><wallpaper x='0' y='0' w='100%' h='100%' src='bg.png'/>"
            + "<animator x='100' y='200' w='50' h='50' src='g.png'/></screen>");
        assertEquals(0, engine.load("t.zip"));
        // (110, 210) is inside the animator at (100, 200), size 50x50; index 0 is the wallpaper.
        assertEquals(1, engine.selectAt(110, 210));
        // Moves x from 100 to 20 and y from 200 to 207, the rect checked after reload.
        engine.moveSelected(-80, 7);
        engine.setSelectedAlpha(100);
        engine.setSelectedAlphaDelta(50);
        engine.setSelectedScale(1.5f);
        engine.setSelectedRotation(30);
        engine.setSelectedOpacity(40);
        engine.setSelectedFilter(2);
        engine.setSelectedDisabled(true);
        engine.setSelectedText("hi");
        engine.setSelectedShiftX(5);
        engine.setSelectedShiftY(-4);
        assertTrue(engine.saveTemplate());
        // The layout fits the screen, so positions are shares ("4.1666665%" of 480 is 20).
        String mod = modDir + "/t.zip";
        Properties saved = AppHelper.loadProperties(mod);
        // 20 / 480 * 100 = 4.1666665 when held as a float.
        assertEquals("4.1666665%", saved.getProperty("sl.1.x"));
        // A junk value loses only its own field.
        saved.setProperty("sl.1.alpha", "junk");
        try(FileOutputStream out = new FileOutputStream(mod))
        {
            saved.store(out, "");
        }
        // The engine is closed so the next load starts with no template and reads the mod file
        // again.
        engine.close();
        assertEquals(0, engine.load("t.zip"));
        Element element = (Element)engine.elements.get(1);
        assertEquals(new Rect(20, 207, 70, 257), element.getLocationRect());
        // The corrupted alpha reads back as 255, not the 100 set before saving, while every other
        // field below keeps its saved value.
        assertEquals(255, element.getAlpha());
        assertEquals(50, element.getAlphaDelta());
        assertEquals(1.5f, element.getScale(), 0f);
        assertEquals(30, element.getRotation());
        assertEquals(40, element.getOpacity());
        assertEquals(2, element.getFilter());
        assertTrue(element.isDisabled());
        assertEquals("hi", element.getText());
        assertEquals(new Point(5, -4), element.getShift());
    }
}
