/*
 * Collects the values for an ad request in a plain mutable bean: app and device identity, counts
 * and version numbers as ints, and time, sizes, resolution and token as text. Setters store values
 * without checks, so ints stay 0 and Strings stay null until they are set. Nothing is
 * synchronized, so an instance filled on one thread and read on another needs ordering from
 * outside.
 */
package com.jalnotra.adfill.ad;

/**
 * 广告请求的参数.
 */
public class ApplyAdBean {
    private String appId;
    private int adCount;
    private int sdkType;
    private int systemType;
    private int configVersion;
    private int sdkVersion;
    private String appName;
    private String bundleId;
    private String deviceId;
    private String serviceProvider;
    /**
     * time is a String, so a clock value must already be formatted as text when it is stored.
     */
    private String time;
    private int orientation;
    private int testMode;
    /**
     * adSize and resolution are single strings rather than width and height pairs, so dimensions
     * go in as one formatted text.
     */
    private String adSize;
    private String resolution;
    /**
     * token is stored as given and nothing here derives it from the other fields, so if it depends
     * on them it has to be set after they are final.
     */
    private String token;

    public String getAppId() { return appId; }

    public void setAppId(String appId) { this.appId = appId; }

    public int getAdCount() { return adCount; }

    public void setAdCount(int adCount) { this.adCount = adCount; }

    public int getSdkType() { return sdkType; }

    public void setSdkType(int sdkType) { this.sdkType = sdkType; }

    public int getSystemType() { return systemType; }

    public void setSystemType(int systemType) { this.systemType = systemType; }

    public int getConfigVersion() { return configVersion; }

    public void setConfigVersion(int configVersion) { this.configVersion = configVersion; }

    public int getSdkVersion() { return sdkVersion; }

    public void setSdkVersion(int sdkVersion) { this.sdkVersion = sdkVersion; }

    public String getAppName() { return appName; }

    public void setAppName(String appName) { this.appName = appName; }

    public String getBundleId() { return bundleId; }

    public void setBundleId(String bundleId) { this.bundleId = bundleId; }

    public String getDeviceId() { return deviceId; }

    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

    public String getServiceProvider() { return serviceProvider; }

    public void setServiceProvider(String serviceProvider) { this.serviceProvider = serviceProvider; }

    public String getTime() { return time; }

    public void setTime(String time) { this.time = time; }

    public int getOrientation() { return orientation; }

    public void setOrientation(int orientation) { this.orientation = orientation; }

    public int getTestMode() { return testMode; }

    public void setTestMode(int testMode) { this.testMode = testMode; }

    public String getAdSize() { return adSize; }

    public void setAdSize(String adSize) { this.adSize = adSize; }

    public String getResolution() { return resolution; }

    public void setResolution(String resolution) { this.resolution = resolution; }

    public String getToken() { return token; }

    public void setToken(String token) { this.token = token; }
}
