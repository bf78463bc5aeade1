/*
 * Checks BackgroundService end to end under Robolectric, against a StubBoards process that serves
 * thread files over HTTP. Each test writes a thread file, stores its URL as "threadurl" in the
 * default preferences and starts the service through start. It then reads the overlay's rows with
 * Host.runUntil, which moves the main looper on in 100 ms steps while real time passes for the
 * network reads. The boards process is shared by the whole class, so each test uses its own thread
 * number and counts only the requests for its own path. stopService destroys the service after
 * each test unless the test already did so and cleared controller.
 */
package net.dorlelio.readcaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.IntFunction;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The service's jobs: the overlay, following the three boards' threads, switching, restyling, rotating, stopping. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    /**
     * Static, so one server process and one temporary folder serve every test in the class;
     * appended files and logged requests persist from test to test, which is why each test reads a
     * thread number no other test uses.
     */
    private static StubBoards boards;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by start; a test that destroys the service itself sets it back to null so that
     * stopService does not destroy it a second time.
     */
    private ServiceController<BackgroundService> controller;

    @BeforeClass
    public static void startBoards() throws Exception {
        boards = new StubBoards();
    }

    @AfterClass
    public static void stopBoards() throws Exception {
        boards.close();
    }

    @After
    public void stopService() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private BackgroundService start(String url) {
        // commit writes the URL synchronously before the service is created; create followed by
        // startCommand then runs the service through the calls a started service gets.
        prefs.edit().putString("threadurl", url).commit();
        controller = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /** A 2ch-style dat line. */
    private static String dat(String body) {
        // Five fields split by "<>": name, mail, date with ID, body and title, so the body given
        // here is what the overlay row is expected to show.
        return "名無し<>sage<>2026/12/18(金) 10:00:00.00 ID:abc<>" + body + "<>スレタイ";
    }

    /** Posts from to to, their bodies their numbers, as line makes them. */
    private static String[] posts(int from, int to, IntFunction<String> line) {
        // rangeClosed includes to: posts(1, 3, f) gives f(1), f(2), f(3).
        return IntStream.rangeClosed(from, to).mapToObj(line).toArray(String[]::new);
    }

    private static String shitaraba(int number) {
        // A rawmode line whose first field is the post number; the body is the number again, so
        // post 12 shows as the row "12".
        return number + "<>名無し<><>2026/12/18<>" + number + "<>スレタイ<>abc";
    }

    @Test
    public void showsATouchThroughOverlayAndANotificationThatOpensTheSettings() {
        // An empty URL, so only the overlay and the notification are checked and no thread is
        // read.
        BackgroundService service = start("");

        List<View> views = Host.overlays(service);
        assertEquals(1, views.size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        // FLAG_NOT_TOUCHABLE lets touches go through the overlay to whatever is beneath it.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertTrue(views.get(0).findViewById(R.id.listview2) instanceof RecyclerView);
        assertTrue(views.get(0).findViewById(R.id.progressBar) instanceof ProgressBar);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void followsA2chThreadReadingOnlyWhatIsNew() throws Exception {
        boards.append("news/dat/1.dat", "Shift_JIS", dat("一行目<br>二行目"), dat("二"));
        BackgroundService service = start(boards.http + "/test/read.cgi/news/1/");
        // Rows run top first with the newest post on top, so the second post comes before the
        // first, and the first post's <br> comes back as a newline.
        assertEquals(List.of("二", "一行目\n二行目"), Host.runUntil(service, rows -> rows.size() == 2, 10));
        // The file's length after the first read; a later read must ask for the bytes from this
        // offset on.
        int length = (int) Files.size(boards.dir.resolve("news/dat/1.dat"));

        // Two more seconds with no new posts, so the progress bar has time to advance between
        // polls.
        Host.runUntil(service, rows -> false, 2);
        ProgressBar bar = Host.overlays(service).get(0).findViewById(R.id.progressBar);
        assertTrue(bar.getProgress() > 0);

        // Nothing new: the second read is answered 304, and polling goes on.
        Host.runUntil(service, rows -> boards.requests("/news/dat/1.dat").size() == 2, 20);
        // One more second before appending: the stub's Last-Modified has one-second resolution and
        // it answers 304 while If-Modified-Since is not older, so a change within the same second
        // could still read as unmodified.
        Host.runUntil(service, rows -> false, 1);
        boards.append("news/dat/1.dat", "Shift_JIS", dat("三"));
        assertEquals(List.of("三", "二", "一行目\n二行目"), Host.runUntil(service, rows -> rows.size() == 3, 20));
        List<String> requests = boards.requests("/news/dat/1.dat");
        // requests.get(1) is the poll that got 304; it already carried a Range from the first
        // read's length and a real If-Modified-Since.
        assertTrue(requests.get(1).contains("range=bytes=" + length + "-"));
        assertFalse(requests.get(1).contains("if-modified-since=null"));
    }

    @Test
    public void followsAJpnknThreadPastAReadThatFindsNothingNew() throws Exception {
        // Rows so tall that the screen holds only a few: a new post pushes the lowest off it.
        String tall = "<br><br><br><br><br><br><br><br>";
        // Eleven posts, one more than the ten the service hands to the list, as the check on the
        // adapter's count shows.
        boards.append("news/dat/2.dat", "Shift_JIS", posts(1, 11, i -> dat(i + tall)));
        // No trailing slash, unlike the other 2ch-style URLs; the stub still sees the request as
        // /news/dat/2.dat.
        BackgroundService service = start("https://bbs.jpnkn.com/test/read.cgi/news/2");
        // trim, because each tall body ends in the line breaks its <br>s turn into.
        assertEquals("11", Host.runUntil(service, rows -> !rows.isEmpty(), 10).get(0).trim());
        assertEquals(10, Host.list(service).getAdapter().getItemCount());

        // The second read asks for the bytes past the end and is answered 416.
        Host.runUntil(service, rows -> boards.requests("/news/dat/2.dat").size() == 2, 20);
        // Lets the 416 answer be handled before the file grows, so the read that follows finds
        // post 12.
        Host.runUntil(service, rows -> false, 1);
        boards.append("news/dat/2.dat", "Shift_JIS", dat("12" + tall));
        List<String> rows = Host.runUntil(service, shown -> shown.get(0).trim().equals("12"), 20);
        // The rows pushed off the screen are the oldest: those left follow on from the newest.
        for (int i = 0; i < rows.size(); i++) {
            // Example: with three rows on screen they read 12, 11 and 10, top to bottom.
            assertEquals(String.valueOf(12 - i), rows.get(i).trim());
        }
    }

    @Test
    public void followsAShitarabaThreadFromTheNextPostNumber() throws Exception {
        // Posts 1 to 10 and then post 11, whose body has a <br>, all in EUC-JP as the stub's
        // rawmode answer declares.
        boards.append("game/1/1.txt", "EUC-JP", posts(1, 10, BackgroundServiceTest::shitaraba));
        boards.append("game/1/1.txt", "EUC-JP", "11<>名無し<><>2026/12/18<>いち<br>行<>スレタイ<>abc");
        BackgroundService service = start("https://jbbs.shitaraba.net/bbs/read.cgi/game/1/1");
        // Only the top two rows are checked: post 11 with its break as a newline, then post 10.
        assertEquals(List.of("いち\n行", "10"), Host.runUntil(service, rows -> !rows.isEmpty(), 10).subList(0, 2));
        assertEquals(10, Host.list(service).getAdapter().getItemCount());

        boards.append("game/1/1.txt", "EUC-JP", shitaraba(12));
        assertEquals("12", Host.runUntil(service, rows -> rows.get(0).equals("12"), 20).get(0));
        // The second rawmode request names 12-: after reading up to post 11, the poll asks from
        // the next post number.
        assertTrue(boards.requests("/bbs/rawmode.cgi/game/1/1/").get(1).startsWith("GET /bbs/rawmode.cgi/game/1/1/12- "));
    }

    @Test
    public void handsOnTheLatestTenPostsAndStopsAtAThousand() throws Exception {
        boards.append("news/dat/3.dat", "Shift_JIS", posts(1, 1000, i -> dat(String.valueOf(i))));
        BackgroundService service = start(boards.http + "/test/read.cgi/news/3");
        assertEquals("1000", Host.runUntil(service, rows -> !rows.isEmpty(), 10).get(0));
        // A thousand posts are read, but only the latest ten reach the adapter.
        assertEquals(10, Host.list(service).getAdapter().getItemCount());

        Host.runUntil(service, rows -> false, 17);
        // Seventeen seconds of polling bring no second request, because a thread that has reached
        // 1000 posts is not read again.
        assertEquals(1, boards.requests("/news/dat/3.dat").size());
    }

    @Test
    public void stopsPollingOnAnUnhandledResponse() throws Exception {
        // Thread 4 has no file, so the stub answers 404.
        BackgroundService service = start(boards.http + "/test/read.cgi/news/4/");
        // No such thread: the first read is answered 404, and no other read follows.
        Host.runUntil(service, rows -> false, 20);
        assertEquals(1, boards.requests("/news/dat/4.dat").size());
    }

    @Test
    public void switchingThreadsDropsThePostsAndAnUnrecognisedUrlReadsNothing() throws Exception {
        boards.append("news/dat/5.dat", "Shift_JIS", dat("A"));
        boards.append("news/dat/6.dat", "Shift_JIS", dat("B"));
        BackgroundService service = start(boards.http + "/test/read.cgi/news/5/");
        assertEquals(List.of("A"), Host.runUntil(service, rows -> rows.size() == 1, 10));

        // Changing the preference alone switches threads: the row from thread 5 is dropped and
        // only thread 6's post shows.
        prefs.edit().putString("threadurl", boards.http + "/test/read.cgi/news/6/").commit();
        assertEquals(List.of("B"), Host.runUntil(service, rows -> rows.equals(List.of("B")), 10));

        boards.append("news/dat/6.dat", "Shift_JIS", dat("B2"));
        // B2 is appended before the URL turns unreadable, so an empty list shows both that B was
        // dropped and that thread 6 is no longer read.
        prefs.edit().putString("threadurl", "not a thread").commit();
        assertEquals(List.of(), Host.runUntil(service, rows -> false, 5));
    }

    @Test
    public void restylesTheRowsOnScreenFromTheSettingsAndTheBoundService() throws Exception {
        boards.append("news/dat/7.dat", "Shift_JIS", dat("style"));
        BackgroundService service = start(boards.http + "/test/read.cgi/news/7/");
        Host.runUntil(service, rows -> rows.size() == 1, 10);
        RecyclerView list = Host.list(service);
        TextView row = list.getChildAt(0).findViewById(R.id.textView);

        // The values are strings, as SettingsActivity stores them; the rows already on screen must
        // be restyled without any new post arriving.
        prefs.edit().putString("fontsize", "30").putString("alpha", "0.4").putBoolean("background", false).commit();
        assertEquals(sp(30), row.getTextSize(), 0.01);
        assertEquals(0.4f, list.getAlpha(), 0);
        assertNull(((View) row.getParent()).getBackground());

        // The binder gives a service whose setters must restyle the same rows as the preferences
        // did.
        BackgroundService bound = ((BackgroundService.BindServiceBinder) service.onBind(new Intent())).getService();
        bound.setFontSize(12);
        bound.setAlpha(0.9f);
        bound.setBackground(true);
        assertEquals(sp(12), row.getTextSize(), 0.01);
        assertEquals(0.9f, list.getAlpha(), 0);
        assertNotNull(((View) row.getParent()).getBackground());
    }

    /**
     * getTextSize reports pixels, so the expected size is the sp value scaled by the display
     * metrics.
     */
    private float sp(int size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, app.getResources().getDisplayMetrics());
    }

    @Test
    public void rebuildsTheOverlayOnAConfigurationChangeAndKeepsThePosts() throws Exception {
        boards.append("news/dat/8.dat", "Shift_JIS", dat("kept"));
        BackgroundService service = start(boards.http + "/test/read.cgi/news/8/");
        Host.runUntil(service, rows -> rows.size() == 1, 10);
        View before = Host.overlays(service).get(0);

        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A copy of the current configuration turned to landscape, passed straight to the service.
        service.onConfigurationChanged(landscape);

        assertEquals(1, Host.overlays(service).size());
        // A new overlay view replaces the old one, and no second window is added.
        assertNotSame(before, Host.overlays(service).get(0));
        // The post read before the change still shows in the rebuilt overlay.
        assertEquals(List.of("kept"), Host.runUntil(service, rows -> rows.size() == 1, 5));
    }

    @Test
    public void stoppingRemovesTheOverlayAndReadsNoMore() throws Exception {
        boards.append("news/dat/9.dat", "Shift_JIS", dat("read while stopping"));
        BackgroundService service = start(boards.http + "/test/read.cgi/news/9/");
        RecyclerView list = Host.list(service);
        // Stopped while the first read is in flight: its answer waits on the main looper.
        for (int i = 0; i < 100 && boards.requests("/news/dat/9.dat").isEmpty(); i++) {
            Thread.sleep(100);
        }
        controller.destroy();
        controller = null;
        assertTrue(Host.overlays(service).isEmpty());

        // A new URL after the service is destroyed must start no read.
        prefs.edit().putString("threadurl", boards.http + "/test/read.cgi/news/10/").commit();
        // Seventeen seconds of looper and real time, so the pending answer and any poll still
        // queued get their chance to run.
        for (int i = 0; i < 170; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(1, boards.requests("/news/dat/9.dat").size());
        assertTrue(boards.requests("/news/dat/10.dat").isEmpty());
        // The list kept from before destroy got no posts from the answer that arrived late.
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
