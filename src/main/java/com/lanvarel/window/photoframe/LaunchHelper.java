/*
 * Helpers that launch an action encoded as a one-letter prefix plus payload. They also forward
 * usage records to Start only when a value differs from the one saved in WallpaperEngine.bidFile.
 * Before forwarding, two semicolon-separated strings are split into their first and second fields.
 */
package com.lanvarel.window.photoframe;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class LaunchHelper
{
    /**
     * The value last read from or written to bidFile; recordUsage compares incoming values against
     * it.
     */
    private int lastRecordedValue;

    private static String stripAfterSemicolon(final String s) {
        // Null or empty input gives null. Otherwise the result is the text before the first
        // semicolon, so "abc;def" gives "abc"; a string with no semicolon, or one starting with
        // it, is returned whole.
        if (s == null || s.length() == 0) {
            return null;
        }
        final int index = s.indexOf(";");
        if (index > 0) {
            return s.substring(0, index);
        }
        return s;
    }

    // The first character selects the kind of action: 'i' for an intent action, 'w' for a web address
    public static void launchAction(final Context context, final String action) {
        // action must be non-empty, since substring(1) throws on an empty string. For example,
        // "iandroid.settings.SETTINGS" starts an intent with action android.settings.SETTINGS. Any
        // other first letter does nothing, and launch failures are swallowed.
        final String payload = action.substring(1);
        switch (action.charAt(0)) {
            case 'i': {
                try {
                    context.startActivity(new Intent(payload).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                catch (Exception ex) {}
                break;
            }
            case 'w': {
                try {
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(payload)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                catch (Exception ex2) {}
                break;
            }
        }
    }

    private static String secondField(final String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        // split drops trailing empty strings. So "abc;def;ghi" gives "def", both "abc" and "abc;"
        // give null, and ";x" gives "x".
        final String[] split = s.split(";");
        if (split.length >= 2) {
            return split[1];
        }
        return null;
    }

    public final void recordUsage(final String category, final String action, final String label, final int value, final int force) {
        try {
            // A missing or non-numeric file leaves the field at its previous value.
            this.lastRecordedValue = Integer.parseInt(AppHelper.readFile(WallpaperEngine.bidFile));
        }
        catch (Exception ex) {}
        // Forwards only when force is 1 or the value changed. With the file holding 7, a
        // call with 7 and force 0 is skipped, while a call with 8 is forwarded.
        if (force == 1 || value != this.lastRecordedValue) {
            final String actionDetail = secondField(action);
            final String labelDetail = secondField(label);
            final String actionName = stripAfterSemicolon(action);
            final String labelName = stripAfterSemicolon(label);
            Start.getInstance().recordUsage(category, actionName, actionDetail, labelName, labelDetail);
        }
        // The passed value is saved either way, so repeated calls with it are skipped afterwards
        // unless forced.
        this.lastRecordedValue = value;
        AppHelper.writeFile(WallpaperEngine.bidFile, String.valueOf(this.lastRecordedValue));
    }
}
