/*
 * Runs on the UI thread after a folder scan. It closes the progress dialog. If the scan was
 * cancelled, it then finishes the activity; otherwise it copies every scanned folder into the
 * activity's adapter.
 */
package com.lanvarel.window.photoframe;

final class FolderScanFinishRunnable implements Runnable
{
	final FolderScanRunnable scanTask;

	FolderScanFinishRunnable(FolderScanRunnable task) {
		this.scanTask = task;
	}

	@Override
	public final void run(){
		//关闭进度对话框
		scanTask.folder.progressDialog.dismiss();

		// A cancelled scan closes the activity instead of showing results.
		if (scanTask.folder.cancelled) {
			scanTask.folder.finish();
		}else if(SelectFolder.scannedFolders != null && SelectFolder.scannedFolders.size() > 0){
			scanTask.folder.folderAdapter.notifyDataSetChanged();
			//添加照片文件夹到适配器
			for (int i = 0; i < SelectFolder.scannedFolders.size(); i++) {
				PhotoFolder photoFolder = (PhotoFolder)SelectFolder.scannedFolders.get(i);
				scanTask.folder.folderAdapter.add(photoFolder);
			}
			// A final notify refreshes the list once all folders are added.
			scanTask.folder.folderAdapter.notifyDataSetChanged();
		}
	}
}
