/*
 * Holds one scanned folder's path, photo count, newest modification time and newest photo path,
 * plus a 128 × 128 thumbnail of that photo and a selection flag. setSelected is the only way to
 * change anything after construction.
 */
package com.lanvarel.window.photoframe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 照片文件夹数据模型
 *
*/
public final class PhotoFolder
{
	// 这个文件夹的路径
	private String folderPath;

	//这个文件夹中的照片数量
	private int photoCount;

	//最后一次修改日期
	private long lastModified;

	//从该文件夹最新修改的照片
	private String photoPath;

	//缩略图
	private Bitmap thumbnail;

	//该文件夹是否被选用
	private boolean selected;

	public PhotoFolder(String folderPath, int photoCount, long lastModified,String photoPath)
	{
		this.folderPath = folderPath;
		this.photoCount = photoCount;
		this.lastModified = lastModified;
		this.photoPath = photoPath;

		//创建缩略图
		try {
			// Any failure, including running out of memory, is swallowed; if it happens before
			// createBitmap, thumbnail stays null and PhotoFolderAdapter shows no image.
			Bitmap bitmap = AppHelper.loadBitmap(this.photoPath, 256, 256,false);
			int[] crop = AppHelper.getFitRects(1,bitmap.getWidth(), bitmap.getHeight(),128,128);
			
			this.thumbnail = Bitmap.createBitmap(128, 128, Bitmap.Config.RGB_565);
		    Canvas thumbnailCanvas = new Canvas(this.thumbnail);
			
			Paint pt = new Paint();
			pt.setDither(true);
			pt.setAntiAlias(true);
			pt.setFilterBitmap(true);
			pt.setStyle(Paint.Style.STROKE);
			pt.setStrokeWidth(10);
			pt.setColor(Color.WHITE);
			
			// crop holds the source rectangle in entries 0..3 and the target in 4..7, each as
			// left, top, right, bottom.
			thumbnailCanvas.drawBitmap(bitmap, new Rect(crop[0],crop[1],crop[2],crop[3]), new Rect(crop[4],crop[5],crop[6],crop[7]), pt);
			// Drawn after the photo with the 10-pixel white stroke, this frames the thumbnail;
			// strokes are centred on the edge, so about 5 pixels fall inside.
			thumbnailCanvas.drawRect(0, 0, 128, 128, pt);
			
			bitmap.recycle();
		}
		catch (OutOfMemoryError me) {}
		catch (final Exception e) {}
	}

	/**
	 * 设置该文件夹是否被选用
	 *
	 * @param selected 是否选用该文件夹
	*/
	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

	public final boolean isSelected() {
		return selected;
	}

	public final String getFolderPath() {
		return folderPath;
	}

	public final int getPhotoCount() {
		return photoCount;
	}

	public final long getLastModified() {
		return lastModified;
	}

	public final Bitmap getThumbnail() {
		return thumbnail;
	}
}
