/*
 * Dialog button handler that dismisses its dialog whatever button index was pressed, and does
 * nothing else.
 */
package com.lanvarel.window.photoframe;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
