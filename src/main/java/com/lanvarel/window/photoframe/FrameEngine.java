/*
 * Live-wallpaper engine that connects the Android surface, visibility, touch, wallpaper-command
 * and sensor callbacks to the shared wallpaper object held by the service. Drawing is driven by an
 * EngineRedrawTask posted on the service handler. scheduleDraw keeps at most one pending frame and
 * only while the engine is visible, and each frame schedules the next. Loading runs on drawThread,
 * whose run() reloads the saved wallpaper and registers the sensor; the redraw task starts a fresh
 * thread whenever the wallpaper is not loaded. Screen size and scroll offsets are written into
 * static WallpaperEngine fields that drawing reads.
 */
package com.lanvarel.window.photoframe;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.InputStream;

final class FrameEngine extends WallpaperService.Engine implements SensorListener, GestureDetector.OnGestureListener, Runnable
{
    /**
     * Created here but not started. The redraw task replaces it with a new Thread for each load,
     * because a Java thread can be started only once.
     */
    Thread drawThread;
    /**
     * Set by onVisibilityChanged and cleared when the surface is destroyed or the engine is
     * paused. scheduleDraw and the redraw task check it before posting or drawing.
     */
    boolean visible;
    /**
     * Reused by the redraw task for message and prompt text.
     */
    Paint textPaint;
    /**
     * Non-null once registerSensor has obtained the manager, which is also what stops a second
     * registration.
     */
    private SensorManager sensorManager;
    final LiveService service;
    /**
     * Time of the last accepted sensor reading. Starting at -1 makes the first interval huge, so
     * the first reading cannot trigger a shake.
     */
    private long lastSensorTime;
    private float accelX, accelY, accelZ, lastAccelX, lastAccelY, lastAccelZ;
    /**
     * Last touch position from onTouchEvent, written under the surface holder lock and read by the
     * tap command.
     */
    private int touchX, touchY;
    private int status;
    private int threadPriority;
    long lastVisibleTime;
    int drawCount;
    /**
     * The single Runnable instance posted for redraws; removeCallbacks needs this same object to
     * cancel a pending frame.
     */
    private final Runnable drawRunnable;

    public FrameEngine(final LiveService service) {
        service.super();
        this.lastSensorTime = -1L;
        this.drawThread = new Thread(this);
        this.textPaint = new Paint();
        this.lastVisibleTime = -1L;
        this.drawCount = 0;
        this.drawRunnable = new EngineRedrawTask(this);
        this.service = service;
    }

    /**
     * Replaces any pending redraw with one due after millis, so frames never pile up. When the
     * engine is not visible it only cancels, which is how the draw loop stops.
     */
    final void scheduleDraw(final long millis) {
        this.service.handler.removeCallbacks(this.drawRunnable);
        if (this.visible) {
            this.service.handler.postDelayed(this.drawRunnable, millis);
        }
    }

    private void registerSensor() {
        // Registers once only, after the wallpaper is loaded, and only when it has at least one
        // audio item, so shakes are detected only for such wallpapers.
        if (this.sensorManager != null || !this.service.wallpaper.isLoaded() || this.service.wallpaper.getAudioCount() <= 0) {
            return;
        }
        // Asks for the accelerometer at game rate. If refused, the listener is removed but the
        // field keeps the manager, so later calls return at the first check until unregisterSensor
        // clears it.
        if (!((this.sensorManager = (SensorManager)this.service.wallpaper.getContext().getSystemService(Context.SENSOR_SERVICE)).registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME))) {
            this.sensorManager.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
        }
    }

    private void unregisterSensor() {
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
            // Clearing the field lets registerSensor run again on the next visible transition.
            this.sensorManager = null;
        }
    }

    /**
     * Cancels the pending frame and marks the engine hidden before close, so scheduleDraw posts
     * nothing afterwards.
     */
    public final void pauseEngine() {
        this.service.handler.removeCallbacks(this.drawRunnable);
        this.visible = false;
        if (this.service.wallpaper != null) {
            this.service.wallpaper.close();
        }
    }

    @Override
    public final void onAccuracyChanged(final int sensor, final int accuracy) {
    }

    @Override
    public final Bundle onCommand(final String action, final int x, final int y, final int z, final Bundle extras, final boolean resultRequested) {
        // Commands are ignored until the wallpaper is loaded; the method always returns null.
        if (this.service.wallpaper.isLoaded()) {
            if ("android.home.drop".equals(action)) {
                // A drop forwards the command's own x and y to onTouchMove.
                this.service.wallpaper.onTouchMove(x, y);
            } else if ("android.wallpaper.tap".equals(action)) {
                // A tap on the settings icon in the top right corner opens the settings screen
                if (!WallpaperEngine.quickSettings || this.touchX <= WallpaperEngine.screenWidth - 64 || this.touchY >= 100) {
                    // A tap uses the coordinates saved by onTouchEvent, not the command's x and y.
                    // The settings region is x above screenWidth - 64 (above 416 on a 480-wide
                    // screen) and y under 100, the corner where the redraw task blinks the icon.
                    // With quickSettings off, every tap goes to onTouchDown.
                    this.service.wallpaper.onTouchDown(this.touchX, this.touchY);
                } else {
                    final Intent intent = new Intent(this.service, Settings.class);
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    this.service.startActivity(intent);
                }
            }
        }
        return null;
    }

    @Override
    public final void onCreate(final SurfaceHolder surfaceHolder) {
        super.onCreate(surfaceHolder);
        this.setTouchEventsEnabled(true);
        this.service.previewMode = this.isPreview();
        this.threadPriority = -10;
        final AssetManager assets = this.service.getAssets();
        InputStream open = null;
        try {
            // If opening or decoding settings.png fails, the exception is swallowed. BitmapFactory
            // returns null for a stream it cannot decode.
            open = assets.open("settings.png");
            this.service.settingsIcon = BitmapFactory.decodeStream(open);
        }
        catch (Exception ex) {}
        finally {
            try {
                // open is still null when assets.open threw, so this close throws and the empty
                // catch absorbs it.
                open.close();
            }
            catch (Exception ex2) {}
        }
    }

    @Override
    public final void onDesiredSizeChanged(final int desiredWidth, final int desiredHeight) {
        super.onDesiredSizeChanged(desiredWidth, desiredHeight);
    }

    @Override
    public final void onDestroy() {
        // Removes the pending frame and the sensor listener so neither calls into a destroyed
        // engine.
        super.onDestroy();
        this.service.handler.removeCallbacks(this.drawRunnable);
        this.unregisterSensor();
    }

    @Override
    public final boolean onDown(final MotionEvent motionEvent) {
        return false;
    }

    @Override
    public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        return false;
    }

    @Override
    public final void onLongPress(final MotionEvent motionEvent) {
    }

    @Override
    public final void onOffsetsChanged(final float xOffset, final float yOffset, final float xOffsetStep, final float yOffsetStep, final int xPixelOffset, final int yPixelOffset) {
        super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        // Offsets are recomputed only when the scaled image differs from the screen in either
        // dimension. The first four arguments are the launcher's x and y offsets and their steps.
        if (WallpaperEngine.scaledWidth != WallpaperEngine.screenWidth || WallpaperEngine.scaledHeight != WallpaperEngine.screenHeight) {
            if (WallpaperEngine.screenWidth >= WallpaperEngine.scaledWidth) {
                WallpaperEngine.offsetX = (WallpaperEngine.screenWidth - WallpaperEngine.scaledWidth) / 2;
            }
            else {
                // An image wider than the screen scrolls with the launcher offset. For example,
                // scaledWidth 960, screenWidth 480 and offset 0.5 give offsetX = -240; a narrower
                // image is centered instead.
                WallpaperEngine.offsetX = (int)-((WallpaperEngine.scaledWidth - WallpaperEngine.screenWidth) * xOffset);
            }
            if (WallpaperEngine.screenHeight >= WallpaperEngine.scaledHeight) {
                WallpaperEngine.offsetY = (WallpaperEngine.screenHeight - WallpaperEngine.scaledHeight) / 2;
            }
            else {
                final int halfOverflow = (WallpaperEngine.scaledHeight - WallpaperEngine.screenHeight) / 2;
                // The vertical offset ignores scrolling. With scaledHeight 900 and screenHeight
                // 800, halfOverflow is 50, so offsetY is -50 (centered) when landscapeMode is 0, and
                // -100 when it is 1, which puts the image bottom on the screen bottom.
                WallpaperEngine.offsetY = -halfOverflow - halfOverflow * WallpaperEngine.landscapeMode;
            }
            // xOffset and yOffset keep the raw x and y offsets and change only inside this branch.
            WallpaperEngine.xOffset = xOffset;
            WallpaperEngine.yOffset = yOffset;
        }
        // Set on every offset change: offset divided by step, times the screen size, negated. For
        // example, xOffset 0.5, step 0.25 and width 480 give -960.
        WallpaperEngine.xPageOffset = -(int)(xOffset / xOffsetStep * WallpaperEngine.screenWidth);
        WallpaperEngine.yPageOffset = -(int)(yOffset / yOffsetStep * WallpaperEngine.screenHeight);
        this.scheduleDraw(0L);
    }

    @Override
    public final boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        return false;
    }

    @Override
    public final void onSensorChanged(final int sensor, final float[] values) {
        // Only the accelerometer is handled.
        if (sensor != SensorManager.SENSOR_ACCELEROMETER) {
            return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        // Readings within 100 ms of the last accepted one are dropped without touching the stored
        // values, so each compared pair is more than 100 ms apart.
        if (currentTimeMillis - this.lastSensorTime <= 100L) {
            return;
        }
        final long elapsed = currentTimeMillis - this.lastSensorTime;
        this.lastSensorTime = currentTimeMillis;
        this.accelX = values[0];
        this.accelY = values[1];
        this.accelZ = values[2];
        // Shake detection: a fast change of the summed acceleration triggers the shake action
        final float change = this.accelX + this.accelY + this.accelZ - this.lastAccelX - this.lastAccelY - this.lastAccelZ;
        // The summed change per millisecond is multiplied by 10000 and compared with 500. A summed
        // change of 6 over 101 ms gives about 594 and fires; 5 over 200 ms gives 250 and does not.
        // Opposite changes on different axes cancel in the sum.
        if (Math.abs(change) / elapsed * 10000.0f > 500.0f) {
            this.service.wallpaper.onShake();
        }
        // The baselines move only on accepted readings.
        this.lastAccelX = this.accelX;
        this.lastAccelY = this.accelY;
        this.lastAccelZ = this.accelZ;
    }

    @Override
    public final void onShowPress(final MotionEvent motionEvent) {
    }

    @Override
    public final boolean onSingleTapUp(final MotionEvent motionEvent) {
        return false;
    }

    @Override
    public final void onSurfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        super.onSurfaceChanged(holder, format, width, height);
        // Records whether the image matched the old screen size exactly; this must be checked
        // before the new size is stored.
        final boolean matchedScreen = WallpaperEngine.scaledWidth == WallpaperEngine.screenWidth && WallpaperEngine.scaledHeight == WallpaperEngine.screenHeight;
        WallpaperEngine.screenWidth = width;
        WallpaperEngine.screenHeight = height;
        // Offsets reset to 0. For a wider image, onOffsetsChanged sets offsetX later.
        WallpaperEngine.offsetX = 0;
        WallpaperEngine.offsetY = 0;
        if (!this.isPreview() && this.service.wallpaper.isLoaded()) {
            // A mismatched image keeps its size and only gets a new vertical offset, computed as
            // in onOffsetsChanged.
            if (!matchedScreen) {
                if (WallpaperEngine.screenHeight >= WallpaperEngine.scaledHeight) {
                    WallpaperEngine.offsetY = (WallpaperEngine.screenHeight - WallpaperEngine.scaledHeight) / 2;
                }
                else {
                    final int halfOverflow = (WallpaperEngine.scaledHeight - WallpaperEngine.screenHeight) / 2;
                    WallpaperEngine.offsetY = -halfOverflow - halfOverflow * WallpaperEngine.landscapeMode;
                }
            }
            else if (this.visible) {
                // When the image matched the old screen, a visible engine calls close at once. A
                // hidden one sets reloadPending instead, and onVisibilityChanged acts on it the
                // next time the engine is shown.
                this.service.wallpaper.close();
            }
            else {
                LiveService.reloadPending = true;
            }
        }
        this.scheduleDraw(0L);
    }

    @Override
    public final void onSurfaceCreated(final SurfaceHolder surfaceHolder) {
        super.onSurfaceCreated(surfaceHolder);
    }

    @Override
    public final void onSurfaceDestroyed(final SurfaceHolder surfaceHolder) {
        super.onSurfaceDestroyed(surfaceHolder);
        // Marking the engine hidden stops scheduleDraw from posting frames for a surface that no
        // longer exists.
        this.visible = false;
        this.service.handler.removeCallbacks(this.drawRunnable);
    }

    @Override
    public final void onTouchEvent(final MotionEvent motionEvent) {
        // Written under the same surface holder lock that frame drawing holds.
        synchronized (this.getSurfaceHolder()) {
            this.touchX = (int)motionEvent.getX();
            this.touchY = (int)motionEvent.getY();
        }
        try {
            // Sleeping 16 ms on the thread that delivers touch events slows how often they are
            // handled; an interruption is ignored.
            Thread.sleep(16L);
        }
        catch (Exception ex) {}
    }

    @Override
    public final void onVisibilityChanged(final boolean visible) {
        this.visible = visible;
        if (visible) {
            // Stamping lastShownTime starts the 5-second window in which the redraw task blinks
            // the settings icon.
            this.lastVisibleTime = -1L;
            this.drawCount = 0;
            this.service.lastShownTime = System.currentTimeMillis();
            // A preview opens Start when isReady(true) holds and isDefaultMissing reports true. It
            // then draws the prompt and returns early, skipping the reload handling, usage
            // reporting, sensor changes and onVisibilityChanged.
            if (this.isPreview() && AppHelper.isReady(true) && WallpaperEngine.isDefaultMissing()) {
                final Intent intent = new Intent(this.service, Start.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                this.service.startActivity(intent);
                this.scheduleDraw(0L);
                return;
            }
            Start.isRunning = false;
            // A close deferred by onSurfaceChanged while hidden happens here, and the flag is
            // cleared.
            if (LiveService.reloadPending) {
                if (this.service.wallpaper != null) {
                    this.service.wallpaper.close();
                }
                LiveService.reloadPending = false;
            }
            this.scheduleDraw(0L);
        }
        else {
            this.service.handler.removeCallbacks(this.drawRunnable);
        }
        if (!this.isPreview()) {
            // More than 21600 seconds (6 hours) since last use reports the template's usage and
            // calls markUsed. This happens for both transitions, but never in preview.
            final long secondsSinceUse = this.service.wallpaper.getSecondsSinceUse();
            if (secondsSinceUse > 21600L) {
                AppHelper.reportUsage(this.service.wallpaper.getTemplateName(), secondsSinceUse);
                this.service.wallpaper.markUsed();
            }
            if (visible) {
                // In non-preview engines the sensor follows visibility.
                this.registerSensor();
            }
            else {
                this.unregisterSensor();
            }
        }
        this.service.wallpaper.onVisibilityChanged(visible);
    }

    @Override
    public final void run() {
        // Template name and seconds since use are captured before reloadSaved. If the reload
        // switches templates, the time of the previous one is reported.
        final String templateName = this.service.wallpaper.getTemplateName();
        final long secondsSinceUse = this.service.wallpaper.getSecondsSinceUse();
        this.status = this.service.wallpaper.reloadSaved();
        this.service.lastShownTime = System.currentTimeMillis();
        // Only status 0 registers the sensor (while visible) and reports, and previews never do; a
        // null previous name is never reported.
        if (!this.isPreview() && this.status == 0) {
            if (this.visible) this.registerSensor();
            if (!this.service.wallpaper.getTemplateName().equals(templateName) && templateName != null) {
                AppHelper.reportUsage(templateName, secondsSinceUse);
            }
        }
    }
}
