/*
 * Robolectric tests of BackgroundDownload against a local HttpServer. Each test writes
 * downloadRequest.txt into a temporary folder, with lines of remote name, local name, size and an
 * optional MD5. It then calls Create and StartDownload and idles the main looper until the engine
 * receives onDownloadFinished, and finally reads downloadStatus.txt with a name and outcome per
 * line. The tests cover resuming from a partial file, a server that ignores Range, a short stream,
 * a server error, an MD5 mismatch reported by notification while paused, a missing request file,
 * and cancelling the notification when the task is removed.
 */
package com.zalvovan.enngb;

import android.app.Notification;
import android.app.NotificationManager;

import com.evrivel.ue4.GameActivity;
import com.evrivel.ue4.engine.EngineNatives;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadTest {
    @Rule
    public TemporaryFolder sandbox = new TemporaryFolder();
    /**
     * The Range header of each request in arrival order, with null when none was sent.
     */
    private final List<String> ranges = new ArrayList<>();
    private HttpServer server;
    private ActivityController<GameActivity> engine;

    @Before
    public void startServerAndEngine() throws Exception {
        // Port 0 lets the system choose a free port, which download reads back from the address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // whole.bin: a server that ignores Range
            byte[] body = path.equals("/a.bin") || path.equals("/whole.bin") ? "0123456789".getBytes() : "abcdef".getBytes();
            // substring(6) skips bytes= and reads up to the dash. For example, bytes=4-9 gives 4,
            // so a.bin is sent from byte 4 as 456789. whole.bin always starts at 0.
            int from = range == null || path.equals("/whole.bin") ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
            // A partial body gets 206, and a body from the start gets 200, even when a Range was
            // asked for.
            int status = path.equals("/broken.bin") ? 500 : from == 0 ? 200 : 206;
            exchange.sendResponseHeaders(status, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        });
        server.start();
        EngineNatives.clear();
        engine = Robolectric.buildActivity(GameActivity.class).setup();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String download(String request) throws Exception {
        if (request != null) {
            // A null request leaves no request file, so none is written or read back.
            Files.write(new File(sandbox.getRoot(), "downloadRequest.txt").toPath(), request.getBytes(StandardCharsets.UTF_8));
        }
        BackgroundDownload.Create(engine.get());
        BackgroundDownload.StartDownload("http://127.0.0.1:" + server.getAddress().getPort() + "/", sandbox.getRoot().getPath());
        // Stops once onDownloadFinished is recorded or 10 seconds have passed.
        for (long end = System.currentTimeMillis() + 10000; !EngineNatives.calls().contains("onDownloadFinished()") && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        File status = new File(sandbox.getRoot(), "downloadStatus.txt");
        // null when the download wrote no status file.
        return status.exists() ? new String(Files.readAllBytes(status.toPath()), StandardCharsets.UTF_8) : null;
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(sandbox.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsResumesAndChecksEachFileInTheForeground() throws Exception {
        // an earlier run was cut off after 4 bytes of a.bin
        Files.write(new File(sandbox.getRoot(), "a.local").toPath(), "0123".getBytes());
        // A status line marking a.bin as Downloading, together with a 4-byte a.local, leads to a
        // resume with bytes=4-9. b.bin has no local file and is fetched without a Range.
        Files.write(new File(sandbox.getRoot(), "downloadStatus.txt").toPath(), "a.bin|Downloading\n".getBytes());
        String status = download("a.bin|a.local|10|781e5e245d69b566979b86e28d23f2c7\nb.bin|b.local|6|E80B5017098950FC58AAD83C8C14978E\n");
        assertEquals("a.bin|Complete\nb.bin|Complete\n", status);
        assertEquals("0123456789", read("a.local"));
        assertEquals("abcdef", read("b.local"));
        assertEquals(Arrays.asList("bytes=4-9", null), ranges);
        List<String> calls = EngineNatives.calls();
        // Progress ends at 16, the 10 and 6 listed bytes together, just before the finish call.
        assertEquals(Arrays.asList("onProgressUpdate(16)", "onDownloadFinished()"), calls.subList(calls.size() - 2, calls.size()));
    }

    @Test
    public void aBadMd5FailsAndIsNotifiedInTheBackground() throws Exception {
        BackgroundDownload.SetMessages("Done", "Failed", "[Value] done", "No network");
        // Pausing the activity makes the failure show as a notification with the failure text from
        // SetMessages, and that notification isn't ongoing.
        engine.pause();
        assertEquals("b.bin|ErrorMD5Mismatch\n", download("b.bin|b.local|6|00000000000000000000000000000000\n"));
        NotificationManager manager = engine.get().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(BackgroundDownload.PushID);
        assertEquals("Failed", shadowOf(notification).getContentText());
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        assertTrue(EngineNatives.calls().contains("onDownloadFinished()"));
    }

    @Test
    public void aServerIgnoringTheRangeRewritesThePartialFile() throws Exception {
        Files.write(new File(sandbox.getRoot(), "whole.local").toPath(), "0123".getBytes());
        Files.write(new File(sandbox.getRoot(), "downloadStatus.txt").toPath(), "whole.bin|Downloading\n".getBytes());
        // The server ignores bytes=4-9 and sends all 10 bytes with 200. The partial file is
        // rewritten, not appended to, giving 10 bytes instead of 14, and progress reports 10.
        assertEquals("whole.bin|Complete\n", download("whole.bin|whole.local|10\n"));
        assertEquals("0123456789", read("whole.local"));
        assertEquals(Arrays.asList("bytes=4-9"), ranges);
        assertTrue(EngineNatives.calls().contains("onProgressUpdate(10)"));
    }

    @Test
    public void aStreamEndingShortOfTheSizeFailsTheFile() throws Exception {
        // the listed size is 8; the server's stream ends after 6 bytes
        assertEquals("b.bin|ErrorNetworkError\n", download("b.bin|b.local|8\n"));
        assertTrue(EngineNatives.calls().contains("onDownloadFinished()"));
    }

    @Test
    public void aMissingRequestFileDownloadsNothing() throws Exception {
        // Without a request file there is no status file and no request, yet the engine is still
        // told the download finished.
        assertEquals(null, download(null));
        assertTrue(ranges.isEmpty());
        assertTrue(EngineNatives.calls().contains("onDownloadFinished()"));
    }

    @Test
    public void aServerErrorFailsTheFile() throws Exception {
        // A 500 reply marks the file with an Error status; only the prefix is checked.
        String status = download("broken.bin|broken.local|6\n");
        assertTrue(status, status.startsWith("broken.bin|Error"));
        assertTrue(EngineNatives.calls().contains("onDownloadFinished()"));
    }

    @Test
    public void taskRemovalCancelsTheDownloadNotification() {
        NotificationManager manager = engine.get().getSystemService(NotificationManager.class);
        manager.notify(BackgroundDownload.PushID, new Notification());
        // onTaskRemoved on the service cancels the notification posted under PushID, leaving the
        // manager empty.
        Robolectric.buildService(NotificationCancelService.class).create().get().onTaskRemoved(null);
        assertEquals(0, shadowOf(manager).size());
    }
}
