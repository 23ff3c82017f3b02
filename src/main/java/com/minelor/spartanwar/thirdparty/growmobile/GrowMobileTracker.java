/*
 * Builds device-tracking requests and sends them as HTTP GETs to a configurable endpoint, through
 * the single instance that init creates. The constructor gathers device and locale values and
 * schedules the advertising id lookup. trackOpen then queues an "open" request, and each
 * RequestTask calls invokeUrl, where buildUrl fills the remaining cached values and assembles the
 * query. The field caches are filled lazily by synchronized methods on the instance, so the id
 * lookup and URL building never interleave. pendingCount and retryDelay are shared with
 * RequestTask to bound and space out retries.
 */
package com.minelor.spartanwar.thirdparty.growmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class GrowMobileTracker {

	/**
	 * Set once by init and used by trackOpen and RequestTask; it stays null until init runs.
	 */
	static GrowMobileTracker instance = null;
	
	/**
	 * Counts requests queued but not yet finished or dropped; adjustPendingCount keeps it at zero
	 * or above.
	 */
	int pendingCount = 0;
	/**
	 * Seconds before the next retry, doubled on each failure from 4 up to 512 by updateRetryDelay.
	 */
	int retryDelay = 4;
	
	/**
	 * The endpoint can be overridden through a system property, which is read once when the class
	 * loads.
	 */
	private static String trackingUrl = System.getProperty("growmobile.tracking.url", "https://api.growmobile.com/tracking");
	/**
	 * Time in milliseconds of the last sent open; zero means none has been sent yet.
	 */
	private static long lastOpenTime = 0;

	private Context context = null;
	
	private String appKey = null;
	private String secret = null;
	
	private String androidId = null;
	private String androidIdMd5 = null;
	private String androidIdSha1 = null;	
	
	/**
	 * Stays false unless the advertising id lookup succeeds.
	 */
	private Boolean limitAdTracking = false;
	private String advertisingId = null;
	private String advertisingIdMd5 = null;
	private String advertisingIdSha1 = null;
	
	private String mac = null;
	private String macMd5 = null;
	private String macSha1 = null;
	
	private String imei = null;
	private String imeiMd5 = null;
	private String imeiSha1 = null;
	
	private String deviceIp = null;
	
	private String systemVersion = null;
	private String deviceModel = null;
	private String country = null;
	private String language = null;
	private String locale = null;
	
	private String fbAttributionId = null;
	private String screenParams = null;
	
	private ScheduledExecutorService executor = null;

	private GrowMobileTracker(Context context, String appKey, String secret) {
		this.context = context;
		this.appKey = appKey;
		this.secret = secret;
		initDeviceParams(context);
		scheduleAdvertisingIdFetch();
	}

	/**
	 * A later call with different arguments is ignored, so the first context, key and secret stay
	 * in use.
	 */
	public static void init(Context context, String appKey, String secret) {
		if (instance == null) {
			instance = new GrowMobileTracker(context, appKey, secret);
		}
	}
	
	public static void setLoggingEnabled(boolean enabled) {
		GrowMobileLog.setDebugEnabled(enabled);
	}

	/**
	 * Requires init to have run first, since it calls through instance. An open within 300000 ms
	 * (five minutes) of the last sent one is only logged, so a second open two minutes later sends
	 * nothing.
	 */
	public static void trackOpen() {
		long currentTime = System.currentTimeMillis();
		if (0 == lastOpenTime || (currentTime - lastOpenTime) > 5 * 60 * 1000) {
			instance.sendRequest("open", "");
			lastOpenTime = currentTime;
		} else {
			GrowMobileLog.logDebug("Already called");
		}
	}
	
	private void initDeviceParams(Context context) {		
		try {
			this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// A missing or empty id becomes "unknown" in all three fields, and that text then also
			// goes into the signature.
			if (null == this.androidId || this.androidId.length() == 0) {
				this.androidId = "unknown";
				this.androidIdMd5 = "unknown";
				this.androidIdSha1 = "unknown";
			} else {
				this.androidIdMd5 = md5(this.androidId);
				this.androidIdSha1 = sha1(this.androidId);
			}
			this.systemVersion = Build.VERSION.RELEASE;
			this.deviceModel = Build.MODEL;
			this.country = Locale.getDefault().getCountry();
			this.language = Locale.getDefault().getLanguage();
			this.locale = Locale.getDefault().toString();
			// Two pool threads at priority NORM_PRIORITY - 1 run both the id lookup and the
			// requests. If an earlier step throws, the executor stays null, and later scheduling
			// calls fail and are logged.
			this.executor = Executors.newScheduledThreadPool(2, new ThreadFactory()
			{
				public Thread newThread(final Runnable r) {
					Thread t = new Thread(r);
					t.setPriority(Thread.NORM_PRIORITY - 1);
					return t;
				}
			});
		} catch (Exception exception) {
			GrowMobileLog.logError("Error initializing parameters: " + exception.toString());
		}
	}

	private String computeSignature() {
		String signature = null;
		try {
			// For example, key "k", id "abc" and secret "s" give the SHA-1 hex of "k:abc:s", which
			// is 40 characters.
			String raw = String.format("%s:%s:%s", this.appKey, this.androidId,this.secret);
			signature = sha1(raw);
		} catch (Exception exception) {
			GrowMobileLog.logError("Error computing signature: " + exception.toString());
		}
		return signature;
	}
	
	private synchronized void fetchIpAddress() {
		if (null == this.deviceIp) {
			try {
				Enumeration<NetworkInterface> intfs = NetworkInterface.getNetworkInterfaces();
				// Takes the first non-loopback address found. The break ends the address loop, and
				// the outer condition then stops the interface loop; an address of either family
				// can win.
				while (intfs.hasMoreElements() && null == this.deviceIp) {
					NetworkInterface intf = intfs.nextElement();
					Enumeration<InetAddress> addrs = intf.getInetAddresses();
					while (addrs.hasMoreElements()) {
						InetAddress addr = addrs.nextElement();
						if (addr.isLoopbackAddress()) {
						} else {
							this.deviceIp = addr.getHostAddress();
							break;
						}
					}
				}
			} catch (Exception exception) {
				GrowMobileLog.logError("Error getting ip address: " + exception.toString());
			}
			// Once "unknown" is stored, the lookup is never retried, because the field is no
			// longer null.
			if (null == this.deviceIp) {
				this.deviceIp = "unknown";
			}
		}
	}

	private synchronized void fetchMacAddress() {
		if (null == this.mac) {
			if (this.mac == null) {
				this.mac = "unknown";
				this.macMd5 = "unknown";
				this.macSha1 = "unknown";
			} else {
				this.macMd5 = md5(this.mac);
				this.macSha1 = sha1(this.mac);
			}
		}
	}

	private synchronized void fetchImei() {
		if (null == this.imei) {
			if (this.imei == null) {
				this.imei = "unknown";
				this.imeiMd5 = "unknown";
				this.imeiSha1 = "unknown";
			} else {
				this.imeiMd5 = md5(this.imei);
				this.imeiSha1 = sha1(this.imei);
			}
		}
	}

	/**
	 * This runs on an executor thread under the lock that buildUrl holds, so a request sees the id
	 * and its hashes together.
	 */
	final synchronized void fetchAdvertisingId() {
		if (null == this.advertisingId) {
			try {
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				this.advertisingId = adInfo.getId();
				this.limitAdTracking = adInfo.isLimitAdTrackingEnabled();
				GrowMobileLog.logDebug(String.format("Google Advertising Id is %s with LAT as %b", this.advertisingId, this.limitAdTracking));
			} catch (IOException exception) {
				GrowMobileLog.logError("Error getting Advertising Id: Unrecoverable error connecting to Google Play services");
			} catch (GooglePlayServicesNotAvailableException exception) {
				GrowMobileLog.logError("Error getting Advertising Id: Google Play services is not available entirely");
			} catch (GooglePlayServicesRepairableException exception) {
				GrowMobileLog.logError("Error getting Advertising Id: Encountered a recoverable error connecting to Google Play services.");
			} catch (Exception exception) {
				GrowMobileLog.logError("Error getting Advertising Id: " + exception.toString());
			}
			// After any failure the id becomes "unknown", so buildUrl sends "unknown" values with
			// gaid_enabled=true from the default false flag.
			if (null == this.advertisingId) {
				this.advertisingId = "unknown";
				this.advertisingIdMd5 = "unknown";
				this.advertisingIdSha1 = "unknown";
			} else {
				this.advertisingIdMd5 = md5(this.advertisingId);
				this.advertisingIdSha1 = sha1(this.advertisingId);
			}
		}
	}

	private synchronized void fetchFbAttributionId() {
		if (null == this.fbAttributionId) {
			try {
				Uri uri = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
				Cursor cursor = context.getContentResolver().query(uri, new String[] { "aid" }, null, null, null);
				// A null or empty cursor leaves the id null, so it falls back to "unknown", which
				// buildUrl leaves out.
				if (cursor == null) {
				} else if (!cursor.moveToFirst()) {
					cursor.close();
				} else {
					this.fbAttributionId = cursor.getString(cursor.getColumnIndex("aid"));
					cursor.close();
				}
			} catch (Exception exception) {
				GrowMobileLog.logError("Error getting fb attribution id: " + exception.toString());
			}
			if (null == this.fbAttributionId) {
				this.fbAttributionId = "unknown";
			}
		}
	}

	private String installReferrerParams() {
		String params = "";
		// Reads the preferences file that GrowMobileInstallReceiver writes. Both values are
		// URL-encoded, so for example "foo_req_id:42" becomes "foo_req_id%3A42".
		SharedPreferences sp = context.getSharedPreferences("grow_mobile_install_receiver", Context.MODE_PRIVATE);
		String click_id = sp.getString("click_id", null);
		String partner_req_id = sp.getString("partner_req_id", null);
		if (click_id != null) {
			params += String.format("&click_id=%s", urlEncode(click_id));
		}
		if (partner_req_id != null) {
			params += String.format("&install_referrer=%s", urlEncode(partner_req_id));
		}
		return params;
	}

	private synchronized void fetchScreenParams() {
		if (null == this.screenParams) {
			try {
				Resources res = this.context.getResources();
				DisplayMetrics metrics = res.getDisplayMetrics();
				int screenLayout = res.getConfiguration().screenLayout;
				this.screenParams = String.format("&screen_size=%s&screen_format=%s&screen_density=%s&screen_width=%s&screen_height=%s",
					DisplayInfo.screenSize(screenLayout),
					DisplayInfo.screenFormat(screenLayout),
					DisplayInfo.screenDensity(metrics),
					DisplayInfo.screenWidth(metrics),
					DisplayInfo.screenHeight(metrics)
					);
			} catch (Exception ex) {
				GrowMobileLog.logError("Error getting screen params url: " + ex.toString());
			}
			// On failure an empty string is cached, so open requests simply lack the screen
			// fields.
			if (null == this.screenParams) {
				this.screenParams = "";
			}
		}
	}

	/**
	 * Runs under the instance lock, so it waits for an advertising id lookup already in progress.
	 * Each fetch call fills its field only the first time.
	 */
	private synchronized String buildUrl(String path) {
		fetchIpAddress();
		fetchMacAddress();
		fetchImei();
		fetchFbAttributionId();
		fetchScreenParams();
		String signature = computeSignature();
		StringBuffer url = new StringBuffer(trackingUrl);
		url.append(String.format("/%s?app_key=%s", path, this.appKey));
		// The id and hash fields are appended without encoding, unlike the free-text values below.
		url.append(String.format("&android_id=%s&android_id_md5=%s&android_id_sha1=%s", this.androidId, this.androidIdMd5, this.androidIdSha1));
		url.append(String.format("&mac=%s&mac_md5=%s&mac_sha1=%s", urlEncode(this.mac), this.macMd5, this.macSha1));
		url.append(String.format("&imei=%s&imei_md5=%s&imei_sha1=%s", urlEncode(this.imei), this.imeiMd5, this.imeiSha1));
		url.append(String.format("&device_ip=%s", urlEncode(this.deviceIp)));
		url.append(String.format("&model=%s&system=%s", urlEncode(this.deviceModel), urlEncode(this.systemVersion)));
		url.append(String.format("&language=%s&country=%s&locale=%s", urlEncode(this.language), urlEncode(this.country), urlEncode(this.locale)));
		url.append(String.format("&signature=%s", signature));
		if (!this.fbAttributionId.equals("unknown")) {
			url.append(String.format("&fb_attribution_id=%s", urlEncode(this.fbAttributionId)));
		}
		// The gaid group is left out only while advertisingId is still null. After the lookup has
		// run, even a failed one sends "unknown".
		if (null != this.advertisingId) {
			url.append(String.format("&gaid=%s&gaid_md5=%s&gaid_sha1=%s&gaid_enabled=%b", this.advertisingId, this.advertisingIdMd5, this.advertisingIdSha1, !this.limitAdTracking));
		}
		// Screen and referrer fields go only on "open". invokeUrl appends the caller's query after
		// everything built here.
		if (path.equals("open")) {
			url.append(this.screenParams);
			url.append(installReferrerParams());
		}
		return url.toString();
	}

	private void scheduleAdvertisingIdFetch() {
		try {
			Runnable task = new Runnable() {
				public void run() {
					fetchAdvertisingId();
				}
			};
			Thread thread = new Thread(task);
			// The executor calls the wrapped Runnable's run on a pool thread with no delay.
			this.executor.schedule(thread, 0, TimeUnit.SECONDS);
		} catch (Exception exception) {
			GrowMobileLog.logError("scheduleGetAdvertisingId failed with exception: " + exception.toString());
		}
	}

	private void sendRequest(String path, String query) {
		// The count rises before scheduling and falls only when RequestTask succeeds or drops the
		// request.
		adjustPendingCount(1);
		// While the advertising id is still null, the first try waits 5 seconds, giving the lookup
		// time to finish so the request is more likely to include it.
		if (null == this.advertisingId) {
			scheduleRequest(path, query, 5);
		} else {
			scheduleRequest(path, query, 0);
		}
	}

	void scheduleRequest(String path, String query, int delay) {
		try {
			this.executor.schedule(new RequestTask(this, path, query), delay, TimeUnit.SECONDS);
		} catch (Exception exception) {
			GrowMobileLog.logError("scheduleRequest failed with exception: " + exception.toString());
		}
	}

	/**
	 * Clamping keeps an extra decrement from driving the count negative.
	 */
	synchronized void adjustPendingCount(int delta) {
		this.pendingCount += delta;
		if (this.pendingCount < 0) {
			this.pendingCount = 0;
		}
	}

	synchronized void updateRetryDelay(boolean success) {
		if (success) {
			this.retryDelay = 4;
		} else {
			this.retryDelay *= 2;
			// The cap is 512 seconds, so repeated failures give 4, 8, 16 and so on up to 256, 512,
			// 512. One success returns the delay to 4.
			if (this.retryDelay > 8 * 64) {
				this.retryDelay = 8 * 64;
			}
		}
	}

	/**
	 * Success means the body was read without an exception. HttpURLConnection throws when reading
	 * an error status such as 404 or 500, so those count as failures, and the response code is
	 * only logged.
	 */
	final boolean invokeUrl(String path, String query) {
		boolean success = false;
		HttpURLConnection connection = null;
		BufferedReader reader = null;
		try {
			String url = buildUrl(path) + query;
			GrowMobileLog.logInfo("invokeUrl requestUrl is " + url);
			connection = (HttpURLConnection) (new URL(url)).openConnection();
			// Connecting may take up to 60 seconds, while each read waits at most 10.
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(10000);
			connection.connect();
			int responseCode = connection.getResponseCode();
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			StringBuilder builder = new StringBuilder();
			String line = "";
			while ((line = reader.readLine()) != null) {
				builder.append(line + "\n");
			}
			String responseString = builder.toString();
			GrowMobileLog.logInfo("--------------------");
			GrowMobileLog.logInfo("response code: " + responseCode);
			GrowMobileLog.logInfo("response: " + responseString);
			GrowMobileLog.logInfo("--------------------");
			success = true;
		} catch (Exception exception) {
			GrowMobileLog.logError("invokeUrl failed with exception: " + exception.toString());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception exception) {
					GrowMobileLog.logError("Closing BufferedReader failed with exception: " + exception.toString());
				}
			}
			// Disconnecting in finally releases the connection whether or not the read succeeded.
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}
		return success;
	}

	private static String sha1(String text) {
		return hash("SHA-1", text);
	}

	private static String md5(String text) {
		return hash("MD5", text);
	}

	private static String hash(String algorithm, String text) {
		// A missing algorithm or encoding leaves the result "unknown" instead of throwing.
		String hash = "unknown";
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			// The length argument is text.length() in chars; with ISO-8859-1 this is one byte per
			// char.
			digest.update(text.getBytes("iso-8859-1"), 0, text.length());
			byte[] digestBytes = digest.digest();

			StringBuffer hexBuffer = new StringBuffer();

			for (int i = 0; i < digestBytes.length; i++) {
				// The byte is sign-extended, so masking after the shift keeps just the high
				// nibble; 0xA3 gives 10 then 3, written "a3". The loop runs twice per byte, high
				// nibble first, yielding 32 characters for MD5 and 40 for SHA-1.
				int b = (digestBytes[i] >>> 4) & 0xf;

				int n = 0;
				do {
					if ((0 <= b) && (b <= 9)) {
						hexBuffer.append((char) ('0' + b));
					} else {
						hexBuffer.append((char) ('a' + (b - 10)));
					}
					b = digestBytes[i] & 0xf;
					n++;
				}
				while (n < 2);
			}

			hash = hexBuffer.toString();
		} catch (Exception exception) {
			GrowMobileLog.logError("hashAlgorithm failed with exception: " + exception.toString());
		}
		return hash;
	}

	private static String urlEncode(String s) {
		// A null input is sent as an empty value, and spaces encode as '+', so "a b" becomes
		// "a+b".
		String encodedString = s;
		try {
			if (encodedString == null) {
				encodedString = "";
			}
			encodedString = URLEncoder.encode(encodedString, "UTF-8");
		} catch (Exception exception) {
			GrowMobileLog.logError("urlEncode failed with exception: " + exception.toString());
		}
		return encodedString;
	}
}
