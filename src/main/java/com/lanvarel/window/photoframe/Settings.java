package com.lanvarel.window.photoframe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The wallpaper's settings screen, on the shared preferences "lwp_settings".
 */
public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ColorSelectListener, Preference.OnPreferenceClickListener
{
    private static final int PICK_IMAGE = 1;

    /**
     * Other apps, filled by AppsXml.
     */
    public static List<AppEntry> appList;

    WallpaperEngine wallpaper;
    boolean hasAudio;
    int photoCount;
    Properties templateProps;
    int templateCount;
    Runnable onLoaded = new SettingsRefreshTask(this);

    /**
     * One entry of the other apps list.
     */
    public static class AppEntry
    {
        private Bitmap image;
        private String appName;
        private String appUrl;

        public void setImage(Bitmap image)
        {
            this.image = image;
        }

        public Bitmap getImage()
        {
            return image;
        }

        public void setAppName(String appName)
        {
            this.appName = appName;
        }

        public void setAppUrl(String appUrl)
        {
            this.appUrl = appUrl;
        }

        public String getAppUrl()
        {
            return appUrl;
        }

        @Override
        public String toString()
        {
            return appName != null ? appName : "";
        }
    }

    // rows of the other apps list: the name with the image on its left
    private static final class AppEntryAdapter extends ArrayAdapter<AppEntry>
    {
        AppEntryAdapter(Context context, List<AppEntry> apps)
        {
            super(context, android.R.layout.select_dialog_item, apps);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView row = (TextView) super.getView(position, convertView, parent);
            Bitmap image = getItem(position).getImage();
            row.setCompoundDrawablesWithIntrinsicBounds(image != null ? new BitmapDrawable(getContext().getResources(), image) : null, null, null, null);
            row.setCompoundDrawablePadding(8);
            return row;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WallpaperEngine.initPaths(this);
        getPreferenceManager().setSharedPreferencesName("lwp_settings");
        addPreferencesFromResource(R.xml.settings);
        findPreference("photo_settings").setOnPreferenceClickListener(new OpenPhotoSettingsListener(this));
        findPreference("open_editor").setOnPreferenceClickListener(new OpenStartListener(this));
        findPreference("own_background_img").setOnPreferenceClickListener(new BackgroundImageClickListener(this));
        findPreference("other_apps").setOnPreferenceClickListener(new SettingsActionListener(this));
        findPreference("own_background_color_val").setOnPreferenceClickListener(this);
        // nothing that depends on the template is usable until it is loaded
        refresh();
        new Thread(new SettingsLoadTask(this)).start();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume()
    {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause()
    {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Fills the template list and enables what the loaded template supports.
     */
    @SuppressWarnings("deprecation")
    void refresh()
    {
        ListPreference template = (ListPreference) findPreference("template");
        if (templateProps != null && templateCount > 0)
        {
            CharSequence[] names = new CharSequence[templateCount];
            CharSequence[] keys = new CharSequence[templateCount];
            for (int i = 0; i < templateCount; i++)
            {
                String key = String.valueOf(i + 1);
                keys[i] = key;
                names[i] = templateProps.getProperty(key + ".name", templateProps.getProperty(key + ".id", key));
            }
            template.setEntries(names);
            template.setEntryValues(keys);
            template.setEnabled(true);
        }
        else
        {
            template.setEnabled(false);
        }
        findPreference("sound_touch").setEnabled(hasAudio);
        findPreference("sound_shake").setEnabled(hasAudio);
        findPreference("photo_settings").setEnabled(photoCount > 0);
    }

    /**
     * Lets the user pick the own background image.
     */
    @SuppressWarnings("deprecation")
    void pickBackgroundImage()
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try
        {
            startActivityForResult(intent, PICK_IMAGE);
        }
        catch (Exception e)
        {
            Toast.makeText(this, R.string.settings_no_picker, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        String path = pickedPath(data.getData());
        if (path == null)
        {
            Toast.makeText(this, R.string.settings_pick_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        getPreferenceManager().getSharedPreferences().edit().putString("own_background_img", path).commit();
        // the same path again does not count as a change, so the wallpaper is told here too
        sendReload();
    }

    // a file uri is used as it is; other content is copied into the own background folder
    private String pickedPath(Uri uri)
    {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        File dir = new File(WallpaperEngine.ownBgDir);
        dir.mkdirs();
        File out = new File(dir, "ownbg");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(out))
        {
            if (in == null)
                return null;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                os.write(buffer, 0, n);
        }
        catch (Exception e)
        {
            out.delete();
            return null;
        }
        return out.getAbsolutePath();
    }

    /**
     * Shows the other apps; a pick opens the app's address.
     */
    static void handleActionClick(final Settings settings)
    {
        final List<AppEntry> apps = appList != null ? new ArrayList<AppEntry>(appList) : null;
        if (apps == null || apps.isEmpty())
        {
            Toast.makeText(settings, R.string.settings_no_apps, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(settings)
                .setTitle(R.string.settings_other_apps_title)
                .setAdapter(new AppEntryAdapter(settings, apps), (dialog, which) -> LaunchHelper.launchAction(settings, "w" + apps.get(which).getAppUrl()))
                .show();
    }

    // the own background colour entry opens the colour picker
    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        int color = WallpaperEngine.ownBackgroundColorVal;
        try
        {
            color = Integer.parseInt(getPreferenceManager().getSharedPreferences().getString("own_background_color_val", String.valueOf(color)));
        }
        catch (Exception e)
        {
        }
        new ColorPickerDialog(this, this, getString(R.string.settings_bg_color_dialog), color).show();
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onColorSelected(int color)
    {
        getPreferenceManager().getSharedPreferences().edit().putString("own_background_color_val", String.valueOf(color)).commit();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        sendReload();
    }

    // the running wallpaper reloads its settings on this broadcast
    private void sendReload()
    {
        Intent intent = new Intent("com.lanvarel.window.photoframe.Receiver");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
