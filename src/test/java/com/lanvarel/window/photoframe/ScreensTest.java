/*
 * Robolectric tests that drive the app's screens on a 480 × 800 mdpi display: Start handing off to
 * the Preview editor, editing, saving and playing a template there, Settings, SetPhoto with its
 * custom preferences, and SelectFolder's photo scan. Many settings live in static WallpaperEngine
 * fields brought in by static import, so reset restores them before each test, and tests check
 * both the lwp_settings preferences and those fields. Helpers tap preferences by their list
 * position, send touches in view coordinates, write coloured PNG photos with set modification
 * times under external storage, and await conditions while idling the main looper. broadcast tells
 * whether any Receiver intent has gone out.
 */
package com.lanvarel.window.photoframe;

import android.app.*;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.*;
import android.os.Environment;
import android.preference.*;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import stubs.StubServer;

import static com.lanvarel.window.photoframe.WallpaperEngine.*;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * With mdpi, one dp is one pixel, so the configured screen is 480 × 800 pixels, matching
 * screenWidth and screenHeight in reset and the pixel coordinates used for touches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ScreensTest
{
    static Application app;

    @Before
    public void reset()
    {
        // The static fields survive between tests in one JVM; an empty photoFolder and a null
        // scannedFolders make each test start with no folder chosen and no earlier scan.
        app = RuntimeEnvironment.getApplication();
        templateProps = null;
        screenWidth = 480;
        screenHeight = 800;
        photoFolder = "";
        SelectFolder.scannedFolders = null;
        Settings.appList = null;
    }

    static void await(BooleanSupplier done) throws Exception
    {
        // Unlike ReportsTest.waitFor, the loop just stops at the 10-second deadline and the
        // condition is asserted once more; each round runs main-looper tasks due within the next
        // 10 ms, so delayed posts also get to run.
        for(long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertTrue(done.getAsBoolean());
    }

    static SharedPreferences prefs()
    {
        // Mode 0 is MODE_PRIVATE; tests read and write this file directly to check what screens
        // store and to trigger listeners.
        return app.getSharedPreferences("lwp_settings", 0);
    }

    static boolean broadcast()
    {
        // This scans every broadcast sent in the test so far, so once true it stays true; tests
        // assert false before the first change that should broadcast.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.lanvarel.window.photoframe.Receiver".equals(i.getAction()));
    }

    static String started()
    {
        // peek leaves the intent queued, so a later getNextStartedActivity can still read its
        // extras.
        return shadowOf(app).peekNextStartedActivity().getComponent().getClassName();
    }

    static String alert()
    {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // a tap on a preference in its screen's list
    static void click(PreferenceActivity a, String key)
    {
        // Matches by identity against each root-adapter item and taps that position; a missing key
        // taps nothing. Idling afterwards lets the resulting dialog or activity start happen.
        PreferenceScreen screen = a.getPreferenceScreen();
        for(int i = 0; i < screen.getRootAdapter().getCount(); i++)
            if(screen.getRootAdapter().getItem(i) == a.findPreference(key))
                screen.onItemClick(null, null, i, 0);
        ShadowLooper.idleMainLooper();
    }

    static <T> T find(View v, Class<T> type)
    {
        // Depth-first, root first: the first view of the type wins and the search stops; the
        // result is null when none matches.
        T found = type.isInstance(v) ? type.cast(v) : null;
        for(int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++)
            found = find(((ViewGroup)v).getChildAt(i), type);
        return found;
    }

    static File photo(String path, int color, long time) throws Exception
    {
        // A 40 × 30 PNG in a single colour; the set modification time makes the scan's
        // newest-photo and date results predictable.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try(FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        file.setLastModified(time);
        return file;
    }

    static SelectFolder selectFolder() throws Exception
    {
        SelectFolder screen = Robolectric.buildActivity(SelectFolder.class).setup().get();
        // The scan shows a progress dialog; the screen is only usable once it closes.
        await(() -> !screen.progressDialog.isShowing());
        return screen;
    }

    static SetPhoto setPhoto(int photos)
    {
        // The photonum extra decides which frame options SetPhoto offers, as
        // setPhotoLeavesOutFrameSettingsForOnePhoto shows.
        return Robolectric.buildActivity(SetPhoto.class, new Intent(app, SetPhoto.class).putExtra("photonum", photos)).setup().get();
    }

    @Test
    public void startPausesTheWallpaperAndOpensTheEditor() throws Exception
    {
        // Creating LiveService reads the catalogue, as ReportsTest shows, so a stub server is
        // running for it.
        StubServer server = StubServer.start(new File("stubs/catalogue"));
        LiveService service = Robolectric.setupService(LiveService.class);
        service.onCreateEngine();
        assertEquals(0, service.wallpaper.reloadSaved());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher component is resolved so Start receives the same kind of intent a launcher
        // tap would send.
        launcher.setComponent(app.getPackageManager().resolveActivity(launcher, 0).getComponentInfo().getComponentName());
        // Zeroing the width shows that Start measures the configured 480-pixel screen itself.
        screenWidth = 0;
        // Start finishes at once, unloading the running wallpaper, and opens Preview in edit mode
        // with the default file's contents as "lwp".
        assertTrue(Robolectric.buildActivity(Start.class, launcher).setup().get().isFinishing());
        assertFalse(service.wallpaper.isLoaded());
        assertEquals(480, screenWidth);
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(Preview.class.getName(), preview.getComponent().getClassName());
        assertEquals(AppHelper.readFile(defaultFile), preview.getStringExtra("lwp"));
        assertNotNull(preview.getExtras().get("edit"));
        HostStart.set(LiveService.class, null, "instance", null);
        server.stop();
    }

    static void touch(Activity a, View view, int action, int x, int y)
    {
        // View-relative coordinates are shifted by the view's window position and dispatched to
        // the activity, so the touch goes through the activity's normal dispatch; the event time
        // and meta state are 0.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        a.dispatchTouchEvent(obtain(0, 0, action, x + at[0], y + at[1], 0));
    }

    Preview preview;
    SurfaceView view;

    /** The editor that Start opens, on a surface, turned to its second page. */
    HostStart.BitmapViewHolder preview() throws Exception
    {
        Robolectric.buildActivity(Start.class).setup();
        // Consumes the intent that Start queued, so Preview gets the same extras Start sent.
        preview = Robolectric.buildActivity(Preview.class, shadowOf(app).getNextStartedActivity()).setup().get();
        view = preview.findViewById(R.id.preview_surface);
        HostStart.BitmapViewHolder holder = HostStart.attach(view);
        // More than one frame means the surface has drawn again after loading, not just its first
        // frame.
        await(() -> preview.getEngine().isLoaded() && holder.surface.frames > 1);
        // A leftward swipe of 400 pixels along y 700 turns the editor to its second page.
        touch(preview, view, ACTION_DOWN, 440, 700);
        touch(preview, view, ACTION_UP, 40, 700);
        return holder;
    }

    @Test
    public void previewEditsSavesAndAsksBeforeLeaving() throws Exception
    {
        preview();
        WallpaperEngine engine = preview.getEngine();
        assertTrue(preview.isEditMode() && preview.areControlsVisible() && !preview.canShowDialog);
        assertEquals(preview.getString(R.string.preview_hint), alert());
        assertEquals(2, preview.getPageCount());
        // On the second page the template is scrolled to its right end, so offsetX is 480 −
        // scaledWidth; for example, a scaledWidth of 960 gives −480.
        assertEquals(480 - scaledWidth, offsetX);
        // Each slider sits in a row whose first child is a visible label with the slider's content
        // description, and the row is exactly as tall as the slider.
        for(int id : new int[] {R.id.scale, R.id.alpha, R.id.rotation, R.id.opacity})
        {
            View bar = preview.findViewById(id);
            ViewGroup row = (ViewGroup)bar.getParent();
            TextView label = (TextView)row.getChildAt(0);
            assertEquals(bar.getContentDescription(), label.getText());
            assertTrue(label.isShown() && label.getWidth() > 0 && row.getHeight() == bar.getHeight());
        }

        // Element 2 is the photo; a touch at its centre selects it.
        Element photo = (Element)engine.elements.get(2);
        Rect at = photo.getBounds();
        touch(preview, view, ACTION_DOWN, at.centerX(), at.centerY());
        assertEquals(2, engine.getSelectedIndex());
        touch(preview, view, ACTION_MOVE, at.centerX() + 30, at.centerY() + 20);
        touch(preview, view, ACTION_UP, at.centerX() + 30, at.centerY() + 20);
        // A drag of (30, 20) moves the photo's left edge by exactly 30.
        assertEquals(at.left + 30, photo.getBounds().left);
        // dragged past the left edge it turns one page back, and on to the right edge one forward
        touch(preview, view, ACTION_DOWN, at.centerX() + 30, at.centerY() + 20);
        // Moving 600 pixels left of the centre passes the left edge of the 480-pixel screen.
        touch(preview, view, ACTION_MOVE, at.centerX() - 600, at.centerY() + 20);
        assertEquals(0, ((PreviewSurface)view).getCurrentPage());
        touch(preview, view, ACTION_MOVE, at.centerX() + 900, at.centerY() + 20);
        touch(preview, view, ACTION_UP, at.centerX() + 900, at.centerY() + 20);
        assertEquals(1, ((PreviewSurface)view).getCurrentPage());
        preview.findViewById(R.id.filter).performClick();
        assertEquals(1, photo.getFilter());

        preview.findViewById(R.id.save).performClick();
        // Saving writes element 2's filter as sl.2.cf into the template's file under modDir and
        // broadcasts; a fresh engine loading that template reads the filter back.
        assertEquals("1", AppHelper.loadProperties(modDir + "/" + engine.getTemplateName()).getProperty("sl.2.cf"));
        assertTrue(broadcast());
        WallpaperEngine reloaded = new WallpaperEngine(app);
        assertEquals(0, reloaded.load(engine.getTemplateName()));
        assertEquals(1, ((Element)reloaded.elements.get(2)).getFilter());
        reloaded.close();

        // A second filter click leaves an unsaved change, so Back asks before leaving.
        preview.findViewById(R.id.filter).performClick();
        preview.onBackPressed();
        assertEquals(preview.getString(R.string.exit_unsaved_message), alert());
        assertFalse(preview.isFinishing());
        // The positive button leaves without saving, and the activity finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void playMovesTheSelectedFrameToTheNextPhotoAndStopEndsIt() throws Exception
    {
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for(int i = 0; i < 3; i++)
            photoFolder = photo("DCIM/play/" + i + ".png", colours[i], 1000000L).getParent();
        // Sequential order with a timeout of 1, transition "1" at step 50 and no effect, so the
        // slideshow moves quickly through the photos in turn.
        photoSource = photoNextRandom = photoNextRandomOrder = 0;
        photoNextTimeout = 1;
        photoTransition = "1";
        photoTransitionStep = 50;
        photoEffect = "";
        HostStart.BitmapViewHolder holder = preview();
        WallpaperEngine engine = preview.getEngine();
        Rect at = ((Element)engine.elements.get(2)).getBounds();
        // A tap without movement selects the photo element; the photo manager then queues all
        // three photos.
        touch(preview, view, ACTION_DOWN, at.centerX(), at.centerY());
        touch(preview, view, ACTION_UP, at.centerX(), at.centerY());
        await(() -> engine.getPhotoManager().getPendingCount() == 3);
        preview.findViewById(R.id.play).performClick();
        // the frame takes the first photo at once; the slideshow gives it the third
        await(() -> holder.surface.posted.getPixel(at.centerX(), at.centerY()) == Color.BLUE);
        // A second click on play stops the slideshow; both the animation thread and the photo
        // thread must end within 3 seconds each.
        preview.findViewById(R.id.play).performClick();
        for(Thread thread : new Thread[] {engine.animThread, engine.photoThread})
        {
            thread.join(3000);
            assertFalse(thread.isAlive());
        }
        engine.close();
    }

    @Test
    public void settingsEnablesWhatTheLoadedTemplateHas() throws Exception
    {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ListPreference template = (ListPreference)settings.findPreference("template");
        // The template list becomes enabled only once the template has loaded, and it holds the
        // one photo-frame entry.
        await(template::isEnabled);
        assertArrayEquals(new CharSequence[] {"Photo frame"}, template.getEntries());
        assertTrue(settings.findPreference("photo_settings").isEnabled());
        // The loaded template enables photo settings but not touch sound.
        assertFalse(settings.findPreference("sound_touch").isEnabled());
        click(settings, "photo_settings");
        assertEquals(SetPhoto.class.getName(), started());
        // Takes the intent that started() only peeked at; the photo count passed on is 2.
        assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra("photonum", 0));
        // A change to fps makes the wallpaper broadcast.
        prefs().edit().putString("fps", "20").commit();
        assertTrue(broadcast());
    }

    @Test
    public void setPhotoLeavesOutFrameSettingsForOnePhoto()
    {
        SetPhoto one = setPhoto(1), two = setPhoto(2);
        assertEquals(app.getString(R.string.settings_photo_title), two.getTitle().toString());
        for(String key : new String[] {"photo_next_random", "photo_border"})
            assertTrue(one.findPreference(key) == null && two.findPreference(key) != null);
        click(two, "photo_source_settings");
        assertEquals(SelectFolder.class.getName(), started());
    }

    @Test
    public void selectFolderListsFoldersAndStoresTheChoice() throws Exception
    {
        SelectFolder screen = selectFolder();
        // Done with no folders found gives the empty warning.
        screen.findViewById(R.id.done).performClick();
        assertEquals(app.getString(R.string.photo_empty_warn), alert());
        File a = photo("DCIM/a/1.png", Color.RED, 1000000L).getParentFile();
        photo("DCIM/b/1.png", Color.RED, 1000000L);
        screen.findViewById(R.id.rescan).performClick();
        await(() -> !screen.progressDialog.isShowing());
        ListView list = screen.getListView();
        // populateItems lays out the rows so getChildAt works; a row shows the folder name and its
        // photo count.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("a (1)", ((TextView)list.getChildAt(0).findViewById(R.id.pathandtotal)).getText().toString());
        screen.findViewById(R.id.done).performClick();
        assertEquals(app.getString(R.string.photo_noselect_warn), alert());
        assertFalse(screen.isFinishing());
        // With row 0 chosen, Done stores that folder's path, broadcasts and finishes.
        shadowOf(list).performItemClick(0);
        screen.findViewById(R.id.done).performClick();
        assertEquals(a.getPath(), prefs().getString("photo_folder", null));
        assertTrue(broadcast() && screen.isFinishing());
    }

    @Test
    public void scanGroupsByFolderWithNewestPhotoAndSavesChoiceJoined() throws Exception
    {
        File a = photo("DCIM/a/1.png", Color.RED, 1000000L).getParentFile();
        photo("DCIM/a/2.png", Color.BLUE, 3000000L);
        photo("DCIM/a/3.png", Color.GREEN, 2000000L);
        photo("DCIM/a/sub/1.png", Color.GREEN, 1000000L);
        File b = photo("Pictures/1.png", Color.GREEN, 1000000L).getParentFile();
        photoFolder = b.getPath();
        SelectFolder screen = selectFolder();
        // scannedFolders is static, so the scan stays available to later SelectFolder screens.
        PhotoFolder[] rows = (PhotoFolder[])SelectFolder.scannedFolders.toArray(new PhotoFolder[0]);
        // Folder a counts its 3 direct photos (sub is listed apart), its time is the newest,
        // max(1M, 3M, 2M) = 3,000,000, and its thumbnail is blue, the colour of 2.png, the newest.
        assertEquals(a.getPath() + " 3 3000000", rows[0].getFolderPath() + " " + rows[0].getPhotoCount() + " " + rows[0].getLastModified());
        assertEquals(Color.BLUE, rows[0].getThumbnail().getPixel(64, 64));
        // Rows come in the order a, a/sub, Pictures.
        assertEquals(a.getPath() + "/sub", rows[1].getFolderPath());
        assertEquals(b.getPath(), rows[2].getFolderPath());
        // The row matching photoFolder starts selected.
        assertTrue(rows[2].isSelected() && !rows[0].isSelected());

        // a second screen reuses the scan, marking the folders chosen since
        photo("DCIM/c/1.png", Color.RED, 1000000L);
        photoFolder = a.getPath();
        screen = selectFolder();
        // DCIM/c is not listed, so the second screen reused the scan; its selection is re-marked
        // from the new photoFolder.
        assertEquals(3, screen.folderAdapter.getCount());
        assertTrue(rows[0].isSelected() && !rows[2].isSelected());
        // Clicks toggle: row 2 (b) on, then row 1 (sub) on and off again, leaving a and b chosen.
        for(int row : new int[] {2, 1, 1})
            shadowOf(screen.getListView()).performItemClick(row);
        screen.findViewById(R.id.done).performClick();
        // The choices are joined with a newline in list order.
        assertEquals(a.getPath() + "\n" + b.getPath(), prefs().getString("photo_folder", null));
    }

    @Test
    public void setPhotoCopiesEachChangeToTheWallpaper()
    {
        setPhoto(2);
        // Committing prefs while SetPhoto is open copies each value into the static fields.
        prefs().edit().putString("photo_transition", "2").putString("photo_transition_step", "20")
                .putString("photo_next_timeout", "7").putString("photo_effect", "grey").putBoolean("photo_next_random_order", false)
                .putBoolean("photo_next_random", true).putBoolean("photo_touch_erase", false).commit();
        // Booleans appear as 0 or 1: random_order false gives 0, random true gives 1, touch_erase
        // false gives 0.
        assertEquals("2 20 7 grey 0 1 0", photoTransition + " " + photoTransitionStep + " " + photoNextTimeout + " "
                + photoEffect + " " + photoNextRandomOrder + " " + photoNextRandom + " " + photoTouchErase);
        // None of these keys sends a broadcast.
        assertFalse(broadcast());
        prefs().edit().putString("photo_next_timeout", "x").commit();
        // An unparsable timeout leaves the previous 7 in place.
        assertEquals(7, photoNextTimeout);
        // Border and frame changes are copied too, and they do broadcast.
        prefs().edit().putInt("photo_border", 4).putBoolean("photo_frame", false).commit();
        assertEquals("4 0", photoBorder + " " + photoFrame);
        assertTrue(broadcast());
    }

    @Test
    public void multiSelectJoinsCheckedValuesAndRestoresThem()
    {
        SetPhoto screen = setPhoto(2);
        ListPreference effect = (ListPreference)screen.findPreference("photo_effect");
        for(int round = 0; round < 3; round++)
        {
            click(screen, "photo_effect");
            AlertDialog dialog = (AlertDialog)effect.getDialog();
            ListView list = dialog.getListView();
            // Round 0 expects items 0 and 2 not both checked; later rounds expect them restored
            // from the saved value, with sepia unchecked despite the previous round's cancelled
            // click.
            assertEquals("round " + round, round > 0, list.isItemChecked(0) && list.isItemChecked(2) && !list.isItemChecked(1));
            // round 0 saves grey and negative; later rounds check sepia and cancel
            for(int item : round == 0 ? new int[] {0, 2} : new int[] {1})
                list.performItemClick(null, item, 0);
            // OK in round 0 saves grey and negative; Cancel in later rounds keeps the saved value
            // unchanged.
            dialog.getButton(round == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("grey;negative", prefs().getString("photo_effect", null));
            assertEquals("grey;negative", photoEffect);
        }
    }

    @Test
    public void seekBarPreferencePersistsItsValue()
    {
        SetPhoto screen = setPhoto(2);
        DialogPreference border = (DialogPreference)screen.findPreference("photo_border");
        click(screen, "photo_border");
        SeekBar bar = find(border.getDialog().getWindow().getDecorView(), SeekBar.class);
        // The border slider runs from 0 to 20 and starts at 0 with nothing stored.
        assertEquals(20, bar.getMax());
        assertEquals(0, bar.getProgress());
        // Moving the slider stores the value at once, without dismissing, to both the preference
        // and photoBorder.
        bar.setProgress(7);
        assertEquals("7 7", prefs().getInt("photo_border", 0) + " " + photoBorder);
        border.getDialog().dismiss();
        ShadowLooper.idleMainLooper();
        click(screen, "photo_border");
        // Reopening the dialog shows the stored 7.
        assertEquals(7, find(border.getDialog().getWindow().getDecorView(), SeekBar.class).getProgress());
    }

    static View picker(int x, int y)
    {
        // Coordinates here are the picker view's own; the event goes straight to the view, not
        // through the activity.
        View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ColorPickerView.class);
        view.dispatchTouchEvent(obtain(0, 0, ACTION_DOWN, x, y, 0));
        return view;
    }

    @Test
    public void colourPickerPicksCurrentDefaultAndTouchedHue()
    {
        SetPhoto screen = setPhoto(2);
        photoFrameColor = Color.RED;
        click(screen, "photo_frame_color");
        // A touch at (50, 330) stores the current red as a decimal string and closes the dialog.
        picker(50, 330);
        assertEquals(String.valueOf(Color.RED), prefs().getString("photo_frame_color", null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(screen, "photo_frame_color");
        // A touch at (200, 330) stores black and broadcasts.
        picker(200, 330);
        assertEquals(Color.BLACK, photoFrameColor);
        assertTrue(broadcast());

        // after a gradient pick, a touch on the hue bar picks the hue shown there
        click(screen, "photo_frame_color");
        // The picker is drawn into a 276 × 366 bitmap right after the touch at (265, 55), so pixel
        // (85, 20) holds what the next touch there lands on; the touch at (50, 330) then stores
        // it.
        Bitmap shown = Bitmap.createBitmap(276, 366, Bitmap.Config.ARGB_8888);
        picker(265, 55).draw(new Canvas(shown));
        picker(85, 20);
        picker(50, 330);
        float[] touched = new float[3], picked = new float[3];
        Color.colorToHSV(shown.getPixel(85, 20), touched);
        Color.colorToHSV(photoFrameColor, picked);
        // Hues, 0 to 360 in HSV, may differ by up to 4, allowing for how the drawn pixel was
        // shaded.
        assertEquals(touched[0], picked[0], 4f);
    }
}
