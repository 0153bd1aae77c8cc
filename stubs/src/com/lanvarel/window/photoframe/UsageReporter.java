/*
 * Stand-in for the analytics service, which is not rebuilt here. It keeps the events it is given
 * and logs them, under the tag "UsageReporter", when they are dispatched.
 */
package com.lanvarel.window.photoframe;

import android.util.Log;

import java.util.Vector;

public final class UsageReporter
{
    private static final Vector pending = new Vector();

    public static synchronized void trackEvent(String category, String action, String label, int value)
    {
        pending.add(category + "/" + action + "/" + label + "/" + value);
    }

    public static synchronized void dispatch()
    {
        for(int i = 0; i < pending.size(); i++)
            Log.i("UsageReporter", (String)pending.get(i));
        pending.clear();
    }
}
