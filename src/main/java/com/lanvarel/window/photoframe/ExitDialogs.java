package com.lanvarel.window.photoframe;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Asks before an activity with unsaved edits is left.
 */
final class ExitDialogs
{
    // "discard unsaved changes?": yes finishes the activity, no just closes the dialog
    AlertDialog create(Activity activity)
    {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.warning)
                .setMessage(R.string.exit_unsaved_message)
                .setPositiveButton(R.string.exit_discard, new FinishActivityListener(this, activity))
                .setNegativeButton(android.R.string.cancel, new DismissDialogListener())
                .create();
    }
}
