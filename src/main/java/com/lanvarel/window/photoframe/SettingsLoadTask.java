/*
 * Loads the saved wallpaper for the Settings screen and copies its audio, photo and template data
 * into Settings. It then closes the wallpaper and posts Settings.onLoaded to the UI thread.
 */
package com.lanvarel.window.photoframe;

final class SettingsLoadTask implements Runnable
{
    final Settings settings;

    SettingsLoadTask(final Settings settings) {
        this.settings = settings;
    }

    @Override
    public final void run() {
        // Loading happens only while settings.wallpaper is null. The engine stays assigned after
        // close, so later runs go straight to onLoaded.
        if (this.settings.wallpaper == null) {
            this.settings.wallpaper = new WallpaperEngine(this.settings);
            // Fields are copied only when reloadSaved returns 0; otherwise they keep their earlier
            // values.
            if (this.settings.wallpaper.reloadSaved() == 0) {
                this.settings.hasAudio = (this.settings.wallpaper.getAudioCount() > 0);
                this.settings.photoCount = this.settings.wallpaper.getPhotoCount();
                this.settings.templateProps = WallpaperEngine.getTemplateProps();
                this.settings.templateCount = WallpaperEngine.getTemplateCount();
            }
            this.settings.wallpaper.close();
        }
        // Posted on every run, whether or not loading succeeded.
        this.settings.runOnUiThread(this.settings.onLoaded);
    }
}
