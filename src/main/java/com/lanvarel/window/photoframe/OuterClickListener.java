/*
 * Preference click handler that calls gb on the stored Settings activity and returns true to mark
 * the click handled.
 */
package com.lanvarel.window.photoframe;

import android.preference.Preference;

class OuterClickListener implements Preference.OnPreferenceClickListener
{
    final Settings settings;

    OuterClickListener(final Settings settings) {
        this.settings = settings;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        this.settings.gb();
        return true;
    }
}
