/*
 * Passes a picked colour on to the dialog's own listener, then dismisses the dialog, so one pick
 * closes it.
 */
package com.lanvarel.window.photoframe;

final class ColorPickerCallback implements ColorSelectListener
{
	final ColorPickerDialog dialog;

	ColorPickerCallback(ColorPickerDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onColorSelected(int color)
	{
		dialog.listener.onColorSelected(color);
		dialog.dismiss();
	}
}
