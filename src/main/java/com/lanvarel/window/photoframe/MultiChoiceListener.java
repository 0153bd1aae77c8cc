/*
 * Stores each tick or untick from a multi-choice dialog into the preference's checkedStates, at
 * the clicked item's position, so the array follows the dialog's ticks.
 */
package com.lanvarel.window.photoframe;

import android.content.DialogInterface;

/**
 * 多选列表中的项被点击时，记录该项的选中状态
 *
*/
final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener
{
	final ListPreferenceMultiSelect preference;

	MultiChoiceListener(ListPreferenceMultiSelect preference) {
		this.preference = preference;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
		preference.checkedStates[which] = isChecked;
	}
}
