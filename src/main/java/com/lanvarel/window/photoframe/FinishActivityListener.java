/*
 * Dialog button handler that finishes the activity it was built with on any click, whatever the
 * button index. It does not dismiss the dialog itself.
 */
package com.lanvarel.window.photoframe;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishActivityListener implements DialogInterface.OnClickListener
{
    private final Activity activity;
    final ExitDialogs exitDialogs;

    FinishActivityListener(final ExitDialogs exitDialogs, final Activity activity) {
        this.exitDialogs = exitDialogs;
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        this.activity.finish();
    }
}
