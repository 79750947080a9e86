/*
 * Robolectric tests that run AdFillView against a local stub ad server. setUp points the JDK HTTP
 * proxy at the stub, so the stub answers every plain-http request, whatever its host. Each test
 * sets the ads the stub returns, builds the view and runs the main looper until the listener
 * reports. The assertions then read the requests the stub recorded for each path, along with the
 * views, intents and animations the ad produced.
 */
package com.jalnotra.adfill.ad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotra.adfill.stubs.StubAdServer;
import com.jalnotra.adfill.util.RotateAnimation;
import com.kyview.AdviewWebView;
import com.kyview.DownloadService;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class AdFillViewTest {
    /**
     * One interlink ad. The tests expect ai 11 and adi 1 in its reports, FFFFFF as the title
     * colour and 203040 as the background.
     */
    private static final String INTERLINK = "{\"ai\":\"11\",\"adi\":\"1\",\"at\":1,\"aic\":\"icon.png\",\"abi\":\"behav.png\","
            + "\"abc\":\"203040\",\"atc\":\"FFFFFF\",\"ati\":\"Title\",\"ast\":\"Subtitle\",\"al\":\"http://landing.example/i\"}";
    private StubAdServer server;
    private Activity activity;
    private AdFillView view;
    private Drawable shownAtReceipt;
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Captured before any test replaces it, so tearDown can restore the JDK default.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();

    @Before
    public void setUp() throws Exception {
        server = new StubAdServer(0, "[]");
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The proxy properties send plain-http URLs to the stub, which is why hosts such as
        // landing.example work. The failure test later points the port elsewhere.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (view != null && view.mGifThread != null) {
            // Stops the frame thread so it does not keep running into the next test.
            view.mGifThread.interrupt();
        }
        server.stop();
        ProxySelector.setDefault(proxies);
    }

    private AdFillView show(String ads, String key) {
        server.ads = ads;
        events.clear();
        // Each call replaces view, so tearDown only cleans up the last view built.
        view = new AdFillView(activity, key, true, 0);
        view.setOnAdListener(new OnAdListener() {
            @Override
            public void onReceivedAd(KyAdBaseView v) {
                // Records the icon drawable at the moment of receipt, so the flip test can later
                // see that it changed.
                shownAtReceipt = ((ImageView) v.findViewById(KyAdBaseView.ICONID)).getDrawable();
                events.add("received");
            }

            @Override
            public void onConnectFailed(KyAdBaseView v, String message) {
                events.add(message);
            }
        });
        activity.setContentView(view);
        return view;
    }

    private AdFillView showAndWait(String ads) {
        show(ads, "key-1");
        // A step of 0 only runs tasks that are already due and does not advance the looper clock.
        idleUntil(() -> !events.isEmpty(), 0);
        return view;
    }

    /** Lets the main looper run (advancing its clock by step ms each round) until done holds. */
    private static void idleUntil(BooleanSupplier done, long step) {
        // Allows 15 s of wall-clock time. Each round sleeps 10 ms for background threads and then
        // advances looper time by step; a step of 30000 skips 30 s of delays per round.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(10);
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
        // A thread-safe list, because select runs on whatever thread opens the connection.
        List<URI> onMain = new CopyOnWriteArrayList<>();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (Looper.myLooper() == getMainLooper()) {
                    onMain.add(uri);
                }
                // Delegates to the saved selector, so requests still reach the stub through the
                // proxy properties.
                return proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                proxies.connectFailed(uri, address, e);
            }
        });
        return onMain;
    }

    /** Draws the window, as the device does on each frame: that runs the view animations. */
    private void draw() {
        View decor = activity.getWindow().getDecorView();
        // The canvas bitmap matches the decor size, and drawing advances any running view
        // animations.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private List<Map<String, String>> clicks() {
        return server.requests("/ssp/click");
    }

    private static Bitmap shown(View view) {
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    @Test
    public void requestCarriesAppDeviceSizesAndTokenAndShowsTheAd() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission granted, getDeviceId returns imei-7 instead of falling back to
        // ANDROID_ID.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei-7");
        showAndWait("[" + INTERLINK + "]");

        assertEquals(List.of("received"), events);
        Map<String, String> q = server.requests("/ssp/getAd").get(0);
        assertEquals(activity.getPackageName(), q.get("bi"));
        assertEquals("key-1", q.get("aid"));
        assertEquals("imei-7", q.get("ud"));
        assertEquals("1", q.get("tm"));
        assertEquals("320x50", q.get("as"));
        assertEquals(view.screenWidth + "x" + view.screenHeight, q.get("re"));
        // The token is the MD5 of bi, key, ad size, ud, ti and the fixed suffix, in that order.
        // %032x keeps leading zeros, so a digest starting with 0a still gives 32 characters, the
        // same text form Md5Utils produces.
        String token = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(
                (q.get("bi") + "key-1" + "320x50" + "imei-7" + q.get("ti") + "YOUR_TOKEN_SECRET").getBytes("UTF-8"))));
        assertEquals(token, q.get("to"));

        assertEquals("Title", ((TextView) view.getView(KyAdBaseView.TITLEID)).getText().toString());
        assertEquals("Subtitle", ((TextView) view.getView(KyAdBaseView.SUBTITLEID)).getText().toString());
        assertEquals(Color.WHITE, ((TextView) view.getView(KyAdBaseView.TITLEID)).getCurrentTextColor());
        assertEquals(Color.parseColor("#203040"), ((ColorDrawable) view.getBackground()).getColor());
        // The icon bitmap is expected to be 48 px wide at the default density of the test.
        assertEquals(48, shown(view.getView(KyAdBaseView.ICONID)).getWidth());
        assertTrue(((ImageView) view.getView(KyAdBaseView.BEHAVICONID)).getDrawable() != null);
    }

    @Test
    public void failuresSayWhyNoAdCame() throws Exception {
        showAndWait("[]");
        // An empty list yields two events, in order: a message, then NO_FILL.
        assertEquals(List.of("no ad to fill", "NO_FILL"), events);

        showAndWait("[{\"at\":0,\"api\":\"[\\\"missing.png\\\"]\"}]");
        // A picture that cannot become a bitmap fails with CREATE_BITMAP_FAILED, and no received
        // event is reported.
        assertEquals(List.of("CREATE_BITMAP_FAILED"), events);

        try (ServerSocket closed = new ServerSocket(0)) {
            // The socket closes at once and leaves its port with no listener, so the ad request is
            // refused.
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        showAndWait("[" + INTERLINK + "]");
        assertEquals(List.of("GET_AD_FAILED"), events);

        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // This socket accepts connections into its backlog but never answers. The view is removed
        // while the request waits, and closing the socket ends the request after the view is
        // detached.
        try (ServerSocket unanswered = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(unanswered.getLocalPort()));
            show("[]", "key-1");
            ((ViewGroup) view.getParent()).removeView(view);
        }
        sleep(500);
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        // The failure that follows the detach must not crash any thread within 500 ms.
        assertEquals(List.of(), crashes);
    }

    @Test
    @Config(qualifiers = "xxxhdpi")
    public void veryDenseScreenGetsAnAdOfSomeHeight() {
        showAndWait("[{\"at\":0,\"api\":\"[\\\"banner.png\\\"]\"}]");
        assertEquals(List.of("received"), events);
        // At xxxhdpi the computed ad height must stay above 0.
        assertTrue(view.adHeight > 0);
    }

    @Test
    public void impressionIsReportedOnce() {
        showAndWait("[" + INTERLINK + "]");
        view.reportImpression();
        idleUntil(() -> server.requests("/ssp/display").size() == 1, 0);
        Map<String, String> report = server.requests("/ssp/display").get(0);
        assertEquals("1", report.get("adi"));
        assertEquals("11", report.get("ai"));
        assertEquals("key-1", report.get("aid"));
        assertEquals("0", report.get("ca"));
        sleep(200);
        // After ninety seconds of looper time there is still only one report, so the impression is
        // not sent again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(1, server.requests("/ssp/display").size());
    }

    @Test
    public void refusedReportIsRetriedThreeTimesAtMostOffTheMainThread() {
        // Uses adi 2, which differs from the ad in impressionIsReportedOnce.
        showAndWait("[" + INTERLINK.replace("\"adi\":\"1\"", "\"adi\":\"2\"") + "]");
        List<URI> onMainThread = requestsOnMainThread();
        ((ViewGroup) view.getParent()).removeView(view);
        // The view was just detached and the stub now refuses, so any retries must continue
        // without the view.
        server.refuse = true;
        view.reportImpression();
        // Four requests means the first attempt plus three retries. Each round advances 30 s so
        // that delayed retries come due.
        idleUntil(() -> server.requests("/ssp/display").size() == 4, 30000);
        for (int i = 0; i < 3; i++) {
            sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        }
        // Another 90 s brings no fifth attempt, and none of the four attempts ran on the main
        // thread.
        assertEquals(4, server.requests("/ssp/display").size());
        assertEquals(List.of(), onMainThread);
    }

    @Test
    public void clickReportsAndOpensTheLink() {
        showAndWait("[{\"ai\":\"21\",\"at\":0,\"api\":\"[\\\"banner.png\\\"]\",\"al\":\"http://landing.example/full\"}]");
        // Clicking a full-image ad reports ca 0 and opens AdviewWebView with the link in
        // adviewurl.
        view.onAdClick(0);
        idleUntil(() -> clicks().size() == 1, 0);
        assertEquals("21", clicks().get(0).get("ai"));
        assertEquals("0", clicks().get(0).get("ca"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.kyview.AdviewWebView", page.getComponent().getClassName());
        assertEquals("http://landing.example/full", page.getStringExtra("adviewurl"));
        // Starting that activity checks that the page actually loads the same URL.
        Activity web = Robolectric.buildActivity(AdviewWebView.class, page).setup().get();
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://landing.example/full", shadowOf(webView).getLastLoadedUrl());

        // An ad with at 2 and an .apk link shows ate as its subtitle, and a click starts
        // DownloadService instead of opening a page.
        showAndWait("[{\"ai\":\"22\",\"at\":2,\"aic\":\"icon.png\",\"ate\":\"Mixed\",\"al\":\"http://landing.example/a.apk\"}]");
        assertEquals("Mixed", ((TextView) view.getView(KyAdBaseView.SUBTITLEID)).getText().toString());
        view.onAdClick(0);
        idleUntil(() -> clicks().size() == 2, 0);
        Intent download = shadowOf(activity).getNextStartedService();
        assertEquals("com.kyview.DownloadService", download.getComponent().getClassName());
        assertEquals("http://landing.example/a.apk", download.getStringExtra("adview_url"));
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, which must queue
        // exactly one download of the link.
        Robolectric.buildService(DownloadService.class, download).startCommand(0, 1);
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        assertEquals("http://landing.example/a.apk", shadowOf(downloads.getRequest(0)).getUri().toString());
    }

    @Test
    public void interlinkTapOnBehaviourIconIsNormalElsewhereMissTouch() {
        showAndWait("[" + INTERLINK + "]");
        view.onAdClick(0);
        // A tap on the behaviour icon is reported with ca 0, and a tap elsewhere on the view with
        // ca 1.
        view.getView(KyAdBaseView.BEHAVICONID).performClick();
        idleUntil(() -> clicks().size() == 1, 0);
        assertEquals("0", clicks().get(0).get("ca"));
        view.performClick();
        idleUntil(() -> clicks().size() == 2, 0);
        assertEquals("1", clicks().get(1).get("ca"));
    }

    @Test
    public void gifShowsEachFrameInTurn() {
        showAndWait("[{\"at\":0,\"api\":\"[\\\"anim.gif\\\"]\"}]");
        assertEquals(3, view.mGifFrame.size());
        Set<Integer> colours = new HashSet<>();
        // Set.add returns false for a colour already seen, so the loop ends only when the third
        // distinct pixel colour appears.
        idleUntil(() -> colours.add(shown(view.getView(KyAdBaseView.ICONID)).getPixel(0, 0)) && colours.size() == 3, 0);
        // One child means frame changes reuse the icon view rather than adding new views.
        assertEquals(1, view.getChildCount());
    }

    @Test
    public void fullImageFlipsToItsSecondPicture() {
        showAndWait("[{\"at\":0,\"api\":\"[\\\"banner.png\\\",\\\"banner2.png\\\"]\"}]");
        // A drawable that differs from the one at receipt, together with a RotateAnimation on the
        // view, shows that the flip swapped in the second picture.
        assertNotSame(shownAtReceipt, ((ImageView) view.getView(KyAdBaseView.ICONID)).getDrawable());
        assertTrue(view.getAnimation() instanceof RotateAnimation);
    }

    @Test
    public void childrenFadeInWhenLaidOut() {
        showAndWait("[" + INTERLINK + "]");
        view.setAnimRotated();
        // setAnimRotated followed by a draw is expected to start the children's animations, and
        // the icon's set must begin with an AlphaAnimation.
        draw();
        AnimationSet set = (AnimationSet) view.getView(KyAdBaseView.ICONID).getAnimation();
        assertTrue(set.getAnimations().get(0) instanceof AlphaAnimation);
    }

    @Test
    public void postResponsePostsNameAndReturnsTheBody() {
        show("[]", "key-1");
        String body = view.postResponse("http://127.0.0.1:" + server.port() + "/ssp/click", "adi=5&ca=1");
        // postResponse returns the raw body the stub sent, and the stub saw adi 5 in the posted
        // form.
        assertEquals("{\"res\":1}", body);
        assertEquals("5", clicks().get(0).get("adi"));
    }
}
