/*
 * Opens the SetPhoto screen from a preference click, passing the Settings activity's photoCount as
 * the photonum extra.
 */
package com.lanvarel.window.photoframe;

import android.content.Intent;
import android.preference.Preference;

final class OpenPhotoSettingsListener implements Preference.OnPreferenceClickListener
{
    final Settings settingsActivity;

    OpenPhotoSettingsListener(final Settings settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        final Intent intent = new Intent(this.settingsActivity, SetPhoto.class);
        // Read at click time, so the extra holds whatever value SettingsLoadTask last stored.
        intent.putExtra("photonum", this.settingsActivity.photoCount);
        this.settingsActivity.startActivity(intent);
        // Returning true marks the click as handled.
        return true;
    }
}
