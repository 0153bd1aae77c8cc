package com.lanvarel.window.photoframe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.ToggleButton;
import android.widget.Toast;

/**
 * Shows a template on PreviewSurface; in edit mode its bars edit the selected element.
 */
public class Preview extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    private WallpaperEngine engine;
    private Handler handler;
    private String source;
    private boolean editMode;
    private boolean unsaved;

    /**
     * True until the hint dialog was shown by this Preview.
     */
    public boolean canShowDialog = true;

    private View topBar, bottomBar;
    private SeekBar scaleBar, alphaBar, rotationBar, opacityBar;
    private Button filterButton, saveButton, setButton;
    private CheckBox hiddenBox;
    private ToggleButton playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (WallpaperEngine.rootDir == null)
            WallpaperEngine.initPaths(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            source = extras.getString("lwp");
            editMode = extras.get("edit") != null;
        }
        handler = new Handler(Looper.getMainLooper());
        // PreviewSurface takes the engine and the handler when the layout is inflated
        engine = new WallpaperEngine(this);
        setContentView(R.layout.preview);
        topBar = findViewById(R.id.topbar);
        bottomBar = findViewById(R.id.bottombar);
        scaleBar = (SeekBar) findViewById(R.id.scale);
        alphaBar = (SeekBar) findViewById(R.id.alpha);
        rotationBar = (SeekBar) findViewById(R.id.rotation);
        opacityBar = (SeekBar) findViewById(R.id.opacity);
        filterButton = (Button) findViewById(R.id.filter);
        hiddenBox = (CheckBox) findViewById(R.id.hidden);
        playButton = (ToggleButton) findViewById(R.id.play);
        saveButton = (Button) findViewById(R.id.save);
        setButton = (Button) findViewById(R.id.set);
        scaleBar.setOnSeekBarChangeListener(this);
        alphaBar.setOnSeekBarChangeListener(this);
        rotationBar.setOnSeekBarChangeListener(this);
        opacityBar.setOnSeekBarChangeListener(this);
        filterButton.setOnClickListener(this);
        hiddenBox.setOnClickListener(this);
        playButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        setControlsVisible(false);
    }

    public WallpaperEngine getEngine()
    {
        return engine;
    }

    public Handler getHandler()
    {
        return handler;
    }

    public String getSource()
    {
        return source;
    }

    public boolean isEditMode()
    {
        return editMode;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id != 0)
            return super.onCreateDialog(id);
        canShowDialog = false;
        return new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.preview_hint)
                .setPositiveButton(android.R.string.ok, new DismissDialogListener())
                .create();
    }

    public void setControlsVisible(boolean visible)
    {
        topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible)
            refreshControls();
    }

    public boolean areControlsVisible()
    {
        return topBar.getVisibility() == View.VISIBLE;
    }

    // the controls show the selected element; without one only Save and Set work
    private void refreshControls()
    {
        boolean selected = engine.getSelectedIndex() >= 0;
        scaleBar.setProgress(Math.round(engine.getSelectedScale() * 100));
        alphaBar.setProgress(engine.getSelectedAlpha());
        rotationBar.setProgress(engine.getSelectedRotation());
        opacityBar.setProgress(engine.getSelectedOpacity());
        String[] filters = getResources().getStringArray(R.array.preview_filter_names);
        filterButton.setText(getString(R.string.preview_filter, filters[engine.getSelectedFilter() % filters.length]));
        hiddenBox.setChecked(engine.isSelectedDisabled());
        scaleBar.setEnabled(selected);
        alphaBar.setEnabled(selected);
        rotationBar.setEnabled(selected);
        opacityBar.setEnabled(selected);
        filterButton.setEnabled(selected);
        hiddenBox.setEnabled(selected);
        playButton.setEnabled(selected);
    }

    public void onWallpaperLoaded()
    {
        if (!editMode)
        {
            engine.setActive(false);
            engine.startAnimation();
        }
    }

    /**
     * Screens across the layout, at least 1.
     */
    public int getPageCount()
    {
        if (WallpaperEngine.screenWidth <= 0)
            return 1;
        return Math.max(1, (int) Math.ceil((double) WallpaperEngine.scaledWidth / WallpaperEngine.screenWidth));
    }

    public int getTopBarHeight()
    {
        return areControlsVisible() ? topBar.getHeight() : 0;
    }

    public int getBottomBarHeight()
    {
        return bottomBar.getVisibility() == View.VISIBLE ? bottomBar.getHeight() : 0;
    }

    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
    {
        if (!fromUser)
            return;
        if (bar == scaleBar)
            engine.setSelectedScale(Math.max(progress, 10) / 100f);
        else if (bar == alphaBar)
            engine.setSelectedAlpha(progress);
        else if (bar == rotationBar)
            engine.setSelectedRotation(progress);
        else if (bar == opacityBar)
            engine.setSelectedOpacity(progress);
        unsaved = true;
    }

    public void onStartTrackingTouch(SeekBar bar)
    {
    }

    public void onStopTrackingTouch(SeekBar bar)
    {
    }

    public void onClick(View v)
    {
        if (v == filterButton)
        {
            int count = getResources().getStringArray(R.array.preview_filter_names).length;
            engine.setSelectedFilter((engine.getSelectedFilter() + 1) % count);
            unsaved = true;
            refreshControls();
        }
        else if (v == hiddenBox)
        {
            engine.setSelectedDisabled(hiddenBox.isChecked());
            unsaved = true;
        }
        else if (v == playButton)
        {
            engine.playSelected(playButton.isChecked());
            if (playButton.isChecked())
                engine.startAnimation();
            else
                engine.stopAnimation();
            unsaved = true;
        }
        else if (v == saveButton)
        {
            save();
        }
        else if (v == setButton)
        {
            openChooser();
        }
    }

    // writes the layout and lets the running wallpaper reload it
    private void save()
    {
        if (engine.saveTemplate())
        {
            unsaved = false;
            Intent intent = new Intent("com.lanvarel.window.photoframe.Receiver");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            Toast.makeText(this, R.string.preview_saved, Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(this, R.string.preview_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    // Android's live wallpaper chooser, on LiveService where it can
    private void openChooser()
    {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, LiveService.class));
        try
        {
            startActivity(intent);
        }
        catch (Exception e)
        {
            Toast.makeText(this, R.string.preview_no_chooser, Toast.LENGTH_SHORT).show();
        }
    }

    // a drag of the selected element is an edit too
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (editMode && event.getActionMasked() == MotionEvent.ACTION_MOVE && engine.getSelectedIndex() >= 0)
            unsaved = true;
        return super.dispatchTouchEvent(event);
    }

    // true when leaving waits for the user's answer
    private boolean askBeforeExit()
    {
        if (!unsaved)
            return false;
        new ExitDialogs().create(this).show();
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed()
    {
        if (!askBeforeExit())
            super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        engine.close();
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacksAndMessages(null);
        engine.close();
        super.onDestroy();
    }
}
