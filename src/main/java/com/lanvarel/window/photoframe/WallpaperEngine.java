/*
 * Runs a wallpaper built from a zipped template. initPaths fixes the storage directories,
 * loadPreferences copies user settings into static fields, and load or reloadSaved extracts the
 * template, parses its XML config into an ordered list of Element objects and starts the render
 * and slideshow threads. The element list is shared by drawing, touch handling and an edit mode.
 * In edit mode one element is selected by index, and the setSelected methods change its position,
 * scale, alpha and other properties. saveTemplate writes those per-element values to a file under
 * modDir keyed sl.<index>.<field>, and restoreElements reads them back after each load. Loads are
 * serialized by the busy flag and synchronized methods, and close releases the caches and
 * elements.
 */
package com.lanvarel.window.photoframe;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Instance state belongs to the loaded template, while paths, screen geometry and preference
 * values live in static fields shared by every instance.
 */
public final class WallpaperEngine
{
    private Context context;
    /**
     * Index into elements of the element being edited; -1 means nothing is selected, and every
     * selected-element getter and setter checks that it is non-negative before using it.
     */
    private int selectedIndex = -1;
    /**
     * Set from the last parsed actor element's hasActions(); each load resets it to false before
     * parsing.
     */
    private boolean hasActor = false;
    private boolean loaded = false;
    /**
     * Gates the edit features: selection, edit frames in drawElements and the setSelected methods
     * only act while it is true. The constructor overrides this initializer to false.
     */
    private boolean active = true;
    private boolean interactive = true;
    /**
     * Volatile because load and reloadSaved read it without holding the lock so they can return
     * ERR_BUSY at once; the synchronized loaders set it and clear it in finally.
     */
    private volatile boolean busy;
    private BitmapCache bitmapCache;
    private AudioCache audioCache;
    private FontCache fontCache;
    /**
     * Elements in the order their tags appear in the config XML. Index 0 is what drawBackground
     * and the background options treat as the background, and each index matches the sl.<index>
     * keys in the saved mod file.
     */
    Vector elements;
    private String templateName;
    /**
     * Elapsed-realtime milliseconds of the last template change or markUsed call;
     * getSecondsSinceUse measures from it.
     */
    private long lastUsedTime;
    /**
     * Number of photo elements parsed in the last load; startAnimation starts the slideshow thread
     * only when it is above zero.
     */
    private int photoCount;
    /**
     * Created on each successful extraction, then released and set to null when the template has
     * no photo element.
     */
    FileScanner photoManager;
    boolean animating;
    /**
     * startAnimation replaces this thread and photoThread with new ones once they have finished,
     * since a Java Thread cannot be started twice.
     */
    Thread animThread = null;
    private Runnable animTask = new RenderLoopRunnable(this);
    Thread photoThread = null;
    private Runnable photoTask = new SlideshowRunnable(this);
    private Paint paint = new Paint();
    /**
     * Wall-clock milliseconds of the last accepted shake; onShake ignores shakes within 3000 ms of
     * it.
     */
    private long lastShakeTime;
    Runnable shakeTask = new ItemPreloadRunnable(this);
    /**
     * Storage paths are filled by initPaths and shared by all instances; a load fails with
     * ERR_BASE until the tmp, lwp and mod directories pass AppHelper.checkPath.
     */
    public static String rootDir;
    public static String tmpDir;
    public static String lwpDir;
    public static String modDir;
    public static String cacheDir;
    public static String privateLwpDir;
    public static String defaultFile;
    public static String listFile;
    public static String bidFile;
    public static String userFile;
    public static String configName;
    public static String reshackFile;
    public static String ownBgDir;
    /**
     * Device screen size in pixels, set outside this class; the loader compares it with the size
     * the template declares.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Template size after fitting to the screen, together with the factor applied to reach it; all
     * three are set while the screen tag is parsed.
     */
    public static int scaledWidth;
    public static int scaledHeight;
    public static float scaleFactor;
    public static float xOffset;
    public static float yOffset;
    /**
     * Pixel position of the template's top-left corner on screen, computed after each load;
     * drawBackground adds it to the scroll position when lockBackground is 1.
     */
    public static int offsetX;
    public static int offsetY;
    public static int xPageOffset;
    public static int yPageOffset;
    public static boolean reservedFlagAc;
    /**
     * These defaults are only starting values; loadPreferences overwrites them from
     * SharedPreferences and keeps them when a value is missing or cannot be parsed.
     */
    public static int fps = 10;
    /**
     * Bit field: bit 0 (value 1) is the touch sound and bit 2 (value 4) is the shake sound, both
     * toggled by loadPreferences.
     */
    public static int soundFlags = 1;
    public static int landscapeMode = 0;
    public static int step = 10;
    public static int lockBackground = 0;
    public static int ownBackground = 0;
    public static String ownBackgroundImg = "";
    public static int ownBackgroundFitMode = 1;
    public static int shortcutMode = 1;
    /**
     * Progress value written at fixed milestones during loadTemplate; it is static so other
     * components can poll it while a load runs.
     */
    public static int loadProgress;
    public static boolean loadFailed;
    public static boolean donateBuild;
    public static boolean fromAssets;
    /**
     * Asset template index, loaded once from template.ini. It holds a total count, a default key
     * and <key>.id entries that name the zip asset to extract.
     */
    public static Properties templateProps = null;
    public static int ownBackgroundColor = 0;
    /**
     * ARGB colour drawn into a 1x1 bitmap when ownBackgroundColor is 1; the default is opaque
     * black.
     */
    public static int ownBackgroundColorVal = 0xFF000000;
    public static boolean quickSettings = false;
    public static int photoSource = 0;
    public static String photoFolder = "";
    public static int photoNextRandomOrder = 1;
    public static int photoWebSource = 0;
    public static String photoWebKeyword = "";
    public static String photoWebUsername = "";
    public static String photoTransition = "1";
    public static int photoTransitionStep = 50;
    public static int photoNextTimeout = 1;
    public static String photoEffect = "";
    public static int photoNextRandom = 0;
    public static int photoTouchErase = 1;
    /**
     * Border width; saveTemplate sets each photo element's padding to twice this value.
     */
    public static int photoBorder = 0;
    public static int photoFrame = 1;
    public static int photoFrameColor = 0xFF000000;
    /**
     * Returned by the loaders when a required directory fails its check, and also the starting
     * result in reloadSavedLocked.
     */
    private static final int ERR_BASE = 1000;
    public static final int ERR_DEFAULT_NOTSET = 1001;
    public static final int ERR_LOAD_ASSETS_FAILED = 1004;
    public static final int ERR_BUSY = 1007;
    public static int photoWebWifi = 0;
    public static int photoWebBatteryLevel = 0;
    public static int photoWebBatteryCharging = 0;

    /**
     * Only stores the context and resets state. initPaths and loadPreferences must have filled the
     * static fields before load is called, and no thread starts until a load succeeds.
     */
    public WallpaperEngine(Context context)
    {
        this.context = context;
        loaded = false;
        active = false;
        interactive = true;
        hasActor = false;
        selectedIndex = -1;
    }

    /**
     * Reapplies saved per-element edits from modDir/<templateName>, so templateName must already
     * hold the loaded name. Each property sits in its own try: a missing key makes
     * Integer.parseInt(null) or the equals call throw, the exception is swallowed, and the value
     * parsed from the XML stays. The sc key behaves differently: its default of "" means a file
     * without it sets the element text to empty.
     */
    private void restoreElements()
    {
        String path = modDir + "/" + templateName;
        // No saved file for this template means there is nothing to restore.
        if(!AppHelper.checkPath(path, false))
            return;
        try {
            Properties props = AppHelper.loadProperties(path);
            for(int i = 0; elements != null && i < elements.size(); i++)
            {
                Element element = (Element)elements.get(i);
                try {
                    element.setAlpha(Integer.parseInt(props.getProperty("sl." + i + ".alpha")));
                }
                catch(Exception ignored) { }
                try {
                    element.setAlphaDelta(Integer.parseInt(props.getProperty("sl." + i + ".alphad")));
                }
                catch(Exception ignored) { }
                try {
                    element.setScale(Float.parseFloat(props.getProperty("sl." + i + ".scale")));
                }
                catch(Exception ignored) { }
                try {
                	// Positions and pivots are stored as strings. saveTemplate writes either a
                	// percent string or a pixel count, and both are handed to
                	// AppHelper.parseDimension with the scaled template size as the reference.
                	element.setLocation(AppHelper.parseDimension(props.getProperty("sl." + i + ".x"), scaledWidth), AppHelper.parseDimension(props.getProperty("sl." + i + ".y"), scaledHeight));
                }
                catch(Exception ignored) { }
                try {
                	element.setPivot(AppHelper.parseDimension(props.getProperty("sl." + i + ".px"), scaledWidth), AppHelper.parseDimension(props.getProperty("sl." + i + ".py"), scaledHeight));
                }
                catch(Exception ignored) { }
                try {
                    element.setShiftX(Integer.parseInt(props.getProperty("sl." + i + ".sx")));
                }
                catch(Exception ignored) { }
                try {
                    element.setShiftY(Integer.parseInt(props.getProperty("sl." + i + ".sy")));
                }
                catch(Exception ignored) { }
                try {
                    element.setRotation(Integer.parseInt(props.getProperty("sl." + i + ".r")));
                }
                catch(Exception ignored) { }
                try {
                    element.setOpacity(Integer.parseInt(props.getProperty("sl." + i + ".a")));
                }
                catch(Exception ignored) { }
                try {
                    element.setDisabled(props.getProperty("sl." + i + ".d").equals("1"));
                }
                catch(Exception ignored) { }
                try {
                    element.setFilter(Integer.parseInt(props.getProperty("sl." + i + ".cf")));
                }
                catch(Exception ignored) { }
                try {
                    element.setText(props.getProperty("sl." + i + ".sc", ""));
                }
                catch(Exception ignored) { }
            }
        }
        catch(Exception ignored) { }
    }

    /**
     * Reads the total key of the asset index and returns 0 before initPaths has loaded it; if the
     * key is absent, Integer.parseInt(null) throws NumberFormatException to the caller.
     */
    public static int getTemplateCount()
    {
        return templateProps != null ? Integer.parseInt(templateProps.getProperty("total")) : 0;
    }

    /**
     * Chooses the storage root and fills every static path, with the mode set by whether a
     * template.ini asset exists. With the asset, files live under the app-private lwp directory
     * and the template index comes from it. Without it, the root is the ownskin folder on external
     * storage and no directories are created here.
     */
    public static void initPaths(Context context)
    {
        InputStream is = null;
        AssetManager assets;
        try
        {
            assets = context.getAssets();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return;
        }
        // Opening succeeds only when the asset exists, so this call also serves as the mode test.
        try
        {
            is = assets.open("template.ini");
            fromAssets = true;
        }
        catch(Exception ignored)
        {
            fromAssets = false;
        }
        try
        {
            rootDir = fromAssets ? context.getDir("lwp", 0).getAbsolutePath() : Environment.getExternalStorageDirectory().getAbsoluteFile() + "/ownskin";
            tmpDir = rootDir + "/tmp";
            lwpDir = rootDir + "/lwp";
            modDir = rootDir + "/mod";
            cacheDir = rootDir + "/cac";
            // Always app-private, in both modes; in external mode each template zip is extracted
            // under it.
            privateLwpDir = context.getDir("lwp", 0).getAbsolutePath() + "/lwp";
            defaultFile = rootDir + "/oslw.default";
            listFile = rootDir + "/oslw.list";
            bidFile = rootDir + "/oslw.bid";
            userFile = rootDir + "/oslw.user";
            configName = "oslw.xml";
            reshackFile = rootDir + "/reshack.ini";
            ownBgDir = rootDir + "/ownbgimg";
            if(fromAssets)
            {
                (new File(tmpDir)).mkdirs();
                (new File(lwpDir)).mkdirs();
                (new File(modDir)).mkdirs();
                (new File(cacheDir)).mkdirs();
            }
            // The index is static and loaded only once per process. That first load also sets the
            // default file to placeholder text, which loadTemplate later overwrites with the
            // extracted template id.
            if(fromAssets && templateProps == null)
            {
                templateProps = new Properties();
                templateProps.load(is);
                AppHelper.log("template loaded");
                AppHelper.writeFile(defaultFile, "NOTDEFINE");
            }
            if(fromAssets)
                is.close();
            // donateBuild depends only on the suffix of the package name.
            donateBuild = context.getPackageName().endsWith("_pm") || context.getPackageName().endsWith("_donate");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // In external mode is stays null, so close throws NullPointerException here and it is
            // swallowed.
            try
            {
                is.close();
            }
            catch(Exception ignored) { }
        }
    }

    /**
     * Copies user settings into the static fields, with each read guarded on its own. Most reads
     * pass the current value as the default, so a missing key keeps it and an unparseable number
     * also keeps it without affecting the other settings. Numeric settings are stored as strings
     * and parsed; switches are stored as booleans and kept as 0 or 1 ints.
     */
    public static void loadPreferences(SharedPreferences preferences)
    {
        try
        {
            fps = Integer.parseInt(preferences.getString("fps", String.valueOf(fps)));
        }
        catch(Exception ignored) { }
        try
        {
            step = Integer.parseInt(preferences.getString("step", String.valueOf(step)));
        }
        catch(Exception ignored) { }
        try
        {
            if(preferences.getBoolean("sound_touch", true))
                soundFlags |= 1;
            else
                soundFlags &= 0xfe;
        }
        catch(Exception ignored) { }
        try
        {
            if(preferences.getBoolean("sound_shake", false))
                soundFlags |= 4;
            else
                soundFlags &= 0xfb;
        }
        catch(Exception ignored) { }
        try
        {
            landscapeMode = Integer.parseInt(preferences.getString("landscape_mode", String.valueOf(landscapeMode)));
        }
        catch(Exception ignored) { }
        try
        {
            lockBackground = preferences.getBoolean("lock_background", lockBackground == 1) ? 1 : 0;
        }
        catch(Exception ignored) { }
        try
        {
            ownBackground = preferences.getBoolean("own_background", ownBackground == 1) ? 1 : 0;
        }
        catch(Exception ignored) { }
        try
        {
            // Unlike the other strings, this read defaults to empty, so a missing key clears any
            // earlier image path.
            ownBackgroundImg = preferences.getString("own_background_img", "");
        }
        catch(Exception ignored) { }
        try
        {
            ownBackgroundFitMode = Integer.parseInt(preferences.getString("own_background_fitmode", String.valueOf(ownBackgroundFitMode)));
        }
        catch(Exception ignored) { }
        try
        {
            shortcutMode = Integer.parseInt(preferences.getString("shortcut_mode", String.valueOf(shortcutMode)));
        }
        catch(Exception ignored) { }
        try
        {
            // Defaults to true whatever the previous value was.
            quickSettings = preferences.getBoolean("quick_settings", true);
        }
        catch(Exception ignored) { }
        try
        {
            photoSource = Integer.parseInt(preferences.getString("photo_source", String.valueOf(photoSource)));
        }
        catch(Exception ignored) { }
        try
        {
            photoFolder = preferences.getString("photo_folder", photoFolder);
        }
        catch(Exception ignored) { }
        try
        {
            photoWebSource = Integer.parseInt(preferences.getString("photo_websource", String.valueOf(photoWebSource)));
        }
        catch(Exception ignored) { }
        try
        {
            photoWebKeyword = preferences.getString("photo_web_keyword", photoWebKeyword);
        }
        catch(Exception ignored) { }
        try
        {
            photoWebUsername = preferences.getString("photo_web_username", photoWebUsername);
        }
        catch(Exception ignored) { }
        try
        {
            photoTransition = preferences.getString("photo_transition", photoTransition);
        }
        catch(Exception ignored) { }
        try
        {
            photoTransitionStep = Integer.parseInt(preferences.getString("photo_transition_step", String.valueOf(photoTransitionStep)));
        }
        catch(Exception ignored) { }
        try
        {
            photoNextTimeout = Integer.parseInt(preferences.getString("photo_next_timeout", String.valueOf(photoNextTimeout)));
        }
        catch(Exception ignored) { }
        try
        {
            photoEffect = preferences.getString("photo_effect", photoEffect);
        }
        catch(Exception ignored) { }
        try
        {
            photoNextRandomOrder = preferences.getBoolean("photo_next_random_order", photoNextRandomOrder == 1) ? 1 : 0;
        }
        catch(Exception ignored) { }
        try
        {
            photoNextRandom = preferences.getBoolean("photo_next_random", photoNextRandom == 1) ? 1 : 0;
        }
        catch(Exception ignored) { }
        try
        {
            photoTouchErase = preferences.getBoolean("photo_touch_erase", photoTouchErase == 1) ? 1 : 0;
        }
        catch(Exception ignored) { }
        try
        {
            // A non-empty template preference replaces the default key of the asset index, which
            // loadTemplate uses to pick the zip to extract. If templateProps is still null, the
            // NullPointerException is swallowed.
            String svcTemplateDef = preferences.getString("template", "");
            AppHelper.log("service template def: " + svcTemplateDef);
            if(svcTemplateDef.length() > 0)
                templateProps.setProperty("default", svcTemplateDef);
        }
        catch(Exception ignored) { }
        try
        {
            ownBackgroundColor = preferences.getBoolean("own_background_color", ownBackgroundColor == 1) ? 1 : 0;
        }
        catch(Exception ignored) { }
        try
        {
            ownBackgroundColorVal = Integer.parseInt(preferences.getString("own_background_color_val", String.valueOf(ownBackgroundColorVal)));
        }
        catch(Exception ignored) { }
        // Stored as an int preference rather than a string, so it is read with getInt directly.
        photoBorder = preferences.getInt("photo_border", photoBorder);
        try
        {
            photoFrame = preferences.getBoolean("photo_frame", photoFrame == 1) ? 1 : 0;
        }
        catch(Exception ignored) { }
        try
        {
            photoFrameColor = Integer.parseInt(preferences.getString("photo_frame_color", String.valueOf(photoFrameColor)));
        }
        catch(Exception ignored) { }
        try
        {
            photoWebWifi = preferences.getBoolean("photo_web_wifi", photoWebWifi == 1) ? 1 : 0;
        }
        catch(Exception ignored) { }
        try
        {
            photoWebBatteryLevel = preferences.getBoolean("photo_web_battery_level", photoWebBatteryLevel == 1) ? 1 : 0;
        }
        catch(Exception ignored) { }
        try
        {
            photoWebBatteryCharging = preferences.getBoolean("photo_web_battery_charging", photoWebBatteryCharging == 1) ? 1 : 0;
        }
        catch(Exception ignored) { }
    }

    public static Properties getTemplateProps()
    {
        return templateProps;
    }

    /**
     * Extracts the template, builds the caches and parses the config XML into elements, then
     * applies saved edits and the background options and starts animation. Returns 0 on success or
     * ERR_LOAD_ASSETS_FAILED when the XML cannot be parsed. When extraction fails it returns the
     * unzip result unchanged, so callers may see codes other than the constants. Only the
     * synchronized loaders call it, and they set busy around the call.
     */
    private int loadTemplate(String templateName)
    {
        // Progress is set to 30 before extraction, 70 after it, 80 after cache setup, 90 before
        // parsing, then 95 and 99 while finishing; a failure leaves the last value reached.
        loadFailed = false;
        loadProgress = 0;
        loadProgress = 30;
        // tmpPath is where the template's files end up; external mode points it at a per-template
        // folder instead.
        String tmpPath = tmpDir;
        String lwpPath = lwpDir + "/" + templateName;
        int result;
        if(fromAssets)
        {
            String versionFile = tmpPath + "/version";
            String currentVersion = AppHelper.readFile(versionFile);
            String selectedTemplate = null;
            if(templateProps != null)
            {
                String defaultKey = templateProps.getProperty("default");
                selectedTemplate = templateProps.getProperty(defaultKey + ".id");
            }
            // Extraction is skipped when tmpDir holds the marker written by a previous successful
            // unzip and the requested name equals the default template's id; any other request
            // wipes tmpDir and unzips again.
            if("2.5.3".equals(currentVersion) && templateName.equals(selectedTemplate))
            {
                result = 0;
            } else
            {
                AppHelper.deleteDir(new File(tmpPath), false);
                AssetManager assets = context.getAssets();
                InputStream assetStream = null;
                try {
	                // The asset opened is the index's default id, not the requested name. If it
	                // cannot be opened, the stream stays null and the outcome depends on
	                // AppHelper.unzip.
	                assetStream = assets.open(selectedTemplate);
                }
	            catch(Exception ignored) { }
	            result = AppHelper.unzip(assetStream, tmpPath);
                if(result == 0)
                {
                    AppHelper.writeFile(versionFile, "2.5.3");
                    AppHelper.writeFile(defaultFile, selectedTemplate);
                    // From here the local name is the extracted id, so this.templateName, the
                    // usage time and the mod file path all use it.
                    templateName = selectedTemplate;
                }
            }
        } else
        {
            // Each zip extracts into privateLwpDir/<zip file name> and is reused whenever that
            // folder already has entries, so a changed zip with the same name is not extracted
            // again.
            String lwpFileName = (new File(lwpPath)).getName();
            String lwpExtractDir = privateLwpDir + "/" + lwpFileName;
            tmpPath = lwpExtractDir;
            File lwpExtractFile = new File(lwpExtractDir);
            if(lwpExtractFile.exists() && lwpExtractFile.list().length > 0)
            {
                result = 0;
            } else
            {
                lwpExtractFile.mkdirs();
                result = AppHelper.unzipFile(lwpPath, lwpExtractDir);
            }
        }
        loadProgress = 70;
        if(result == 0)
        {
            // The caches read from the extraction folder; images are loaded later by
            // bitmapCache.loadAll once parsing succeeds.
            bitmapCache = new BitmapCache(context, tmpPath);
            audioCache = new AudioCache(context, tmpPath);
            fontCache = new FontCache(tmpPath);
            photoManager = new FileScanner(context, photoFolder, false, photoSource);
            loadProgress = 80;
            File extracted[] = (new File(tmpPath)).listFiles();
            // Images are skipped because bitmapCache handles them. Sounds load only when the
            // supportinteractive string resource is "1", and .ttf files go to fontCache. Other
            // files, such as the config XML, are left alone.
            for(int i = 0; i < extracted.length; i++)
            {
                String extractedName = extracted[i].getAbsolutePath().toLowerCase();
                if(extractedName.endsWith(".gif") || extractedName.endsWith(".png") || extractedName.endsWith(".jpg"))
                {
                    continue;
                }
                if(context.getString(R.string.supportinteractive).equals("1") && (extractedName.endsWith(".mp3") || extractedName.endsWith(".wav") || extractedName.endsWith(".ogg") || extractedName.endsWith(".mid")))
                {
                    audioCache.loadSound(extracted[i].getName());
                    continue;
                }
                if(extractedName.endsWith(".ttf")) fontCache.loadFont(extracted[i].getName());
            }

            loadProgress = 90;
            photoCount = 0;
            hasActor = false;
            FileReader configReader = null;
            boolean parsed = true;
            try
            {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                // The config file name is fixed by configName in initPaths.
                configReader = new FileReader(tmpPath + "/" + configName);
                parser.setInput(configReader);
                // Only start tags are dispatched; text and end tags are stepped over.
                for(; parser.getEventType() != XmlPullParser.END_DOCUMENT; parser.next())
                {
                    if(parser.getEventType() != XmlPullParser.START_TAG)
                        continue;
                    String elemName = parser.getName();
                    if("screen".equalsIgnoreCase(elemName))
                    {
                        // A new list is created only here, so the screen tag must come before any
                        // element tag. Otherwise elements.size() below throws, the catch marks the
                        // parse as failed and tmpPath is deleted.
                        elements = new Vector();
                        scaledWidth = AppHelper.parseDimension(parser.getAttributeValue(null, "w"), screenWidth);
                        scaledHeight = AppHelper.parseDimension(parser.getAttributeValue(null, "h"), screenHeight);
                        scaleFactor = 1.0F;
                        // Fitting runs only when the declared size differs from the screen. It
                        // takes the smaller of the width and height ratios, with the width doubled
                        // in portrait, then stretches further so the scaled width, or failing that
                        // the height, reaches fitDim. Example: a portrait 480x800 screen and a
                        // 640x1000 template give ratios 1.5 and 0.8, so 512x800 at 0.8. Since 512
                        // < 800, the extra factor is 1.5625, giving 800x1250 and scaleFactor 1.25.
                        if(scaledWidth != screenWidth || scaledHeight != screenHeight)
                        {
                            float scaleX, scaleY;
                            int fitDim;
                            if(screenWidth < screenHeight)
                            {
                            	scaleX = (float)(screenWidth * 2) / scaledWidth;
                            	scaleY = (float)screenHeight / scaledHeight;
                                fitDim = screenHeight;
                            } else
                            {
                            	scaleX = (float)screenWidth / scaledWidth;
                            	scaleY = (float)screenHeight / scaledHeight;
                                fitDim = screenWidth;
                            }
                            float fitScale = scaleX < scaleY ? scaleX : scaleY;
                            scaleFactor = fitScale;
                            scaledWidth = (int)(scaledWidth * scaleFactor);
                            scaledHeight = (int)(scaledHeight * scaleFactor);
                            if((float)scaledWidth < (float)fitDim)
                            {
                                float extraScale = (float)fitDim / scaledWidth;
                                scaleFactor *= extraScale;
                                scaledWidth = (int)(scaledWidth * extraScale);
                                scaledHeight = (int)(scaledHeight * extraScale);
                            }
                            else
                            if((float)scaledHeight < (float)fitDim)
                            {
                                float extraScale = (float)fitDim / scaledHeight;
                                scaleFactor *= extraScale;
                                scaledWidth = (int)(scaledWidth * extraScale);
                                scaledHeight = (int)(scaledHeight * extraScale);
                            }
                        }
                        continue;
                    }
                    if("background".equalsIgnoreCase(elemName))
                    {
                        // Each element parser receives this engine, the parser positioned on its
                        // start tag, and its future index. Only elements whose parse returns true
                        // are added, so the indices stay consecutive.
                        BackgroundElement bgElem = new BackgroundElement(elemName);
                        if(bgElem.parse(this, parser, elements.size()))
                            elements.add(bgElem);
                        continue;
                    }
                    if("wallpaper".equalsIgnoreCase(elemName))
                    {
                        ImageElement wpElem = new ImageElement(elemName);
                        if(wpElem.parse(this, parser, elements.size()))
                            elements.add(wpElem);
                        continue;
                    }
                    if("animator".equalsIgnoreCase(elemName))
                    {
                        ImageElement animElem = new ImageElement(elemName);
                        if(animElem.parse(this, parser, elements.size()))
                            elements.add(animElem);
                        continue;
                    }
                    if("text".equalsIgnoreCase(elemName))
                    {
                        ImageElement textElem = new ImageElement(elemName);
                        if(textElem.parse(this, parser, elements.size()))
                            elements.add(textElem);
                        continue;
                    }
                    if("analogueclock".equalsIgnoreCase(elemName))
                    {
                        AnalogueClockElement clockElem = new AnalogueClockElement(elemName);
                        if(clockElem.parse(this, parser, elements.size()))
                            elements.add(clockElem);
                        continue;
                    }
                    if("digitalclock".equalsIgnoreCase(elemName))
                    {
                        DigitalClockElement digElem = new DigitalClockElement(elemName);
                        if(digElem.parse(this, parser, elements.size()))
                            elements.add(digElem);
                        continue;
                    }
                    if("hourclock".equalsIgnoreCase(elemName))
                    {
                        HourClockElement hourElem = new HourClockElement(elemName);
                        if(hourElem.parse(this, parser, elements.size()))
                            elements.add(hourElem);
                        continue;
                    }
                    if("calendar".equalsIgnoreCase(elemName))
                    {
                        CalendarElement calElem = new CalendarElement(elemName);
                        if(calElem.parse(this, parser, elements.size()))
                            elements.add(calElem);
                        continue;
                    }
                    if("batterylevel".equalsIgnoreCase(elemName))
                    {
                        BatteryElement battElem = new BatteryElement(elemName);
                        if(battElem.parse(this, parser, elements.size()))
                            elements.add(battElem);
                        continue;
                    }
                    // battery and batterylevel both build a BatteryElement and differ only in the
                    // tag name passed in.
                    if("battery".equalsIgnoreCase(elemName))
                    {
                        BatteryElement battElem = new BatteryElement(elemName);
                        if(battElem.parse(this, parser, elements.size()))
                            elements.add(battElem);
                        continue;
                    }
                    if("compass".equalsIgnoreCase(elemName))
                    {
                        CompassElement compElem = new CompassElement(elemName);
                        if(compElem.parse(this, parser, elements.size()))
                            elements.add(compElem);
                        continue;
                    }
                    if("smsbox".equalsIgnoreCase(elemName))
                    {
                        SmsBoxElement smsElem = new SmsBoxElement(elemName);
                        if(smsElem.parse(this, parser, elements.size()))
                            elements.add(smsElem);
                        continue;
                    }
                    if("actor".equalsIgnoreCase(elemName))
                    {
                        ActorElement actorElem = new ActorElement(elemName);
                        if(actorElem.parse(this, parser, elements.size()))
                        {
                            elements.add(actorElem);
                            // Each successful actor overwrites this, so the last actor in the file
                            // decides hasActor.
                            hasActor = actorElem.hasActions();
                        }
                        continue;
                    }
                    if("photo".equalsIgnoreCase(elemName))
                    {
                        PhotoEffect photoElem = new PhotoEffect(elemName);
                        if(photoElem.parse(this, parser, elements.size()))
                        {
                            elements.add(photoElem);
                            // Counted so startAnimation knows whether to run the slideshow thread,
                            // and so an unused photoManager is released at the end.
                            photoCount++;
                        }
                        continue;
                    }
                    if("eventnotifier".equalsIgnoreCase(elemName))
                    {
                        EventNotifierElement evtElem = new EventNotifierElement(elemName);
                        if(evtElem.parse(this, parser, elements.size()))
                            elements.add(evtElem);
                        continue;
                    }
                    if("controller".equalsIgnoreCase(elemName))
                    {
                        ControllerElement ctrlElem = new ControllerElement(elemName);
                        if(ctrlElem.parse(this, parser, elements.size()))
                            elements.add(ctrlElem);
                    }
                }

            }
            catch(Exception ignored)
            {
                // Any failure, including a missing config file or a missing screen tag, discards
                // the extraction so the next load starts over.
                parsed = false;
                AppHelper.deleteDir(new File(tmpPath), !fromAssets);
            }
            finally
            {
                try
                {
                    // configReader is null when the FileReader could not be opened; the resulting
                    // exception is swallowed.
                    configReader.close();
                }
                catch(Exception ignored) { }
            }
            if(parsed)
            {
                loadProgress = 95;
                bitmapCache.loadAll();
                loaded = true;
                // The usage time is reset only when a different template is loaded, not when the
                // same one is reloaded.
                if(!templateName.equals(this.templateName))
                {
                    lastUsedTime = android.os.SystemClock.elapsedRealtime();
                    AppHelper.log("update usage");
                }
                this.templateName = templateName;
                loadProgress = 99;
                // Must come after the assignment above, because restoreElements builds its path
                // from this.templateName.
                restoreElements();
                // These offsets center a template smaller than the screen. For a larger one, they
                // read the static xOffset and yOffset fields, not the block-local ratios computed
                // under <screen>. Example: a 480-wide screen and a 480-wide template give offsetX
                // 0. A 400-wide template gives offsetX 40.
                if(screenWidth >= scaledWidth)
                    offsetX = (screenWidth - scaledWidth) / 2;
                else
                    offsetX = (int)((scaledWidth - screenWidth) * -xOffset);
                if(screenHeight >= scaledHeight)
                    offsetY = (screenHeight - scaledHeight) / 2;
                else
                    offsetY = (int)((scaledHeight - screenHeight) * -yOffset);
                if(elements != null && elements.size() > 0)
                {
                    // The background pivot is set from lockBackground after restoreElements, so
                    // this choice overrides any saved pivot for index 0.
                    if(lockBackground == 1)
                        ((Element)elements.get(0)).setPivot(0, 0);
                    else
                        ((Element)elements.get(0)).setPivot(-1, -1);
                    // The custom image replaces element 0 only when that element is a wallpaper.
                    // Otherwise, or when no image path is set, the solid colour option is checked
                    // instead.
                    if(ownBackground == 1 && !"".equals(ownBackgroundImg) && "wallpaper".equalsIgnoreCase(((Element)elements.get(0)).getType()))
                    {
                        try
                        {
                            // Builds a bitmap of the scaled template size in the old image's pixel
                            // config. It draws the user image into it using rectangles from
                            // getFitRects: the eight ints are source left, top, right, bottom,
                            // then destination left, top, right, bottom. The bitmap is swapped
                            // into the element and registered in the cache before both sources are
                            // recycled. A failure before setDrawable leaves the template's own
                            // image in place.
                            ElementImage wpImgCustom = ((Element)elements.get(0)).getImage(0);
                            Bitmap oldImg = ((BitmapDrawable)wpImgCustom.getDrawable()).getBitmap();
                            int newW = scaledWidth;
                            int newH = scaledHeight;
                            Bitmap overlayImg = AppHelper.loadBitmap(ownBackgroundImg, newW, newH, false);
                            Bitmap newImg = Bitmap.createBitmap(newW, newH, oldImg.getConfig());
                            Canvas imgCanvas = new Canvas(newImg);
                            int region[] = AppHelper.getFitRects(ownBackgroundFitMode, overlayImg.getWidth(), overlayImg.getHeight(), newW, newH);
                            imgCanvas.drawBitmap(overlayImg, new Rect(region[0], region[1], region[2], region[3]), new Rect(region[4], region[5], region[6], region[7]), null);
                            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), newImg);
                            wpImgCustom.setDrawable(drawable);
                            bitmapCache.put("ext.own_background_img", drawable);
                            overlayImg.recycle();
                            oldImg.recycle();
                        }
                        catch(OutOfMemoryError ignored) { }
                        catch(Exception ignored) { }
                    } else
                    if(ownBackgroundColor == 1)
                        try
                        {
                            ElementImage wpImg = ((Element)elements.get(0)).getImage(0);
                            Bitmap bmpDef = ((BitmapDrawable)wpImg.getDrawable()).getBitmap();
                            // A single pixel is enough because drawBackground scales the bitmap by
                            // scaledWidth / width and scaledHeight / height, which for a 1x1
                            // bitmap covers the whole template area.
                            Bitmap bmpNew = Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.RGB_565);
                            Canvas cvsNew = new Canvas(bmpNew);
                            cvsNew.drawColor(ownBackgroundColorVal);
                            BitmapDrawable bmpDrwNew = new BitmapDrawable(context.getResources(), bmpNew);
                            wpImg.setDrawable(bmpDrwNew);
                            bitmapCache.put("ext.own_background_img", bmpDrwNew);
                            bmpDef.recycle();
                        }
                        catch(OutOfMemoryError ignored) { }
                        catch(Exception ignored) { }
                }
                // Every element is prepared after all property and background changes, so it sees
                // the final state.
                for(Iterator iterator = elements.iterator(); iterator.hasNext(); ((Element)iterator.next()).prepare());
                // With active true, set through setActive, a load leaves the render threads
                // untouched and startAnimation has to be called separately.
                if(!active)
                    startAnimation();
                AppHelper.log("load done!");
                if(photoCount <= 0 && photoManager != null)
                {
                    photoManager.release();
                    photoManager = null;
                }
                return 0;
            } else
            {
                return ERR_LOAD_ASSETS_FAILED;
            }
        } else
        {
            // Extraction failed: the partial folder is removed and the unzip code is returned as
            // is.
            AppHelper.deleteDir(new File(tmpPath), !fromAssets);
            return result;
        }
    }

    /**
     * True when the default file that records the extracted template id does not pass
     * AppHelper.checkPath.
     */
    public static boolean isDefaultMissing()
    {
        return !AppHelper.checkPath(defaultFile, false);
    }

    public static String readDefault()
    {
        return AppHelper.readFile(defaultFile);
    }

    /**
     * All the selected-element getters share one guard: the engine is active, a selection is made
     * and elements exist. Otherwise they return a neutral value, here false.
     */
    public final boolean isSelectedLocked()
    {
        return active && selectedIndex >= 0 && elements != null && ((Element)elements.get(selectedIndex)).isLocked();
    }

    public final int getSelectedShiftX()
    {
        return active && selectedIndex >= 0 && elements != null ? ((Element)elements.get(selectedIndex)).getShift().x : 0;
    }

    public final int getSelectedShiftY()
    {
        return active && selectedIndex >= 0 && elements != null ? ((Element)elements.get(selectedIndex)).getShift().y : 0;
    }

    public final int getSelectedRotation()
    {
        return active && selectedIndex >= 0 && elements != null ? ((Element)elements.get(selectedIndex)).getRotation() : 0;
    }

    /**
     * Writes each element's editable state to modDir/<templateName> as sl.<index>.<field>
     * properties, the same keys restoreElements reads. Returns false and deletes the partial file
     * if writing fails.
     */
    public final boolean saveTemplate()
    {
        String modPath = modDir + "/" + templateName;
        Properties props = new Properties();
        for(int i = 0; elements != null && i < elements.size(); i++)
        {
            Element element = (Element)elements.get(i);
            // Photo padding is refreshed from the current border preference before saving; the
            // padding itself is not written.
            if("photo".equals(element.getType()))
                element.setPadding(photoBorder * 2, photoBorder * 2);
            int alpha = element.getAlpha(),
            alphaDelta = element.getAlphaDelta();
            float scale = element.getScale();
            Rect bounds = element.getLocationRect();
            Point scaleOrigin = element.getPivot();
            Point shift = element.getShift();
            int opacity = element.getOpacity(),
            rotation = element.getRotation(),
            filterType = element.getFilter();
            String content = element.getText();
            String disabled = element.isDisabled() ? "1" : "0";
            props.setProperty("sl." + i + ".alpha", String.valueOf(alpha));
            props.setProperty("sl." + i + ".scale", String.valueOf(scale));
            // When the template matches the screen, positions are saved as percentages and pivots
            // as -1; otherwise positions are raw pixels and the real pivot is kept. Example: left
            // 120 on a scaled width of 480 is saved as 25.0%.
            if(scaledWidth == screenWidth && scaledHeight == screenHeight)
            {
                props.setProperty("sl." + i + ".x", bounds.left * 100F / scaledWidth + "%");
                props.setProperty("sl." + i + ".y", bounds.top * 100F / scaledHeight + "%");
                props.setProperty("sl." + i + ".px", String.valueOf(-1));
                props.setProperty("sl." + i + ".py", String.valueOf(-1));
            } else
            {
                props.setProperty("sl." + i + ".x", String.valueOf(bounds.left));
                props.setProperty("sl." + i + ".y", String.valueOf(bounds.top));
                props.setProperty("sl." + i + ".px", String.valueOf(scaleOrigin.x));
                props.setProperty("sl." + i + ".py", String.valueOf(scaleOrigin.y));
            }
            props.setProperty("sl." + i + ".sx", String.valueOf(shift.x));
            props.setProperty("sl." + i + ".sy", String.valueOf(shift.y));
            props.setProperty("sl." + i + ".a", String.valueOf(opacity));
            props.setProperty("sl." + i + ".r", String.valueOf(rotation));
            props.setProperty("sl." + i + ".alphad", String.valueOf(alphaDelta));
            props.setProperty("sl." + i + ".d", disabled);
            props.setProperty("sl." + i + ".cf", String.valueOf(filterType));
            props.setProperty("sl." + i + ".sc", content != null ? content : "");
        }

        // try-with-resources closes the stream before the catch runs, so the delete can remove the
        // file.
        try (FileOutputStream savedInfo = new FileOutputStream(modPath))
        {
            props.store(savedInfo, "");
            return true;
        }
        catch(Exception ignored)
        {
            (new File(modPath)).delete();
        }
        return false;
    }

    public final String getTemplateName()
    {
        return templateName;
    }

    /**
     * Seconds since lastUsedTime. Before any template change or markUsed it is 0, so this returns
     * seconds since boot.
     */
    public final long getSecondsSinceUse()
    {
        return (android.os.SystemClock.elapsedRealtime() - lastUsedTime) / 1000L;
    }

    public final void markUsed()
    {
        lastUsedTime = android.os.SystemClock.elapsedRealtime();
    }

    /**
     * Does nothing until a load has succeeded. It sets animating, then starts the render thread
     * and, when the template has photos, the slideshow thread. A finished thread cannot be
     * restarted, so one that is not alive and no longer NEW is replaced by a fresh Thread on the
     * same Runnable. A running thread is left alone, so repeated calls start nothing extra.
     */
    public final void startAnimation()
    {
        if(!loaded)
            return;
        animating = true;
        if(animThread == null)
            animThread = new Thread(animTask);
        if(!animThread.isAlive())
        {
            if(animThread.getState() != java.lang.Thread.State.NEW)
                animThread = new Thread(animTask);
            animThread.start();
        }
        if(photoCount > 0)
        {
            if(photoThread == null)
                photoThread = new Thread(photoTask);
            if(!photoThread.isAlive())
            {
                if(photoThread.getState() != java.lang.Thread.State.NEW)
                    photoThread = new Thread(photoTask);
                photoThread.start();
            }
        }
    }

    /**
     * Only clears animating; the threads are not interrupted or joined here.
     */
    public final void stopAnimation()
    {
        if(animating)
            animating = false;
    }

    public final int getAudioCount()
    {
        return audioCache != null ? audioCache.getCount() : 0;
    }

    public final int getPhotoCount()
    {
        return photoCount;
    }

    /**
     * Returns ERR_BUSY at once if another load is running, without waiting for the lock; otherwise
     * loadLocked checks again under the lock.
     */
    public final int load(String templateName)
    {
        return busy ? ERR_BUSY : loadLocked(templateName);
    }

    /**
     * The checks run in order: the lwp, tmp and mod directories (ERR_BASE), then the default file
     * (ERR_DEFAULT_NOTSET), before loadTemplate. loaded stays false for the whole load, so
     * startAnimation and drawBackground do nothing meanwhile. busy is cleared in finally on every
     * return path.
     */
    private synchronized int loadLocked(String templateName)
    {
        if(busy)
            return ERR_BUSY;
        try
        {
            busy = true;
            loaded = false;
            if(!AppHelper.checkPath(lwpDir, true))
                return ERR_BASE;
            if(!AppHelper.checkPath(tmpDir, true))
                return ERR_BASE;
            if(!AppHelper.checkPath(modDir, true))
                return ERR_BASE;
            if(!AppHelper.checkPath(defaultFile, false))
                return ERR_DEFAULT_NOTSET;
            return loadTemplate(templateName);
        }
        finally
        {
            busy = false;
        }
    }

    /**
     * The selected-element setters share the guard of the getters and do nothing when it fails.
     */
    public final void setSelectedScale(float scale)
    {
        if(active && selectedIndex >= 0 && elements != null)
            ((Element)elements.get(selectedIndex)).setScale(scale);
    }

    public final void setSelectedAlpha(int alpha)
    {
        if(active && selectedIndex >= 0 && elements != null)
            ((Element)elements.get(selectedIndex)).setAlpha(alpha);
    }

    public final void moveSelected(int x, int y)
    {
        if(active && selectedIndex >= 0 && elements != null)
            ((Element)elements.get(selectedIndex)).move(x, y);
    }

    /**
     * Draws elements in list order, so later ones paint over earlier ones, and skips elements
     * whose bounds miss the screen. Rect.intersect trims rcBounds to the screen, and the edit
     * frame is drawn around that trimmed rectangle. Frames appear only while active and are chosen
     * in the order locked, fixed, disabled; otherwise every element except index 0 gets a plain
     * frame.
     */
    public final void drawElements(Canvas canvas) {
        if(elements == null)
            return;
        for(int i = 0; i < elements.size(); i++) {
            boolean isSelected = selectedIndex == i;
            Element element = (Element)elements.get(i);
            Rect rcBounds = element.getBounds();
            if(!rcBounds.intersect(0, 0, screenWidth, screenHeight))
                continue;
            // Disabled or hidden elements are not drawn but still get a frame in edit mode, so
            // they can still be located.
            if(!element.isDisabled() && !element.isHidden()) {
                element.draw(canvas, paint);
            }
            if(!active)
                continue;
            if(element.isLocked()) {
                AppHelper.drawFrame(context, canvas, paint, rcBounds, AppHelper.frameLocked, isSelected);
            } else if(element.isFixed()) {
                AppHelper.drawFrame(context, canvas, paint, rcBounds, AppHelper.frameFixed, isSelected);
            } else if(element.isDisabled()) {
                AppHelper.drawFrame(context, canvas, paint, rcBounds, AppHelper.frameDisabled, isSelected);
            } else if(i > 0) {
                AppHelper.drawFrame(context, canvas, paint, rcBounds, -1, isSelected);
            }
        }

    }

    /**
     * Draws the first image of element 0 stretched to the scaled template size, shifted by the
     * scroll position (cx, cy) and rotated about the canvas centre. Example: a 240-pixel-wide
     * bitmap on a scaled width of 480 gets scaleX 2. The caller's Matrix is reset and reused, and
     * the canvas state is saved and restored around the draw.
     */
    public final void drawBackground(Canvas canvas, int cx, int cy, int rotation, Paint paint, Matrix matrix)
    {
        if(!loaded || elements == null)
            return;
        // With a locked background the template offset is added, so the background stays aligned
        // with the template's placement on screen.
        if(lockBackground == 1)
        {
            cx += offsetX;
            cy += offsetY;
        }
        Element bgElem = (Element)elements.get(0);
        ElementImage bgImg = bgElem.getCurrentImage(0);
        Bitmap bmp = ((BitmapDrawable)bgImg.getDrawable()).getBitmap();
        canvas.save();
        matrix.reset();
        float scaleX = (float)scaledWidth / bmp.getWidth();
        float scaleY = (float)scaledHeight / bmp.getHeight();
        matrix.postScale(scaleX, scaleY);
        matrix.postTranslate(-cx, -cy);
        if(rotation != 0)
            matrix.postRotate(-rotation, canvas.getWidth() / 2, canvas.getHeight() / 2);
        canvas.drawBitmap(bmp, matrix, paint);
        canvas.restore();
    }

    public final void setElementValue(String value, int elementIndex)
    {
        // Indices outside the list are ignored rather than throwing.
        if(elements != null && elementIndex < elements.size() && elementIndex >= 0)
            ((Element)elements.get(elementIndex)).setText(value);
    }

    /**
     * Changing active does not clear the stored selection; getSelectedIndex just reports -1 while
     * inactive.
     */
    public final void setActive(boolean state)
    {
        active = state;
    }

    /**
     * Hit-tests from the top of the stack down to index 1, so element 0 can never be selected this
     * way. When nothing is hit, the previous selection is kept and returned, not -1.
     */
    public final int selectAt(int x, int y)
    {
        if(active && elements != null)
        {
            for(int i = elements.size() - 1; i > 0; i--)
                if(((Element)elements.get(i)).getBounds().contains(x, y))
                {
                    selectedIndex = i;
                    break;
                }

            return selectedIndex;
        } else
        {
            return -1;
        }
    }

    /**
     * Unlike most setters, shifting also refuses a locked element.
     */
    public final void setSelectedShiftX(int shiftX)
    {
        if(active && selectedIndex >= 0 && !isSelectedLocked() && elements != null)
            ((Element)elements.get(selectedIndex)).setShiftX(shiftX);
    }

    public final void setSelectedText(String text)
    {
        if(active && selectedIndex >= 0 && elements != null)
            ((Element)elements.get(selectedIndex)).setText(text);
    }

    public final void setInteractive(boolean flag)
    {
        interactive = flag;
    }

    /**
     * This works like load, but the name comes from the default file. If that file reads as null,
     * ERR_BASE is returned.
     */
    public final int reloadSaved()
    {
        return busy ? ERR_BUSY : reloadSavedLocked();
    }

    /**
     * Runs the same checks as loadLocked. The template name is whatever the default file holds:
     * the last extracted id, or the placeholder written by initPaths.
     */
    private synchronized int reloadSavedLocked()
    {
        int result = ERR_BASE;
        if(busy)
            return ERR_BUSY;
        try
        {
            busy = true;
            loaded = false;
            if(!AppHelper.checkPath(lwpDir, true))
                return ERR_BASE;
            if(!AppHelper.checkPath(tmpDir, true))
                return ERR_BASE;
            if(!AppHelper.checkPath(modDir, true))
                return ERR_BASE;
            if(!AppHelper.checkPath(defaultFile, false))
                return ERR_DEFAULT_NOTSET;
            String defaultName = readDefault();
            if(defaultName != null)
                result = loadTemplate(defaultName);
        }
        finally
        {
            busy = false;
        }
        return result;
    }

    public final void setSelectedShiftY(int shiftY)
    {
        if(active && selectedIndex >= 0 && !isSelectedLocked() && elements != null)
            ((Element)elements.get(selectedIndex)).setShiftY(shiftY);
    }

    /**
     * Passes visibility only to elements that are neither disabled nor hidden, then starts or
     * stops animation to match.
     */
    public final void onVisibilityChanged(boolean visible)
    {
        for(int i = 0; elements != null && i < elements.size(); i++)
        {
            Element element = (Element)elements.get(i);
            if(!element.isDisabled() && !element.isHidden())
                element.setVisible(visible);
        }
        if(visible)
            startAnimation();
        else
            stopAnimation();
    }

    /**
     * Returns false at once unless the supportinteractive string resource is "1". Otherwise it
     * offers the touch to elements from the topmost down, including index 0, and skips disabled,
     * hidden or missed ones. The first element whose touchDown returns true consumes the touch.
     */
    public final boolean onTouchDown(int x, int y)
    {
        if(!context.getString(R.string.supportinteractive).equals("1"))
            return false;
        if(elements == null)
            return false;
        Element touchedElem = null;

        for(int i = elements.size() - 1; i >= 0; i--)
        {
            touchedElem = (Element)elements.get(i);
            if(touchedElem.isDisabled() || touchedElem.isHidden() || !touchedElem.getBounds().contains(x, y))
                continue;
            if(touchedElem.touchDown(x, y))
                return true;
        }

        return false;
    }

    /**
     * Synchronized with the loaders, so it waits for a running load to finish. It stops animation,
     * marks the engine unloaded and releases the caches, the photo scanner and each element; the
     * element list itself is kept.
     */
    public final synchronized void close()
    {
        AppHelper.log("closing engine");
        stopAnimation();
        loaded = false;
        if(bitmapCache != null)
        {
            bitmapCache.release();
            bitmapCache = null;
        }
        if(audioCache != null)
        {
            audioCache.release();
            audioCache = null;
        }
        if(photoManager != null)
        {
            photoManager.release();
            photoManager = null;
        }
        if(elements != null)
        {
            for(int i = 0; i < elements.size(); i++)
                ((Element)elements.get(i)).release();
        }
    }

    public final void setSelectedFilter(int filterType)
    {
        if(active && selectedIndex >= 0 && elements != null)
            ((Element)elements.get(selectedIndex)).setFilter(filterType);
    }

    public final void playSelected(boolean play)
    {
        // Starting also clears the element's manual shift, so it plays from its own position.
        if(active && selectedIndex >= 0 && elements != null)
            if(play)
            {
                ((Element)elements.get(selectedIndex)).start();
                ((Element)elements.get(selectedIndex)).setShiftX(0);
                ((Element)elements.get(selectedIndex)).setShiftY(0);
            } else
            {
                ((Element)elements.get(selectedIndex)).stop();
            }
    }

    /**
     * Same dispatch order and filtering as onTouchDown, but it calls touchMove instead.
     */
    public final boolean onTouchMove(int touchX, int touchY)
    {
        if(!context.getString(R.string.supportinteractive).equals("1"))
            return false;
        if(elements == null)
            return false;
        Element touchedElem = null;

        for(int i = elements.size() - 1; i >= 0; i--)
        {
            touchedElem = (Element)elements.get(i);
            if(touchedElem.isDisabled() || touchedElem.isHidden() || !touchedElem.getBounds().contains(touchX, touchY))
                continue;
            if(touchedElem.touchMove(touchX, touchY))
                return true;
        }
        return false;
    }

    public final void setSelectedOpacity(int opacity)
    {
        if(active && selectedIndex >= 0 && elements != null)
            ((Element)elements.get(selectedIndex)).setOpacity(opacity);
    }

    public final void setSelectedDisabled(boolean disabled)
    {
        if(active && selectedIndex >= 0 && elements != null)
            ((Element)elements.get(selectedIndex)).setDisabled(disabled);
    }

    public final boolean isLoaded()
    {
        return loaded;
    }

    public final void setSelectedAlphaDelta(int alphaDelta)
    {
        if(active && selectedIndex >= 0 && elements != null)
            ((Element)elements.get(selectedIndex)).setAlphaDelta(alphaDelta);
    }

    public final boolean isBusy()
    {
        return busy;
    }

    public final void setSelectedRotation(int rotation)
    {
        if(active && selectedIndex >= 0 && elements != null)
            ((Element)elements.get(selectedIndex)).setRotation(rotation);
    }

    public final BitmapCache getBitmapCache()
    {
        return bitmapCache;
    }

    /**
     * Returns the same text for every code.
     */
    public final String getErrorText(int code)
    {
        return "error";
    }

    public final FontCache getFontCache()
    {
        return fontCache;
    }

    public final AudioCache getAudioCache()
    {
        return audioCache;
    }

    public final FileScanner getPhotoManager()
    {
        return photoManager;
    }

    public final Context getContext()
    {
        return context;
    }

    public final boolean isActive()
    {
        return active;
    }

    /**
     * Reports -1 while not active, even if an index is still stored.
     */
    public final int getSelectedIndex()
    {
        return active ? selectedIndex : -1;
    }

    public final void clearSelection()
    {
        // Clears only while active; an inactive engine keeps its stored index.
        if(active)
            selectedIndex = -1;
    }

    /**
     * Accepts at most one shake every 3000 ms and runs shakeTask on a new thread at priority 1,
     * the minimum, so the caller is not blocked. The timestamp is taken after the thread starts.
     */
    public final void onShake()
    {
        if(!context.getString(R.string.supportinteractive).equals("1"))
            return;
        if(System.currentTimeMillis() - lastShakeTime < 3000L) return;
        AppHelper.log("shake detected");
        Thread thread = new Thread(shakeTask);
        thread.setPriority(1);
        thread.start();
        lastShakeTime = System.currentTimeMillis();
    }

    /**
     * Reports whether the selected element sticks out past a screen edge by more than half its
     * width: -1 for the left, 1 for the right, 0 otherwise. Example: bounds -150..50 give halfW
     * 100, and -150 < -100, so -1. On a 480-wide screen, bounds 400..700 give halfW 150, and 700 >
     * 630, so 1.
     */
    public final int getSelectedEdge()
    {
        if(active && selectedIndex >= 0 && elements != null)
        {
            Rect bounds = ((Element)elements.get(selectedIndex)).getBounds();
            int halfW = (bounds.right - bounds.left) / 2;
            if(bounds.left < -halfW)
                return -1;
            if(bounds.right > halfW + screenWidth)
                return 1;
        }
        return 0;
    }

    public final void stopAll()
    {
        // Acts only while active, and then calls stop on every element.
        if(!active || elements == null)
            return;
        for(Iterator iterator = elements.iterator(); iterator.hasNext();)
        {
            Element element = (Element)iterator.next();
            element.stop();
        }

    }

    /**
     * The neutral return values differ by getter: scale 1.0, alpha and alpha delta 255, opacity,
     * filter, rotation and shifts 0, text empty.
     */
    public final float getSelectedScale()
    {
        return active && selectedIndex >= 0 && elements != null ? ((Element)elements.get(selectedIndex)).getScale() : 1.0F;
    }

    public final String getSelectedText()
    {
        return active && selectedIndex >= 0 && elements != null ? ((Element)elements.get(selectedIndex)).getText() : "";
    }

    public final int getSelectedFilter()
    {
        return active && selectedIndex >= 0 && elements != null ? ((Element)elements.get(selectedIndex)).getFilter() : 0;
    }

    public final int getSelectedAlpha()
    {
        return active && selectedIndex >= 0 && elements != null ? ((Element)elements.get(selectedIndex)).getAlpha() : 255;
    }

    public final int getSelectedOpacity()
    {
        return active && selectedIndex >= 0 && elements != null ? ((Element)elements.get(selectedIndex)).getOpacity() : 0;
    }

    public final int getSelectedAlphaDelta()
    {
        return active && selectedIndex >= 0 && elements != null ? ((Element)elements.get(selectedIndex)).getAlphaDelta() : 255;
    }

    public final boolean isSelectedDisabled()
    {
        return active && selectedIndex >= 0 && elements != null ? ((Element)elements.get(selectedIndex)).isDisabled() : false;
    }


}
