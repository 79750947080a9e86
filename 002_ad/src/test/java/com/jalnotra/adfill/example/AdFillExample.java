/*
 * Starts the nested ExampleActivity under Robolectric with plain HTTP sent through a proxy on
 * 127.0.0.1. The activity fills its screen with an AdFillView for country 86. Its listener prints
 * the ad's title or notes a picture, reports the impression on success, and sets answered either
 * way. run sleeps 20 ms and idles the main looper until answered is set or 1000 rounds pass, and
 * asserts nothing.
 */
package com.jalnotra.adfill.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.jalnotra.adfill.ad.AdFillView;
import com.jalnotra.adfill.ad.KyAdBaseView;
import com.jalnotra.adfill.ad.OnAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs an app's screen with a part-002 ad on it under Robolectric, against the stand-in on -Dadserver.port (8080). */
@RunWith(RobolectricTestRunner.class)
public class AdFillExample {
    /**
     * Public and static so that Robolectric can instantiate it without an enclosing AdFillExample.
     */
    public static class ExampleActivity extends Activity {
        /**
         * run reads this after each idle, and its loop stops once it is true.
         */
        volatile boolean answered;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final AdFillView adView = new AdFillView(this, "example-user", 86, true, 0);
            adView.setOnAdListener(new OnAdListener() {
                @Override
                public void onReceivedAd(KyAdBaseView view) {
                    TextView title = (TextView) view.findViewById(KyAdBaseView.TITLEID);
                    System.out.println("received ad: " + (title != null ? title.getText() : "a picture"));
                    adView.reportImpression();
                    answered = true;
                }

                @Override
                public void onConnectFailed(KyAdBaseView view, String message) {
                    System.out.println("no ad: " + message);
                    answered = true;
                }
            });
            setContentView(adView);
        }
    }

    @Test
    public void run() throws InterruptedException {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", System.getProperty("adserver.port", "8080"));
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        for (int i = 0; i < 1000 && !activity.answered; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // Allows a second more for work the callback started, such as the impression report.
        Thread.sleep(1000);
    }
}
