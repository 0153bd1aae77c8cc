/*
 * Hands a dialog cancel to SelectFolder.cancelScan, along with the activity this listener was
 * built with.
 */
package com.lanvarel.window.photoframe;

import android.content.DialogInterface;

/**
 * 对话框被取消时调用 SelectFolder.cancelScan
*/
final class SelectFolderCancelListener implements DialogInterface.OnCancelListener
{
	final SelectFolder folder;

	SelectFolderCancelListener(SelectFolder folder){
		this.folder = folder;
	}

	@Override
	public final void onCancel(DialogInterface dialog){
		// The cancel behaviour is in SelectFolder.cancelScan.
		SelectFolder.cancelScan(folder);
	}
}
