/*
 * Requests one ad from a server when constructed, downloads its images and builds a banner whose
 * layout depends on the ad type, then reports impressions and clicks back to the server. The
 * constructor fills the request parameters in initApplyBean and starts AdRequestTask on a
 * background thread. That task parses the response, keeps the first ad in shared fields, decodes
 * its bitmaps through createBitmap and raises success or failure codes for handlerMsgs.
 * handlerMsgs builds the child views through initLayout on first use and fills them. Clicks and
 * reportImpression start ReportTask threads against click and display addresses, which a parsed ad
 * may change for every instance.
 */
package com.jalnotra.adfill.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.jalnotra.adfill.util.Utils;

public class AdFillView extends KyAdBaseView implements View.OnClickListener {
	/**
	 * Ad type codes, matched against the "at" value parsed for each ad; an ad without "at" is
	 * treated as FULLIMAGE.
	 */
	private static final int FULLIMAGE = 0x00;
	private static final int INTERLINK = 0x01;
	private static final int MIXED = 0x02;
	/**
	 * Click codes sent as the "ca" parameter of a click report; onClick uses CLICKERROR for taps
	 * on an interlink ad outside its behaviour icon.
	 */
	private static final int CLICKNORMAL = 0x00;
	private static final int CLICKERROR = 0x01;
	private static final String adfillAddr = "http://ads.example/ssp/getAd?";
	/**
	 * Not final, because praseFromAds replaces both report addresses whenever an ad carries a
	 * server URL, which affects every instance.
	 */
	private static String adfillClickAddr = "http://ads.example/ssp/click?";
	private static String adfillDisplayAddr = "http://ads.example/ssp/display?";
	private ApplyAdBean applyAdBean = null;
	private ArrayList<AdItem> adsBeanList = null;
	private AdItem adsBean = null;
	private AdResponse retAdBean = null;
	private Bitmap bitmap = null;
	private Bitmap secondBitmap = null;
	private Bitmap behavBitmap = null;
	/**
	 * Holds the decoded icon height for interlink and mixed ads that have a behaviour icon, and
	 * initLayout subtracts it twice from the ad width.
	 */
	private int textSize = 0x00;
	private Context context = null;
	/**
	 * Retry counts keyed by report content, shared by all instances and touched only inside a lock
	 * on AdFillView.class.
	 */
	private static HashMap<String, Integer> reportMaps = null;
	private String keyAdView;
	private long refreashTime;

	public AdFillView(Context context, String keyAdView, boolean isTestMode,
			int propertyNum) {
		super(context);
		// context and keyAdView must be assigned before initApplyBean runs, because it reads both
		// to build the request.
		this.context = context;
		this.keyAdView = keyAdView;
		initApplyBean(isTestMode);
		new Thread(new AdRequestTask(getApplyInfoContent(applyAdBean),
				adfillAddr)).start();
	}

	final class AdRequestTask implements Runnable {
		private String applyInfo = null;
		private String url = null;
		private String response = null;

		public AdRequestTask(String applyInfo, String url) {
			this.applyInfo = applyInfo;
			this.url = url;
		}

		/**
		 * Runs off the UI thread and writes retAdBean, adsBeanList and adsBean, which handlerMsgs
		 * and the click handlers read later.
		 */
		public final void run() {
			if ((response = getResponse(url, applyInfo)) != null) {
				retAdBean = praseFromJson(response);
				// A zero result (which praseFromJson also records for any res other than 1) leaves
				// adsBeanList unchanged, so the empty-list check below decides whether NO_FILL
				// follows.
				if (retAdBean.getResult() != 0) {
					adsBeanList = praseFromAds(retAdBean.getAds());
				} else {
					notifyMsg(NOTIFYRECEIVEADERROR, retAdBean.getMessage());
				}
				if (adsBeanList == null || adsBeanList.isEmpty()) {
					notifyMsg(NOTIFYRECEIVEADERROR, "NO_FILL");
					return;
				}
				// Only the first ad is used, matching the ad count of 1 sent in the request.
				adsBean = adsBeanList.get(0);
				if (!createBitmap(adsBean)) {
					notifyMsg(NOTIFYRECEIVEADERROR, "CREATE_BITMAP_FAILED");
					return;
				}
				// FULLIMAGE returns quietly because createBitmap has already raised the OK code
				// for that type, so a second OK is avoided.
				if (adsBean.getAdType() == FULLIMAGE)
					return;
				else {
					notifyMsg(NOTIFYRECEIVEADOK, "OK");
					return;
				}
			} else {
				notifyMsg(NOTIFYRECEIVEADERROR, "GET_AD_FAILED");
				return;
			}
		}
	}

	// Retries a report every 30 seconds, a limited number of times, until the server accepts it.
	final class ReportTask implements Runnable {
		private String address = null;
		private String content = null;

		ReportTask(String content, String address) {
			this.address = address;
			this.content = content;
		}

		/**
		 * Each run first updates the retry count for its content. It then sends the report, and on
		 * a network failure or a zero "res" it posts a fresh ReportTask on a new thread after 30
		 * seconds.
		 */
		public final void run() {
			String res = null;
			if (content == null)
				return;
			try {
				synchronized (AdFillView.class) {
					if (reportMaps == null)
						reportMaps = new HashMap<String, Integer>();
					// Trace: the first send stores 0, and failed retries raise it to 1, 2 and 3.
					// The run that finds 3 removes the entry and sends nothing, so one content is
					// sent at most four times. An accepted report keeps its entry, so identical
					// content sent later continues from the stored count.
					if (reportMaps.isEmpty())
						reportMaps.put(content, 0x00);
					else {
						if (reportMaps.containsKey(content)) {
							int count = reportMaps.get(content);
							if (count == 0x03) {
								reportMaps.remove(content);
								return;
							} else
								reportMaps.put(content, count + 0x01);
						} else
							reportMaps.put(content, 0x00);
					}
				}
				if ((res = getResponse(address, content)) == null) {
					// The handler is created on the main looper if missing, so the delayed retry
					// can be posted from this worker thread.
					if(handler == null)
						handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(() -> new Thread(new ReportTask(content, address)).start(),
							30000L);
				} else {
					if (new JSONObject(res).optInt("res", 0x00) != 0x00) {
						
					} else {
						if(handler == null)
							handler = new Handler(Looper.getMainLooper());
						handler.postDelayed(() -> new Thread(new ReportTask(content, address)).start(),
								30000L);
					}
				}
			} catch (JSONException e) {
			}
		}
	}

	final class RotateBitmapTask implements Runnable {
		private Bitmap bitmap = null;

		RotateBitmapTask(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public final void run() {
			if (bitmap != null) {
				// Passes the mirrored second image to applyRotation with angles 0 to 90 on this
				// view.
				applyRotation(AdFillView.this, 0, 90, bitmap);
			}
		}
	}

	/**
	 * TextView marquee text scrolls only while the view is focused, so always reporting focus lets
	 * the single-line subtitle marquee set in initLayout run without real focus.
	 */
	final class FocusableTextView extends TextView {

		public FocusableTextView(Context context) {
			super(context);
		}

		@Override
		public final boolean isFocused() {
			return true;
		}
	}

	public void initApplyBean(boolean isTestMode) {
		// The time is in whole seconds, and the token is computed last because it is taken from
		// the bean after every other field is set.
		long curTime = System.currentTimeMillis() / 1000;
		applyAdBean = new ApplyAdBean();
		applyAdBean.setAppId(keyAdView);
		applyAdBean.setAdCount(0x01);
		applyAdBean.setSdkType(0x00);
		applyAdBean.setSystemType(0x00);
		applyAdBean.setConfigVersion(0x00);
		applyAdBean.setSdkVersion(200);
		applyAdBean.setAppName(Utils.getAppName(context));
		applyAdBean.setBundleId(context.getPackageName());
		applyAdBean.setDeviceId(Utils.getImei(context));
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A carrier code is sent only when the SIM is ready and reports a non-empty operator;
		// otherwise the provider is null and getApplyInfoContent writes the text "null".
		if (manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			String operator = manager.getSimOperator();
			if (operator != null && operator.length() > 0x00)
				applyAdBean.setServiceProvider(operator);
			else
				applyAdBean.setServiceProvider(null);
		} else
			applyAdBean.setServiceProvider(null);
		applyAdBean.setTime(String.valueOf(curTime));
		applyAdBean.setOrientation(0x00);
		if(!isTestMode)
			applyAdBean.setTestMode(0x00);
		else
			applyAdBean.setTestMode(0x01);
		// Sizes are written as width "x" height, for example 480 and 75 become "480x75".
		applyAdBean.setAdSize(new StringBuilder(String.valueOf(adWidth)).append("x")
				.append(adHeight).toString());
		applyAdBean.setResolution(new StringBuilder(String.valueOf(screenWidth)).append("x")
				.append(screenHeight).toString());
		applyAdBean.setToken(getMd5Token(applyAdBean));
	}

	@Override
	public boolean createBitmap(Object obj) {
		try {
			// Reads the ad from the adsBean field rather than from obj, so adsBean must be set
			// before the call.
			switch (adsBean.getAdType()) {
			case FULLIMAGE:
				if (adsBean.getAdPics() != null && !adsBean.getAdPics().trim().equals("")) {
					// For adPics "a.png,b.png", the first entry is loaded from imageBaseUrl plus
					// "a.png" and stretched to adWidth by adHeight.
					String[] images = adsBean.getAdPics().split(",");
					bitmap = getBitmap(Utils.getInputStream(context,
							new StringBuilder(String.valueOf(adsBean.getImageBaseUrl()))
									.append(images[0x00]).toString()),
							images[0x00].contains(".gif"), false);
					if (bitmap == null)
						return false;
					bitmap = Bitmap.createScaledBitmap(bitmap, adWidth,
							adHeight, false);
					if (!images[0x00].contains(".gif")) {
						// A second image is loaded only when the first is not a GIF.
						if (images.length > 0x01) {
							secondBitmap = getBitmap(Utils.getInputStream(
									context,
									new StringBuilder(
											String.valueOf(adsBean.getImageBaseUrl()))
											.append(images[0x01])
											.toString()), images[0x00]
									.contains(".gif"), true);
							if (secondBitmap != null
									&& !images[0x01].contains(".gif")) {
								// A scale of -1 on x mirrors the second image horizontally after
								// it is scaled to the ad size.
								Matrix mat = new Matrix();
								mat.reset();
								mat.postScale(-1, 1);
								secondBitmap = Bitmap.createScaledBitmap(
										secondBitmap, adWidth, adHeight, false);
								secondBitmap = Bitmap.createBitmap(secondBitmap,
										0x00, 0x00,
										secondBitmap.getWidth(),
										secondBitmap.getHeight(), mat, true);
							}
						}
					}
					// Success for this type is raised here, so it only happens when adPics is
					// non-empty and the first image decoded.
					notifyMsg(NOTIFYRECEIVEADOK, "OK");
				}
				break;
			case INTERLINK:
			case MIXED:
				if (adsBean.getAdIcon() != null && !adsBean.getAdIcon().trim().equals("")) {
					bitmap = getBitmap(Utils.getInputStream(
							context,
							new StringBuilder(String.valueOf(adsBean.getImageBaseUrl()))
									.append(adsBean.getAdIcon()).toString()),
							adsBean.getAdIcon().contains(".gif"), false);
				}
				// The behaviour icon is scaled to a square the height of the main icon, and that
				// height also becomes textSize for initLayout.
				if (bitmap != null) {
					if (adsBean.getBehaveIcon() != null
							&& !adsBean.getBehaveIcon().trim().equals("")) {
						behavBitmap = getBitmap(Utils.getInputStream(
								context,
								new StringBuilder(String.valueOf(adsBean.getImageBaseUrl()))
										.append(adsBean.getBehaveIcon()).toString()), adsBean
								.getBehaveIcon().contains(".gif"), false);
						if (behavBitmap != null)
							behavBitmap = Bitmap.createScaledBitmap(behavBitmap,
									bitmap.getHeight(), bitmap.getHeight(),
									false);
						textSize = bitmap.getHeight();
					}
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bitmap == null)
			return false;
		else
			return true;
	}

	@Override
	public void handlerMsgs(Message msg) {
		String title = null, subject = null;
		// The layout is built once, on the first message of any kind, so later messages reuse the
		// same child views looked up by id.
		if (getChildCount() == 0)
			initLayout(adsBean);
		ImageView imageView = (ImageView) getView(ICONID);
		FocusableTextView titleView = (FocusableTextView) getView(TITLEID);
		FocusableTextView subTitleView = (FocusableTextView) getView(SUBTITLEID);
		ImageView imageIcon = (ImageView) getView(BEHAVICONID);
		switch (msg.what) {
		case NOTIFYRECEIVEADERROR:
			String errMsg = "";
			try {
				// A null obj becomes the text "null", and only an empty string is replaced with
				// UNKNOW_ERROR.
				errMsg = String.valueOf(msg.obj);
				if(errMsg.equals(""))
					errMsg = "UNKNOW_ERROR";
			} catch (Exception e) {
			} finally {
				if(onAdListener != null)
					onAdListener.onConnectFailed(this, errMsg);
			}
			break;
		case NOTIFYRECEIVEADOK:
			switch (adsBean.getAdType()) {
			case FULLIMAGE:
				// A static full-image ad schedules the mirrored second image to rotate in after
				// refreashTime, while GIF ads are animated through NOTIFYREFRESHGIF instead.
				if (!adsBean.getAdPics().contains(".gif")) {
					postDelayed(new RotateBitmapTask(secondBitmap),
							refreashTime);
				}
				break;
			case INTERLINK:
				title = adsBean.getTitle();
				subject = adsBean.getSubTitle();
				if (behavBitmap != null) {
					imageIcon.setImageBitmap(behavBitmap);
					imageIcon.setOnClickListener(this);
				}
				break;
			case MIXED:
				subject = adsBean.getAdText();
				break;
			default:
				break;
			}
			// The decoded main bitmap is shown for every ad type, and the title and subtitle are
			// set only when the type supplied them.
			imageView.setImageBitmap(bitmap);
			if (title != null)
				titleView.setText(title);
			if (subject != null)
				subTitleView.setText(subject);
			if(onAdListener != null)
				onAdListener.onReceivedAd(this);
			break;
		case NOTIFYREFRESHGIF:
			// Shows the current GIF frame and then advances the decoder, so each message displays
			// the next frame.
			bitmap = mGifFrame.getImage();
			mGifFrame.nextFrame();
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			break;
		default:
			break;
		}
	}

	public void initLayout(Object obj) {
		AdItem _adsBean = (AdItem) obj;
		if (_adsBean == null)
			return;
		// Text width is the ad width minus twice the icon height, for example 480 - 2 * 50 = 380;
		// a result of zero or less falls back to wrapping the content.
		int paddingMargin = adWidth - (textSize << 0x01);
		if(paddingMargin <= 0x00)
			paddingMargin = ViewGroup.LayoutParams.WRAP_CONTENT;
		RelativeLayout.LayoutParams adViewLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams picLayout = new RelativeLayout.LayoutParams(
				paddingMargin,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(
				paddingMargin,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams iconLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		adViewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		ImageView bannerImage = new ImageView(context);
		FocusableTextView titleText = new FocusableTextView(context);
		FocusableTextView huntingText = new FocusableTextView(context);
		ImageView interIcon = new ImageView(context);
		bannerImage.setId(ICONID);
		titleText.setId(TITLEID);
		huntingText.setId(SUBTITLEID);
		interIcon.setId(BEHAVICONID);
		titleText.setTextSize(16);
		huntingText.setTextSize(14);
		if (_adsBean.getTextColor() != null && !_adsBean.getTextColor().equals("")) {
			titleText.setTextColor(Color.parseColor(_adsBean.getTextColor()));
			huntingText.setTextColor(Color.parseColor(_adsBean.getTextColor()));
		}
		if (_adsBean.getBgColor() != null && !_adsBean.getBgColor().equals(""))
			setBackgroundColor(Color.parseColor(_adsBean.getBgColor()));
		switch (_adsBean.getAdType()) {
		case FULLIMAGE:
			adViewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(bannerImage, adViewLayout);
			break;
		case INTERLINK:
			// Interlink ads get a fixed default background when the ad supplies none.
			if (_adsBean.getBgColor() == null || _adsBean.getBgColor().equals(""))
				setBackgroundColor(Color.parseColor("#945305"));
			adViewLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			picLayout.addRule(RelativeLayout.RIGHT_OF, bannerImage.getId());
			picLayout.setMargins(screenWidth / 24, 0, 0, 0);
			titleLayout.addRule(RelativeLayout.RIGHT_OF, bannerImage.getId());
			// The subtitle sits to the right of the image and below the title.
			titleLayout.addRule(RelativeLayout.BELOW, titleText.getId());
			titleLayout.setMargins(screenWidth / 21, 0, 0, 0);
			huntingText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			huntingText.setSingleLine(true);
			// A repeat limit of -1 makes the marquee repeat indefinitely.
			huntingText.setMarqueeRepeatLimit(-0x01);
			addView(bannerImage, adViewLayout);
			addView(titleText, picLayout);
			addView(huntingText, titleLayout);
			iconLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			iconLayout.addRule(RelativeLayout.CENTER_VERTICAL);
			addView(interIcon, iconLayout);
			interIcon.setOnClickListener(this);
			break;
		case MIXED:
			adViewLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			titleLayout.addRule(RelativeLayout.RIGHT_OF, bannerImage.getId());
			titleLayout.addRule(RelativeLayout.CENTER_VERTICAL);
			titleLayout.setMargins(screenWidth / 20, 0, 0, 0);
			huntingText.setMaxLines(0x03);
			addView(bannerImage, adViewLayout);
			addView(huntingText, titleLayout);
			break;
		default:
			break;
		}
		// Clicks anywhere on the view reach onClick, but onClick reacts only for interlink ads.
		setOnClickListener(this);
	}

	/**
	 * Builds the query for the ad request. Values are appended without URL encoding, and null
	 * values appear as the text "null".
	 */
	private String getApplyInfoContent(ApplyAdBean applyBean) {
		return new StringBuilder("bi=").append(applyBean.getBundleId()).append("&an=")
				.append(applyBean.getAppName()).append("&aid=")
				.append(applyBean.getAppId()).append("&sv=")
				.append(applyBean.getSdkVersion())
				.append("&cv=").append(applyBean.getConfigVersion())
				.append("&sy=").append(applyBean.getSystemType())
				.append("&st=").append(applyBean.getSdkType())
				.append("&as=").append(applyBean.getAdSize())
				.append("&ac=").append(applyBean.getAdCount())
				.append("&tm=").append(applyBean.getTestMode())
				.append("&se=").append(applyBean.getServiceProvider())
				.append("&ti=").append(applyBean.getTime())
				.append("&ud=").append(applyBean.getDeviceId())
				.append("&to=").append(applyBean.getToken())
				.append("&re=").append(applyBean.getResolution())
				.append("&ro=").append(applyBean.getOrientation()).toString();
	}

	@Override
	public void onClick(View view) {
		// For interlink ads only a tap on the behaviour icon counts as a normal click, while taps
		// elsewhere are reported with CLICKERROR but still open the link.
		if (adsBean.getAdType() == INTERLINK)
			switch (view.getId()) {
			case BEHAVICONID:
				clickEvent(CLICKNORMAL);
				break;
			default:
				clickEvent(CLICKERROR);
				break;
			}
	}

	public void reportImpression() {
		// The impression is sent with a "ca" value of 0 through the retrying ReportTask.
		new Thread(new ReportTask(getContent(adsBean, applyAdBean, 0x00),
				adfillDisplayAddr)).start();
	}

	private ArrayList<AdItem> praseFromAds(String response) {
		if (response == null)
			return null;
		AdItem _adsBean = null;
		ArrayList<AdItem> apps = new ArrayList<AdItem>();
		JSONArray appsJsArray = null;
		JSONObject appsJsObject = null;
		try {
			// A parse failure part way through keeps the ads read so far, and a response that is
			// not an array yields an empty list.
			appsJsArray = new JSONArray(response);
			for (int i = 0; i < appsJsArray.length(); i++) {
				appsJsObject = appsJsArray.getJSONObject(i);
				_adsBean = new AdItem();
				_adsBean.setAdIcon(appsJsObject.optString("aic", null));
				_adsBean.setAdId(appsJsObject.optString("ai", null));
				_adsBean.setAdPics(appsJsObject.optString("api", null));
				_adsBean.setAdLink(appsJsObject.optString("al", null));
				_adsBean.setBehaveIcon(appsJsObject.optString("abi", null));
				_adsBean.setBgColor(appsJsObject.optString("abc", null));
				_adsBean.setTextColor(appsJsObject.optString("atc", null));
				_adsBean.setSubTitle(appsJsObject.optString("ast", null));
				_adsBean.setTitle(appsJsObject.optString("ati", null));
				_adsBean.setAdType(appsJsObject.optInt("at", 0x00));
				_adsBean.setAdIndex(appsJsObject.optString("adi", null));
				_adsBean.setAdText(appsJsObject.optString("ate", null));
				_adsBean.setServerUrl(appsJsObject.optString("su", null));
				_adsBean.setImageBaseUrl(appsJsObject.optString("giu", null));
				// A non-empty server URL replaces the static click and display addresses, so the
				// last such ad in the array wins.
				if(_adsBean.getServerUrl() != null && !_adsBean.getServerUrl().equals("")){
					adfillClickAddr = _adsBean.getServerUrl()+"/ssp/click?";
					adfillDisplayAddr = _adsBean.getServerUrl()+"/ssp/display?";
				}
				// Strips quotes and brackets, so ["a.png","b.png"] becomes a.png,b.png for the
				// comma split in createBitmap.
				if (_adsBean.getAdPics() != null && !_adsBean.getAdPics().equals(""))
					_adsBean.setAdPics(_adsBean.getAdPics().replace("\"", "")
							.replace("[", "").replace("]", ""));
				// Colors get a leading "#" so Color.parseColor in initLayout accepts them, for
				// example "ff0000" becomes "#ff0000".
				if (_adsBean.getBgColor() != null && !_adsBean.getBgColor().equals(""))
					_adsBean.setBgColor(new StringBuilder("#").append(
							_adsBean.getBgColor().replace("\"", "")).toString());
				if (_adsBean.getTextColor() != null && !_adsBean.getTextColor().equals(""))
					_adsBean.setTextColor(new StringBuilder("#").append(
							_adsBean.getTextColor().replace("\"", "")).toString());
				apps.add(_adsBean);
			}
		} catch (Exception e) {
		}
		return apps;
	}

	private String getContent(AdItem _adsBean, ApplyAdBean applyBean,
			int isMissTouch) {
		long curTime = System.currentTimeMillis() / 1000;
		// Stores the new time in the shared bean before the token is computed from it, so the
		// token matches the "ti" value sent in this report.
		applyBean.setTime(String.valueOf(curTime));
		return new StringBuilder("adi=").append(_adsBean.getAdIndex())
				.append("&ai=").append(_adsBean.getAdId()).append("&bi=")
				.append(applyBean.getBundleId()).append("&sv=")
				.append(applyBean.getSdkVersion())
				.append("&st=").append(applyBean.getSdkType())
				.append("&cv=").append(applyBean.getConfigVersion())
				.append("&aid=").append(applyBean.getAppId())
				.append("&sy=").append(applyBean.getSystemType())
				.append("&as=").append(applyBean.getAdSize())
				.append("&tm=").append(applyBean.getTestMode())
				.append("&se=").append(applyBean.getServiceProvider())
				.append("&ud=").append(applyBean.getDeviceId())
				.append("&ti=").append(curTime)
				.append("&ca=").append(isMissTouch)
				.append("&to=").append(getMd5Token(applyBean))
				.append("&ro=").append(applyBean.getOrientation()).toString();
	}

	private AdResponse praseFromJson(String response) {
		AdResponse _adResponse = new AdResponse();
		JSONObject jsonObject = null;
		int res = 0x00;
		try {
			jsonObject = new JSONObject(response);
			// Only a res of 1 stores the ad list; any other value stores the server message
			// instead. A JSON failure returns the bean without setting a result.
			res = jsonObject.optInt("res", 0x00);
			if (res == 0x01) {
				_adResponse.setResult(res);
				jsonObject.optInt("co", 0x00);
				_adResponse.setAds(jsonObject.optString("ad", null));
				jsonObject.optString("la", null);
			} else {
				_adResponse.setResult(res);
				_adResponse.setMessage(jsonObject.optString("mg", null));
			}
		} catch (JSONException e) {
		}
		return _adResponse;
	}

	@Override
	public void onAdClick(int isMissTouch) {
		// Interlink ads are excluded here because onClick already reports their clicks.
		if (adsBean.getAdType() != INTERLINK) {
			clickEvent(isMissTouch);
		}
	}

	private void clickEvent(int isMissTouch){
		// The report runs on its own thread while the link opens at once, so the browser never
		// waits for the report or its retries.
		new Thread(new ReportTask(getContent(adsBean, applyAdBean,
				isMissTouch), adfillClickAddr)).start();
		openWebBrowser(adsBean.getAdLink());
	}
}
