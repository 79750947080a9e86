/*
 * Starts ExampleActivity under Robolectric with plain HTTP sent through a proxy on 127.0.0.1. It
 * then idles the main looper every 20 ms until answered is set or 1000 rounds pass, and asserts
 * nothing.
 */
package com.jalnotra.adfill.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs ExampleActivity under Robolectric against the stand-in ad server on -Dadserver.port (8080). */
@RunWith(RobolectricTestRunner.class)
public class AdFillExample {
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
