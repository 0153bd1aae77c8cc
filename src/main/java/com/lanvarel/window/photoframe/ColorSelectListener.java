package com.lanvarel.window.photoframe;

/**
 * 颜色选择回调
 *
*/
public interface ColorSelectListener {

	/**
	 * 当用户点击对话框中的颜色时，该方法被调用。
	 *
	 * @param color 选择的颜色
	*/
	public void onColorSelected(int color);
}
