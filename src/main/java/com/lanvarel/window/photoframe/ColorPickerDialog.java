package com.lanvarel.window.photoframe;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

/**
 * 颜色选择对话框
 *
*/
public final class ColorPickerDialog extends Dialog
{
	ColorSelectListener listener;

	String title;
	private int defaultColor;
	private int initialColor;

	/**
	 * currentColor seeds the picker's hue and swatch. The black defaultColor is passed on as the
	 * default-colour button.
	 */
	public ColorPickerDialog(Context context, ColorSelectListener listener, String title, int currentColor)
	{
		super(context);
		this.listener = listener;
		this.title = title;
		this.initialColor = currentColor;
		this.defaultColor = Color.BLACK;
	}

	/**
	 * 创建
	 * @param savedInstanceState 保存的对话框状态
	*/
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Wraps this dialog so that picking a colour notifies the listener and then dismisses the
		// dialog.
		ColorPickerCallback callback = new ColorPickerCallback(this);
		setContentView(new ColorPickerView(getContext(), callback, initialColor, defaultColor));
		// The title comes from a resource string, so the title argument is stored but not shown.
		setTitle(R.string.settings_bg_color_dialog);
	}
}
