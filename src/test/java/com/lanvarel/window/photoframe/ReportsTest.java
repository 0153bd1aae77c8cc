/*
 * Robolectric tests of what the wallpaper reports outward and of its app catalogue: the other-apps
 * list that the Settings action shows, install and uninstall requests keyed by a stored user key,
 * TEMPLATE usage after a long visible spell, recordUsage's filtering against a stored value, and
 * parsing of broken catalogue XML. Each test runs against a StubServer that setUp starts on
 * stubs/catalogue, after resetting the static template properties and app list and clearing the
 * log. Results are read from the server's request list and from UsageReporter log lines through
 * usage, and are polled with waitFor because the service's catalogue reads run on AsyncTask's
 * serial executor.
 */
package com.lanvarel.window.photoframe;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportsTest
{
    /**
     * Base of the catalogue URLs: parseXmlData is given file names under it, and the second
     * catalogue entry is expected to open APPS + "album".
     */
    static final String APPS = "http://www.appcatalog.example/apps/";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Replaced by badCatalogueLeavesSaneList and set to null there, which is why tearDown stops it
     * only when it is non-null.
     */
    StubServer server;

    @Before
    public void setUp() throws Exception
    {
        // These statics outlive a test in the same JVM, so each test starts with no template
        // properties and no app list; the first test relies on appList being null until the
        // catalogue fills it.
        WallpaperEngine.templateProps = null;
        Settings.appList = null;
        ShadowLog.clear();
        server = StubServer.start(new File("stubs/catalogue"));
    }

    @After
    public void tearDown() throws Exception
    {
        // the services' catalogue reads run on AsyncTask's serial executor: let them end first
        CountDownLatch idle = new CountDownLatch(1);
        // The serial executor runs its tasks one at a time in order, so this runnable counts down
        // only after every catalogue read queued before it has finished, bounded at 10 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(idle::countDown);
        try
        {
            assertTrue(idle.await(10, TimeUnit.SECONDS));
        }
        finally
        {
            if(server != null)
                server.stop();
            // Cleared in the finally block so proxy settings never carry into later tests, even
            // when the drain assertion fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    static void waitFor(String what, BooleanSupplier done) throws Exception
    {
        // Polls every 20 ms for up to 10 seconds; idling the main looper on each round runs
        // callbacks that the service posts, which the checked state may depend on.
        for(long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20))
        {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    static List<String> usage(String category)
    {
        List<String> messages = new ArrayList<>();
        // The prefix includes the slash, so usage("C") matches "C/x" but not "CX/x", and
        // usage("LWP_USAGE/TEMPLATE") narrows to one event type.
        ShadowLog.getLogsForTag("UsageReporter").stream().filter(log -> log.msg.startsWith(category + "/"))
                .forEach(log -> messages.add(log.msg));
        return messages;
    }

    @Test
    public void otherAppsListShowsCatalogueAndPickOpensUrl() throws Exception
    {
        // Creating the service starts the catalogue read; the stub catalogue holds two entries, so
        // the list is complete at size 2.
        Robolectric.setupService(LiveService.class);
        waitFor("catalogue", () -> Settings.appList != null && Settings.appList.size() == 2);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Settings.handleActionClick(settings);
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Index 1 is the second entry; its row shows the name plus a left compound drawable made
        // from the entry's 48-pixel-wide image.
        TextView row = (TextView)list.getAdapter().getView(1, null, list);
        assertEquals("Photo Album", row.getText().toString());
        assertEquals(48, Settings.appList.get(1).getImage().getWidth());
        assertNotNull(row.getCompoundDrawables()[0]);
        shadowOf(dialog).clickOnItem(1);
        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(APPS + "album"), view.getData());

        // With no list loaded, the same action shows a toast instead of a dialog.
        Settings.appList = null;
        Settings.handleActionClick(settings);
        assertEquals(settings.getString(R.string.settings_no_apps), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstStartReportsInstallOnceAndDestroyReportsUninstall() throws Exception
    {
        // The first create writes a user key to userFile; that key must appear in the install
        // request and in the INSTALL event, which ends in "/0".
        Robolectric.buildService(LiveService.class).create();
        String key = AppHelper.readFile(WallpaperEngine.userFile);
        assertNotNull(key);
        String install = "/lwp_phone_install.jsp?k=" + key;
        waitFor("install report", () -> server.requests().stream().anyMatch(r -> r.endsWith(install)));
        waitFor("install event", () -> usage("LWP_USAGE").contains("LWP_USAGE/INSTALL/" + key + "/0"));

        // A second create finds the file and keeps the same key; destroying it sends the uninstall
        // report and UNINSTALL event.
        ServiceController<LiveService> second = Robolectric.buildService(LiveService.class).create();
        assertEquals(key, AppHelper.readFile(WallpaperEngine.userFile));
        second.destroy();
        waitFor("uninstall report", () -> server.requests().stream().anyMatch(r -> r.endsWith("/lwp_phone_uninstall.jsp?k=" + key)));
        waitFor("uninstall event", () -> usage("LWP_USAGE").contains("LWP_USAGE/UNINSTALL/" + key + "/0"));
        // "_install.jsp" does not occur inside "_uninstall.jsp", so this counts install requests
        // only; a count of 1 shows the second create sent none.
        assertEquals(1, server.requests().stream().filter(r -> r.contains("_install.jsp")).count());
    }

    @Test
    public void shownTemplateHiddenAfterSixHoursReportsItsUsage() throws Exception
    {
        LiveService service = Robolectric.setupService(LiveService.class);
        FrameEngine engine = (FrameEngine)service.onCreateEngine();
        HostStart.show(engine, false);
        LiveServiceTest.waitFor(service.wallpaper::isLoaded);
        // Hiding and showing once before the clock jump, so the reported time covers only the
        // visible spell that follows.
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        // Seven hours is 25,200 seconds; the pattern 252\d\d accepts 25,200 to 25,299, so the
        // reported figure is the visible time in seconds, with up to 99 seconds of slack.
        ShadowSystemClock.advanceBy(Duration.ofHours(7));
        engine.onVisibilityChanged(false);
        List<String> reported = usage("LWP_USAGE/TEMPLATE");
        assertEquals(1, reported.size());
        assertTrue(reported.get(0), reported.get(0).matches("LWP_USAGE/TEMPLATE/oslw_frame\\.zip/252\\d\\d"));
        service.wallpaper.close();
    }

    @Test
    public void recordUsageForwardsOnlyChangedOrForcedValue() throws Exception
    {
        Robolectric.buildActivity(Start.class).setup();
        AppHelper.writeFile(WallpaperEngine.bidFile, "7");
        LaunchHelper helper = new LaunchHelper();
        // The stored value is 7 and the last argument is 0, so an unchanged value logs nothing.
        helper.recordUsage("C", "a;b", "c;d", 7, 0);
        assertEquals(0, usage("C").size());
        // A new value of 8 is logged once and written back, so repeating 8 right after logs
        // nothing more.
        helper.recordUsage("C", "a;b", "c;d", 8, 0);
        assertEquals(1, usage("C").size());
        assertEquals("8", AppHelper.readFile(WallpaperEngine.bidFile));
        helper.recordUsage("C", "a;b", "c;d", 8, 0);
        assertEquals(1, usage("C").size());
        // A last argument of 1 forces the report even though 8 is unchanged.
        helper.recordUsage("C", "a;b", "c;d", 8, 1);
        assertEquals(2, usage("C").size());
    }

    @Test
    public void badCatalogueLeavesSaneList() throws Exception
    {
        File dir = tmp.newFolder();
        // orphan.xml has a lone app with no apps wrapper; cut.xml ends in the middle of the second
        // entry.
        Files.writeString(new File(dir, "orphan.xml").toPath(), "<app><name>C</name><url>http://c</url></app>");
        Files.writeString(new File(dir, "cut.xml").toPath(), "<apps><app><name>A</name><url>http://a</url></app><app><name>B");
        server.stop();
        server = StubServer.start(dir);
        new AppsXml().parseXmlData(APPS + "orphan.xml");
        // The orphan file yields no list at all, so appList stays null.
        assertNull(Settings.appList);
        new AppsXml().parseXmlData(APPS + "cut.xml");
        // From the truncated file, only the first, complete entry is kept; the partial "B" is
        // dropped.
        assertEquals(1, Settings.appList.size());
        assertEquals("A", Settings.appList.get(0).toString());
        assertEquals("http://a", Settings.appList.get(0).getAppUrl());
        // no server: the list is kept
        server.stop();
        // Nulling the field keeps tearDown from stopping a stopped server; the failed fetch leaves
        // the one-entry list from cut.xml in place.
        server = null;
        new AppsXml().parseXmlData(APPS + "list.xml");
        assertEquals(1, Settings.appList.size());
    }
}
