/*
 * Manages the game's persisted settings, free-space checks and the one-time unpacking of the
 * bundled resource archive. initGameSettings must run first: it opens the shared preferences, sets
 * the directory paths and seeds defaults, and the save helpers and unzip routines rely on that
 * shared state. isAppVersionExpired stores the installed version code in appVersion, which the
 * unzip threads later record as KEY_CURRENT_VERSION once unpacking succeeds. The unzip routines
 * run on a background thread that reports start, progress, failure and success to
 * GameActivity.handler through message codes 1000 to 1003.
 */
package com.minelor.spartanwar.utils.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.common.LocaleUitls;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DataUtils {
	public static final String SHARED_PREFERENCES_NAME = "spartan_war_config";
	public static final String KEY_CURRENT_VERSION = "KEY_CURRENT_VERSION_CODE";
	public static final String KEY_HAS_UNZIP_DATA = "KEY_HAS_UNZIP_DATA";
	public static final String KEY_UNNAGETIVE_DATA = "KEY_UNNAGETIVE_DATA";
	public static final String KEY_GAME_SET_LANGUAGE = "KEY_USER_SET_LANGUAGE";
	private static final String TAG = "DataUtils";
	/**
	 * Asset name opened by both unzip entry points; the same archive is unpacked whichever storage
	 * branch is taken.
	 */
	private static final String ZIP_FILE_NAME = "tapenjoy.zip";
	private static final boolean USE_CRC32 = false;
	private static final boolean NEED_CHECKSUM = true;
	/**
	 * DEBUG_STORAGE copies this value, so the unzip methods always clear their completion flags
	 * before starting.
	 */
	private static final boolean DEBUG = true;
	private static final boolean DEBUG_STORAGE = DEBUG;
	/**
	 * Running byte count across all archives of one unzipAssetFile call; it is reset there so the
	 * asset and any OBB share one progress scale.
	 */
	private static float totalWriteCount = 0.0f;
	/**
	 * Expected total unpacked bytes, used only as the denominator of the progress percentage in
	 * unzipFile.
	 */
	public static final long RESOURCE_UNZIPPED_SIZE = 222000000;
	private static final long GAME_NEEDED_SPACE_SIZE = 100 * 1024 * 1024; // 100MB
	private static SharedPreferences preferences; // 配置信息
	/**
	 * Stays 0 until isAppVersionExpired reads the package's versionCode; the unzip threads save
	 * whatever value it holds then.
	 */
	static int appVersion = 0;
	private static boolean isFirstInstall = false;
	/**
	 * Shared with preferences; null before init and after purge, so every save helper needs
	 * initGameSettings to have run.
	 */
	private static SharedPreferences.Editor editor; // preferences的编辑器
	/**
	 * This is evaluated at class load and needs GameActivity.instance already set. init replaces it
	 * with getExternalCacheDir.
	 */
	public static String RESOURCE_ROOT_DIRECTORY = GameActivity.instance.getExternalFilesDir(null).getAbsolutePath()+"/Tommy/BD"+ "/AppOriginalData";
	public static String sfileDir = "";

	/**
	 * Must run before any preference access; it also replaces the class-load value of
	 * RESOURCE_ROOT_DIRECTORY with the result of getExternalCacheDir.
	 */
	private static void init() {
		preferences = GameActivity.instance.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		sfileDir = GameActivity.instance.getExternalFilesDir(null).getAbsolutePath()+"/Tommy/BD"+ "/AppOriginalData";
		RESOURCE_ROOT_DIRECTORY = getExternalCacheDir();
		editor = preferences.edit();
		DebugUtil.LogDebug(TAG, "isStorageNagetive sfileDir: " + sfileDir);
	}

	/**
	 * If getExternalFilesDir is non-null and isStorageMounted returns false, the app files path
	 * plus a separator is used. Every other case builds <external
	 * storage>/Android/data/<package>/files, with no trailing separator.
	 */
	public static String getExternalCacheDir() {
		StringBuilder sb = new StringBuilder();
		File file = GameActivity.instance.getExternalFilesDir(null);
		if(file != null && !isStorageMounted()) {
			sb.append(file.getAbsolutePath() + File.separator); // 计算外部存储地址
		} else {
			sb.append(Environment.getExternalStorageDirectory().getPath());
			sb.append("/Android/data/"); // 计算外部存储地址
			sb.append(GameActivity.instance.getPackageName()); // 获取游戏包名
			sb.append("/files");
		}
		return sb.toString();
	}

	public static SharedPreferences getSharedPreferences() {
		return preferences;
	}

	/**
	 * commit writes synchronously and blocks the calling thread, which matters because the unzip
	 * threads call these helpers.
	 */
	public static void saveBooleanValue(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void saveIntValue(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}
	public static void saveStringValue(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}
	public static String getNagetiveDir() {
		return sfileDir;
	}

	/**
	 * A missing KEY_CURRENT_VERSION, read with the default -1, marks a first install. Until an
	 * unzip succeeds, every call rewrites BUILD, COMBAT and the language key, which replaces any
	 * language saved earlier with the device language.
	 */
	public static void initGameSettings() {
		init();

		// 没有版本号则视为首次安装
		if (getSharedPreferences().getInt(KEY_CURRENT_VERSION, -1) == -1) {
			isFirstInstall = true;
		}

		// 资源尚未解压时写入默认配置
		if (!preferences.getBoolean(KEY_HAS_UNZIP_DATA, false)) {
			editor.putBoolean("BUILD", true);
			editor.putBoolean("COMBAT", true);
			editor.putString(KEY_GAME_SET_LANGUAGE, getDeviceLanguage());
			editor.commit();
		}
	}

	/**
	 * Returns true only when the state string equals MEDIA_MOUNTED exactly; read-only and every
	 * other state count as not mounted.
	 */
	public static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		DebugUtil.LogDebug(TAG, "ExternalStorageState: " + state);
		if (state.compareTo(Environment.MEDIA_MOUNTED) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Before init, sfileDir still holds the same empty literal, so this returns false and
	 * getNagetiveSize reports zeros. After init it holds a built path and this returns true.
	 */
	public static boolean isStorageNagetive() {
		// 输出nagetive path
		DebugUtil.LogDebug(TAG, "isStorageNagetive sfileDir: " + sfileDir);
		if (sfileDir != "") {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断SD卡的集中是否满足资源的大小
	 *
	 * @param serverSize
	 *            服务器资源的大小
	 * @return
	 */
	public static boolean isStorageSpaceEnough(long serverSize) {
		long[] availableSize = getSDCardSize();
		// The server size is added to the fixed 100MB the game needs.
		long neededSize = GAME_NEEDED_SPACE_SIZE + serverSize;
		DebugUtil.LogVerbose(TAG, String.format("Available size: %d, need size: %d", availableSize[1], neededSize));
		// Index 1 is free bytes. When storage is unmounted it is 0, so any positive need fails.
		// For example, with serverSize 0 the need is 104,857,600 bytes.
		return availableSize[1] >= neededSize;
	}

	/**
	 * 判断应用内部存储是否满足资源的大小
	 *
	 * @param serverSize
	 *            服务器资源的大小
	 * @return
	 */
	public static boolean isStorageNagetiveSpaceEnough(long serverSize) {
		// Measures the filesystem behind getFilesDir, not sfileDir; sfileDir only gates whether a
		// measurement is taken.
		long[] availableSize = getNagetiveSize();
		long neededSize = GAME_NEEDED_SPACE_SIZE + serverSize;
		DebugUtil.LogVerbose(TAG, String.format("Available size: %d, need size: %d", availableSize[1], neededSize));
		return availableSize[1] >= neededSize;
	}

	/**
	 * Checks only the fixed 100MB reserve.
	 */
	public static boolean isStorageSpaceEnough() {
		return isStorageSpaceEnough(0);
	}

	public static boolean isStorageNagetiveSpaceEnough() {
		return isStorageNagetiveSpaceEnough(0);
	}


	/**
	 * 获取应用内部存储的大小
	 *
	 * @return [0]-> 全部容量 [1]-> 可利用容量
	 */
	@SuppressWarnings("deprecation")
	public static long[] getNagetiveSize() {
		long[] result = { 0, 0 };
		if(isStorageNagetive()) {
			File file = new File(GameActivity.instance.getFilesDir().getAbsolutePath());
			StatFs sf = new StatFs(file.getPath());
			int blockSize = sf.getBlockSize();
			int blockCount = sf.getBlockCount();
			int availCount = sf.getAvailableBlocks();
			// The casts to long come before the multiply. For example, 1,000,000 blocks of 4096
			// bytes give 4,096,000,000, which exceeds int range.
			result[0] = (long) blockCount * (long) blockSize;
			result[1] = (long) availCount * (long) blockSize;
			DebugUtil.LogVerbose(TAG, String.format(
					"NagetiveStorage total_size: %d format: %s, availabe_size: %d format: %s", result[0],
					formatSize(result[0]), result[1], formatSize(result[1])));
		}

		return result;

	}
	/**
	 * 获取手机外部存储的大小
	 *
	 * @return [0]-> 全部容量 [1]-> 可利用容量
	 */
	@SuppressWarnings("deprecation")
	public static long[] getSDCardSize() {
		long[] result = { 0, 0 };
		if (isStorageMounted()) {
			File file = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(file.getPath());
			int blockSize = sf.getBlockSize();
			int blockCount = sf.getBlockCount();
			int availCount = sf.getAvailableBlocks();
			result[0] = (long) blockCount * (long) blockSize;
			result[1] = (long) availCount * (long) blockSize;
			DebugUtil.LogVerbose(TAG, String.format(
					"ExternalStorage total_size: %d format: %s, availabe_size: %d format: %s", result[0],
					formatSize(result[0]), result[1], formatSize(result[1])));
		}

		return result;
	}

	/**
	 * 用KB, MB, GB, TB 的格式 显示文件大小，保持 2 位数字
	 *
	 * @param size
	 * @return
	 */
	public static String formatSize(long size) {
		return formatSize(size, false);
	}

	/**
	 * 用KB, MB, GB, TB 的格式 显示文件大小，保持 2:3 位数字
	 *
	 * @param size
	 * @param bShort
	 *            是否为短的
	 * @return
	 */
	public static String formatSize(long size, boolean bShort) {
		// Each step divides by 1024 while the value exceeds 900, so a unit is skipped in favour of
		// a value below 1. For example, 950 bytes gives 0.93KB, and 1,500,000 bytes goes 1464.84KB
		// then 1.43MB ("1.4MB" when bShort).
		float f = size;
		String text = "B";
		String number;
		if (f > 900) {
			f /= 1024.0f;
			text = "KB";
		}

		if (f > 900) {
			f /= 1024.0f;
			text = "MB";
		}

		if (f > 900) {
			f /= 1024.0f;
			text = "GB";
		}

		if (f > 900) {
			f /= 1024.0f;
			text = "TB";
		}

		if (f > 900) {
			f /= 1024.0f;
			text = "PB";
		}

		// Values below 1 keep two decimals and values of 100 or more keep none, in both modes.
		// Only the 1 to 100 range is shortened by bShort.
		if (f < 1.0f) {
			number = String.format("%.2f", f);
		} else if (f < 10.0f) {
			if (bShort) {
				number = String.format("%.1f", f);
			} else {
				number = String.format("%.2f", f);
			}
		} else if (f < 100.0f) {
			if (bShort) {
				number = String.format("%.0f", f);
			} else {
				number = String.format("%.2f", f);
			}
		} else {
			number = String.format("%.0f", f);
		}

		return number + text;
	}

	public static boolean isFirstInstall() {
		return isFirstInstall;
	}

	/**
	 * On NameNotFoundException appVersion keeps its previous value. On a first install the stored
	 * -1 is still below 0, so this returns true.
	 */
	public static boolean isAppVersionExpired() {
		final PackageManager pm = GameActivity.instance.getPackageManager();
		try {
			appVersion = pm.getPackageInfo(GameActivity.instance.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			DebugUtil.LogException(TAG, e);
		}
		if (DataUtils.getSharedPreferences().getInt(KEY_CURRENT_VERSION, -1) < appVersion)
			return true;
		else
			return false;
	}

	/**
	 * 解压资源文件
	 */
	public static void unzipGameData() {
		// Clearing the flags first, and setting them only after success, means an interrupted or
		// failed unzip is redone on the next check.
		if (DEBUG_STORAGE) {
			saveBooleanValue(KEY_HAS_UNZIP_DATA, false);
			saveBooleanValue(KEY_UNNAGETIVE_DATA, false);
		}

		// 解压默认资源包
		new Thread() {
			@Override
			public void run() {
				try {
					DebugUtil.LogDebug(TAG, "uzipGameData");
					GameActivity.handler.sendEmptyMessage(1000); // 解压开始
					// Clears only AppOriginalData under the external path and keeps Documents.
					// Deletion errors are logged, not thrown, so unzipping proceeds anyway.
					DataUtils.deleteExistingAssetFile(false);
					DataUtils.unzipAssetFile(GameActivity.instance, ZIP_FILE_NAME, DataUtils.getExternalCacheDir(),
							true);
				} catch (Exception ex) {
					DebugUtil.LogException(TAG, ex);
					GameActivity.handler.sendEmptyMessage(1001); // 解压失败
					return;
				}

				DataUtils.saveBooleanValue(KEY_HAS_UNZIP_DATA, true);
				// Requires isAppVersionExpired to have run first; otherwise version 0 is stored
				// and the next version check reports expired again.
				DataUtils.saveIntValue(KEY_CURRENT_VERSION, appVersion);

				GameActivity.handler.sendEmptyMessage(1003); // 解压成功
			}
		}.start();
	}

	/**
	 * 解压资源文件
	 */
	public static void unzipNagetiveGameData() {
		if (DEBUG_STORAGE) {
			saveBooleanValue(KEY_HAS_UNZIP_DATA, false);
		}

		// 解压默认资源包
		new Thread() {
			@Override
			public void run() {
				try {
					DebugUtil.LogDebug(TAG, "unzipNagetiveGameData");
					GameActivity.handler.sendEmptyMessage(1000); // 解压开始
					// Clears AppOriginalData and Documents under the internal files directory, yet
					// the archive is still unpacked into getExternalCacheDir.
					DataUtils.deleteExistingNagetiveAssetFile(true);
					DataUtils.unzipAssetFile(GameActivity.instance, ZIP_FILE_NAME, DataUtils.getExternalCacheDir(),
							true);
					// Set inside the try, so it is recorded only if unzipAssetFile returned
					// without throwing.
					saveBooleanValue(KEY_UNNAGETIVE_DATA, true);
				} catch (Exception ex) {
					DebugUtil.LogException(TAG, ex);
					GameActivity.handler.sendEmptyMessage(1001); // 解压失败
					return;
				}

				DataUtils.saveBooleanValue(KEY_HAS_UNZIP_DATA, true);
				DataUtils.saveIntValue(KEY_CURRENT_VERSION, appVersion);

				GameActivity.handler.sendEmptyMessage(1003); // 解压成功
			}
		}.start();
	}

	/**
	 * 清空已有的资源文件夹
	 *
	 * @param deleteDocument
	 */
	public static void deleteExistingAssetFile(boolean deleteDocument) {
		String filesDir = getExternalCacheDir();
		try {
			deleteFileRecursively(filesDir + "/Tommy/BD" + "/AppOriginalData");
			if (deleteDocument) {
				deleteFileRecursively(filesDir + "/Tommy/BD" + "/Documents");
			}
		} catch (Exception ex) {
			DebugUtil.LogException(TAG, ex);
		}
	}

	/**
	 * 清空已有的资源文件夹
	 *
	 * @param deleteDocument
	 */
	public static void deleteExistingNagetiveAssetFile(boolean deleteDocument) {
		String filesDir = GameActivity.instance.getFilesDir().getAbsolutePath();
		try {
			deleteFileRecursively(filesDir + "/Tommy/BD" + "/AppOriginalData");
			if (deleteDocument) {
				deleteFileRecursively(filesDir +"/Tommy/BD"+ "/Documents");
			}
		} catch (Exception ex) {
			DebugUtil.LogException(TAG, ex);
		}
	}

	/**
	 * Depth-first: children are deleted before their directory because File.delete does not remove
	 * a non-empty directory. Failed deletes are not reported.
	 */
	private static void deleteFileRecursively(String dir) {
		File file = new File(dir);
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files.length == 0) {
					DebugUtil.LogDebug(TAG, "delete directory: " + file.getPath());
					file.delete();
				} else {
					for (int i = 0; i < files.length; i++) {
						deleteFileRecursively(files[i].getAbsolutePath());
					}

					DebugUtil.LogDebug(TAG, "delete directory: " + file.getPath());
					file.delete();
				}
			} else {
				DebugUtil.LogDebug(TAG, "delete file: " + file.getPath());
				file.delete();
			}
		} else {
			DebugUtil.LogDebug(TAG, "delete file does not exist: " + dir);
		}
	}

	/**
	 *
	 * @param context
	 * @param fileName
	 * @throws PackageManager.NameNotFoundException
	 * @throws IOException
	 */
	public static void unzipAssetFile(Context context, String fileName, String targetFolder, boolean bCover)
			throws PackageManager.NameNotFoundException, IOException {
		File obbFile = null;
		// The asset is unpacked first. The OBB named main.<versionCode>.<package>.obb is then
		// unpacked on top only if both its folder and file exist. unzipFile closes each input
		// stream.
		totalWriteCount = 0.0f;

		InputStream inputStream = context.getAssets().open(fileName);
		unzipFile(inputStream, targetFolder, bCover);

		String packageName = context.getPackageName();
		// 检查OBB中是否存在资源文件
		DebugUtil.LogDebug(TAG, "check obb ");
		File obbFolder = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "Android"
				+ File.separator + "obb" + File.separator + packageName);
		if (obbFolder.exists() && obbFolder.isDirectory()) {
			// 获取VersionCode
			String obbFileName = "main." + context.getPackageManager().getPackageInfo(packageName, 0).versionCode
					+ "." + packageName + ".obb";
			obbFile = new File(obbFolder.getAbsolutePath() + File.separator + obbFileName);
			if (obbFile.exists()) {
				DebugUtil.LogDebug(TAG, "unzip obb");
				// 开始解压OBB文件
				inputStream = new FileInputStream(obbFile);
				unzipFile(inputStream, targetFolder, bCover);
			}
		}
	}

	/**
	 * 解压刚下载的资源包
	 *
	 * @param targetFile
	 * @throws IOException
	 */
	public static void unzipDownloadFile(String targetFile) throws IOException {
		File file = new File(targetFile);
		if (file.exists()) {
			// Unpacks beside the downloaded file, overwriting existing entries, then deletes the
			// archive. If unzipFile throws, the archive stays.
			unzipFile(new FileInputStream(file), file.getParentFile().getAbsolutePath(), true);
			file.delete();
		}

	}

	/**
	 * 解压文件
	 *
	 * @param inputStream
	 * @param targetFolder
	 * @param bCover
	 */
	public static void unzipFile(InputStream inputStream, String targetFolder, boolean bCover) throws IOException {
		int lastProgress = 0;

		File dirCheck = new File(targetFolder);
		if (!dirCheck.exists()) {
			dirCheck.mkdirs(); // 创建制定文件目录
		}
		// 解压条目必须位于目标目录之内
		String targetPath = dirCheck.getCanonicalPath() + File.separator;

		CheckedInputStream checkIs = new CheckedInputStream(inputStream, new Adler32());

		BufferedInputStream bis = new BufferedInputStream(checkIs);
		ZipInputStream zis = new ZipInputStream(bis);

		try {
			ZipEntry ze;
			BufferedOutputStream bos;
			byte[] data = new byte[20480];
			int realCount = 0;
			File entryFile = null;
			File entryDir = null;
			FileOutputStream fos;
			CheckedOutputStream checkos;

			while ((ze = zis.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					entryDir = new File(targetFolder + File.separator + ze.getName());
					if (!entryDir.getCanonicalPath().startsWith(targetPath)) {
						continue;
					}
					// 不覆盖逻辑：如果存在同名的目录，就不再创建
					if (bCover || !entryDir.exists()) {
						// mkdir creates a single level, so each parent must already exist or
						// appear earlier in the archive.
						entryDir.mkdir();
					}
					continue;
				} else {
					entryFile = new File(targetFolder + File.separator + ze.getName());
					if (!entryFile.getCanonicalPath().startsWith(targetPath)) {
						continue;
					}
					// 不覆盖逻辑：如果存在同名的文件，就不再创建
					if (bCover || !entryFile.exists()) {
						// With bCover false an existing file is skipped unread, and getNextEntry
						// moves past its data. createNewFile and the stream below need the parent
						// directory to exist.
						entryFile.createNewFile();
					} else {
						continue;
					}

				}

				fos = new FileOutputStream(entryFile);
				checkos = new CheckedOutputStream(fos, new Adler32());
				bos = new BufferedOutputStream(checkos);
				try {
					// 处理进度相关信息，方便通知
					while ((realCount = zis.read(data)) > 0) {
						bos.write(data, 0, realCount);

						totalWriteCount += realCount;

						// Percent of RESOURCE_UNZIPPED_SIZE, with a message sent only when the
						// whole percent changes. For example, 111,000,000 bytes gives 50; counts
						// above the constant are capped at 100.
						int progress = (int) ((totalWriteCount * 100) / RESOURCE_UNZIPPED_SIZE);
						if (lastProgress != progress) {
							if (progress > 100) // 防止文件进度大于100.
								progress = 100;

							lastProgress = progress;
							// 通知解压进度
							GameActivity.handler.sendMessage(GameActivity.handler.obtainMessage(1002,
									lastProgress, 0));

						}
					}
				} finally {
					// Closing the buffer also closes the file stream.
					bos.close();
				}
			}
		} finally {
			// Closing the zip stream also closes the buffered, checked and underlying input
			// streams passed in.
			zis.close();
		}
	}

	/**
	 * 获取设备的语言代码
	 *
	 * @return
	 */
	public static String getDeviceLanguage() {
		// Maps the Java language code through LocaleUitls; the result is the default for the saved
		// language setting.
		return LocaleUitls.getIOSLanguageCodeFromJava(Locale.getDefault().getLanguage());
	}

	public static String getGameSetLanguageCode() {
		// Falls back to the device language when no choice is stored; throws if called before init
		// or after purge.
		String language = preferences.getString(KEY_GAME_SET_LANGUAGE, getDeviceLanguage());
		DebugUtil.LogInfo(TAG, "getCurrentLanguageCode: " + language);
		return language;
	}

	/**
	 * Drops the shared preference handles. Any later save or read needs initGameSettings to run
	 * again.
	 */
	public static void purge() {
		preferences = null;
		editor = null;
	}
}
