/*
 * Shows a single ad from an ad server inside a view and reports its impressions and clicks back to
 * that server. The constructor builds a request from device, app and size data and fetches on a
 * background thread; FetchTask parses the JSON reply, keeps only the first ad, downloads its
 * images into the bitmap fields and posts a message that handlerMsgs turns into views and listener
 * callbacks. Clicks go through onClick or onAdClick into clickEvent, which either runs a device
 * action or sends a click report and opens the ad link. Reports run as ReportTask threads that
 * retry every 30 seconds through a shared, class-wide attempt counter.
 */
package com.jalnotra.adfill.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnotra.adfill.util.Utils;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdFillView extends KyAdBaseView implements View.OnClickListener {

	private static final String adfillAddr = "http://ssp-host.example/ssp/getAd?";
	/**
	 * Not final because praseFromAds replaces this and the display address with an ad's own
	 * server; being static, the change applies to every instance.
	 */
	private static String adfillClickAddr = "http://ssp-host.example/ssp/click?";
	private static String adfillDisplayAddr = "http://ssp-host.example/ssp/display?";

	/**
	 * Values of the ad's "at" field, which picks both the layout in initLayout and the image
	 * loading in createBitmap.
	 */
	private static final int FULLIMAGE = 0;
	private static final int INTERLINK = 1;
	private static final int MIXED = 2;

	/**
	 * Values of the ad's "src" field; clickEvent handles src 2 with device actions, does nothing
	 * for src 4 and reports and opens a link for any other value.
	 */
	private static final int ADS_BAIDU = 2;
	private static final int ADS_LIMEI = 4;

	/**
	 * Single-bit values, but clickEvent compares the whole "act" value, so an ad with more than
	 * one bit set matches no action.
	 */
	private static final int ACT_OPENWEB = 1;
	private static final int ACT_DOWNLOAD = 2;
	private static final int ACT_OPENMAP = 4;
	private static final int ACT_SENDMSG = 8;
	private static final int ACT_SENDEMAIL = 0x10;
	private static final int ACT_CALL = 0x20;
	private static final int ACT_PALYVIDEO = 0x40;

	/**
	 * Sent as the "ca" report parameter: 1 for a click outside the action icon of an interlink ad,
	 * 0 otherwise.
	 */
	private static final int CLICKERROR = 1;
	private static final int CLICKNORMAL = 0;

	private ApplyInfoBean applyAdBean = null;
	private ArrayList<AdInfo> adsBeanList = null;
	private AdInfo adsBean = null;
	private AdResponse retAdBean = null;

	/**
	 * bitmap holds the full-image ad or the left icon, secondBitmap the mirrored alternate full
	 * image, behavBitmap the right-hand action icon.
	 */
	private Bitmap bitmap = null;
	private Bitmap secondBitmap = null;
	private Bitmap behavBitmap = null;

	/**
	 * Set to the icon height in createBitmap, not a font size; initLayout uses it to narrow the
	 * text columns.
	 */
	private int textSize = 0;

	private Context context = null;
	private long refreashTime;
	private String keyAdView;
	
	// retry counters of pending reports, keyed by request content
	private static HashMap<String, Integer> reportMaps;
	
	public AdFillView(Context context, String userid, int country, boolean runmode ,int adType) {
		super(context);
		isTestMode = runmode;
		this.context = context;
		// Must be set before initApplyBean, which copies keyAdView into the request bean.
		this.keyAdView = userid;
		initApplyBean(country, runmode);
		// The fetch runs off the calling thread; its results reach the UI only through notifyMsg
		// and handlerMsgs.
		new Thread(new FetchTask(getApplyInfoContent(applyAdBean), adfillAddr)).start();
	}

	/**
	 * Joins the bean's fields into a query string in fixed order; values are appended as they are,
	 * so only lat and lon arrive URL-encoded (from initApplyBean).
	 */
	private String getApplyInfoContent(ApplyInfoBean applyAdBean) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("bi=").append(applyAdBean.getBi())
				.append("&an=")
				.append(applyAdBean.getAn())
				.append("&aid=").append(applyAdBean.getAid())
				.append("&sv=")
				.append(applyAdBean.getSv())
				.append("&cv=").append(applyAdBean.getCv())
				.append("&sy=")
				.append(applyAdBean.getSy())
				.append("&st=").append(applyAdBean.getSt())
				.append("&as=")
				.append(applyAdBean.getAs())
				.append("&ac=").append(applyAdBean.getAc())
				.append("&tm=")
				.append(applyAdBean.getTm())
				.append("&se=").append(applyAdBean.getSe())
				.append("&ti=")
				.append(applyAdBean.getTi())
				.append("&ud=").append(applyAdBean.getUd())
				.append("&to=")
				.append(applyAdBean.getTo())
				.append("&re=").append(applyAdBean.getRe())
				.append("&ro=")
				.append(applyAdBean.getRo())
				.append("&dt=").append(applyAdBean.getDevType())
				.append("&db=")
				.append(applyAdBean.getDb())
				.append("&lat=").append(applyAdBean.getLat())
				.append("&lon=")
				.append(applyAdBean.getLon())
				.append("&nt=").append(applyAdBean.getNt())
				.append("&src=")
				.append(applyAdBean.getSrc())
				.append("&du=").append(applyAdBean.getDu());
		return sBuilder.toString();
	}

	public void reportImpression() {
		if(adsBean.getSrc() == ADS_BAIDU || adsBean.getSrc() == ADS_LIMEI);
		// Reuses the ad fetched by FetchTask, so this must not be called before an ad has arrived,
		// since adsBean is still null until then.
		new Thread(new ReportTask(getContent(adsBean, applyAdBean, 0), adfillDisplayAddr)).start();
	}

	/**
	 * Fills the request bean from the device, the app and the view sizes; context and keyAdView
	 * must already be set.
	 */
	public void initApplyBean(int country, boolean runmode) {
		long tid = System.currentTimeMillis();
		// Seconds since the epoch, sent as "to".
		long tidClient = tid / 1000L;
		String locData[] = Utils.getLocation(context);
		applyAdBean = new ApplyInfoBean();
		applyAdBean.setKeyAdView(keyAdView);
		applyAdBean.setAc(1);
		applyAdBean.setSt(0);
		applyAdBean.setSy(0);
		applyAdBean.setCv(0);
		applyAdBean.setSv(200);
		applyAdBean.setAs(Utils.getAppName(context));
		applyAdBean.setUd(context.getPackageName());
		applyAdBean.setAn(Utils.getImei(context));

		applyAdBean.setBi(Utils.getServicesPro(context));
		applyAdBean.setTo(String.valueOf(tidClient));

		// Country 997 sends ro=0; every other value sends ro=1.
		if (country == 997) {
			applyAdBean.setRo(0);
		} else {
			applyAdBean.setRo(1);
		}

		applyAdBean.setDb(Utils.getDevType());
		applyAdBean.setRe(Utils.getDevName());
		applyAdBean.setSrc(3);
		applyAdBean.setNt(Utils.getNetType(context));
		applyAdBean.setDu(Utils.getDevUse(context));

		// Without a location, lat and lon stay unset in the bean.
		if (locData != null) {
			// Utils.getLocation returns longitude first and latitude second, hence the swapped
			// indexes.
			applyAdBean.setLat(URLEncoder.encode(locData[1]));
			applyAdBean.setLon(URLEncoder.encode(locData[0]));
		}

		if (!runmode) {
			applyAdBean.setTm(0);
		} else {
			applyAdBean.setTm(1);
		}

		// Sizes go out as "WIDTHxHEIGHT", for example 320x50.
		applyAdBean.setAid(adWidth + "x" + adHeight);
		applyAdBean.setTi(screenWidth + "x" + screenHeight);

		// Computed after every other field is set, so the token covers their final values; a later
		// setter would not be reflected in it.
		applyAdBean.setSe(super.getMd5Token(applyAdBean));
	}

	/**
	 * Background job that requests an ad and turns the reply into the adsBean and bitmap fields.
	 */
	final class FetchTask implements Runnable {

		private String content;
		private String adfillAddr;
		private String response;

		public FetchTask(String content, String adfillAddr) {
			this.content = content;
			this.adfillAddr = adfillAddr;
		}

		@Override
		public final void run() {
			response = getResponse(adfillAddr, content);

			if (response != null) {
				retAdBean = praseFromJson(response);
				// A result of 0 comes from a "res" other than 1 or from an unparseable reply (see
				// praseFromJson).
				if (retAdBean.getResult() != 0)
					adsBeanList = praseFromAds(retAdBean.getAds());
				else {
					notifyMsg(NOTIFYRECEIVEADERROR, retAdBean.getMessage());
				}

				// Covers both a failed result, where adsBeanList stays null, and a reply whose ad
				// array was empty or not parseable.
				if (adsBeanList == null || adsBeanList.isEmpty()) {
					notifyMsg(NOTIFYRECEIVEADERROR, "NO_FILL");
					return;
				}

				// Only the first ad in the reply is shown or reported.
				adsBean = adsBeanList.get(0);

				if (!createBitmap(adsBean)) {
					notifyMsg(NOTIFYRECEIVEADERROR, "CREATE_BITMAP_FAILED");
					return;
				}
				// full-image ads are already announced from createBitmap
				if(adsBean.getAt() != FULLIMAGE){
					notifyMsg(NOTIFYRECEIVEADOK, "OK");
				}

			} else {
				notifyMsg(NOTIFYRECEIVEADERROR, "GET_AD_FAILED");
			}
		}
	}

	/**
	 * Builds the query for impression and click reports. It first stamps the current second into
	 * the shared request bean, so the MD5 token sent as "to" is computed over that fresh time;
	 * here "ti" carries the timestamp and "ca" the CLICKNORMAL/CLICKERROR flag.
	 */
	private String getContent(AdInfo adsBean, ApplyInfoBean applyAdBean,
			int isMissTouch) {
		long tidClient = System.currentTimeMillis() / 1000L;
		applyAdBean.setTo(String.valueOf(tidClient));

		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("adi=").append(adsBean.getAdi())
				.append("&ai=")
				.append(adsBean.getAi())
				.append("&bi=").append(applyAdBean.getBi())
				.append("&sv=")
				.append(applyAdBean.getSv())
				.append("&st=").append(applyAdBean.getSt())
				.append("&cv=")
				.append(applyAdBean.getCv()).append("&aid=")
				.append(applyAdBean.getAid()).append("&sy=")
				.append(applyAdBean.getSy())
				.append("&as=").append(applyAdBean.getAs())
				.append("&tm=")
				.append(applyAdBean.getTm())
				.append("&se=").append(applyAdBean.getSe())
				.append("&ud=")
				.append(applyAdBean.getUd()).append("&ti=")
				.append(tidClient).append("&ca=")
				.append(isMissTouch)
				.append("&to=").append(super.getMd5Token(applyAdBean))
				.append("&ro=")
				.append(applyAdBean.getRo()).append("&src=")
				.append(adsBean.getSrc());

		return sBuilder.toString();
	}

	/**
	 * Parses the JSON array of ads into AdInfo objects. A missing key gives null (0 for ints), and
	 * a parse error stops the loop but still returns the ads built so far, so the list may be
	 * partial or empty.
	 */
	private ArrayList<AdInfo> praseFromAds(String jsonStr) {
		if (jsonStr == null)
			return null;

		ArrayList<AdInfo> adsBeanList = new ArrayList<AdInfo>();
		try {
			AdInfo adsBean = null;
			JSONObject object = null;
			JSONArray array = new JSONArray(jsonStr);
			for (int i = 0; i < array.length(); ++i) {
				object = array.getJSONObject(i);
				adsBean = new AdInfo();

				adsBean.setAic(object.optString("aic", null));
				adsBean.setAi(object.optString("ai", null));
				adsBean.setApi(object.optString("api", null));
				adsBean.setAl(object.optString("al", null));
				adsBean.setAbi(object.optString("abi", null));
				adsBean.setAbc(object.optString("abc", null));
				adsBean.setAtc(object.optString("atc", null));
				adsBean.setAst(object.optString("ast", null));
				adsBean.setAti(object.optString("ati", null));
				adsBean.setAt(object.optInt("at", 0));
				adsBean.setAdi(object.optString("adi", null));
				adsBean.setAte(object.optString("ate", null));
				adsBean.setSu(object.optString("su", null));
				adsBean.setGiu(object.optString("giu", null));

				adsBean.setAct(object.optInt("act", 0));
				adsBean.setApn(object.optString("apn", null));
				object.optString("adl", null);

				adsBean.setSrc(object.optInt("src", 0));
				object.optString("dan", null);
				object.optString("dai", null);
				object.optString("dpn", null);
				object.optInt("das", 0);

				// the ad may name its own server for click and display reports
				if (adsBean.getSu() != null && !adsBean.getSu().equals("")) {
					adfillClickAddr = adsBean.getSu() + "/ssp/click?";
					adfillDisplayAddr = adsBean.getSu() + "/ssp/display?";
				}

				// Strips quotes and brackets so an array text such as ["a.jpg","b.jpg"] becomes
				// a.jpg,b.jpg, which createBitmap then splits on commas.
				if (adsBean.getApi() != null && !adsBean.getApi().equals("")) {
					adsBean.setApi(adsBean.getApi().replace("\"", "")
							.replace("[", "").replace("]", ""));
				}

				// Adds the leading '#' that Color.parseColor needs, turning ff0000 into #ff0000;
				// initLayout parses these colour strings.
				if (adsBean.getAbc() != null && !adsBean.getAbc().equals("")) {
					adsBean.setAbc("#"
							+ adsBean.getAbc().replace("\"", ""));
				}

				if (adsBean.getAtc() != null && !adsBean.getAtc().equals("")) {
					adsBean.setAtc("#"
							+ adsBean.getAtc().replace("\"", ""));
				}

				adsBeanList.add(adsBean);
			}
		} catch (Exception e) {
		}
		return adsBeanList;
	}

	/**
	 * Sends one report and reschedules itself when it fails, with the request content as the retry
	 * key.
	 */
	final class ReportTask implements Runnable {

		private String url;
		private String content;

		ReportTask(String content, String url) {
			this.url = url;
			this.content = content;
		}

		public final void run() {

			String response = null;
			try {
				if(content == null)
					return;
				
				// Locks on the class because the counter map is static and report threads run at
				// the same time.
				synchronized (AdFillView.class) {
					if(reportMaps == null)
						reportMaps = new HashMap<String, Integer>();
				
					// count attempts per request and give up after the third retry
					if(reportMaps.isEmpty()){
						// A new key starts at 0. Each repeat adds one; a fifth run finds 3 and
						// drops the key, so a report is sent at most four times, the first time
						// plus three retries.
						reportMaps.put(content, 0);
					}else{
						if(reportMaps.containsKey(content)){
							int count = reportMaps.get(content);
							if(count == 3){
							
								reportMaps.remove(content);
								return;
							}else
								reportMaps.put(content, count + 1);
						}else
							reportMaps.put(content, 0);
					}
				}
			
				// getResponse returning null counts as a failure and is retried like a "res" of 0.
				response = getResponse(url, content);
				
				if (response != null) {
					JSONObject object = new JSONObject(response);
					if (object.optInt("res", 0) == 0) {
						if (handler == null) {
							handler = new Handler(Looper.getMainLooper());
						}
						// The delay runs on the main looper, but the retry itself starts a new
						// thread so the network call stays off the main thread.
						handler.postDelayed(() -> new Thread(new ReportTask(content, url)).start(),
								30000L);
					}
				} else {
					if (handler == null) {
						handler = new Handler(Looper.getMainLooper());
					}
					handler
							.postDelayed(() -> new Thread(new ReportTask(content, url)).start(), 30000L);
					return;
				}

			} catch (JSONException e) {

			}
		}
	}

	/**
	 * Handles messages posted through notifyMsg: errors go to the listener, GIF refresh ticks show
	 * the next frame, and a received ad fills the views.
	 */
	@Override
	public void handlerMsgs(Message msg) {
		// Builds the views on the first message only. Without an ad, initLayout returns null and
		// the lookups below then find nothing, which only the error branch can tolerate.
		View itemRoot = getChildCount() == 0 ? initLayout(adsBean) : this;
		if (itemRoot == null)
			itemRoot = this;

		ImageView imageView1 = (ImageView) itemRoot.findViewById(ICONID);
		FocusTextView title = (FocusTextView) itemRoot.findViewById(TITLEID);
		FocusTextView brief = (FocusTextView) itemRoot.findViewById(SUBTITLEID);
		ImageView iconImg = (ImageView) itemRoot.findViewById(BEHAVICONID);

		String titleStr = null;
		String briefStr = null;

		switch (msg.what) {
		case NOTIFYRECEIVEADERROR:
			String errDescription = "";
			try {
				// A null obj becomes the text "null", so only an actual empty string is replaced.
				errDescription = String.valueOf(msg.obj);

				if(errDescription.equals(""))
					errDescription = "UNKNOW_ERROR";
			} catch (Exception e) {
				
			} finally{
				if( onAdListener != null )
					onAdListener.onConnectFailed( this, errDescription);
			}
			break;
		case NOTIFYREFRESHGIF:
		{
			// Shows the current frame, then advances the decoder for the next tick.
			bitmap = mGifFrame.getImage();
			mGifFrame.nextFrame();
			if (bitmap != null)
				imageView1.setImageBitmap(bitmap);
		}
			break;
		case NOTIFYRECEIVEADOK:
			switch (adsBean.getAt()) {
			case FULLIMAGE:
				// A GIF animates through NOTIFYREFRESHGIF, so the flip to the second image is
				// scheduled only for static images.
				if(!adsBean.getApi().contains(".gif"))
					postDelayed(new RotateTask(secondBitmap), refreashTime);
				break;
			case INTERLINK:
				titleStr = adsBean.getAti();
				briefStr = adsBean.getAst();
				
				if (iconImg != null) {
					if (behavBitmap != null) {
						iconImg.setImageBitmap(behavBitmap);
						iconImg.setOnClickListener(this);
					}
				}
				
				break;
			case MIXED:
				briefStr = adsBean.getAte();
				break;
			}

			// Runs for every ad type after the switch; in the mixed layout titleStr stays null, so
			// the title view is never looked at.
			imageView1.setImageBitmap(bitmap);
			if (titleStr != null)
				title.setText(titleStr);
			if (briefStr != null)
				brief.setText(briefStr);

			if (onAdListener != null) {
				onAdListener.onReceivedAd(this);
			}

			break;
		}
	}

	/**
	 * Flips the view from 0 to 90 degrees with the given bitmap; it does nothing when no second
	 * image was loaded.
	 */
	final class RotateTask implements Runnable {
		private Bitmap bitmap;

		RotateTask(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		public final void run() {
			if(bitmap != null)
				applyRotation(AdFillView.this, 0, 90, bitmap);
		}

	}

	/**
	 * Only interlink ads handle clicks here; for other types clicks reach clickEvent through
	 * onAdClick.
	 */
	public void onClick(View view) {
		if (adsBean.getAt() == INTERLINK) {
			switch (view.getId()) {
			case BEHAVICONID:
				clickEvent(CLICKNORMAL);
				break;
			default:
				// Any other view, such as the item container, is reported as a click outside the
				// action icon.
				clickEvent(CLICKERROR);
				break;
			}
		}
	}

	@Override
	public void onAdClick(int isMissTouch) {
		if (adsBean.getAt() != INTERLINK) {
			clickEvent(isMissTouch);
		}
	}

	/**
	 * src 2 runs the action named by "act" and sends no click report; src 4 does nothing; every
	 * other source sends a click report and opens the ad link at the same time.
	 */
	private void clickEvent(int isMissTouch) {
		if(adsBean.getSrc() == ADS_BAIDU){
			switch (adsBean.getAct()) {
			case ACT_OPENWEB:
				openWebBrowser(adsBean.getAl());
				break;
			case ACT_DOWNLOAD:
				Intent i = new Intent();
				// Starts a download service by explicit class name, passing the ad link as an
				// extra.
				i.setClassName(context, "com.kyview.DownloadService");
				i.putExtra("adview_url", adsBean.getAl());
				context.startService(i);
				break;
			case ACT_OPENMAP:
				Utils.openMap(context, "39", "112");
				break;
			case ACT_SENDMSG:
				Utils.sendMsg(context, adsBean.getApn());
				break;
			case ACT_SENDEMAIL:
				Utils.sendEmail(context, "address?");
				break;
			case ACT_CALL:
				Utils.callNumber(context, adsBean.getApn());
				break;
			case ACT_PALYVIDEO:
				Utils.playVideo(context, adsBean.getAl());
				break;
			default:
				break;
			}
		}else if(adsBean.getSrc() == ADS_LIMEI){
			// clicks on this source are not handled here
		}else{
		// The report thread and the browser start together; the report's retries do not wait for
		// or affect the browser.
		new Thread(new ReportTask(getContent(adsBean, applyAdBean, isMissTouch),
				adfillClickAddr)).start();
			openWebBrowser(adsBean.getAl());
		}
	}

	/**
	 * Builds the child views for the ad type and returns the container, or null for a missing ad
	 * or an unknown type.
	 */
	public View initLayout(Object object) {
		AdInfo adsBean = (AdInfo) object;

		if (adsBean == null)
			return null;
		// Leaves space for the icons on both sides, for example adWidth 320 with a 50 px icon
		// gives 220; zero or less falls back to WRAP_CONTENT.
		int interW = adWidth - (textSize << 1);
		if (interW <= 0)
			interW = ViewGroup.LayoutParams.WRAP_CONTENT;
		int contentW = adWidth;
		int contentH = adHeight;

		RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				interW, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams briefParams = new RelativeLayout.LayoutParams(
				interW, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(
				contentW, contentH);

		itemParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		ImageView imageView1 = new ImageView(context);
		FocusTextView title = new FocusTextView(context);
		FocusTextView brief = new FocusTextView(context);

		ImageView iconImg = new ImageView(context);
		RelativeLayout item = new RelativeLayout(context);

		// The ids are set before any layout rule, because the RIGHT_OF and BELOW rules read them
		// through getId and handlerMsgs finds the views by them.
		imageView1.setId(ICONID);
		title.setId(TITLEID);
		brief.setId(SUBTITLEID);
		iconImg.setId(BEHAVICONID);
		item.setId(10005);

		title.setTextSize(16);
		brief.setTextSize(14);

		if (adsBean.getAtc() != null && !adsBean.getAtc().equals("")) {
			title.setTextColor(Color.parseColor(adsBean.getAtc()));
			brief.setTextColor(Color.parseColor(adsBean.getAtc()));
		}
		switch (adsBean.getAt()) {
		case FULLIMAGE:

			rootParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(imageView1, rootParams);
			if (adsBean.getAbc() != null && !adsBean.getAbc().equals(""))
				setBackgroundColor(Color.parseColor(adsBean.getAbc()));
			setOnClickListener(this);
			// Full-image ads put the image straight into this view, so this view is returned
			// rather than a container.
			return this;
		case INTERLINK:
			
			// The default colour goes on this view; a given colour goes on the item container
			// instead, further down.
			if (adsBean.getAbc() == null || adsBean.getAbc().equals(""))
				setBackgroundColor(Color.parseColor("#945305"));
			rootParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			titleParams.addRule(RelativeLayout.RIGHT_OF, imageView1.getId());
			titleParams.setMargins(screenWidth / 24, 0, 0, 0);
			briefParams.addRule(RelativeLayout.RIGHT_OF, imageView1.getId());
			briefParams.addRule(RelativeLayout.BELOW, title.getId());
			briefParams.setMargins(screenWidth / 21, 0, 0, 0);
			// Marquee scrolling needs focus, which FocusTextView always reports.
			brief.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			brief.setSingleLine(true);
			brief.setMarqueeRepeatLimit(-1);
			item.addView(imageView1, rootParams);
			item.addView(title, titleParams);
			item.addView(brief, briefParams);
			
			addView(item, itemParams);
			iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
			item.addView(iconImg, iconParams);
			iconImg.setOnClickListener(this);
			if (adsBean.getAbc() != null && !adsBean.getAbc().equals(""))
				item.setBackgroundColor(Color.parseColor(adsBean.getAbc()));
			
				item.setOnClickListener(this);
			
			return item;
		case MIXED:
			 rootParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
			 briefParams.addRule(RelativeLayout.RIGHT_OF, imageView1.getId());
			 briefParams.addRule(RelativeLayout.CENTER_VERTICAL);
			 briefParams.setMargins(screenWidth / 20, 0, 0, 0);
			 // The mixed layout has no title; its text sits right of the icon, centred vertically,
			 // in at most three lines.
			 brief.setMaxLines(3);
			 item.addView(imageView1, rootParams);
			 item.addView(brief, briefParams);
			 addView(item, itemParams);
			 
			if (adsBean.getAbc() != null && !adsBean.getAbc().equals(""))
				item.setBackgroundColor(Color.parseColor(adsBean.getAbc()));

				item.setOnClickListener(this);

			return item;
		default:
			break;
		}

		return null;
	}

	/**
	 * Loads the images of the current adsBean field, ignoring the argument. Success depends only
	 * on whether the main bitmap exists, so a missing action icon does not fail the ad.
	 */
	@Override
	public boolean createBitmap(Object object) {
		try {
			switch (adsBean.getAt()) {
			case FULLIMAGE:
				if (adsBean.getApi() == null
						|| adsBean.getApi().trim().equals(""))
					break;
				// "api" holds comma-separated image names; each one is fetched relative to the
				// "giu" prefix.
				String apiUrls[] = adsBean.getApi().split(",");
				InputStream is = Utils.getInputStream(context,
								adsBean.getGiu() + apiUrls[0]);
				bitmap = getBitmap(is, apiUrls[0].contains(".gif"), false);
				if (bitmap == null)
					return false;
				// Scaled to the ad size without filtering.
				bitmap = Bitmap.createScaledBitmap(bitmap, adWidth, adHeight,
						false);
				// a second static image is prepared mirrored for the flip animation
				if (!apiUrls[0].contains(".gif")
						&& apiUrls.length > 1) {
						is = Utils.getInputStream(context,
								adsBean.getGiu() + apiUrls[1]);
						secondBitmap = getBitmap(is,
								apiUrls[0].contains(".gif"), true);
						
						if(secondBitmap != null && !apiUrls[1].contains(".gif")){
							
							Matrix matrix = new Matrix();
							matrix.reset();
							// A horizontal scale of -1 mirrors the image left to right.
							matrix.postScale(-1f, 1f);
							
							secondBitmap = Bitmap.createScaledBitmap(secondBitmap, adWidth, adHeight,
									false);
							
							secondBitmap = Bitmap.createBitmap(secondBitmap, 0, 0, secondBitmap.getWidth(), secondBitmap.getHeight(), matrix, true);
						}
				}
				// Full-image ads announce success here, after both images are ready.
				notifyMsg(NOTIFYRECEIVEADOK, "OK");
				break;
			case INTERLINK:
			case MIXED:
				if (adsBean.getAic() != null
						&& !adsBean.getAic().trim().equals("")) {
					is = Utils.getInputStream(context,
							adsBean.getGiu() + adsBean.getAic());
					bitmap = getBitmap(is, adsBean.getAic().contains(".gif"),
							false);
				}

				// The action icon is loaded only when the left icon exists, because it is sized
				// from that icon's height.
				if (bitmap != null && adsBean.getAbi() != null
						&& !adsBean.getAbi().trim().equals("")) {
					is = Utils.getInputStream(context,
							adsBean.getGiu() + adsBean.getAbi());
					behavBitmap = getBitmap(is,
							adsBean.getAbi().contains(".gif"), false);

					if (behavBitmap != null) {
						// Made square at the icon's height, for example 60x60 for a 60 px tall
						// icon.
						behavBitmap = Bitmap.createScaledBitmap(behavBitmap, bitmap.getHeight(), bitmap.getHeight(),
								false);
				}
					textSize = bitmap.getHeight();
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception above leaves bitmap as it was at that point, so a failure before the first
		// image loads returns false.
		if (bitmap == null)
			return false;

		return true;
	}

	/**
	 * Reads the reply envelope: a "res" of 1 keeps the "ad" text for praseFromAds, any other value
	 * keeps the "mg" message. A reply that is not JSON yields a result of 0 and a null message.
	 */
	private AdResponse praseFromJson(String jsonStr) {
		AdResponse adResponse = new AdResponse();
		JSONObject object = null;
		int res = 0;
		try {
			object = new JSONObject(jsonStr);
			res = object.optInt("res", 0);
			if (res == 1) {
				adResponse.setResult(res);
				object.optInt("co", 0);
				adResponse.setAds(object.optString("ad", null));
				object.optString("la", null);
			} else {
				adResponse.setResult(res);
				adResponse.setMessage(object.optString("mg", null));
			}
		} catch (JSONException e) {
		}
		return adResponse;
	}

	// always reports focus so that marquee text keeps scrolling
	final class FocusTextView extends TextView {

		public FocusTextView(Context context) {
			super(context);
		}

		@Override
		public boolean isFocused() {
			return true;
		}
	}
}
