/*
 * Reloads the LiveService settings on every broadcast it receives, ignoring the intent's contents.
 */
package com.lanvarel.window.photoframe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        LiveService.reloadSettings();
    }
}
