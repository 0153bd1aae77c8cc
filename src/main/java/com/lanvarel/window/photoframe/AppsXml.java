/*
 * Downloads an XML app list and rebuilds Settings.appList from it, one entry per app element, each
 * holding an image, a name and a URL. parseXmlData opens the connection and then pulls events. An
 * apps start tag creates a fresh list, an app start tag begins a new entry, child tags fill that
 * entry (the image is fetched through loadBitmap), and an app end tag appends the entry. Parsing
 * stops at the document end or at the closing apps tag. Failures are caught and logged, and the
 * method returns no result.
 */
package com.lanvarel.window.photoframe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class AppsXml
{
    /**
     * Set when the closing apps tag is read and never reset, so each instance parses only one
     * feed.
     */
    private boolean finished = false;
    private XmlPullParserFactory parserFactory;
    private XmlPullParser parser;
    private URL feedUrl;
    private URLConnection connection;
    private InputStreamReader reader;
    private int eventType;
    private String tagName, appsTag, appTag, imageTag, nameTag, urlTag;
    private Settings.AppEntry currentApp;

    /**
     * Fetches the URL and decodes the response body; the result is null when the bytes are not a
     * decodable image or an IOException occurs, and that null becomes the entry's image.
     */
    private static Bitmap loadBitmap(String url)
    {
        Bitmap bitmap = null;
        try
        {
            URL aURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Tag matching is case-insensitive, so APPS or App match as well; the list and the current
     * entry live in fields, so the steps inside the loop depend on tags arriving in apps, app,
     * children order.
     */
    public final void parseXmlData(String urlString)
    {
        try
        {
            // initialize strings for parsing
            appsTag = "apps";
            appTag = "app";
            imageTag = "image";
            nameTag = "name";
            urlTag = "url";
            Log.i("Parsing:", "Connecting to website");
            // parsing the xml
            parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parser = parserFactory.newPullParser();
            feedUrl = new URL(urlString);
            connection = feedUrl.openConnection();
            connection.setUseCaches(false);
            // Only the connect phase is bounded to 30 seconds; reading the body uses the
            // connection's default timeout.
            connection.setConnectTimeout(30000); // 30s
            reader = new InputStreamReader(connection.getInputStream());
            parser.setInput(reader);
            Log.i("Parsing:", "start parsing");
            // The first event is START_DOCUMENT, which matches no case and is simply skipped by
            // the next() call.
            eventType = parser.getEventType();
            // continue until the end of xml
            while (eventType != XmlPullParser.END_DOCUMENT && !finished)
            {
                switch (eventType)
                {
                    // start tag
                    case XmlPullParser.START_TAG:
                        try
                        {
                            tagName = parser.getName();
                            // An apps start tag replaces the shared static list, so entries from
                            // any earlier parse are dropped.
                            if (tagName.equalsIgnoreCase(appsTag))
                                Settings.appList = new ArrayList<Settings.AppEntry>();
                            else if (tagName.equalsIgnoreCase(appTag))
                                currentApp = new Settings.AppEntry();
                            else if (tagName.equalsIgnoreCase(imageTag))
                                currentApp.setImage(loadBitmap(parser.nextText()));
                            else if (tagName.equalsIgnoreCase(nameTag))
                                currentApp.setAppName(parser.nextText());
                            else if (tagName.equalsIgnoreCase(urlTag))
                                currentApp.setAppUrl(parser.nextText());
                        }
                        catch (Exception e)
                        {
                            // On failure the same tag is handled again with fallbacks: apps and
                            // app reset as before, a failed image leaves the entry without a
                            // picture, and name or url read nextText once more.
                            if (tagName.equalsIgnoreCase(appsTag))
                            {
                                Settings.appList = new ArrayList<Settings.AppEntry>();
                                // Leaves the switch at once, so the error log line below is
                                // skipped for the apps tag.
                                break;
                            }
                            else if (tagName.equalsIgnoreCase(appTag))
                                currentApp = new Settings.AppEntry();
                            else if (tagName.equalsIgnoreCase(imageTag))
                                currentApp.setImage(null);
                            else if (tagName.equalsIgnoreCase(nameTag))
                                currentApp.setAppName(parser.nextText());
                            else if (tagName.equalsIgnoreCase(urlTag))
                                currentApp.setAppUrl(parser.nextText());
                            Log.e("Exception in parsing data", e.getMessage());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Keeps the previous tag name if the parser reports none.
                        if (parser.getName() != null) tagName = parser.getName();
                        // apps or app
                        if (tagName.equalsIgnoreCase(appTag))
                        {
                            // Each completed app element adds exactly one entry, even if some
                            // children were missing or failed.
                            Settings.appList.add(currentApp);
                            currentApp = null;
                            Log.i("Parsing:", Settings.appList.size() + "");
                        }
                        else if (tagName.equalsIgnoreCase(appsTag))
                            finished = true;
                        break;
                }
                eventType = parser.next();
            }
            Log.i("Parsing:", "end parsing");
            Log.i("List size:", Settings.appList.size() + "");
        }
        catch (Exception e)
        {
            Log.i("Parsing:", "exception in parsing");
            Log.e("in XMLDataParse", e.getMessage());
        }
        finally
        {
            try
            {
                // Runs even when opening the stream failed; the reader is then null, and the
                // resulting exception is swallowed here.
                reader.close();
            }
            catch (Exception e)
            {
            }
        }
    }
}
