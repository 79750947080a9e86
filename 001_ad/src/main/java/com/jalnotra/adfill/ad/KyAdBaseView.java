/*
 * Abstract banner-style ad view that measures the screen, sizes the ad, fetches ad data over HTTP
 * GET or form POST, decodes static or animated images and opens clicked links. Subclasses supply
 * handlerMsgs, createBitmap and onAdClick. Background work reports back through notifyMsg, which
 * posts a Message to the handler, which forwards it to handlerMsgs. While a multi-frame GIF is
 * shown, a RefreshThread posts NOTIFYREFRESHGIF about every 200 ms; onDetachedFromWindow stops
 * that thread and clears the handler so later messages are dropped. The context must be an
 * Activity, because the constructor casts it to read display metrics.
 */
package com.jalnotra.adfill.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.RelativeLayout;

import com.jalnotra.adfill.util.Utils;
import com.jalnotra.adfill.util.GifFrames;
import com.jalnotra.adfill.util.Md5Utils;
import com.jalnotra.adfill.util.RotateAnimation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public abstract class KyAdBaseView extends RelativeLayout {
    public static final String METHODGET = "GET";
    public static final String METHODPOST = "POST";
    /**
     * Message what codes sent through notifyMsg and read by subclasses in handlerMsgs.
     */
    public static final int NOTIFYRECEIVEADOK = 0;
    public static final int NOTIFYRECEIVEADERROR = 1;
    public static final int NOTIFYCONNCETFAIL = 2;
    public static final int NOTIFYREFRESHGIF = 3;
    /**
     * Ids that getView matches against the view's direct children.
     */
    public static final int ICONID = 10001;
    public static final int TITLEID = 10002;
    public static final int SUBTITLEID = 10003;
    public static final int BEHAVICONID = 10004;
    /**
     * Pixel sizes; these defaults hold only until the constructor overwrites them from the display
     * metrics.
     */
    public int adHeight = 50;
    public int adWidth = 320;
    public int screenWidth = 320;
    public int screenHeight = 480;
    public OnAdListener onAdListener = null;
    /**
     * Decoded frames of the current GIF and the thread that animates them; getBitmap replaces both
     * each time a GIF is loaded.
     */
    public GifFrames mGifFrame = null;
    public Thread mGifThread = null;
    public boolean isTestMode = false;
    private Context context;
    private double density;

    /**
     * 构造函数
     */
    public KyAdBaseView(Context context) {
        super(context);
        this.context = context;
        DisplayMetrics dm = new DisplayMetrics();
        // The cast throws ClassCastException for any context that is not an Activity.
        Activity activity = (Activity) context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // calcAdSize reads density and screenWidth, so this call must stay after the assignments
        // above.
        calcAdSize(dm.densityDpi);
    }

    /**
     * 计算像素大小
     */
    private void calcAdSize(int dpi) {
        int heightDp = 0;
        int widthDp = 0;
        // Buckets by dpi: up to 320 gives 50x320 dp, up to 480 gives 75x480 dp, and anything above
        // gives 108x720 dp. For example, dpi 480 with density 3.0 gives adHeight 225 pixels.
        if (dpi <= 320) {
            heightDp = 50;
            widthDp = 320;
        } else if (dpi <= 480) {
            heightDp = 75;
            widthDp = 480;
        } else {
            heightDp = 108;
            widthDp = 720;
        }
        // Only the height keeps its converted value, because adWidth is replaced by screenWidth
        // just below. On a 1080-pixel-wide screen the ad is therefore 1080 pixels wide whatever
        // the dpi.
        adHeight = convertToScreenPixels(heightDp, density);
        adWidth = convertToScreenPixels(widthDp, density);
        /*** 广告宽度取屏幕宽度. **/
        adWidth = screenWidth;
    }

    /**
     * 进行获取HttpGet请求
     */
    public String getResponse(String url, String queryString) {
        String response = null;
        HttpURLConnection conn = null;
        try {
            // The query string is appended unchanged, so the caller must supply any separator and
            // encoding.
            String getUrl = url + queryString;
            URL uri = new URL(getUrl);
            conn = (HttpURLConnection) uri.openConnection();
            conn.setDoInput(true);
            conn.setRequestMethod(METHODGET);
            conn.setUseCaches(false);
            conn.setConnectTimeout(25000);
            conn.setReadTimeout(25000);
            // Any status other than 200, and any exception, leaves response null, so callers must
            // treat null as failure.
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                response = getContentString(is);
            }
        } catch (Exception e) {
            Utils.logError("", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * 进行转化
     */
    public static String getContentString(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader in;
        try {
            in = new BufferedReader(new InputStreamReader(is, "utf-8"));
            String line = in.readLine();
            while (line != null) {
                sb.append(line);
                line = in.readLine();
            }
        } catch (Throwable e) {
            // Rethrows the original exception, including a checked IOException, without declaring
            // it, so callers see its real type at runtime.
            throw sneakyThrow(e);
        }
        return sb.toString();
    }

    /**
     * 进行获取HttpPost请求
     */
    public String postResponse(String url, String queryString) {
        String response = null;
        HttpPost request = new HttpPost(url);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The whole query string is sent as a single UTF-8 form field named name.
        params.add(new BasicNameValuePair("name", queryString));
        HttpClient httpclient = new DefaultHttpClient();
        try {
            request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            HttpResponse hr = httpclient.execute(request);
            if (hr.getStatusLine().getStatusCode() == 200) {
                response = EntityUtils.toString(hr.getEntity(), "UTF-8");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Shutting down the connection manager releases the client, which is built anew on
            // every call.
            httpclient.getConnectionManager().shutdown();
        }
        return response;
    }

    /**
     * 计算获取MD5字符串.
     */
    public String getMd5Token(ApplyAdBean ab) {
        StringBuilder md5 = new StringBuilder();
        // The token is the MD5 of these bean fields, concatenated in this fixed order, followed by
        // a constant suffix. Changing the order or the suffix changes every token, and a null
        // field is appended as the text null.
        md5.append(ab.getBundleId()).append(ab.getAppId()).append(ab.getAdSize()).append(ab.getDeviceId()).append(ab.getTime()).append("YOUR_TOKEN_SECRET");

        return Md5Utils.md5(md5.toString());
    }

    public String getMd5Token(ApplyInfoBean ab) {
        StringBuilder md5 = new StringBuilder();
        // Same scheme for ApplyInfoBean, with its own field order.
        md5.append(ab.getUd()).append(ab.getKeyAdView()).append(ab.getAid()).append(ab.getAn()).append(ab.getTo()).append("YOUR_TOKEN_SECRET");

        return Md5Utils.md5(md5.toString());
    }

    public void setOnAdListener(OnAdListener onAdListener) {
        this.onAdListener = onAdListener;
    }

    public abstract void onAdClick(int type);

    public abstract boolean createBitmap(Object obj);

    public View getView(int id) {
        View view = null;
        // Only direct children are scanned; the first match is returned, or null if none has the
        // id.
        for (int i = 0; i < this.getChildCount(); i++) {
            if (this.getChildAt(i).getId() == id) {
                view = this.getChildAt(i);
                break;
            }
        }
        return view;
    }

    /**
     * 获取图片.
     *
     * @param is       图像数据流
     * @param isGif    是否为Gif图像
     * @param isBanner banner
     */
    public Bitmap getBitmap(InputStream is, boolean isGif, boolean isBanner) {
        Bitmap image = null;
        try {
            if (is != null) {
                if (isGif) {
                    byte[] gifData = Utils.readBytes(is);
                    mGifFrame = GifFrames.decode(gifData, adWidth, adHeight);
                    // Any earlier animation thread is interrupted before a new one may start, so
                    // this path never leaves two refresh threads running.
                    if (mGifThread != null) {
                        mGifThread.interrupt();
                        mGifThread = null;
                    }
                    // When no frames were decoded, the raw bytes are decoded as one ordinary
                    // bitmap instead.
                    if (mGifFrame.size() == 0) {
                        image = BitmapFactory.decodeByteArray(gifData, 0, gifData.length);
                    } else {
                        image = mGifFrame.firstFrame();
                        mGifFrame.release();
                    }

                    // A refresh thread starts only when there is more than one frame; a single
                    // frame stays static.
                    if (mGifFrame.size() > 1) {
                        mGifThread = new RefreshThread();
                        mGifThread.start();
                    }
                } else {
                    image = BitmapFactory.decodeStream(is);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
            }
        }
        return image;
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mGifThread != null) {
            mGifThread.interrupt();
            mGifThread = null;
        }
        // Clearing the handler makes notifyMsg drop later messages, including any the refresh
        // thread sends while it finishes.
        handler = null;
    }

    /**
     * 更新Gif状态.
     */
    public final class RefreshThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // An interrupt during sleep re-sets the flag, so the loop posts one final
                    // refresh and then exits at the next check.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                notifyMsg(NOTIFYREFRESHGIF, null);
            }
        }
    }

    /**
     * 通知Msg
     */
    public void notifyMsg(int what, String arg) {
        Message msg = new Message();
        msg.obj = arg;
        msg.what = what;
        // The field is read once into a local, so a clear from onDetachedFromWindow cannot slip in
        // between the null check and the send.
        Handler handler = this.handler;
        if (handler != null)
            handler.sendMessage(msg);
    }

    /**
     * 广告切换动画.
     */
    public void applyRotation(ViewGroup viewGroup, float start, float end, Bitmap img) {
        // Rotation pivots on the view's centre, taken from its current laid-out size.
        final float centerX = getWidth() / 2.0f;
        final float centerY = getHeight() / 2.0f;
        RotateAnimation rotation = new RotateAnimation(start, end, centerX, centerY, 410.0f, true);
        // Runs 400 ms with acceleration and keeps its end state; the listener is given this view
        // and img.
        rotation.setDuration(400);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new RotateAnimation.RotateListener(this, img));
        startAnimation(rotation);
    }

    /**
     * Handler() binds to the looper of the thread that constructs the view, so handleMessage runs
     * there, normally the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            handlerMsgs(message);
        }
    };

    /**
     * 进行子类回调
     */
    public abstract void handlerMsgs(Message msg);

    /**
     * 打开Apk和网页
     */
    public void openWebBrowser(String url) {
        // Strings shorter than four characters, or not starting with lowercase http, are ignored;
        // https passes because it starts with http.
        if (url.length() < 4) return;
        if (0 == url.substring(0, 4).compareTo("http")) {
            Context context = this.context;
            String apkUrl = url;

            /* Apk下载服务 */
            if (apkUrl.toLowerCase().endsWith(".apk")) {
                Intent intent = new Intent();
                intent.setClassName(context, "com.kyview.DownloadService");
                intent.putExtra("adview_url", apkUrl);
                context.startService(intent);
            } else {
                Intent intent = new Intent();
                intent.setClassName(context, "com.kyview.AdviewWebView");
                Bundle bundle = new Bundle();
                bundle.putString("adviewurl", apkUrl);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        }
    }

    /**
     * 将像素DIP转成正确大小.
     */
    public static int convertToScreenPixels(int dip, double density) {
        // The result is truncated: 50 dp at density 1.5 gives 75, and 50 dp at 1.33 gives 66. A
        // non-positive density leaves the value unscaled.
        return (int) (density > 0 ? dip * density : dip);
    }

    // 动画效果设置
    public void setAnimRotated() {
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(1000);
        set.addAnimation(animation);
        // Each child fades in over 1000 ms, each one starting 0.25 of that duration after the
        // previous child.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
        setLayoutAnimation(controller);
    }

    // 不声明即抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so any Throwable is thrown as is; the RuntimeException
        // return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
