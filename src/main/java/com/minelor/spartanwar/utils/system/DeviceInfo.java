/*
 * Collects device, memory, screen, locale, app and storage-path facts once and serves them through
 * static getters backed by one shared instance. init builds that instance from
 * GameActivity.instance, and the constructor runs a fixed chain of private steps that each fill a
 * group of fields and log them. The static getters only read those cached fields, apart from the
 * two path getters, which can rebuild their path from a stored preference. purge drops the shared
 * instance, after which a getter that does not check for null fails until init runs again.
 */
package com.minelor.spartanwar.utils.system;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.network.NetUtils;
import com.melrevik.bravedynasty.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

/**
 * 
 * 系统信息组件
 *
 */
public class DeviceInfo {
	public static final String APP_SUB_PATH = "/Tommy/BD/AppOriginalData";
	public static final String DOC_SUB_PATH = "/Tommy/BD/Documents";
    public static final String PATH_ROOT = "/Tommy";
    private static final String TAG = "DeviceInfo";
	/**
	 * Shared instance set by init and cleared by purge; getters that dereference it throw
	 * NullPointerException while it is null.
	 */
	private static DeviceInfo mDeviceInfo;
	/**
	 * These flags are constant true, so every init step writes its values to the log.
	 */
	private static final boolean DEBUG_PHONE_INFO = true;
	private static final boolean DEBUG_MEM_INFO = true;
	private static final boolean DEBUG_SYS_INFO = true;
	private static final boolean DEBUG_APP_INFO = true;
	private static final boolean DEBUG_PATH = true;
	
	private ActivityManager activityManager = null;
	private ConnectivityManager connectManager = null;
	/**
	 * Defaults stand only until initScreenInfo picks one of three stage sizes from the screen's
	 * aspect ratio.
	 */
	private float stageWidth = 960, stageHeight = 640;
	private int screenWidth, screenHeight;
	private String osVersion = "";
	private String deviceVersion = "";
	private long cpuMaxFreq = 0;
	private String macAddress = "";
	private String androidId = "";
	private String udid = "";
	/**
	 * Bytes, derived from the kB figure in /proc/meminfo.
	 */
	private long totalMem = 0;
	/**
	 * Per-app memory class from ActivityManager, in megabytes.
	 */
	private int heapSize = 0;
	private long availMem = 0;
	private long threshold = 0;
	
	private float heightScale = 1f;
	private float widthScale = 1f;
	private String language = null;
	private String country = null;
	private String timeZone = null;
	private String packageName = "";
	private String versionName = "";
	private int versionCode = 0;
	private String appName = "";
	private String docPath = null;
	private String appPath = null;
	private String homePath = null;
	private String tempPath = null;
	
	/**
	 * The two system managers come from the given activity, but every later init step reads
	 * GameActivity.instance instead.
	 */
	public DeviceInfo(Activity activity) {
		activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		connectManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		initSelf();
	}
	
	public static void init() {
		// Calling init again replaces the earlier instance and reruns every probe.
		mDeviceInfo = new DeviceInfo(GameActivity.instance);
	}
	
	/**
	 * Order matters only in that every step reads GameActivity.instance or the managers set in the
	 * constructor, so init must run after that activity exists.
	 */
	private void initSelf() {
		initPhoneInfo();
		initMemInfo();
		initScreenInfo();
		initSysInfo();
		initAppInfo();
		initPaths();
	}
	
	//手机硬件
	private void initPhoneInfo() {
		osVersion = android.os.Build.VERSION.RELEASE;			//手机OS版本
		// Joins brand, model and product with underscores.
		deviceVersion = String.format("%s_%s_%s"				//手机型号
			, android.os.Build.BRAND, android.os.Build.MODEL, android.os.Build.PRODUCT);
		cpuMaxFreq = getCpuMaxFrequence();						//最大频率
		macAddress = getMac_Address();							//mac地址
		// getUDID also stores androidId as a side effect, so that field is filled here too.
		udid = getUDID();										//udid
		
		if(DeviceInfo.DEBUG_PHONE_INFO) {
			DebugUtil.LogVerbose(TAG, String.format("osVersion: %s", osVersion));
			DebugUtil.LogVerbose(TAG, String.format("deviceVersion: %s", deviceVersion));
			DebugUtil.LogVerbose(TAG, String.format("CPU max frequence: %d", cpuMaxFreq));
			DebugUtil.LogVerbose(TAG, String.format("Mac Address: %s", macAddress));
			DebugUtil.LogVerbose(TAG, String.format("UDID: %s", udid));
			DebugUtil.LogVerbose(TAG, String.format("CPU_ABI: %s", android.os.Build.CPU_ABI));
			DebugUtil.LogVerbose(TAG, String.format("CPU_ABI2: %s", android.os.Build.CPU_ABI2));
		}
	}
	
	@SuppressWarnings("deprecation")
	private long getTotalMemory() {  
        long totalSize = 0; 
        try {  
            // The first line of /proc/meminfo has the form "MemTotal: 3875740 kB"; the text after
            // the colon is trimmed and cut before " kB", giving 3875740.
            FileReader fileReader = new FileReader("/proc/meminfo");  
            BufferedReader bufReader = new BufferedReader(fileReader, 2048);   
            String content = bufReader.readLine();                         //读取文件中第一行	  
            String value = content.substring(content.indexOf(":")+1).trim();  
            // Only IOException is caught, so a first line with no " kB" makes substring throw out
            // of init instead of returning 0.
            totalSize = Long.valueOf(value.substring(0, value.indexOf(" kB")));  
            bufReader.close();  
        } catch (IOException e) {  
        	DebugUtil.LogException(TAG, e);
        }  
        // Returns 0 when the file cannot be read; initMemInfo then reports 0 bytes.
        return totalSize;  
    }  
	
	//获取CPU最大频率（单位KHZ）
    private long getCpuMaxFrequence() {
        String result = "";
        try{    
           String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"}; 
           // Runs cat as a child process and collects its stdout in 24-byte chunks rather than
           // reading the sysfs file directly.
           Process process = new ProcessBuilder(args).start();   
           InputStream in = process.getInputStream();   
           byte[] buffer = new byte[24];  
           while(in.read(buffer) != -1){   
               result = result + new String(buffer);   
           }   
           in.close();  
       } catch(IOException ex){
    	   DebugUtil.LogException(TAG, ex);
           result = "";   
       } 
       // An IOException or empty output gives 0, and so does output that Long.valueOf cannot parse
       // after trimming.
       if (result.equals("")) {
           return 0;
       }
       try {
           return Long.valueOf(result.trim());
       } catch (Exception ex) {
           DebugUtil.LogException(TAG, ex);
           return 0;
       }
    }
    
    
  	private String getMac_Address() {
  		// Wi-Fi details are read from GameActivity.instance; when no info or address is available,
  		// the empty string is kept.
  		WifiManager wifiManager = (WifiManager)GameActivity.instance.getSystemService(Context.WIFI_SERVICE);
  		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
  		String macAddress = "";
  		if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
  			macAddress = wifiInfo.getMacAddress();
  		} else {
  			if(DEBUG_PHONE_INFO) {
  				DebugUtil.LogDebug(TAG, String.format("wifiInfo == null? %s, wifiInfo.getMacAddress() == null? %s"
  					, (wifiInfo == null), (wifiInfo == null || wifiInfo.getMacAddress() == null) ));
  			}
  		}
    	return macAddress;
    }
  	
  	@SuppressWarnings("deprecation")
  	@SuppressLint("NewApi")
	private String getUDID()
    {
    	//1. try getting androidId
    	androidId = Settings.Secure.getString(GameActivity.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
    	// A null ANDROID_ID becomes "" so the concatenation below never contains the text "null".
    	androidId = androidId == null ? "" : androidId;
    	if(DeviceInfo.DEBUG_PHONE_INFO) {
    		DebugUtil.LogDebug(TAG, String.format("AndroidID: %s", androidId));
    	}
    	//2. try getting serialnumber
    	String serialNum = "";
    	// Build.SERIAL is read only above FROYO; on older levels the hash covers the Android ID
    	// alone.
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
    		serialNum = Build.SERIAL;
    	}
    	// The result is the MD5 of the Android ID followed directly by the serial, with no
    	// separator between them.
    	return NetUtils.md5Encode(androidId + serialNum);
    }
        
    private void initMemInfo() {
    	//1. total size of memory
        totalMem = 1024 * getTotalMemory();

    	//2. max usable size of memory
        heapSize = activityManager.getMemoryClass();
        
        //3. current available memory
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        availMem = info.availMem;
        // threshold and availMem are both snapshots taken once at init and are not refreshed by
        // their getters.
        threshold = info.threshold;
        if(DeviceInfo.DEBUG_MEM_INFO) {
        	DebugUtil.LogVerbose(TAG, String.format("Total memory: %s", DataUtils.formatSize(totalMem)));
        	DebugUtil.LogVerbose(TAG, String.format("Heapsize per app: %dMB", heapSize));
        	DebugUtil.LogVerbose(TAG, String.format("Current available memory: %s", DataUtils.formatSize(availMem)));
        	DebugUtil.LogVerbose(TAG, String.format("Threshold of available memory: %s", DataUtils.formatSize(threshold)));
        	DebugUtil.LogVerbose(TAG, "Is current state low memory: " + info.lowMemory);
        }
    }
    
    private void initScreenInfo() {
    	Display display = GameActivity.instance.getWindowManager().getDefaultDisplay();
        boolean landscape = display.getWidth() > display.getHeight();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        // Long side over short side, so the ratio is at least 1 in either orientation; a square
        // screen counts as portrait.
        float ratio = landscape ? (float)screenWidth / screenHeight : (float)screenHeight / screenWidth;
        // Example: a 1920x1080 landscape screen has ratio 1.778, above the upper bound, so the
        // stage is 1136x640.
        if (ratio > 1.6388888f) {
        	stageWidth = landscape ? 1136 : 640;
        	stageHeight = landscape ? 640 : 1136;
        } else if (ratio < 1.4166667f) {
        	stageWidth = landscape ? 1024 : 768;
        	stageHeight = landscape ? 768 : 1024;
        } else {
        	stageWidth = landscape ? 960 : 640;
        	stageHeight = landscape ? 640 : 960;
        }
        // Continuing the example, widthScale is 1920/1136 ≈ 1.690 and heightScale is 1080/640 =
        // 1.6875.
        widthScale =  screenWidth / stageWidth;
        heightScale = screenHeight / stageHeight;
        if(DeviceInfo.DEBUG_SYS_INFO) {
        	DebugUtil.LogVerbose(TAG, String.format("Screen size: %d x %d, widthScale: %f, heightScale: %f"
        			, screenWidth, screenHeight, widthScale, heightScale));
        }
    }
    
    //系统参数
    private void initSysInfo() {
    	language = DataUtils.getDeviceLanguage();
    	country = java.util.Locale.getDefault().getCountry();
    	timeZone = TimeZone.getDefault().getID();
    	if(DeviceInfo.DEBUG_SYS_INFO) {
    		DebugUtil.LogVerbose(TAG, "Language: " + language);
    		DebugUtil.LogVerbose(TAG, "Country: " + country);
    		DebugUtil.LogVerbose(TAG, "TimeZone: " + timeZone);
    	}
    }
    
    //初始化应用信息
    private void initAppInfo() {
    	appName = GameActivity.instance.getString(R.string.app_name);
    	packageName = GameActivity.instance.getPackageName();
    	PackageManager pm = GameActivity.instance.getPackageManager();
    	try {
            PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
            versionName = pinfo.versionName;
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        	DebugUtil.LogException(TAG, e);
        }
    	if(DeviceInfo.DEBUG_APP_INFO) {
    		DebugUtil.LogVerbose(TAG, String.format("VersionName: %s, versionCode: %d", versionName, versionCode));
    	}
    }
    
    //获取游戏專用目录
    private void initPaths() {
    	Environment.getExternalStorageDirectory();
    	// The external paths hang off the app's external cache directory, while homePath and
    	// tempPath are the internal files and cache directories.
    	final String externalDir = DataUtils.getExternalCacheDir() + "";
    	appPath = externalDir + APP_SUB_PATH;
    	docPath = externalDir + DOC_SUB_PATH;
    	
    	homePath = GameActivity.instance.getFilesDir().getAbsolutePath();
    	tempPath = GameActivity.instance.getCacheDir().getAbsolutePath();
    	//2. ensure path exists
    	ensurePathExists(appPath);
    	ensurePathExists(docPath);
    	
    	ensurePathExists(homePath);
    	ensurePathExists(tempPath);
    	
    	// The same two sub-paths are also created under the internal files directory, though no
    	// field or getter returns them.
    	ensurePathExists(GameActivity.instance.getFilesDir().getAbsolutePath() + APP_SUB_PATH);
    	ensurePathExists(GameActivity.instance.getFilesDir().getAbsolutePath() + DOC_SUB_PATH);
    	if(DEBUG_PATH) {
    		DebugUtil.LogInfo(TAG, String.format("appPath: %s\ndocPath: %s\nhomePath: %s\ntempPath: %s"
    			, appPath, docPath, homePath, tempPath));
    	}
    }
    
    //确保路径存在
    private void ensurePathExists(String path) {
		try {
			// mkdirs creates any missing parents and leaves an existing directory as is; its
			// boolean result is not checked, so a failed creation goes unnoticed.
			new File(path).mkdirs();
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
    }

    
	//获取document路径
	public static String getDocPath() {
		// With the preference false or absent, the path cached at init is returned; when it is
		// true, the path is rebuilt from the external cache directory on each call and the shared
		// instance is not read.
		if(!DataUtils.getSharedPreferences().getBoolean("KEY_UNNAGETIVE_DATA", false))
			return mDeviceInfo.docPath;
		else
			return DataUtils.getExternalCacheDir() + DOC_SUB_PATH;
	}
	//获取app路径（保存非document文档路径）
	public static String getAppPath() {
		// Same rule as getDocPath, applied to the app sub-path.
		if(!DataUtils.getSharedPreferences().getBoolean("KEY_UNNAGETIVE_DATA", false))
			return mDeviceInfo.appPath;
		else
			return DataUtils.getExternalCacheDir() + APP_SUB_PATH;
	}
	//获取内置存储路径（私有数据）
	public static String getHomePath() {
		return mDeviceInfo.homePath;
	}
	//获取缓存文件夹
	public static String getTempPath() {
		return mDeviceInfo.tempPath;
	}
	//获取屏幕跟stage图片的屏幕比例
	public static float getWidthScale() {
		return mDeviceInfo.widthScale;
	}
	public static float getHeightScale() {
		return mDeviceInfo.heightScale;
	}
	public static float getMinScale() {
		// Smaller of the two axis scales; with 1.690 and 1.6875 it returns 1.6875, which fits the
		// stage inside the screen on both axes.
		return mDeviceInfo.widthScale > mDeviceInfo.heightScale ? mDeviceInfo.heightScale : mDeviceInfo.widthScale;
	}
	public static float getMaxScale() {
		// Larger of the two scales, 1.690 in the same example, which makes the stage cover the
		// whole screen.
		return mDeviceInfo.widthScale > mDeviceInfo.heightScale ? mDeviceInfo.widthScale : mDeviceInfo.heightScale;
	}
	
	public static int getScreenWidth() {
		// Returns 0 instead of throwing when init has not run or purge has cleared the instance.
		return mDeviceInfo != null ? mDeviceInfo.screenWidth : 0;
	}
	
	public static int getScreenHeight() {
		return mDeviceInfo != null ? mDeviceInfo.screenHeight : 0;
	}
	
	public static String getLanguage() {             //获取设备语言
		// Before init or after purge, the language is read live from DataUtils instead of from the
		// cache.
		return mDeviceInfo != null ? mDeviceInfo.language : DataUtils.getDeviceLanguage();
	}
	
	public static String getCountry() {
		// Falls back to the current default locale's country when no instance exists.
		return mDeviceInfo != null ? mDeviceInfo.country : java.util.Locale.getDefault().getCountry();
	}

	public static String getTimeZone() {
		// Time zone ID such as "Europe/Paris", as cached at init.
		return mDeviceInfo.timeZone;
	}
	
	//get os version
	public static String getOsVersion()
	{
		return mDeviceInfo.osVersion;
	}

	public static String getDeviceVersion() {
		return mDeviceInfo.deviceVersion;
	}
	
	//获取CPU最大频率（单位KHZ）
	public static long getCpuMaxFreq() {
		// Value in kHz, or 0 when the probe failed.
		return mDeviceInfo.cpuMaxFreq;
	}
	
	//获取手机的运存
	public static long getTotalMem() {
		// Bytes, or 0 when /proc/meminfo could not be read.
		return mDeviceInfo.totalMem;
	}
	
	//程序能使用的最大运存多少
	public static int getHeapSize() {
		return mDeviceInfo.heapSize;
	}

	//系统当前可用RAM
	public static long getAvailMem()
	{
		return mDeviceInfo.availMem;
	}
	
public static String getMacAddress() {
	// Empty string when no Wi-Fi MAC address was available at init.
	return mDeviceInfo.macAddress;
}

public static String getAndroidId() {
	return mDeviceInfo.androidId;
}

public static String getUdid()
{
	// MD5 hash computed at init from the Android ID and serial.
	return mDeviceInfo.udid;
}

	//低位内存申请阀值
	public static long getThreshold()
	{
		return mDeviceInfo.threshold;
	}
	
	public static String getAppName() {
		return mDeviceInfo.appName;
	}
	
	public static String getPackageName() {
		return mDeviceInfo.packageName;
	}
	
	public static String getVersionName() {
		// Stays "" when the package lookup at init failed.
		return mDeviceInfo.versionName;
	}
	
	public static int getVersionCode() {
		// Stays 0 when the package lookup at init failed.
		return mDeviceInfo.versionCode;
	}
	
	static final public ActivityManager getActivityManager()
	{
		return mDeviceInfo.activityManager;
	}
	
	static final public ConnectivityManager getConnectManager()
	{
		return mDeviceInfo.connectManager;
	}

	public static void purge() 
	{
		if(mDeviceInfo != null) {
			// Only activityManager is cleared by hand; the instance holding connectManager is
			// dropped with it, so later calls to getters without a null check throw until init
			// runs again.
			mDeviceInfo.activityManager = null;
			mDeviceInfo = null;
		}
	}
}
