/*
 * Runs the photo slideshow. It indexes the shown, enabled photo elements once. Then, while
 * animating and still the current photoThread, it starts one element's effect and waits the
 * timeout. Next it either moves to another photo or has photoManager reset and load the next
 * batch.
 */
package com.lanvarel.window.photoframe;

import java.util.Vector;

/**
 * 控制照片幻灯片效果
 *
*/
final class SlideshowRunnable implements Runnable
{
	final WallpaperEngine wallpaper;

	SlideshowRunnable(WallpaperEngine wallpaper)
	{
		this.wallpaper = wallpaper;
	}

	@Override
	public final void run()
	{
		// 收集可见且未禁用的照片元素的索引
		Vector<Integer> photoIndex = new Vector<Integer>();

		for (int index = 0; wallpaper.elements != null
				&& index < wallpaper.elements.size(); index++) {
			final Element item = (Element) wallpaper.elements
					.get(index);
			if ("photo".equalsIgnoreCase(item.getType()) && !item.isHidden()
					&& !item.isDisabled()) {
				photoIndex.add(new Integer(index));
			}
		}
		// With no shown photo element there is nothing to change, so the thread ends at once.
		if (photoIndex.isEmpty()) return;

		//下一个自动照片变化时间
		//默认第一个
		long thisPhotoAutoChangeTime = WallpaperEngine.photoNextTimeout * 1000L;
		int photoId = 0;

		while (wallpaper.animating && (wallpaper.photoThread.getId() == Thread.currentThread().getId())) {
			try {
				// Random mode picks any index each round; otherwise photoId walks the list and
				// wraps to 0 at its size.
				if(WallpaperEngine.photoNextRandom == 1) photoId = AppHelper.randomIndex(photoIndex.size());
				
				Integer i = photoIndex.get(photoId);

				PhotoEffect effect = (PhotoEffect) wallpaper.elements.get(i);
				effect.start();

				long start = System.currentTimeMillis();
				
				// The wait is cut into 100 ms sleeps so that clearing animating ends it quickly; a
				// photoNextTimeout of 10 means 10000 ms, about 100 checks.
				while ((System.currentTimeMillis() - start) < thisPhotoAutoChangeTime && wallpaper.animating) {
					Thread.sleep(100);
				}

				//没有待加载或活动中的图像时，重置管理器并加载下一批
				if(wallpaper.photoManager.getPendingCount() <= 0 && wallpaper.photoManager.getActiveCount() == 0) {
					// photoId is not advanced on this path, so the same element starts again after
					// the batch loads.
					wallpaper.photoManager.reset();
					wallpaper.photoManager.loadNext();
					Thread.sleep(1000);
				}else{
					photoId++;
				}

				if(photoId >= photoIndex.size()) {
					photoId = 0;
				}
			}
			catch (Exception e) {
			}
		}
	}
}
