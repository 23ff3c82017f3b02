package com.minelor.spartanwar.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

/**
 * Lazily created singleton helper around gamedata.sqlite. onCreate defines no tables, so
 * order_info must already exist in the file for DBUtils queries to succeed.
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
	 * Synchronized so that concurrent first calls build only one helper. GameActivity.b_2 must be
	 * set before the first call.
	 */
	public synchronized static GameDB sharedDB() {
		if (sharedDB == null) {
			createDatabase();
			sharedDB = new GameDB(GameActivity.b_2.getApplicationContext());
		}
		return sharedDB;
	}

	private GameDB(Context context) {
		super(context, DATABASE_FILENAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DebugUtil.LogDebug(TAG, "DB onCreate");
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
