/*
 * Background job behind the folder list. When the shared scannedFolders is null, it walks external
 * storage with FileScanner, groups the photos into PhotoFolder entries, and marks those named in
 * WallpaperEngine.photoFolder as selected. Otherwise it only re-marks the cached entries. Either
 * way it then posts FolderScanFinishRunnable to the UI thread, and an exception clears the cache
 * and closes the progress dialog.
 */
package com.lanvarel.window.photoframe;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * 在后台扫描照片文件夹，完成后在 UI 线程上更新列表
 *
*/
final class FolderScanRunnable implements Runnable
{
	final SelectFolder folder;

	FolderScanRunnable(SelectFolder folder){
		this.folder = folder;
	}

	@Override
	public final void run(){
		try {
			// scannedFolders is static on SelectFolder, so once filled it serves later visits,
			// which only refresh its selection marks.
			if(SelectFolder.scannedFolders == null) {
				folder.folderList = new Vector<String>();
				String[] paths = WallpaperEngine.photoFolder.split("\n");

				for (int i = 0; i < paths.length; i++) {
					folder.folderList.add(paths[i]);
				}

				//扫描外部存储中的所有照片，按文件夹统计照片数量、
				//最新修改时间和最新的照片，并标记已选用的文件夹
				SelectFolder.scannedFolders = new ArrayList<PhotoFolder>();
				final String scanDir = Environment.getExternalStorageDirectory().getAbsolutePath();
				final FileScanner scanner = new FileScanner(folder, scanDir, true, -1);
				final int foundFileCount = scanner.getCount();
				String folderPath = "", lastPhotoPath = "";
				long lastChange = 0;
				// These describe the folder being collected; folderPath starts empty, so the first
				// file takes the else branch and starts a count of 1.
				int filesInFolder = 0;

				folder.progressDialog.setMax(foundFileCount);

				// Once the scan is cancelled, the loop stops early.
				for (int i = 0; i < foundFileCount && !folder.cancelled; i++) {
					//更新进度
					folder.progressDialog.setProgress(i);

					//读取下一个文件
					String filePath = scanner.next();

					if (filePath != null) {
						File photoFile = new File(filePath);

						//照片所在的文件夹
						String photoDir = photoFile.getParent();

						//进入了新的文件夹：保存上一个文件夹
						if (folderPath.length() > 0 && !photoDir.equals(folderPath)) {
							//添加新文件夹到实体类
							PhotoFolder photoFolder = new PhotoFolder(folderPath,filesInFolder, lastChange, lastPhotoPath);
							// A folder is saved when the next file's parent differs, so files are
							// grouped only while one folder's files arrive one after another. For
							// example, /a/1, /a/2, /b/3 saves /a with 2 at the third file, then /b
							// with 1 as the last file.
							photoFolder.setSelected(folder.folderList.contains(folderPath));
							SelectFolder.scannedFolders.add(photoFolder);

							lastPhotoPath = photoFile.getAbsolutePath();
							lastChange = photoFile.lastModified();
							filesInFolder = 1;
							folderPath = photoDir;
						} else {
							//同一文件夹中的照片
							filesInFolder++;

							// lastChange == 0 catches the first file of a run; later files replace
							// the newest photo only when strictly newer.
							if (lastChange == 0 || photoFile.lastModified() > lastChange) {
								//更新的照片，记录其修改时间和路径
								lastChange = photoFile.lastModified();
								lastPhotoPath = photoFile.getAbsolutePath();
								folderPath = photoDir;
							} else {
								folderPath = photoDir;
							}
						}
						//最后一个文件：保存当前文件夹
						if (i + 1 == foundFileCount) {
							// The last folder is written only when the loop reaches the final
							// index, so a cancelled loop leaves that folder out.
							PhotoFolder photoFolder = new PhotoFolder(folderPath, filesInFolder, lastChange, lastPhotoPath);
							photoFolder.setSelected(folder.folderList.contains(folderPath));
							SelectFolder.scannedFolders.add(photoFolder);
						}
					}
				}
				scanner.close();
			} else {
				Vector<String> folderList = new Vector<String>();
				String[] paths = null;
				if (WallpaperEngine.photoFolder != null && WallpaperEngine.photoFolder.length() > 0) {
					paths = WallpaperEngine.photoFolder.split("\n");
				}
				if(paths != null) {
					for (int i = 0; i < paths.length; i++) {
						folderList.add(paths[i]);
					}
				}
				for (int i = 0; i < SelectFolder.scannedFolders.size(); i++) {
					PhotoFolder photoFolder = (PhotoFolder)SelectFolder.scannedFolders.get(i);
					photoFolder.setSelected(folderList.contains(photoFolder.getFolderPath()));
				}
			}
			//在 UI 线程上更新适配器
			folder.runOnUiThread(new FolderScanFinishRunnable(this));
		} catch (Exception e) {
			//扫描失败时关闭进度对话框
			// A failed scan drops its partial list, so the next visit scans again.
			SelectFolder.scannedFolders = null;
			folder.progressDialog.dismiss();
		}
	}
}
