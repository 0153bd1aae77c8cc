/*
 * Preference click handler on the SetPhoto screen that opens SelectFolder with no extras.
 * Returning true tells the preference framework the click was consumed.
 */
package com.lanvarel.window.photoframe;

import android.content.Intent;
import android.preference.Preference;

final class PhotoSourceClickListener implements Preference.OnPreferenceClickListener
{
    final SetPhoto photoActivity;

    PhotoSourceClickListener(final SetPhoto photoActivity) {
        this.photoActivity = photoActivity;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        final Intent intent = new Intent(this.photoActivity, SelectFolder.class);
        this.photoActivity.startActivity(intent);
        return true;
    }
}
