/*
 * Runs the MyStore provider end to end against a local HTTPS MockWebServer. Class setup writes a
 * new certificate into the JVM's trust store file and serves geo.php, a zip that holds ads.json,
 * and one PNG for every other path. The tests run init through HostActivity and then check the
 * banner's events, image, click intent and 30-second rotation, and that the geo answer used here
 * skips the zip. geo and paths are static and shared by both tests, so each test sets geo first.
 */
package com.welvario.ads;

import static com.welvario.ads.AdsTest.page;
import static com.welvario.ads.AdsTest.start;
import static com.welvario.ads.HostActivity.await;
import static com.welvario.ads.HostActivity.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.apache.cordova.PluginResult;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The MyStore provider against a stand-in of the maker's ad server: HTTPS on 127.0.0.1:443, where
 * the test JVM's hosts file sends ads-provider.example, with a certificate that its trust store
 * holds.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AdsMyStoreTest {
    static final String SERVER = "https://ads-provider.example/";
    /**
     * The zip's address is passed in as codeAppKey, and init requests it from there.
     */
    static final String INIT = "[{\"classProvider\":\"MyStore\",\"codeAppKey\":\"" + SERVER + "ads.zip\"}]";
    static final MockWebServer server = new MockWebServer();
    /**
     * Written on the server's dispatch threads and read on the test thread, hence the
     * copy-on-write list.
     */
    static final List<String> paths = new CopyOnWriteArrayList<>();
    /**
     * volatile for the same reason: dispatch answers geo.php with whatever value the last test
     * stored.
     */
    static volatile String geo = "ok";

    private final HostActivity host = start();

    @BeforeClass
    public static void startServer() throws Exception {
        // The subject alternative name must match the host in SERVER, or the TLS hostname check
        // rejects the server.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("ads-provider.example").build();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ads-provider", certificate.certificate());
        // Both javax.net.ssl.trustStore and trustStorePassword must be set for the test JVM, or
        // these calls throw NullPointerException. The file must hold the certificate before the
        // JVM's default trust manager first loads it.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            trusted.store(out, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
        }
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("ads.json"));
            // Three ads in order: inline one.png, an interstitial, then inline two.png. The
            // rotation skips the interstitial, so the banner goes from one to two.
            out.write(("[{\"type\":\"inline\",\"img\":\"" + SERVER + "one.png\",\"app_url\":\"market://details?id=one^campaign\"},"
                    + "{\"type\":\"interstitial\",\"img\":\"" + SERVER + "big.png\"},"
                    + "{\"type\":\"inline\",\"img\":\"" + SERVER + "two.png\",\"app_url\":\"market://details?id=two\"}]").getBytes("UTF-8"));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                paths.add(request.getPath());
                if (request.getPath().equals("/geo.php"))
                    return new MockResponse().setBody(geo);
                // Every path other than geo.php and ads.zip, including one.png, two.png and
                // big.png, gets the same 4×2 PNG.
                byte[] body = request.getPath().equals("/ads.zip") ? zip.toByteArray() : png.toByteArray();
                return new MockResponse().setBody(new Buffer().write(body));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void inlineShowsTheZipsImageBannersInTurn() throws Exception {
        geo = "ok";
        assertEquals(List.of("OK"), await(host.exec("init", INIT), 1));
        // After init answers OK, the unpacked ads.json is already under the app's files directory.
        assertTrue(new File(host.getFilesDir(), "mystore/ads.json").isFile());
        List<PluginResult> results = host.exec("inline", "[]");
        assertEquals(List.of("Loaded^MyStore;", "Impression^MyStore;" + SERVER + "one.png"), await(results, 2));

        ImageView banner = (ImageView) page(host).getChildAt(2);
        // The image is set later than the Impression event, so the main looper is run until the
        // drawable appears.
        idleUntil(() -> banner.getDrawable() != null);
        assertNotNull(banner.getDrawable());

        banner.performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=one", intent.getDataString());
        assertEquals("Clicked^MyStore;market://details?id=one", await(results, 3).get(2));

        // idleFor moves the main looper's clock on by 30 s, which brings the next turn.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        assertEquals("Impression^MyStore;" + SERVER + "two.png", await(results, 4).get(3));

        // Closed and opened again, it turns every 30 s once: the earlier turn stops.
        await(host.exec("inlineDestroy", "[]"), 1);
        List<PluginResult> again = host.exec("inline", "[]");
        // The reopened banner starts again at one.png, and a further 30 s gives exactly one more
        // impression, so only one timer is running.
        assertEquals(List.of("Impression^MyStore;" + SERVER + "one.png"), await(again, 1));
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        assertEquals(List.of("Impression^MyStore;" + SERVER + "one.png", "Impression^MyStore;" + SERVER + "two.png"), await(again, 2));
    }

    @Test
    public void geoMarkerSkipsTheDownload() throws Exception {
        // A geo body other than ok; the test shows only that this body stops the download.
        geo = "RU;2017370;";
        paths.clear();
        assertEquals(List.of("OK"), await(host.exec("init", INIT), 1));
        assertTrue(paths.contains("/geo.php"));
        assertFalse(paths.contains("/ads.zip"));
        // await with 0 returns after one pass of the looper. The empty list means inline sent
        // nothing, and the page keeps only the web view and the border.
        assertEquals(List.of(), await(host.exec("inline", "[]"), 0));
        assertEquals(2, page(host).getChildCount());

        // Without a zip address, init still ends.
        geo = "ok";
        // A new host is used, because this init has no codeAppKey.
        assertEquals(List.of("OK"), await(start().exec("init", "[{\"classProvider\":\"MyStore\"}]"), 1));
    }
}
