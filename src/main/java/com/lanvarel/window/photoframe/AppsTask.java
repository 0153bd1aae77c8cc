/*
 * Runs the app catalog download and parse on a background thread; the parse fills shared Settings
 * state, and the task yields true unless that call throws.
 */
package com.lanvarel.window.photoframe;

import android.os.AsyncTask;

final class AppsTask extends AsyncTask<String, Void, Boolean>
{
    final LiveService service;

    AppsTask(LiveService service)
    {
        super();
        this.service = service;
    }

    protected final Boolean doInBackground(String... url)
    {
        try
        {
            new AppsXml().parseXmlData("http://www.appcatalog.example/apps/list.xml");
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }
}
