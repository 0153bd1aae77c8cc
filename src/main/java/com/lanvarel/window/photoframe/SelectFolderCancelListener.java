package com.lanvarel.window.photoframe;

import android.content.DialogInterface;

/**
 * 对话框被取消时调用 SelectFolder 的访问方法
*/
final class SelectFolderCancelListener implements DialogInterface.OnCancelListener
{
	final SelectFolder folder;

	SelectFolderCancelListener(SelectFolder folder){
		this.folder = folder;
	}

	@Override
	public final void onCancel(DialogInterface dialog){
		// The cancel behaviour is in the SelectFolder access method.
		SelectFolder.cancelScan(folder);
	}
}
