/*
 * Preference click handler that passes the Settings activity to the static
 * Settings.handleActionClick. It returns true so the preference framework treats the click as
 * handled.
 */
package com.lanvarel.window.photoframe;

import android.preference.Preference;

final class SettingsActionListener implements Preference.OnPreferenceClickListener
{
    final Settings settingsActivity;

    SettingsActionListener(final Settings settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        Settings.handleActionClick(this.settingsActivity);
        return true;
    }
}
