/*
 * Forces a full rescan; scannedFolders is nulled before startScan because FolderScanRunnable walks
 * storage only when that cache is null.
 */
package com.lanvarel.window.photoframe;

import android.view.View;

/**
 * 清空已扫描的文件夹并重新扫描
*/
final class SelectFolderResetListener implements View.OnClickListener
{
	final SelectFolder folder;

	SelectFolderResetListener(SelectFolder folder){
		this.folder = folder;
	}

	@Override
	public final void onClick(View v){
		SelectFolder.scannedFolders = null;
		folder.folderAdapter.clear();
		folder.startScan();
	}
}
