/*
 * Calls preload on each shown, enabled wallpaper element in list order, pausing 5 ms after each.
 * The loop re-checks elements and its size at every step, so a cleared list ends it.
 */
package com.lanvarel.window.photoframe;

/**
 * 逐个预加载壁纸中可见且未禁用的元素
 *
*/
final class ItemPreloadRunnable implements Runnable
{
	final WallpaperEngine wallpaper;

	ItemPreloadRunnable(WallpaperEngine wallpaper)
	{
		this.wallpaper = wallpaper;
	}

	@Override
	public final void run()
	{
		// 每个元素单独加载，之间短暂休眠
		for (int index = 0; wallpaper.elements != null
				&& index < wallpaper.elements.size(); index++) {
			final Element item = (Element) wallpaper.elements.get(index);
			if (!item.isHidden() && !item.isDisabled()) {
				item.preload();

				try {
					Thread.sleep(5);
				} 
				catch (final Exception e) {}
			}
		}
	}
}
