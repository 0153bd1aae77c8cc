/*
 * Click listener that passes the activity it was built with to SelectFolder.saveSelection, so the
 * static method works on that instance.
 */
package com.lanvarel.window.photoframe;

import android.view.View;

/**
 * 按钮点击时调用 SelectFolder.saveSelection
 *
*/
final class SelectFolderConfirmListener implements View.OnClickListener
{
	final SelectFolder folder;

	SelectFolderConfirmListener(SelectFolder folder){
		this.folder = folder;
	}

	@Override
	public final void onClick(View v){
		// The actual confirm action is SelectFolder.saveSelection.
		SelectFolder.saveSelection(folder);
	}
}
