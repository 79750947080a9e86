/*
 * Carries one ad from a reply as plain mutable fields: texts, colours, picture and link
 * references, a numeric type, and server and image base addresses. Every accessor only reads or
 * writes its own field, with no checks or conversion. Values stay exactly as they were set, and
 * unset fields stay null, or 0 for adType.
 */
package com.jalnotra.adfill.ad;

/**
 * 应答中的一条广告.
 */
public class AdItem {
    private String adIcon;
    private String adId;
    /**
     * All pictures share this one String and no list type is used, so any multi-picture form is
     * whatever text the setter was given.
     */
    private String adPics;
    private String adLink;
    private String behaveIcon;
    /**
     * Both colours are kept as raw text; nothing here parses or validates them.
     */
    private String bgColor;
    private String textColor;
    private String subTitle;
    private String title;
    private int adType;
    /**
     * adIndex is text while adType is an int, so any leading zeros or non-digits are kept exactly
     * as given.
     */
    private String adIndex;
    private String adText;
    private String serverUrl;
    private String imageBaseUrl;

    public String getAdIcon() { return adIcon; }

    public void setAdIcon(String adIcon) { this.adIcon = adIcon; }

    public String getAdId() { return adId; }

    public void setAdId(String adId) { this.adId = adId; }

    public String getAdPics() { return adPics; }

    public void setAdPics(String adPics) { this.adPics = adPics; }

    public String getAdLink() { return adLink; }

    public void setAdLink(String adLink) { this.adLink = adLink; }

    public String getBehaveIcon() { return behaveIcon; }

    public void setBehaveIcon(String behaveIcon) { this.behaveIcon = behaveIcon; }

    public String getBgColor() { return bgColor; }

    public void setBgColor(String bgColor) { this.bgColor = bgColor; }

    public String getTextColor() { return textColor; }

    public void setTextColor(String textColor) { this.textColor = textColor; }

    public String getSubTitle() { return subTitle; }

    public void setSubTitle(String subTitle) { this.subTitle = subTitle; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public int getAdType() { return adType; }

    public void setAdType(int adType) { this.adType = adType; }

    public String getAdIndex() { return adIndex; }

    public void setAdIndex(String adIndex) { this.adIndex = adIndex; }

    public String getAdText() { return adText; }

    public void setAdText(String adText) { this.adText = adText; }

    public String getServerUrl() { return serverUrl; }

    public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }

    public String getImageBaseUrl() { return imageBaseUrl; }

    public void setImageBaseUrl(String imageBaseUrl) { this.imageBaseUrl = imageBaseUrl; }
}
