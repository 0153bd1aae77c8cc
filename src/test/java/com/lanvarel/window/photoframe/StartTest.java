package com.lanvarel.window.photoframe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartTest
{
    @After
    public void clearProxy()
    {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void startWritesPicturesOfTheTemplate() throws Exception
    {
        for(String name : new String[] {"wallpaper.png", "preview.png", "settings.png"})
            new File(HostStart.OUT, name).delete();
        new HostStart().run();
        for(String name : new String[] {"preview.png", "settings.png"})
            assertTrue(name, new File(HostStart.OUT, name).length() > 0);
        byte[] png = Files.readAllBytes(new File(HostStart.OUT, "wallpaper.png").toPath());
        Bitmap wallpaper = BitmapFactory.decodeByteArray(png, 0, png.length);
        int background = 0;
        for(int y = 0; y < wallpaper.getHeight(); y += 4)
            for(int x = 0; x < wallpaper.getWidth(); x += 4)
                if((wallpaper.getPixel(x, y) & 0xFFFFFF) == 0x1E5A6E)
                    background++;
        // the shipped background fills what the frames and the clock leave free
        assertTrue("background pixels: " + background, background > 1000);
    }
}
