package com.lanvarel.window.photoframe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

/**
 * 启动活动，不显示界面。
 * 初始化路径和屏幕尺寸，然后打开预览(Preview)
 */
public class Start extends Activity
{
	/**
	 * Read by unshown code; this class only declares it.
	 */
	public static int settingsVersion = 0;

	public static boolean isRunning = false;
	
	/**
	* 单例实例
	*/
	private static Start instance = null;

	/**
	 * Returns the instance that onCreate stored, or null before any Start was created.
	 */
	public static Start getInstance()
	{
		return instance;
	}

	/**
	 * Reports a usage record that LaunchHelper.recordUsage forwards, as one event.
	 */
	public void recordUsage(String category, String action, String actionDetail, String label, String labelDetail)
	{
		UsageReporter.trackEvent(category, action + ";" + actionDetail, label + ";" + labelDetail, 0);
		UsageReporter.dispatch();
	}

	/**
	 * 读取默认的壁纸文件，并用它打开预览界面
	*/
	private void launchPreview()
	{
		String lwpFile = AppHelper.readFile(WallpaperEngine.defaultFile);
		//读取lwp文件
		if (lwpFile != null) {
			Intent i = new Intent(this, Preview.class);
			i.putExtra("lwp", lwpFile);
			i.putExtra("edit", "s");
			startActivity(i);
		}
	}

	/**
	 * 创建
	 *
	 * @param savedInstanceState 保存的实例状态
	*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		// Paths are initialised before anything else so launchPreview can locate
		// WallpaperEngine.defaultFile.
		WallpaperEngine.initPaths(this);
		LiveService lwpService = LiveService.getInstance();
		// Releases any running live wallpaper engine before the preview starts.
		if(lwpService != null && lwpService.getEngine() != null) {
			lwpService.getEngine().pauseEngine();
		}
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Screen size is recorded in static fields for later layout.
		WallpaperEngine.screenWidth = display.getWidth();
		WallpaperEngine.screenHeight = display.getHeight();

		// finish() only marks this activity to close, so the startActivity call below still runs
		// and Preview opens in its place.
		finish();
		launchPreview();
	}
}
