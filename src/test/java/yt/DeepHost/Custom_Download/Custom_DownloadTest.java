/*
 * Robolectric tests that drive the Custom_Download component against a local HttpServer serving
 * 100000 seeded random bytes. The server records each Range header and can hold a response halfway
 * on a latch, so tests can pause or cancel mid-transfer at a known point. A recording Screen turns
 * dispatched events into strings. await idles the paused main looper until a matching event
 * appears, because the downloader posts its callbacks there. Tests clear the event list before
 * each new step because await also matches earlier events.
 */
package yt.DeepHost.Custom_Download;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Custom_DownloadTest
{
    public static class Screen extends Form
    {
        /**
         * Each entry is the event name followed by its arguments, e.g. onProgress[100, 0.10
         * MB/0.10 MB, video.mp4].
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void dispatchEvent(Component component, String eventName, Object... args)
        {
            events.add(eventName + Arrays.toString(args));
        }
    }

    /**
     * Refilled in setUp from seed 7, so every test serves the same bytes.
     */
    private static final byte[] DATA = new byte[100000];
    /**
     * Range header of each request in arrival order, null when the client sent none.
     */
    private final List<String> ranges = new ArrayList<>();
    /**
     * When set, the server sends the first half of a full response and waits on it before sending
     * the rest.
     */
    private CountDownLatch hold;
    /**
     * Makes the server answer every request with 200 and the whole body.
     */
    private boolean ignoreRange;
    private HttpServer server;
    private String url;
    private Screen screen;
    private Custom_Download download;

    @Before
    public void setUp() throws IOException
    {
        new Random(7).nextBytes(DATA);
        // Port 0 picks a free port; the cached pool lets a held response block without stalling
        // the next request.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        screen = Robolectric.setupActivity(Screen.class);
        shadowOf(screen.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        download = new Custom_Download(screen);
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range);
        if (exchange.getRequestURI().getPath().contains("missing"))
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Digits of the Range header, so bytes=40000- gives 40000.
        int from = range == null || ignoreRange ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        // Only a held full response splits at 50000; otherwise half equals from and the first
        // write sends nothing.
        int half = from == 0 && hold != null ? DATA.length / 2 : from;
        // Length 0 tells HttpServer to send a chunked body with no declared length, so unsized
        // paths reach the client with unknown size.
        exchange.sendResponseHeaders(from == 0 ? 200 : 206, exchange.getRequestURI().getPath().contains("unsized") ? 0 : DATA.length - from);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(DATA, from, half - from);
            out.flush();
            if (hold != null) hold.await(10, TimeUnit.SECONDS);
            out.write(DATA, half, DATA.length - half);
        }
        catch (InterruptedException e)
        {
            throw new IOException(e);
        }
    }

    private String await(String event) throws InterruptedException
    {
        // Up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round so
        // posted callbacks run.
        for (int i = 0; i < 1000; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            for (String received : screen.events)
            {
                // Prefix match over all recorded events, including those from earlier steps.
                if (received.startsWith(event)) return received;
            }
            Thread.sleep(10);
        }
        fail("no " + event + " in " + screen.events);
        return null;
    }

    private File saved(String path)
    {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    private File stopMidDownload(Runnable stop, String event) throws Exception
    {
        hold = new CountDownLatch(1);
        download.URL(url + "video.mp4");
        download.Start();
        // The first progress event shows the first half arrived while the server is blocked on the
        // latch.
        await("onProgress");
        stop.run();
        // Releasing the server lets the blocked read return, so the loop can see the new status.
        hold.countDown();
        await(event);
        return saved("Download/video.mp4");
    }

    private Intent openAfterDownloading(String name) throws Exception
    {
        // Empties the provider's static path cache so each call resolves its paths again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        screen.events.clear();
        download.URL(url + name);
        download.Start();
        await("onDownloadComplete");
        download.Open_Direct_File();
        // Null when Open_Direct_File started no activity.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void startDownloadsTheUrlAndReportsEachStep() throws Exception
    {
        download.URL(url + "video.mp4");
        download.Start();
        String path = saved("Download/video.mp4").getAbsolutePath();
        assertEquals("onDownloadComplete[" + path + "]", await("onDownloadComplete"));
        assertEquals("onStartOrResume[]", screen.events.get(0));
        // 100000 bytes shows as 0.10 MB on both sides of the size text at 100 percent.
        assertTrue(screen.events.contains("onProgress[100, 0.10 MB/0.10 MB, video.mp4]"));
        assertArrayEquals(DATA, Files.readAllBytes(new File(path).toPath()));
        assertEquals(100, download.progress());
        assertEquals("0.10 MB/0.10 MB", download.size());
        assertEquals("video.mp4", download.filename());
        screen.events.clear();
        download.URL(url + "unsized.mp4");
        download.Start();
        await("onDownloadComplete");
        // With no declared length the reported percentage is 0.
        assertEquals(0, download.progress());
    }

    @Test
    public void customNameAndFolderAreUsedAndANameWithoutDotFallsBackToTheUrl() throws Exception
    {
        download.Custom_Download_Folder("Saved");
        download.Custom_Filename("clip.mp4");
        download.URL(url + "video.mp4");
        download.Start();
        await("onDownloadComplete");
        assertArrayEquals(DATA, Files.readAllBytes(saved("Saved/clip.mp4").toPath()));
        screen.events.clear();
        // A name with no dot is not used; the file takes the URL's last path segment in the same
        // folder.
        download.Custom_Filename("clip");
        download.Start();
        await("onDownloadComplete");
        assertTrue(saved("Saved/video.mp4").exists());
    }

    @Test
    public void startWithoutPermissionAsksForItAndDownloadsNothing() throws Exception
    {
        shadowOf(screen.getApplication()).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        download.URL(url + "video.mp4");
        download.Start();
        assertEquals(Arrays.asList(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        // Waits briefly so that a stray download would have shown up as an event or a server
        // request.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.events.isEmpty() && ranges.isEmpty());
    }

    @Test
    public void httpErrorOrFailedConnectionEndsInOnError() throws Exception
    {
        download.URL(url + "missing.mp4");
        download.Start();
        await("onError");
        assertFalse(screen.events.toString().contains("onDownloadComplete"));
        screen.events.clear();
        // With the server stopped the connection itself fails, which must also end in onError.
        server.stop(0);
        download.Start();
        await("onError");
    }

    @Test
    public void pauseKeepsThePartAndResumeAsksForTheRest() throws Exception
    {
        File file = stopMidDownload(download::Pause, "onPause");
        long part = file.length();
        // Pausing while the server is held leaves only part of the body on disk.
        assertTrue(part > 0 && part < DATA.length);
        screen.events.clear();
        download.Resume();
        await("onDownloadComplete");
        assertEquals("onStartOrResume[]", screen.events.get(0));
        // Entry 0 is the first request with no Range; entry 1 is the resume, asking from the bytes
        // already saved.
        assertEquals("bytes=" + part + "-", ranges.get(1));
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void resumeStartsOverWhenTheServerIgnoresTheRange() throws Exception
    {
        ignoreRange = true;
        // The Range is still sent but is answered with 200 and the whole body, so the file must be
        // rewritten, not appended, to match DATA.
        pauseKeepsThePartAndResumeAsksForTheRest();
    }

    @Test
    public void cancelMidDownloadOrWhilePausedDeletesThePart() throws Exception
    {
        assertFalse(stopMidDownload(download::Cancel, "onCancel").exists());
        screen.events.clear();
        File paused = stopMidDownload(download::Pause, "onPause");
        // Cancel after a pause must still report onCancel and remove the part.
        download.Cancel();
        await("onCancel");
        assertFalse(paused.exists());
    }

    @Test
    public void openFilesShowsTheDownloads()
    {
        download.Open_Files();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void openDirectFileViewsByTypeThroughTheProvider() throws Exception
    {
        Intent intent = openAfterDownloading("video.mp4");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://yt.DeepHost.app.provider/external/Download/video.mp4", intent.getDataString());
        assertEquals("video/*", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("application/zip", openAfterDownloading("html.zip").getType());
    }

    @Test
    public void openDirectFileInstallsAnApk() throws Exception
    {
        Intent intent = openAfterDownloading("app.apk");
        // An .apk goes to the package installer instead of a viewer.
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals("content://yt.DeepHost.app.provider/external/Download/app.apk", intent.getDataString());
    }

    @Test
    public void openDirectFileWithNoAppToOpenItShowsAToast() throws Exception
    {
        // Robolectric then fails any activity start that no registered app resolves, as for a .txt
        // here.
        shadowOf(screen.getApplication()).checkActivities(true);
        assertEquals(null, openAfterDownloading("notes.txt"));
        assertEquals("this file is not supported", ShadowToast.getTextOfLatestToast());
    }
}
