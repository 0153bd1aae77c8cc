/*
 * Updates every shown, enabled element about WallpaperEngine.step times a second while animating.
 * It exits once another thread becomes animThread, so replacing animThread retires the old loop.
 */
package com.lanvarel.window.photoframe;

/**
 * 渲染循环，定时更新所有元素
 *
*/
final class RenderLoopRunnable implements Runnable
{
	final WallpaperEngine wallpaper;

	RenderLoopRunnable(WallpaperEngine wallpaper)
	{
		this.wallpaper = wallpaper;
	}

	@Override
	public final void run()
	{
		while (wallpaper.animating && (wallpaper.animThread.getId() == Thread.currentThread().getId())) {
			long start = System.currentTimeMillis();
			
			try {
				//更新所有可见且未禁用的元素
				int i = 0;
				while (wallpaper.elements != null && i < wallpaper.elements.size()) {
					final Element element = (Element) wallpaper.elements.get(i);
					if (!element.isHidden() && !element.isDisabled()) {
						element.update();
					}
					i++;
				}
			}
			catch (final Exception e) {
			}

			//按每秒 step 帧计算剩余的睡眠时间
			long end = System.currentTimeMillis();
			// With step 25 the frame budget is 1000 / 25 = 40 ms; an update taking 15 ms leaves 25
			// ms of sleep, and an overrun gives 0.
			long sleepTime = 1000/WallpaperEngine.step - (end - start);

			if (sleepTime < 0) sleepTime = 0;
			try {
				Thread.sleep(sleepTime);
			}
			catch (final Exception e) {}
		}
	}
}
