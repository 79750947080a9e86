/*
 * Holds one ad reply as it was set: an int result code, the ads as a single unparsed String, and a
 * message; unset values are 0 or null.
 */
package com.jalnotra.adfill.ad;

/**
 * 广告请求的应答.
 */
public class AdResponse {
    private int result;
    private String ads;
    private String message;

    public int getResult() { return result; }

    public void setResult(int result) { this.result = result; }

    public String getAds() { return ads; }

    public void setAds(String ads) { this.ads = ads; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }
}
