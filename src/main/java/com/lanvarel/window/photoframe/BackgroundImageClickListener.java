/*
 * Preference click handler that calls pickBackgroundImage on the stored Settings activity and
 * returns true to mark the click handled.
 */
package com.lanvarel.window.photoframe;

import android.preference.Preference;

class BackgroundImageClickListener implements Preference.OnPreferenceClickListener
{
    final Settings settings;

    BackgroundImageClickListener(final Settings settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        this.settings.pickBackgroundImage();
        return true;
    }
}
