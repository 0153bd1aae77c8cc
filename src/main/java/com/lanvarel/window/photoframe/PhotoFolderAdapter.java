/*
 * Array adapter that shows PhotoFolder items as rowphotofolder rows, with a thumbnail, the folder
 * name with its photo count, the last-modified date and the full path. Selected folders are
 * highlighted. getView reuses a recycled row when one is given, so each field it fills must be set
 * on every branch.
 */
package com.lanvarel.window.photoframe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Date;

/**
 * 文件夹显示适配器
 *
*/
public final class PhotoFolderAdapter extends ArrayAdapter
{
	/**
	 * The inflater is static, so each new adapter replaces it with one from its own context, and
	 * getView uses the latest.
	 */
	private static LayoutInflater inflater = null;

	public PhotoFolderAdapter(Context context)
	{
		super(context, R.layout.rowphotofolder);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public final View getView(int pos, View convertView, ViewGroup parent)
	{
		View vi = convertView;
		if (vi == null) {
			vi = inflater.inflate(R.layout.rowphotofolder, null);
		}

		//获取文件夹信息
		final PhotoFolder folder = (PhotoFolder) getItem(pos);

		//图像预览
		final ImageView lastPhoto = (ImageView) vi.findViewById(R.id.lastphoto);

		//信息
		final TextView pathAndTotal = (TextView) vi.findViewById(R.id.pathandtotal);

		//最后修改日期
		final TextView lastModified = (TextView) vi.findViewById(R.id.lastmodified);

		//完整路径
		final TextView fullPath = (TextView) vi.findViewById(R.id.fullpath);

		Bitmap thumbnail = folder.getThumbnail();
		// The thumbnail is null when decoding failed, and a recycled row then drops its old image.
		if (thumbnail != null) {
			lastPhoto.setImageBitmap(thumbnail);
		} else {
			lastPhoto.setImageDrawable(null);
		}
		// The title is the last path segment plus the count; for example, /sdcard/DCIM/Camera with
		// 12 photos shows Camera (12).
		pathAndTotal.setText(new File(folder.getFolderPath()).getName() + " (" + folder.getPhotoCount() + ")");
		lastModified.setText(AppHelper.formatDate("yyyy-MM-dd HH:mm",new Date(folder.getLastModified())));
		fullPath.setText(folder.getFolderPath());

		/*
		 *如果文件夹被选中,高亮显示它的名称
		 */
		if (folder.isSelected()) {
			// Both colour and typeface are set in each branch, so a recycled row does not keep
			// another folder's highlight.
			pathAndTotal.setTextColor(0xffdddd00);
			pathAndTotal.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
		} else {
			pathAndTotal.setTextColor(0xffffffff);
			pathAndTotal.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		}

		return vi;
	}
}
