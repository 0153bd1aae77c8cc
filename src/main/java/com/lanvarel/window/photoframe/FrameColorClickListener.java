/*
 * Opens a ColorPickerDialog for the photo_frame_color key, seeded with the current
 * WallpaperEngine.photoFrameColor. SetPhoto is passed as both the first and second arguments.
 */
package com.lanvarel.window.photoframe;

import android.preference.Preference;

final class FrameColorClickListener implements Preference.OnPreferenceClickListener
{
    final SetPhoto photoActivity;

    FrameColorClickListener(final SetPhoto photoActivity) {
        this.photoActivity = photoActivity;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        new ColorPickerDialog(this.photoActivity, this.photoActivity, "photo_frame_color", WallpaperEngine.photoFrameColor).show();
        return true;
    }
}
