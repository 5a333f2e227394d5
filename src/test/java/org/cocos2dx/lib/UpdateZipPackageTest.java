/*
 * Runs UpdateZipPackage end to end under Robolectric. A local JDK HttpServer serves files from a
 * temporary www folder, the package under test downloads a plist or zip from it, and
 * ShadowNativeGame records every result code passed to the native callback. Each test writes its
 * fixtures with write, starts a download, and then calls awaitResults, which idles the main looper
 * until the expected codes arrive in order. ShadowStatFs stats are registered per path, in
 * 4096-byte blocks, so each test can choose which space checks pass.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UpdateZipPackageTest {
    /**
     * A fresh root per test, so files in www and unzip never carry over from one test to the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private HttpServer server;
    private File www;
    private File unzip;
    private String url;

    @Before
    public void setUp() throws IOException {
        // The results list is static and shared by every test, so it must start empty.
        ShadowNativeGame.results.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        www = tmp.newFolder("www");
        unzip = new File(tmp.getRoot(), "unzip");
        // Port 0 lets the OS choose a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path maps directly under www, so "/update/pkg.zip" reads
            // www/update/pkg.zip. The tests rely on package names passed to onDownPackage being
            // fetched from the same folder as version.plist.
            File f = new File(www, exchange.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            // Under the HttpServer contract, -1 means no body. A missing file therefore gives a
            // 404 with nothing to read.
            exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/update/version.plist";
        // External storage is mounted, and both it and the unzip folder get 1000 free blocks
        // (4096000 bytes), so the default space checks pass.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        ShadowStatFs.registerStats(unzip, 1000, 1000, 1000);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void readPlistInfoJoinsLinesAndGivesNullWithoutServer() throws IOException {
        write("update/version.plist", "<plist>\n<dict/>\n</plist>\n".getBytes(StandardCharsets.UTF_8));
        UpdateZipPackage pkg = new UpdateZipPackage(activity, url, unzip.getPath(), true);
        assertEquals("<plist><dict/></plist>", pkg.readPlistInfo());
        server.stop(0);
        assertNull(pkg.readPlistInfo());
    }

    @Test
    public void onDownPackageUnpacksAndRemovesZipOnlyWhenAsked() throws IOException {
        byte[] zip = zip("a.txt", "alpha", "dir/", null, "dir/sub/b.txt", "beta");
        write("update/pkg.zip", zip);
        File downloaded = new File(Environment.getExternalStorageDirectory(), "pkg.zip");

        // Passing true as the last argument expects the downloaded zip to be deleted after
        // unpacking. The second run passes false and expects the zip to be kept.
        new UpdateZipPackage(activity, url, unzip.getPath(), true).onDownPackage("pkg.zip", zip.length);
        awaitResults(UpdateZipPackage.UZP_SUCCESSED);
        assertEquals("alpha", read(new File(unzip, "a.txt")));
        assertEquals("beta", read(new File(unzip, "dir/sub/b.txt")));
        assertFalse(downloaded.exists());

        new UpdateZipPackage(activity, url, unzip.getPath(), false).onDownPackage("pkg.zip", zip.length);
        awaitResults(UpdateZipPackage.UZP_SUCCESSED);
        assertTrue(downloaded.exists());
    }

    @Test
    public void initParamSetsUpTheOneArgumentConstructor() throws IOException {
        byte[] zip = zip("a.txt", "alpha");
        write("update/pkg.zip", zip);
        UpdateZipPackage pkg = new UpdateZipPackage(activity);
        pkg.initParam(url, unzip.getPath(), true);
        assertEquals(unzip.getPath(), pkg.getUnzipOutPath());
        pkg.onDownPackage("pkg.zip", zip.length);
        awaitResults(UpdateZipPackage.UZP_SUCCESSED);
        assertEquals("alpha", read(new File(unzip, "a.txt")));
    }

    @Test
    public void onDownPackageReportsEachFailure() throws IOException {
        UpdateZipPackage pkg = new UpdateZipPackage(activity, url, unzip.getPath(), true);
        // MessageQueue enqueues under its own lock, so while this thread holds it, no other thread
        // can add messages. The two checks then see only what the downDialog calls posted.
        synchronized (Looper.getMainLooper().getQueue()) { // show, then cancel, queued as called
            pkg.downDialog(2, null);
            pkg.downDialog(0, null);
            assertTrue(pkg.handler.hasMessages(2) && pkg.handler.hasMessages(0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, a ProgressDialog exists but is no longer showing, because the cancel
        // message ran after the show message.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Asks for exactly the 4096000 bytes registered as free in setUp. The test expects the
        // SD-space code followed by the general failure code.
        pkg.onDownPackage("pkg.zip", 1000 * 4096);
        awaitResults(UpdateZipPackage.UZP_SDCARD_NOSPACE, UpdateZipPackage.UZP_PACKAGE_FAILED);
        assertEquals("SD卡空间不足，下载失败！", alertMessage());

        // Unzip now has one 4096-byte block, and big.bin is 4096 bytes. The size argument of 1
        // passes the download check, but unpacking is expected to report too little space.
        ShadowStatFs.registerStats(unzip, 1, 1, 1);
        write("update/big.zip", zip("big.bin", new String(new byte[4096], StandardCharsets.ISO_8859_1)));
        pkg.onDownPackage("big.zip", 1);
        awaitResults(UpdateZipPackage.UZP_PACKAGE_NEED_NOSPACE, UpdateZipPackage.UZP_PACKAGE_FAILED);
        assertEquals("解压包所需空间不足，解压失败！", alertMessage());

        // The entry name would resolve to the temporary root, one level above unzip. The test
        // expects a failure and no file written there.
        write("update/evil.zip", zip("../evil.txt", "evil"));
        pkg.onDownPackage("evil.zip", 1);
        awaitResults(UpdateZipPackage.UZP_PACKAGE_FAILED);
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());

        // The server answers 404 for a missing file.
        pkg.onDownPackage("missing.zip", 1);
        awaitResults(UpdateZipPackage.UZP_PACKAGE_FAILED);

        // With the server stopped, the connection itself fails.
        server.stop(0);
        pkg.onDownPackage("pkg.zip", 1);
        awaitResults(UpdateZipPackage.UZP_PACKAGE_FAILED);
    }

    @Test
    public void getDownloadTempPathPrefersExternalStorageThenCache() {
        UpdateZipPackage pkg = new UpdateZipPackage(activity, url, unzip.getPath(), true);
        File cache = activity.getCacheDir();
        ShadowStatFs.registerStats(cache, 100, 100, 100);
        // 4096 bytes fits in the 1000 external blocks, so the external root is chosen.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), pkg.getDownloadTempPath(4096));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10, 10, 10);
        // External storage now has 10 blocks and the request needs 50, so the 100-block cache is
        // used.
        assertEquals(cache.getPath(), pkg.getDownloadTempPath(50 * 4096));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(cache.getPath(), pkg.getDownloadTempPath(4096));
        // The request equals the cache's 100 blocks exactly, yet the test expects null. A request
        // the size of the free space therefore counts as not fitting.
        assertNull(pkg.getDownloadTempPath(100 * 4096));
    }

    /**
     * Results may be added from other threads, so this polls for up to 10 s. It idles the looper
     * between checks to let posted callbacks run.
     */
    private void awaitResults(Integer... expected) {
        long end = System.currentTimeMillis() + 10000;
        while (ShadowNativeGame.results.size() < expected.length && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // A last idle flushes UI messages, such as alerts, before the exact, ordered comparison.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(expected), ShadowNativeGame.results);
        ShadowNativeGame.results.clear();
    }

    /**
     * Searches newest first and skips ProgressDialog, which is itself an AlertDialog, so only a
     * message alert is returned.
     */
    private String alertMessage() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return shadowOf((AlertDialog) shown.get(i)).getMessage().toString();
            }
        }
        return null;
    }

    private void write(String path, byte[] data) throws IOException {
        File f = new File(www, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** A zip as desktop tools write it: stored entries with their sizes in the local headers. */
    private static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                // A null content makes an empty entry, used for directory names ending in "/".
                // ISO_8859_1 maps each char to one byte, so 4096 NUL chars give 4096 bytes.
                byte[] data = namesAndContents[i + 1] == null ? new byte[0]
                        : namesAndContents[i + 1].getBytes(StandardCharsets.ISO_8859_1);
                ZipEntry entry = new ZipEntry(namesAndContents[i]);
                CRC32 crc = new CRC32();
                crc.update(data);
                // STORED entries need their size, compressed size and CRC set before putNextEntry,
                // or ZipOutputStream rejects them.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCompressedSize(data.length);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(data);
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
