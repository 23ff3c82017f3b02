package com.minelor.spartanwar.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

/**
 * Lazily created singleton helper around gamedata.sqlite. onCreate makes the order_info table
 * that DBUtils reads and writes, so a new install can save orders.
 */
public class GameDB extends SQLiteOpenHelper {
	private static final String TAG = "GameDB";
	private static final boolean DEBUG = false;

	private static final String DATABASE_FILENAME = "gamedata.sqlite";
	/**
	 * Computed once, when the class loads, so DeviceInfo must already be able to report the
	 * package name at that point.
	 */
	private static final String DATABASE_PATH = "/data/data/" + DeviceInfo.getPackageName() + "/databases";
	private static final int DATABASE_VERSION = 1;

	private static GameDB sharedDB = null;

	/**
	 * Synchronized so that concurrent first calls build only one helper. GameActivity.instance must be
	 * set before the first call.
	 */
	public synchronized static GameDB sharedDB() {
		if (sharedDB == null) {
			createDatabase();
			sharedDB = new GameDB(GameActivity.instance.getApplicationContext());
		}
		return sharedDB;
	}

	private GameDB(Context context) {
		super(context, DATABASE_FILENAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DebugUtil.LogDebug(TAG, "DB onCreate");
		db.execSQL("CREATE TABLE IF NOT EXISTS order_info(order_id TEXT PRIMARY KEY, item_id TEXT, user_name TEXT, "
				+ "payment_channel INTEGER, item_name TEXT, serial_num TEXT, is_succeeded INTEGER DEFAULT 0, "
				+ "is_closed INTEGER DEFAULT 0, create_date TEXT DEFAULT (datetime('now', 'localtime')), close_date TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Bumping DATABASE_VERSION triggers this callback, which does nothing, so the schema stays
		// unchanged.
		DebugUtil.LogDebug(TAG, "DB onUpgrade");
	}

	private static void createDatabase() {
	}

}
