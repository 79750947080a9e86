/*
 * Builds an AdFillView for example-key, listens for its answer and makes the view the whole
 * screen; either callback prints a line and sets answered.
 */
package com.jalnotra.adfill.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.jalnotra.adfill.ad.AdFillView;
import com.jalnotra.adfill.ad.KyAdBaseView;
import com.jalnotra.adfill.ad.OnAdListener;

/** An app's screen with a part-001 ad on it: it prints what the ad view tells it and reports the impression. */
public class ExampleActivity extends Activity {
    /**
     * The runner polls this after each looper idle; it is volatile so the write is seen whichever
     * thread the listener runs on.
     */
    public volatile boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AdFillView adView = new AdFillView(this, "example-key", true, 0);
        adView.setOnAdListener(new OnAdListener() {
            @Override
            public void onReceivedAd(KyAdBaseView view) {
                TextView title = (TextView) view.getView(KyAdBaseView.TITLEID);
                System.out.println("received ad: " + (title != null ? title.getText() : "a picture"));
                // The impression is reported only once an ad has arrived, never after a failed
                // connect.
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
