/*
 * Preference click handler that starts the Start activity from the Settings screen. It returns
 * true so the framework treats the click as handled.
 */
package com.lanvarel.window.photoframe;

import android.content.Intent;
import android.preference.Preference;

final class OpenStartListener implements Preference.OnPreferenceClickListener
{
    final Settings settingsActivity;

    OpenStartListener(final Settings settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        this.settingsActivity.startActivity(new Intent(this.settingsActivity, Start.class));
        return true;
    }
}
