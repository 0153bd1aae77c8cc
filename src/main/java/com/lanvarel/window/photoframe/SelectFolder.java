/*
 * Lets the user tick photo folders found by a background scan and saves the ticked paths as the
 * wallpaper's photo folder setting. onCreate sets up the buttons and list adapter and starts a
 * scan thread behind a cancellable progress dialog, and cancelScan sets a flag. Tapping a row
 * toggles that folder's selection. saveSelection joins ticked paths with newlines, stores them in
 * the lwp_settings preferences and WallpaperEngine.photoFolder, broadcasts a reload and finishes.
 */
package com.lanvarel.window.photoframe;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Vector;

public class SelectFolder extends ListActivity
{
    Vector folderList;
    PhotoFolderAdapter folderAdapter;
    /**
     * Replaced by the joined selection when saveSelection succeeds.
     */
    String selectedPath = "/mnt/sdcard/DCIM/Camera";
    static ArrayList scannedFolders;
    ProgressDialog progressDialog = null;
    boolean cancelled = false;

    // joins the selected folders with newlines, stores them and notifies the wallpaper
    static void saveSelection(SelectFolder folder)
    {
        // Ticking folders A and C out of three gives "A\nC"; an empty list or no ticks shows a
        // warning and leaves the activity open.
        int count = folder.folderAdapter.getCount();
        String paths = "";
        int selectedCount = 0;
        for (int i = 0; i < count; i++)
        {
            if (((PhotoFolder) folder.folderAdapter.getItem(i)).isSelected())
            {
                if (paths.length() > 0)
                {
                    paths = paths + "\n";
                    folder.selectedPath = paths;
                }
                paths = paths + ((PhotoFolder) folder.folderAdapter.getItem(i)).getFolderPath();
                folder.selectedPath = paths;
                selectedCount++;
            }
        }
        if (count == 0)
        {
            AppHelper.showAlert(folder, folder.getString(R.string.warning), R.drawable.warning,
                    folder.getString(R.string.photo_empty_warn));
        }
        else if (selectedCount == 0)
        {
            AppHelper.showAlert(folder, folder.getString(R.string.warning), R.drawable.warning,
                    folder.getString(R.string.photo_noselect_warn));
        }
        else
        {
            Intent intent = new Intent();
            // The caller receives the same joined paths under the "current" extra.
            intent.putExtra("current", paths);
            folder.setResult(RESULT_OK, intent);
            String photoFolder = WallpaperEngine.photoFolder = folder.selectedPath;
            // commit writes synchronously, so the preference is stored before the broadcast goes
            // out.
            folder.getSharedPreferences("lwp_settings", MODE_PRIVATE).edit().putString("photo_folder", photoFolder).commit();
            Intent broadcast = new Intent();
            broadcast.setAction("com.lanvarel.window.photoframe.Receiver");
            folder.sendBroadcast(broadcast);
            folder.finish();
        }
    }

    final void startScan()
    {
        // Reset on every scan so that a rescan after a cancel runs normally.
        cancelled = false;
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.scanphoto));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new SelectFolderCancelListener(this));
        progressDialog.show();
        Thread thread = new Thread(new FolderScanRunnable(this));
        thread.start();
    }

    static void cancelScan(SelectFolder folder)
    {
        folder.cancelled = true;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectfolder);
        ((Button) findViewById(R.id.done)).setOnClickListener(new SelectFolderConfirmListener(this));
        ((Button) findViewById(R.id.rescan)).setOnClickListener(new SelectFolderResetListener(this));
        folderAdapter = new PhotoFolderAdapter(this);
        setListAdapter(folderAdapter);
        startScan();
    }

    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Toggles the tapped folder, then notifies the adapter so the list redraws its check
        // state.
        boolean selected = !((PhotoFolder) folderAdapter.getItem(position)).isSelected();
        ((PhotoFolder) folderAdapter.getItem(position)).setSelected(selected);
        folderAdapter.notifyDataSetChanged();
    }
}
