/*
 * Dialog button handler that simply dismisses its dialog on any click, ignoring which button was
 * pressed.
 */
package com.lanvarel.window.photoframe;

import android.content.DialogInterface;

final class DismissDialogListener2 implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        dialogInterface.dismiss();
    }
}
