/*
 * Callbacks for an ad view: ad received, or load failed with a reason.
 */
package com.jalnotra.adfill.ad;

/**
 * 广告回调.
 */
public interface OnAdListener {
    void onReceivedAd(KyAdBaseView view);

    void onConnectFailed(KyAdBaseView view, String message);
}
