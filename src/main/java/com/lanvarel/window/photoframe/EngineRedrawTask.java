/*
 * Draws one frame of the live wallpaper and then reschedules itself through
 * FrameEngine.scheduleDraw, forming the engine's frame loop while it is visible. Depending on
 * state, it draws the loaded wallpaper, an empty message when AppHelper is not ready, or a
 * centered prompt when default content is missing. Otherwise it starts the load thread or shows
 * load progress.
 */
package com.lanvarel.window.photoframe;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.SurfaceHolder;

final class EngineRedrawTask implements Runnable
{
    final FrameEngine engine;

    EngineRedrawTask(final FrameEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        Canvas canvas = null;
        final long currentTimeMillis = System.currentTimeMillis();
        if (this.engine.visible) {
            if (this.engine.service.wallpaper.isLoaded()) {
                final SurfaceHolder surfaceHolder = this.engine.getSurfaceHolder();
                try {
                    // lockCanvas may return null when the surface is not ready; then nothing is
                    // drawn or unlocked.
                    canvas = surfaceHolder.lockCanvas();
                    if (canvas != null) {
                        synchronized (surfaceHolder) {
                            this.engine.service.wallpaper.drawElements(canvas);
                            // Blink the settings icon for the first five seconds after becoming visible
                            if (WallpaperEngine.quickSettings && System.currentTimeMillis() - this.engine.service.lastShownTime < 5000L && System.currentTimeMillis() / 500L % 2L == 0L) {
                                // The icon's right edge sits on the screen edge and its bottom at
                                // y 100, the region onCommand treats as a settings tap. Dividing
                                // the time by 500 and testing for even shows the icon for 500 ms
                                // and hides it for 500 ms; for example, 1234 ms gives 2, so it is
                                // shown.
                                canvas.drawBitmap(this.engine.service.settingsIcon, WallpaperEngine.screenWidth - this.engine.service.settingsIcon.getWidth(), 100 - this.engine.service.settingsIcon.getHeight(), null);
                            }
                        }
                    }
                }
                finally {
                    if (canvas != null) {
                        // Unlocking in finally posts the surface even if drawing throws.
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
            else if (!AppHelper.isReady(false)) {
                AppHelper.drawMessage(this.engine.service.getApplicationContext(), this.engine.textPaint, this.engine.getSurfaceHolder(), "");
            }
            else {
                if (WallpaperEngine.isDefaultMissing()) {
                    final SurfaceHolder surfaceHolder = this.engine.getSurfaceHolder();
                    try {
                        canvas = surfaceHolder.lockCanvas();
                        if (canvas != null) {
                            synchronized (surfaceHolder) {
                                this.engine.textPaint.setStyle(Paint.Style.FILL);
                                this.engine.textPaint.setStrokeWidth(3.0f);
                                this.engine.textPaint.setColor(Color.WHITE);
                                this.engine.textPaint.setTextSize(25.0f);
                                this.engine.textPaint.setAntiAlias(true);
                                // The prompt starts a third of the way down. StaticLayout wraps it
                                // to the screen width and centers each line.
                                final int top = WallpaperEngine.screenHeight / 3;
                                this.engine.textPaint.getFontMetrics();
                                final StaticLayout staticLayout = new StaticLayout(this.engine.service.getString(R.string.pressset), new TextPaint(this.engine.textPaint), WallpaperEngine.screenWidth, Layout.Alignment.ALIGN_CENTER, 1.2f, 1.2f, true);
                                canvas.save();
                                canvas.translate(0.0f, top);
                                staticLayout.draw(canvas);
                                canvas.restore();
                            }
                        }
                    }
                    finally {
                        if (canvas != null) {
                            surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
                else if (!this.engine.service.wallpaper.isBusy() && !this.engine.drawThread.isAlive()) {
                    LiveService.reloadPending = true;
                    (this.engine.drawThread = new Thread(this.engine)).start();
                    LiveService.reloadPending = false;
                }
                else {
                    // Otherwise the loadlwp text is shown with loadProgress and a percent sign.
                    AppHelper.drawMessage(this.engine.service.getApplicationContext(), this.engine.textPaint, this.engine.getSurfaceHolder(), this.engine.service.getString(R.string.loadlwp) + WallpaperEngine.loadProgress + "%");
                }
            }
        }
        // The delay is the frame period minus the time spent: fps 25 with 15 ms of work gives 40 -
        // 15 = 25 ms, and overruns clamp to 0. fps must be non-zero, since integer division by
        // zero throws.
        final long delay = 1000 / WallpaperEngine.fps - (System.currentTimeMillis() - currentTimeMillis);
        this.engine.scheduleDraw((delay < 0L) ? 0L : delay);
    }
}
