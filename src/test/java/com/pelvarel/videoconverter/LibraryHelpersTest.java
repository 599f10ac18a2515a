/*
 * Exercises two helper libraries against real media and a real HTTP server instead of fixed
 * values. GraphicUtil is checked on a JPEG made from a bitmap with an EXIF turn written into it.
 * It is also checked on videos made by ffmpeg, whose ffprobe readings are fed to Robolectric's
 * metadata retriever before GraphicUtil reads them. ImageLoader is checked against an in-process
 * HttpServer that counts requests and can hold one open, so a second request can be made while the
 * first download is still running.
 */
package com.pelvarel.videoconverter;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;

import com.pelvarel.videoconverter.cache.ImagePathCache;
import com.pelvarel.videoconverter.graphics.GraphicUtil;
import com.pelvarel.videoconverter.imagecache.ImageFileWriter;
import com.pelvarel.videoconverter.imagecache.ImageLoader;
import com.pelvarel.videoconverter.manager.FileManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LibraryHelpersTest {

    /** GraphicUtil reads a made JPEG's size and EXIF turn, and a made video's size, turn, length and sound. */
    @Test
    public void graphicUtilReadsMadeImageAndVideo() throws Exception {
        File image = new File(FileManager.getTmpDir(), "turned.jpg");
        FileOutputStream out = new FileOutputStream(image);
        out.write(jpeg(64, 48));
        out.close();
        ExifInterface exif = new ExifInterface(image.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // For EXIF ROTATE_90 the expected third element is -90, the turn as a negative number of
        // degrees.
        assertArrayEquals(new int[]{64, 48, -90}, GraphicUtil.getImageSize(image.getPath()));
        assertEquals(-90, GraphicUtil.getExifDegree(image.getPath()));

        File video = Host.video("DCIM/Camera", "plain.mp4", 160, 120, 2, true);
        File turned = new File(video.getParent(), "turned.mp4");
        // Stream copy leaves the pictures as they are and adds only a rotation tag of 90 to the
        // first video stream.
        run("ffmpeg", "-v", "error", "-y", "-i", video.getPath(), "-c", "copy", "-metadata:s:v:0", "rotate=90", turned.getPath());
        // probed must run before getVideoInfo, since the shadow retriever only knows what it has
        // been told.
        int turn = probed(turned);
        // The turn is mapped into -179..180: ffprobe's -90 becomes 270 in probed and 270 - 360 =
        // -90 here; 2000 is the two-second length in ms and 1 the audio track.
        assertArrayEquals(new int[]{160, 120, turn > 180 ? turn - 360 : turn, 2000, 1, 0},
                GraphicUtil.getVideoInfo(turned.getPath()));
        // A null path gives -1 in the first element instead of throwing.
        assertEquals(-1, GraphicUtil.getVideoInfo(null)[0]);
    }

    /**
     * ImageLoader fetches a URL once for every request waiting on it, then answers from its file
     * cache; a lost cache file is fetched again; a refused request and a failed write are errors.
     */
    @Test
    public void imageLoaderDownloadsOnceCachesAndReportsErrors() throws Exception {
        final byte[] jpeg = jpeg(64, 48);
        final AtomicInteger hits = new AtomicInteger();
        final CountDownLatch arrived = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port; the base URL below reads the chosen
        // port back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /img.jpg is counted and held until release opens (at most 10 s), which keeps the
        // first download running; any other path gets a 404.
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/img.jpg");
            if (found) {
                hits.incrementAndGet();
                arrived.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            byte[] body = found ? jpeg : "not found".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        String url = base + "/img.jpg";
        ImagePathCache.rootDir = FileManager.getImageCacheDir();
        try {
            CompletableFuture<Object> first = load(url);
            // The first request has now reached the server and is held there.
            assertTrue(arrived.await(10, TimeUnit.SECONDS));
            CompletableFuture<Object> waiting = load(url);
            Thread.sleep(300); // the second request finds the download running and waits on it
            release.countDown();
            // Both callers receive the same cached path, and a single server hit proves that the
            // waiting request shared the first download.
            String path = (String) first.get(10, TimeUnit.SECONDS);
            assertEquals(path, waiting.get(10, TimeUnit.SECONDS));
            assertEquals(1, hits.get());
            assertArrayEquals(jpeg, Files.readAllBytes(new File(path).toPath()));

            assertEquals(path, load(url).get(10, TimeUnit.SECONDS));
            assertEquals("answered from the cache", 1, hits.get());
            // Deleting the cached file forces the next load back to the network even though the
            // URL is already known.
            assertTrue(new File(path).delete());
            String again = (String) load(url).get(10, TimeUnit.SECONDS);
            assertEquals("a lost cache file is fetched again", 2, hits.get());
            assertArrayEquals(jpeg, Files.readAllBytes(new File(again).toPath()));

            // onError hands the HTTP status through, so a missing image completes with 404.
            assertEquals(404, load(base + "/missing.jpg").get(10, TimeUnit.SECONDS));
            File blocked = new File(FileManager.getTmpDir(), "not-a-folder");
            assertTrue(blocked.createNewFile());
            // The cache root now lies under a regular file, so no folder can be made there. The
            // query string makes a URL that is not in the cache, and the error carries the
            // server's 200.
            ImagePathCache.rootDir = blocked.getPath() + "/";
            assertEquals("a failed write is an error", 200, load(url + "?v=2").get(10, TimeUnit.SECONDS));
            File taken = new File(FileManager.getTmpDir(), "taken.jpg");
            // mkdirs makes taken.jpg a folder, so writing bytes to that path must fail.
            assertTrue(new File(taken, "inside").mkdirs());
            assertThrows("a write that fails is thrown", IOException.class, () -> ImageFileWriter.writeBytes(taken.getPath(), jpeg));
        } finally {
            // The finally block restores the cache root so later tests do not write under the
            // blocked path.
            server.stop(0);
            ImagePathCache.rootDir = FileManager.getImageCacheDir();
        }
    }

    /** The path on success, the code on error. */
    private static CompletableFuture<Object> load(String url) {
        // One future serves both callbacks: a String path on success and an Integer code on error,
        // which is why callers cast it or compare it with an int.
        final CompletableFuture<Object> result = new CompletableFuture<Object>();
        ImageLoader.loadImage(url, new ImageLoader.ImageLoadListener() {
            @Override
            public void onSuccess(String path) {
                result.complete(path);
            }

            @Override
            public void onError(int code, String msg) {
                result.complete(code);
            }
        });
        return result;
    }

    private static byte[] jpeg(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A single fill colour is enough, since only a decodable JPEG of the given size is needed.
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return bytes.toByteArray();
    }

    /**
     * Tells the platform's metadata retriever what a device reads from the file (ffprobe's view:
     * coded size, clockwise turn, length in ms, sound); returns ffprobe's counter-clockwise turn.
     */
    private static int probed(File file) throws Exception {
        String out = run("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type,width,height:stream_side_data=rotation:format=duration", "-of", "default=nw=1", file.getPath());
        String path = file.getPath();
        int turn = 0;
        for (String line : out.split("\n")) {
            // Each line of ffprobe's default=nw=1 output is key=value; the limit of 2 keeps any
            // later '=' inside the value.
            String[] kv = line.trim().split("=", 2);
            if (kv[0].equals("width")) ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, kv[1]);
            if (kv[0].equals("height")) ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, kv[1]);
            // Normalises to 0..359: -90 % 360 is -90, and adding 360 gives 270.
            if (kv[0].equals("rotation")) turn = (Integer.parseInt(kv[1]) % 360 + 360) % 360;
            if (kv[0].equals("duration")) ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(Math.round(Double.parseDouble(kv[1]) * 1000)));
            if (line.trim().equals("codec_type=audio")) ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        }
        // ffprobe's counter-clockwise 270 is stored as the clockwise 90; the outer % 360 turns a 0
        // turn into 0 rather than 360.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf((360 - turn) % 360));
        return turn;
    }

    private static String run(String... cmd) throws Exception {
        // stderr is merged into stdout and all output is read before waitFor, so the process
        // cannot stall on a full pipe and a failure message includes its errors.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = reader.readLine()) != null; ) out.append(line).append('\n');
        if (p.waitFor() != 0) throw new AssertionError(String.join(" ", cmd) + ": " + out);
        return out.toString();
    }
}
