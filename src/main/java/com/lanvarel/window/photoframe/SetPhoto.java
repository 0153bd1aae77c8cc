/*
 * Presents photo settings backed by the lwp_settings preferences file and copies each changed
 * preference into the matching WallpaperEngine static field. onCreate loads the preference layout,
 * registers the activity as the change listener, attaches click handlers for the photo source and
 * frame color entries, hides the random and border options when fewer than two photos were passed
 * in, and limits the timeout field to two digits. Frame color, border and frame changes also send
 * the Receiver broadcast; the other settings only update the static fields.
 */
package com.lanvarel.window.photoframe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

public class SetPhoto extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ColorSelectListener
{
    private static final String ownImagePath = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ownimg.jpg";
    /**
     * Taken from the "photonum" extra; stays 0 when no extras are passed.
     */
    private int photoNumber;
    @SuppressWarnings("unused")
	private int previewCount = 0;
    @SuppressWarnings("unused")
	private int colorIndex = 0;
    @SuppressWarnings("unused")
	private boolean clickedFlag = false;

    @Override
    public final void onColorSelected(int color)
    {
        WallpaperEngine.photoFrameColor = color;
        SharedPreferences.Editor editor = findPreference("photo_frame_color").getEditor();
        editor.putString("photo_frame_color", String.valueOf(WallpaperEngine.photoFrameColor));
        editor.commit();
        Intent intent = new Intent();
		intent.setAction("com.lanvarel.window.photoframe.Receiver");
        sendBroadcast(intent);
    }

    @SuppressWarnings({"deprecation", "unused"})
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            photoNumber = extras.getInt("photonum");
        }
        setTitle(getString(R.string.settings_photo_title));
        // Must come before addPreferencesFromResource so the preferences read and write the
        // lwp_settings file.
        getPreferenceManager().setSharedPreferencesName("lwp_settings");
        addPreferencesFromResource(R.xml.settingsphoto);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        findPreference("photo_source_settings").setOnPreferenceClickListener(new PhotoSourceClickListener(this));
        findPreference("photo_frame_color").setOnPreferenceClickListener(new FrameColorClickListener(this));
        // With photonum 0 or 1 the random and border options are removed from the screen.
        if (photoNumber < 2)
        {
            PreferenceScreen screen = (PreferenceScreen) findPreference("lwp_settingsphoto");
            screen.removePreference(findPreference("photo_next_random"));
            screen.removePreference(findPreference("photo_border"));
        }
        EditText editText = ((EditTextPreference) findPreference("photo_next_timeout")).getEditText();
        // Numbers only, at most two digits, so timeouts range up to 99; the value is still stored
        // as a string and parsed in the listener.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
    }

    /**
     * Each branch passes the current engine value as the fallback; a failed read or parse, such as
     * an empty timeout string, is swallowed and leaves the old value in place.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        if ("photo_transition".equals(key))
            try
            {
                WallpaperEngine.photoTransition = prefs.getString("photo_transition", String.valueOf(WallpaperEngine.photoTransition));
            }
            catch (Exception e)
            {
            }
        else if ("photo_transition_step".equals(key))
            try
            {
                WallpaperEngine.photoTransitionStep = Integer.parseInt(prefs.getString("photo_transition_step", String.valueOf(WallpaperEngine.photoTransitionStep)));
            }
            catch (Exception e)
            {
            }
        else if ("photo_next_timeout".equals(key))
            try
            {
                WallpaperEngine.photoNextTimeout = Integer.parseInt(prefs.getString("photo_next_timeout", String.valueOf(WallpaperEngine.photoNextTimeout)));
            }
            catch (Exception e)
            {
            }
        else if ("photo_effect".equals(key))
            try
            {
                WallpaperEngine.photoEffect = prefs.getString("photo_effect", String.valueOf(WallpaperEngine.photoEffect));
            }
            catch (Exception e)
            {
            }
        else if ("photo_next_random_order".equals(key))
            try
            {
                // Boolean preferences are kept in the engine as 1 for true and 0 for false.
                WallpaperEngine.photoNextRandomOrder = prefs.getBoolean("photo_next_random_order", false) ? 1 : 0;
            }
            catch (Exception e)
            {
            }
        else if ("photo_next_random".equals(key))
            try
            {
                WallpaperEngine.photoNextRandom = prefs.getBoolean("photo_next_random", false) ? 1 : 0;
            }
            catch (Exception e)
            {
            }
        else if ("photo_touch_erase".equals(key))
            try
            {
                WallpaperEngine.photoTouchErase = prefs.getBoolean("photo_touch_erase", false) ? 1 : 0;
            }
            catch (Exception e)
            {
            }
        else if ("photo_border".equals(key))
        {
            // The border is read as an int, then the broadcast asks the service to reload.
            WallpaperEngine.photoBorder = prefs.getInt("photo_border", WallpaperEngine.photoBorder);
            Intent intent = new Intent();
			intent.setAction("com.lanvarel.window.photoframe.Receiver");
            sendBroadcast(intent);
        }
        else if (key.equalsIgnoreCase("photo_frame"))
        {
            try
            {
                // Unlike the other keys, this match ignores case.
                WallpaperEngine.photoFrame = prefs.getBoolean(key, false) ? 1 : 0;
            }
            catch (Exception e)
            {
            }
            Intent intent = new Intent();
			intent.setAction("com.lanvarel.window.photoframe.Receiver");
            sendBroadcast(intent);
        }
    }
}
