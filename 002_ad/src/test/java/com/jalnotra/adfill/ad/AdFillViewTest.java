/*
 * Drives AdFillView under Robolectric against a StubAdServer, which is reached as the HTTP proxy
 * on 127.0.0.1. show sets the ads the stub answers, builds a fresh view whose listener records
 * received or the failure text in events, and pumps the main looper until one event arrives. click
 * builds on show to click a one-picture ad and catch what that click started. The tests then check
 * the stub's recorded request parameters and the started intents.
 */
package com.jalnotra.adfill.ad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnotra.adfill.stubs.StubAdServer;
import com.jalnotra.adfill.util.RotateAnimation;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdFillViewTest {
    /**
     * A text-and-icon ad (at 1). Later assertions expect its ai and adi in the display report,
     * Title in the title view, and its .apk link in the download service.
     */
    private static final String INTERLINK = "{\"ai\":\"11\",\"adi\":\"1\",\"at\":1,\"aic\":\"icon.png\",\"abi\":\"behav.png\","
            + "\"ati\":\"Title\",\"ast\":\"Subtitle\",\"al\":\"http://landing.example/a.apk\"}";
    private StubAdServer server;
    private Activity activity;
    private AdFillView view;
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Saved before any test swaps the default, so that tearDown and the recording selector can use
     * it.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();

    @Before
    public void setUp() throws Exception {
        server = new StubAdServer(0, "[]");
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Any host the SDK asks for then reaches the stub, which dispatches by path alone.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        ProxySelector.setDefault(proxies);
    }

    private void show(String ads, int country) {
        server.ads = ads;
        events.clear();
        // A fresh view per call, with events cleared first, so only this request's answers count.
        view = new AdFillView(activity, "user-1", country, true, 0);
        view.setOnAdListener(new OnAdListener() {
            @Override
            public void onReceivedAd(KyAdBaseView v) {
                events.add("received");
            }

            @Override
            public void onConnectFailed(KyAdBaseView v, String message) {
                events.add(message);
            }
        });
        activity.setContentView(view);
        // Step 0 runs only looper work that is already due, so delayed retries do not fire here.
        idleUntil(() -> !events.isEmpty(), 0);
    }

    /** Shows a one-picture full-image ad with the given extra fields and clicks it. */
    private Intent click(String fields) {
        show("[{\"at\":0,\"api\":\"[\\\"banner.png\\\"]\"," + fields + "}]", 86);
        view.onAdClick(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Download links start a service rather than an activity; null means the click started
        // neither.
        return intent != null ? intent : shadowOf(activity).getNextStartedService();
    }

    private static String action(Intent intent) {
        return intent.getAction() + " " + intent.getData() + " " + intent.getType();
    }

    private static void idleUntil(BooleanSupplier done, long step) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(10);
            // Real sleeps let worker threads run. Idling for step also moves Robolectric's fake
            // clock forward, so delayed main-looper work such as retries can fire.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(step));
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Keeps the addresses asked for on the main thread, where the device forbids network I/O. */
    private List<URI> requestsOnMainThread() {
        List<URI> onMain = new CopyOnWriteArrayList<>();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Requests resolved from worker threads pass through without being recorded.
                if (Looper.myLooper() == getMainLooper()) {
                    onMain.add(uri);
                }
                return proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                proxies.connectFailed(uri, address, e);
            }
        });
        return onMain;
    }

    private List<Map<String, String>> clicks() {
        return server.requests("/ssp/click");
    }

    @Test
    public void requestCarriesCountryLocationAndTokenAndShowsTheAd() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.5);
        here.setLongitude(116.25);
        // A last GPS fix whose coordinates the request's lat and lon must carry.
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        show("[" + INTERLINK + "]", 997);

        assertEquals(List.of("received"), events);
        Map<String, String> q = server.requests("/ssp/getAd").get(0);
        // Country 997 gives ro 0 here; the second show, with 86, expects ro 1.
        assertEquals("0", q.get("ro"));
        assertEquals("39.5", q.get("lat"));
        assertEquals("116.25", q.get("lon"));
        assertEquals("320x50", q.get("aid"));
        assertEquals(activity.getPackageName(), q.get("ud"));
        // The expected se is the MD5 of ud, the user id, aid, an, to and the fixed secret text,
        // joined in that order. It is written as 32 lower-case hex digits, with %032x keeping
        // leading zeros.
        String token = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(
                (q.get("ud") + "user-1" + "320x50" + q.get("an") + q.get("to") + "YOUR_TOKEN_SECRET").getBytes("UTF-8"))));
        assertEquals(token, q.get("se"));
        assertEquals("Title", ((TextView) view.findViewById(KyAdBaseView.TITLEID)).getText().toString());

        show("[" + INTERLINK + "]", 86);
        assertEquals("1", server.requests("/ssp/getAd").get(1).get("ro"));
    }

    @Test
    public void failuresSayWhyWithoutACrash() throws Exception {
        show("[]", 86);
        // An empty list yields two callbacks: the server's message, then NO_FILL.
        assertEquals(List.of("no ad to fill", "NO_FILL"), events);

        show("[{\"at\":0,\"api\":\"[\\\"missing.png\\\"]\"}]", 86);
        // The stub answers 404 for a picture it has no resource for; the view must then report
        // CREATE_BITMAP_FAILED.
        assertEquals(List.of("CREATE_BITMAP_FAILED"), events);

        // The port is closed on leaving the block, so the proxy now refuses connections and getAd
        // fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        show("[" + INTERLINK + "]", 86);
        assertEquals(List.of("GET_AD_FAILED"), events);
    }

    @Test
    public void fullImageFlipsAndGifFramesKeepOneView() {
        show("[{\"at\":0,\"api\":\"[\\\"banner.png\\\",\\\"banner2.png\\\"]\"}]", 86);
        assertTrue(view.getAnimation() instanceof RotateAnimation);

        show("[{\"at\":0,\"api\":\"[\\\"anim.gif\\\"]\"}]", 86);
        // Gives the GIF thread real time to post frames. Interrupting it keeps it from outliving
        // the test, and a single child means frames replace each other in one view.
        sleep(700);
        shadowOf(getMainLooper()).idle();
        view.mGifThread.interrupt();
        assertEquals(1, view.getChildCount());
    }

    @Test
    public void impressionIsReportedAndRetriedThreeTimesAtMostWhileRefused() {
        show("[" + INTERLINK + "]", 86);
        // Installed after show, so only the impression and its retries are checked for network
        // calls on the main thread.
        List<URI> onMainThread = requestsOnMainThread();
        ((ViewGroup) view.getParent()).removeView(view);
        // From now on, every display report gets res 0.
        server.refuse = true;
        view.reportImpression();
        // Four requests are the first attempt and three retries; each round moves the fake clock
        // 30 s so retry delays pass.
        idleUntil(() -> server.requests("/ssp/display").size() == 4, 30000);
        // Three more 30 s rounds show that no fifth attempt follows.
        for (int i = 0; i < 3; i++) {
            sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        }
        assertEquals(4, server.requests("/ssp/display").size());
        Map<String, String> report = server.requests("/ssp/display").get(0);
        assertEquals("1", report.get("adi"));
        assertEquals("11", report.get("ai"));
        assertEquals("320x50", report.get("aid"));
        assertEquals(List.of(), onMainThread);
    }

    @Test
    public void clickReportsAndOpensTheLink() {
        Intent page = click("\"ai\":\"21\",\"al\":\"http://landing.example/full\"");
        idleUntil(() -> clicks().size() == 1, 0);
        assertEquals("21", clicks().get(0).get("ai"));
        // ca is 0 for a click on the picture ad and on the BEHAVICONID view below, and 1 for a
        // click on the view with id 10005.
        assertEquals("0", clicks().get(0).get("ca"));
        assertEquals("com.kyview.AdviewWebView", page.getComponent().getClassName());
        assertEquals("http://landing.example/full", page.getStringExtra("adviewurl"));

        show("[" + INTERLINK + "]", 86);
        view.findViewById(KyAdBaseView.BEHAVICONID).performClick();
        idleUntil(() -> clicks().size() == 2, 0);
        assertEquals("0", clicks().get(1).get("ca"));
        Intent download = shadowOf(activity).getNextStartedService();
        assertEquals("com.kyview.DownloadService", download.getComponent().getClassName());
        assertEquals("http://landing.example/a.apk", download.getStringExtra("adview_url"));
        view.findViewById(10005).performClick();
        idleUntil(() -> clicks().size() == 3, 0);
        assertEquals("1", clicks().get(2).get("ca"));
    }

    @Test
    public void sourceTwoActsByItsActionWithoutReport() {
        // click appends act; each value is a single bit, and each bit expects a different intent.
        String fields = "\"src\":2,\"al\":\"http://landing.example/v.mp4\",\"apn\":\"10086\",\"act\":";
        assertEquals("com.kyview.AdviewWebView", click(fields + 1).getComponent().getClassName());
        assertEquals("http://landing.example/v.mp4", click(fields + 2).getStringExtra("adview_url"));
        assertEquals("android.intent.action.VIEW geo:39,112 null", action(click(fields + 4)));
        assertEquals("android.intent.action.SENDTO smsto:10086 null", action(click(fields + 8)));
        assertEquals("android.intent.action.SENDTO mailto:address? null", action(click(fields + 16)));
        assertEquals("android.intent.action.DIAL tel:10086 null", action(click(fields + 32)));
        assertEquals("android.intent.action.VIEW http://landing.example/v.mp4 video/*", action(click(fields + 64)));
        // A short real wait gives any click report time to arrive before asserting that none did.
        sleep(200);
        assertTrue(clicks().isEmpty());
    }

    @Test
    public void sourceFourDoesNothingOnClick() {
        // Source 4 starts no activity or service.
        assertNull(click("\"src\":4,\"al\":\"http://landing.example/full\""));
        sleep(200);
        assertTrue(clicks().isEmpty());
    }
}
