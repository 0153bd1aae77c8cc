/*
 * Static helpers shared by the wallpaper, the service and the screens: files and folders, template
 * unpacking, dimension parsing, bitmap decoding and fitting, edit-mode frames, messages on a
 * surface, dialogs, HTTP and usage reports.
 */
package com.lanvarel.window.photoframe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class AppHelper
{
    static final int frameLocked = 1;
    static final int frameFixed = 2;
    static final int frameDisabled = 3;

    private static final String TAG = "photoframe";
    private static final int UNZIP_IO_ERROR = 1;
    private static final int HTTP_TIMEOUT = 15000;
    // A number of pixels, or a share of the total when it ends in '%'.
    private static final Pattern DIMENSION = Pattern.compile("(-?\\d+(?:\\.\\d+)?)(%?)");
    private static final Random random = new Random();

    private AppHelper()
    {
    }

    /**
     * With create, the path is made as a folder first. Returns whether it exists afterwards.
     */
    static boolean checkPath(String path, boolean create)
    {
        if(path == null)
            return false;
        File file = new File(path);
        if(create && !file.exists())
            file.mkdirs();
        return file.exists();
    }

    /**
     * The whole file as UTF-8 text without its trailing line breaks, or null when it cannot be
     * read.
     */
    static String readFile(String path)
    {
        if(path == null)
            return null;
        File file = new File(path);
        if(!file.isFile())
            return null;
        try(InputStream in = new FileInputStream(file))
        {
            String text = new String(readAll(in), StandardCharsets.UTF_8);
            int end = text.length();
            while(end > 0 && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r'))
                end--;
            return text.substring(0, end);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    static void writeFile(String path, String text)
    {
        if(path == null)
            return;
        try
        {
            File file = new File(path);
            File parent = file.getParentFile();
            if(parent != null && !parent.exists())
                parent.mkdirs();
            try(OutputStream out = new FileOutputStream(file))
            {
                out.write((text != null ? text : "").getBytes(StandardCharsets.UTF_8));
            }
        }
        catch(Exception e)
        {
            log("writeFile failed: " + path + " " + e);
        }
    }

    static Properties loadProperties(String path) throws IOException
    {
        Properties props = new Properties();
        try(InputStream in = new FileInputStream(path))
        {
            props.load(in);
        }
        return props;
    }

    /**
     * Deletes everything inside dir, and dir itself when alsoItself is true.
     */
    static void deleteDir(File dir, boolean alsoItself)
    {
        if(dir == null || !dir.exists())
            return;
        File[] children = dir.listFiles();
        if(children != null)
        {
            for(File child : children)
            {
                if(child.isDirectory())
                    deleteDir(child, true);
                else
                    child.delete();
            }
        }
        if(alsoItself)
            dir.delete();
    }

    /**
     * Unpacks a zip stream into dir and closes the stream. Returns 0 on success; non-zero when the
     * stream is null or unreadable. Files written before a failure are left for the caller to clear.
     */
    static int unzip(InputStream in, String dir)
    {
        if(in == null || dir == null)
        {
            closeQuietly(in);
            return UNZIP_IO_ERROR;
        }
        ZipInputStream zip = new ZipInputStream(in);
        try
        {
            File root = new File(dir);
            if(!root.exists() && !root.mkdirs())
                return UNZIP_IO_ERROR;
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while((entry = zip.getNextEntry()) != null)
            {
                File target = new File(root, entry.getName());
                if(entry.isDirectory())
                {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if(parent != null && !parent.exists())
                    parent.mkdirs();
                try(OutputStream out = new FileOutputStream(target))
                {
                    int n;
                    while((n = zip.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                }
                zip.closeEntry();
            }
            return 0;
        }
        catch(Exception e)
        {
            log("unzip failed: " + e);
            return UNZIP_IO_ERROR;
        }
        finally
        {
            closeQuietly(zip);
        }
    }

    static int unzipFile(String zipPath, String dir)
    {
        InputStream in;
        try
        {
            in = new FileInputStream(zipPath);
        }
        catch(Exception e)
        {
            return UNZIP_IO_ERROR;
        }
        return unzip(in, dir);
    }

    /**
     * "25%" or "25.0%" is that share of total (total * 25 / 100, cut toward zero); "120" is 120
     * pixels. Null or anything else throws NumberFormatException.
     */
    static int parseDimension(String value, int total)
    {
        if(value == null)
            throw new NumberFormatException("null dimension");
        Matcher m = DIMENSION.matcher(value.trim());
        if(!m.matches())
            throw new NumberFormatException("bad dimension: " + value);
        double number = Double.parseDouble(m.group(1));
        if(m.group(2).length() == 0)
            return (int)number;
        double px = total * number / 100D;
        // A share saved as a float string may land a hair under the whole pixel it came from.
        return (int)(px + (px >= 0 ? 1E-4 : -1E-4));
    }

    /**
     * Decodes a file scaled down by a power of two until it fits maxW x maxH (a size <= 0 is no
     * limit). rgb565 true decodes as RGB_565, false as ARGB_8888. Null when it cannot be decoded.
     */
    static Bitmap loadBitmap(String path, int maxW, int maxH, boolean rgb565)
    {
        if(path == null)
            return null;
        try
        {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decodeStream(path, bounds);
            if(bounds.outWidth <= 0 || bounds.outHeight <= 0)
                return null;
            int sample = 1;
            while((maxW > 0 && bounds.outWidth / sample > maxW) || (maxH > 0 && bounds.outHeight / sample > maxH))
                sample *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            options.inPreferredConfig = rgb565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            return decodeStream(path, options);
        }
        catch(OutOfMemoryError e)
        {
            log("loadBitmap out of memory: " + path);
            return null;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * BitmapFactory over a buffered file stream; null when the file cannot be read.
     */
    private static Bitmap decodeStream(String path, BitmapFactory.Options options)
    {
        try(InputStream in = new BufferedInputStream(new FileInputStream(path)))
        {
            return BitmapFactory.decodeStream(in, null, options);
        }
        catch(IOException e)
        {
            return null;
        }
    }

    /**
     * Source rect (0..3) and destination rect (4..7) for drawing srcW x srcH into dstW x dstH.
     * Mode 0 stretches, 1 fills the destination and crops the source about its centre, 2 fits the
     * whole source centred inside the destination. Any other mode, or an empty size, stretches.
     */
    static int[] getFitRects(int mode, int srcW, int srcH, int dstW, int dstH)
    {
        int[] r = new int[] { 0, 0, srcW, srcH, 0, 0, dstW, dstH };
        if(srcW <= 0 || srcH <= 0 || dstW <= 0 || dstH <= 0)
            return r;
        // Compare the aspect ratios srcW/srcH and dstW/dstH without dividing.
        long srcWide = (long)srcW * dstH;
        long dstWide = (long)dstW * srcH;
        if(mode == 1)
        {
            int cropW = srcW;
            int cropH = srcH;
            if(srcWide > dstWide)
                cropW = (int)((long)srcH * dstW / dstH);
            else
                cropH = (int)((long)srcW * dstH / dstW);
            r[0] = (srcW - cropW) / 2;
            r[1] = (srcH - cropH) / 2;
            r[2] = r[0] + cropW;
            r[3] = r[1] + cropH;
        } else
        if(mode == 2)
        {
            int fitW = dstW;
            int fitH = dstH;
            if(srcWide > dstWide)
                fitH = (int)((long)srcH * dstW / srcW);
            else
                fitW = (int)((long)srcW * dstH / srcH);
            r[4] = (dstW - fitW) / 2;
            r[5] = (dstH - fitH) / 2;
            r[6] = r[4] + fitW;
            r[7] = r[5] + fitH;
        }
        return r;
    }

    /**
     * Edit-mode outline of an element: red when locked, blue when fixed, grey when disabled, white
     * otherwise; yellow and twice as thick when selected. The paint's style, colour and stroke
     * width are restored afterwards.
     */
    static void drawFrame(Context ctx, Canvas canvas, Paint paint, Rect rect, int kind, boolean selected)
    {
        if(canvas == null || paint == null || rect == null)
            return;
        Paint.Style oldStyle = paint.getStyle();
        int oldColor = paint.getColor();
        float oldWidth = paint.getStrokeWidth();
        float density = ctx != null ? ctx.getResources().getDisplayMetrics().density : 1F;
        int color;
        switch(kind)
        {
        case frameLocked:
            color = Color.RED;
            break;
        case frameFixed:
            color = Color.BLUE;
            break;
        case frameDisabled:
            color = Color.GRAY;
            break;
        default:
            color = Color.WHITE;
            break;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(selected ? Color.YELLOW : color);
        paint.setStrokeWidth((selected ? 4F : 2F) * density);
        canvas.drawRect(rect, paint);
        paint.setStyle(oldStyle);
        paint.setColor(oldColor);
        paint.setStrokeWidth(oldWidth);
    }

    /**
     * Clears the holder's surface to black and writes text in white at its centre. Nothing
     * happens when the surface cannot be locked.
     */
    static void drawMessage(Context ctx, Paint paint, SurfaceHolder holder, String text)
    {
        if(holder == null || paint == null)
            return;
        Canvas canvas = holder.lockCanvas();
        if(canvas == null)
            return;
        Paint.Style oldStyle = paint.getStyle();
        Paint.Align oldAlign = paint.getTextAlign();
        int oldColor = paint.getColor();
        float oldSize = paint.getTextSize();
        try
        {
            canvas.drawColor(Color.BLACK);
            if(text != null && text.length() > 0)
            {
                float density = ctx != null ? ctx.getResources().getDisplayMetrics().density : 1F;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                paint.setAntiAlias(true);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(20F * density);
                Paint.FontMetrics fm = paint.getFontMetrics();
                float x = canvas.getWidth() / 2F;
                float y = canvas.getHeight() / 2F - (fm.ascent + fm.descent) / 2F;
                canvas.drawText(text, x, y, paint);
            }
        }
        finally
        {
            paint.setStyle(oldStyle);
            paint.setTextAlign(oldAlign);
            paint.setColor(oldColor);
            paint.setTextSize(oldSize);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Whether the wallpaper's folders can be used now: initPaths has set them and, when the
     * templates are not packed in the assets, external storage is mounted.
     */
    static boolean isReady(boolean preview)
    {
        if(WallpaperEngine.rootDir == null)
            return false;
        if(WallpaperEngine.fromAssets)
            return true;
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static String formatDate(String pattern, Date date)
    {
        return (new SimpleDateFormat(pattern)).format(date);
    }

    static int randomIndex(int n)
    {
        if(n <= 0)
            return 0;
        synchronized(random)
        {
            return random.nextInt(n);
        }
    }

    static void showAlert(Activity a, String title, int iconRes, String message)
    {
        if(a == null || a.isFinishing())
            return;
        (new AlertDialog.Builder(a))
            .setTitle(title)
            .setIcon(iconRes)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new DismissDialogListener())
            .show();
    }

    /**
     * A plain GET. Returns the body as UTF-8 text, or null on any error or an error status.
     */
    static String httpGet(String url)
    {
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.setConnectTimeout(HTTP_TIMEOUT);
            conn.setReadTimeout(HTTP_TIMEOUT);
            try(InputStream in = conn.getInputStream())
            {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        }
        catch(Exception e)
        {
            log("httpGet failed: " + url + " " + e);
            return null;
        }
        finally
        {
            if(conn != null)
                conn.disconnect();
        }
    }

    static void reportUsage(String templateName, long seconds)
    {
        UsageReporter.trackEvent("LWP_USAGE", "TEMPLATE", templateName, (int)seconds);
        UsageReporter.dispatch();
    }

    static void log(String text)
    {
        Log.d(TAG, String.valueOf(text));
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void closeQuietly(InputStream in)
    {
        if(in == null)
            return;
        try
        {
            in.close();
        }
        catch(Exception ignored) { }
    }
}
