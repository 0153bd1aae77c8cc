/*
 * Runnable that draws one frame of the given PreviewSurface by calling PreviewSurface.drawFrame
 * with it.
 */
package com.lanvarel.window.photoframe;

/*
 * 转发到 PreviewSurface 的访问方法
 *
*/
final class SurfaceUpdateRunnable implements Runnable
{
	final PreviewSurface surface;

	SurfaceUpdateRunnable(PreviewSurface surface) {
		this.surface = surface;
	}

	@Override
	public final void run() {
		PreviewSurface.drawFrame(surface);
	}
}
