/*
 * Gathers device, app and network facts and starts system activities for links, maps, messages,
 * calls and video. Each reader queries a system service. For the cases it handles, it returns
 * null, an empty string or a fallback instead of throwing. getInputStream and readBytes work as a
 * pair: the first opens an HTTP GET and hands back the open stream, and the second drains that
 * stream.
 */
package com.jalnotra.adfill.util;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 设备与网络的工具方法.
 */
public class Utils {
    private static final String TAG = "AdFill";

    public static String getAppName(Context context) {
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }

    /**
     * 设备号: IMEI, 不可读时为 ANDROID_ID.
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager.getDeviceId();
        } catch (SecurityException e) {
            // Without phone-state permission getDeviceId throws SecurityException, so the id falls
            // back to ANDROID_ID.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    /**
     * HTTP GET 的应答数据流, 取不到时为 null.
     */
    public static InputStream getInputStream(Context context, String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading can each wait up to 25 seconds before an IOException.
            conn.setConnectTimeout(25000);
            conn.setReadTimeout(25000);
            if (conn.getResponseCode() == 200) {
                // Only status 200 yields a stream. The connection is not disconnected on this
                // path, so the caller must close the stream.
                return conn.getInputStream();
            }
            conn.disconnect();
        } catch (IOException e) {
            // A failure is logged with the URL as the message and ends in null, the same result as
            // a non-200 reply.
            logError(url, e);
        }
        return null;
    }

    public static void logError(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }

    public static byte[] readBytes(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads in 4 KB chunks until end of stream and leaves the stream open for the caller.
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * 最近一次的位置 {经度, 纬度}, 没有时为 null.
     */
    public static String[] getLocation(Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are asked, in the order they are returned. The first one with
            // a last fix wins, and if none has one the result is null.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    // Longitude comes first, so index 1 is latitude, the reverse of the argument
                    // order of openMap.
                    return new String[] {String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude())};
                }
            }
        } catch (SecurityException e) {
            // A missing location permission is logged and also ends in null.
            logError("location", e);
        }
        return null;
    }

    /** SIM 卡的运营商 (MCC+MNC). */
    public static String getServicesPro(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
    }

    public static String getDevType() {
        return Build.MODEL;
    }

    public static String getDevName() {
        return Build.MANUFACTURER;
    }

    /** 当前网络的类型名 (WIFI, MOBILE ...), 无网络时为空串. */
    public static String getNetType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName();
    }

    /** 设备自开机起已使用的秒数. */
    public static String getDevUse(Context context) {
        // Integer division drops the remainder, so 90500 ms gives "90"; the count includes time
        // the device spent asleep.
        return String.valueOf(SystemClock.elapsedRealtime() / 1000);
    }

    public static void openMap(Context context, String lat, String lon) {
        // Builds geo:lat,lon with latitude first.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon)));
    }

    public static void sendMsg(Context context, String number) {
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)));
    }

    public static void sendEmail(Context context, String address) {
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    public static void callNumber(Context context, String number) {
        // ACTION_DIAL only fills in the dialer, so the user still has to place the call.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    public static void playVideo(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        context.startActivity(intent);
    }
}
