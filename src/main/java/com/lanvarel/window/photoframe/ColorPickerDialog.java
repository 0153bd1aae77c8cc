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
	private int selectedColor;
	private int initialColor;

	/**
	 * currentColor seeds the picker's hue and swatch. The black selectedColor is passed on as the
	 * default-colour button.
	 */
	public ColorPickerDialog(Context context, ColorSelectListener listener, String title, int currentColor)
	{
		super(context);
		this.listener = listener;
		this.title = title;
		this.initialColor = currentColor;
		this.selectedColor = Color.BLACK;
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
		ColorPickerCallback c = new ColorPickerCallback(this);
		setContentView(new ColorPickerView(getContext(), c, initialColor, selectedColor));
		// The title comes from a resource string, so the title argument is stored but not shown.
		setTitle(R.string.settings_bg_color_dialog);
	}
}
