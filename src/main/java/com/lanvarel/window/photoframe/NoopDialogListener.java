/*
 * Dialog button handler whose onClick ignores the click entirely.
 */
package com.lanvarel.window.photoframe;

import android.content.DialogInterface;

final class NoopDialogListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
    }
}
