/*
 * Shows a wallpaper preview on a SurfaceView hosted by a Preview activity and turns touches into
 * panning, taps, element dragging and page turns. drawFrame either draws the loaded engine, draws
 * a load error, or loads the engine's source while run() on a separate thread paints a waiting
 * message, and each call reposts redrawRunnable for the next frame. The visible part of the scaled
 * image is chosen by WallpaperEngine's static offset fields, which updateOffsets and the touch
 * code rewrite from the current page and the screen and scaled sizes. Drawing and touch handling
 * both synchronize on the surface holder.
 */
package com.lanvarel.window.photoframe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback, Runnable
{

    WallpaperEngine engine;
    Preview preview;
    Handler handler;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Volatile because run() polls them on its own thread while other threads change them; run()
     * keeps painting while either is true.
     */
    public volatile boolean running, loading;
    /**
     * Static, so it is shared by every instance and stays true after the first successful load.
     */
    static boolean initialized = false;
    private Context context;
    private boolean controlsWereVisible;
    private int lastX, lastY;
    private int downX, downY;
    private boolean draggingElement;
    /**
     * Remembers the last edge-triggered page turn during a drag, so holding an element at one edge
     * turns only one page.
     */
    private int edgeTurnDirection;
    private long downTime;
    /**
     * Zero means no error; once nonzero, drawFrame keeps drawing the error text and does not try
     * loading again.
     */
    int loadError;
    /**
     * Kept within 0 to pageCount - 1 by movePage.
     */
    private int currentPage;

    public PreviewSurface(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        // The hosting context must be a Preview, or this cast throws.
        preview = (Preview) context;
        engine = preview.getEngine();
        handler = preview.getHandler();
        getHolder().addCallback(this);
        loadError = 0;
    }

    /**
     * One instance is kept so removeCallbacks can cancel a pending post before a new one, leaving
     * at most one queued redraw from those paths.
     */
    final Runnable redrawRunnable = new SurfaceUpdateRunnable(this);

    // draws the loaded wallpaper, the load error, or starts loading, then schedules the next frame
    static void drawFrame(PreviewSurface surface)
    {
        if (surface.engine.isLoaded())
        {
            Canvas canvas = null;
            SurfaceHolder holder = surface.getHolder();
            try
            {
                // lockCanvas can return null when the surface is not ready, in which case this
                // frame is skipped.
                canvas = holder.lockCanvas();
                if (canvas != null)
                {
                    synchronized (holder)
                    {
                        surface.engine.drawElements(canvas);
                    }
                }
            }
            finally
            {
                if (canvas != null) holder.unlockCanvasAndPost(canvas);
            }
        }
        else if (surface.loadError != 0)
        {
            AppHelper.drawMessage(surface.preview, surface.paint, surface.getHolder(), surface.engine.getErrorText(surface.loadError));
        }
        else
        {
            // The flag is set before the thread starts so run() does not exit at once; load then
            // blocks this thread while run() paints the loading text.
            surface.loading = true;
            new Thread(surface).start();
            surface.loadError = surface.engine.load(surface.preview.getSource());
            // Clearing the flag ends the run() loop unless a slideshow has set running.
            surface.loading = false;
            if (surface.loadError == 0)
            {
                if (surface.preview.canShowDialog && surface.preview.isEditMode())
                    surface.preview.showDialog(0);
                surface.updateOffsets();
                initialized = true;
            }
            if (surface.preview.isEditMode())
                surface.preview.setControlsVisible(true);
            else
                surface.preview.onWallpaperLoaded();
        }
        // The delay is integer milliseconds per frame, for example 40 ms at 25 fps.
        surface.handler.removeCallbacks(surface.redrawRunnable);
        surface.handler.postDelayed(surface.redrawRunnable, 1000 / WallpaperEngine.fps);
    }

    /**
     * Centres an image smaller than the screen: a screen 480 wide with a scaled width of 400 gives
     * offsetX 40. A wider image slides one step per page: with 3 pages, page 1, scaled 960 and
     * screen 480, offsetX is -(1/2)*1*480 = -240, and the last page shows the right edge. With a
     * single page the float division gives infinity, times page 0 gives NaN, which casts to 0.
     */
    final void updateOffsets()
    {
        if (WallpaperEngine.screenWidth >= WallpaperEngine.scaledWidth)
            WallpaperEngine.offsetX = (WallpaperEngine.screenWidth - WallpaperEngine.scaledWidth) / 2;
        else
            WallpaperEngine.offsetX = (int) (-(1.0f / (preview.getPageCount() - 1)) * currentPage * (WallpaperEngine.scaledWidth - WallpaperEngine.screenWidth));
        if (WallpaperEngine.screenHeight >= WallpaperEngine.scaledHeight)
            WallpaperEngine.offsetY = (WallpaperEngine.screenHeight - WallpaperEngine.scaledHeight) / 2;
        else
            WallpaperEngine.offsetY = (int) (0.0 * (WallpaperEngine.scaledHeight - WallpaperEngine.screenHeight) * -1);
    }

    /**
     * Cancels the redraw loop, then lets run() paint the slideshow title on its own thread until
     * surfaceDestroyed clears running.
     */
    public final void startSlideshow()
    {
        handler.removeCallbacks(redrawRunnable);
        running = true;
        new Thread(this).start();
        engine.close();
        loading = false;
    }

    /**
     * Moves at most one page and ignores moves past either end; any direction of 0 or more counts
     * as forward.
     */
    public final void movePage(int direction)
    {
        if (direction < 0)
        {
            if (currentPage > 0)
            {
                currentPage--;
                updateOffsets();
            }
        }
        else if (currentPage < preview.getPageCount() - 1)
        {
            currentPage++;
            updateOffsets();
        }
    }

    public final int getCurrentPage()
    {
        return currentPage;
    }

    /**
     * Outside edit mode a drag pans and a short touch is a tap; in edit mode a touch selects,
     * drags or swipes. Both paths return true and sleep 16 ms (integer 1000/60) per event while
     * holding the holder lock, which throttles event handling.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!preview.isEditMode())
        {
            synchronized (getHolder())
            {
                int eventX = (int) event.getX(0);
                int eventY = (int) event.getY(0);
                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {
                    case MotionEvent.ACTION_DOWN:
                        downX = eventX;
                        downY = eventY;
                        downTime = System.currentTimeMillis();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // lastX and lastY are updated after every event, including the down event,
                        // so each move is measured from the previous event.
                        int moveX = (int) event.getX(0) - lastX;
                        int moveY = (int) event.getY(0) - lastY;
                        if (WallpaperEngine.scaledWidth > WallpaperEngine.screenWidth)
                        {
                            WallpaperEngine.offsetX += moveX;
                            // Keeps offsetX between screen - scaled and 0: with screen 480 and
                            // scaled 960 that is -480 to 0, so no blank margin shows.
                            if (WallpaperEngine.offsetX < WallpaperEngine.screenWidth - WallpaperEngine.scaledWidth)
                                WallpaperEngine.offsetX = WallpaperEngine.screenWidth - WallpaperEngine.scaledWidth;
                            else if (WallpaperEngine.offsetX > 0) WallpaperEngine.offsetX = 0;
                        }
                        if (WallpaperEngine.scaledHeight > WallpaperEngine.screenHeight)
                        {
                            WallpaperEngine.offsetY += moveY;
                            if (WallpaperEngine.offsetY < WallpaperEngine.screenHeight - WallpaperEngine.scaledHeight)
                                WallpaperEngine.offsetY = WallpaperEngine.screenHeight - WallpaperEngine.scaledHeight;
                            else if (WallpaperEngine.offsetY > 0) WallpaperEngine.offsetY = 0;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // A tap needs release within 1000 ms and under 20 pixels of travel on each
                        // axis; the engine gets the down position.
                        if (System.currentTimeMillis() - downTime < 1000)
                        {
                            int distanceX = Math.abs(eventX - downX);
                            int distanceY = Math.abs(eventY - downY);
                            if (distanceX < 20 && distanceY < 20) engine.onTouchDown(downX, downY);
                        }
                        break;
                }
                lastX = eventX;
                lastY = eventY;
                try
                {
                    Thread.sleep(1000 / 60);
                }
                catch (Exception e)
                {
                }
                return true;
            }
        }
        else
        {
            synchronized (getHolder())
            {
                int x = (int) event.getX(0);
                int y = (int) event.getY(0);
                
                // Any touch in edit mode stops animation and marks the engine active.
                engine.stopAnimation();
                engine.setActive(true);

                // with a selection, touches on the top and bottom bars are not handled here
                if (engine.getSelectedIndex() >= 0)
                {
                    if (y <= preview.getTopBarHeight()) return false;
                    if (y >= getHeight() - preview.getBottomBarHeight()) return false;
                }
                
                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {
                    case MotionEvent.ACTION_DOWN:
                        // A down that hits an element starts a drag; one that misses leaves
                        // nothing selected.
                        engine.clearSelection();
                        engine.selectAt(x, y);
                        controlsWereVisible = preview.areControlsVisible();
                        preview.setControlsVisible(false);
                        if (engine.getSelectedIndex() >= 0)
                        {
                            draggingElement = true;
                            edgeTurnDirection = 0;
                        }
                        downX = x;
                        downY = y;
                        break;

                    case MotionEvent.ACTION_UP:
                        boolean pageTurned = false;
                        int delta = (x - downX);
                        // A swipe turns a page only when no element is being dragged and
                        // horizontal travel exceeds half the width: with width 480, a delta of
                        // -300 moves forward one page.
                        if (!draggingElement && Math.abs(delta) > getWidth() / 2)
                        {
                            movePage(delta > 0 ? -1 : 1);
                            pageTurned = true;
                        }
                        draggingElement = false;
                        // With an element selected the controls show; after a page turn they
                        // return to their earlier state; otherwise a plain tap toggles them.
                        preview.setControlsVisible(engine.getSelectedIndex() >= 0 ? true : pageTurned ? controlsWereVisible : !controlsWereVisible);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (draggingElement)
                        {
                            int dx = (int) event.getX(0) - lastX;
                            int dy = (int) event.getY(0) - lastY;
                            engine.moveSelected(dx, dy);
                            handler.removeCallbacks(redrawRunnable);
                            // Posts an immediate redraw so the dragged element follows the finger.
                            handler.postDelayed(redrawRunnable, 0);

                            int edge = engine.getSelectedEdge();
                            // A negative edge value turns back and a positive one turns forward,
                            // each once, until the opposite edge is reached or a new drag starts.
                            if (edge < 0)
                            {
                                if (currentPage > 0)
                                {
                                    if (edgeTurnDirection != -1)
                                    {
                                        movePage(-1);
                                        edgeTurnDirection = -1;
                                    }
                                }
                            }
                            else if (edge > 0)
                            {
                                if (currentPage < preview.getPageCount() - 1)
                                {
                                    if (edgeTurnDirection != 1)
                                    {
                                        movePage(1);
                                        edgeTurnDirection = 1;
                                    }
                                }
                            }
                        }
                        break;
                }

                lastX = x;
                lastY = y;
                try
                {
                    Thread.sleep(1000 / 60);
                }
                catch (Exception e)
                {
                }
                return true;
            }
        }
    }

    /**
     * Paints the loading text while a load runs, and the slideshow title while a slideshow runs,
     * once per frame interval.
     */
    public void run()
    {
        while (loading || running)
        {
            AppHelper.drawMessage(preview, paint, getHolder(), (loading ? preview.getString(R.string.loadlwp) : preview.getString(R.string.photo_next_timeout_title)));
            try
            {
                Thread.sleep(1000 / WallpaperEngine.fps);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Records the new surface size, resets panning and schedules the first frame.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        WallpaperEngine.screenWidth = width;
        WallpaperEngine.screenHeight = height;
        WallpaperEngine.offsetX = 0;
        WallpaperEngine.offsetY = 0;
        handler.postDelayed(redrawRunnable, 1000 / WallpaperEngine.fps);
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    /**
     * Stops the redraw loop, closes the engine and ends any slideshow painting in run().
     */
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        handler.removeCallbacks(redrawRunnable);
        engine.close();
        running = false;
    }
}
