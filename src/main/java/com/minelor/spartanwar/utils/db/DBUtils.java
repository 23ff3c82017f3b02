package com.minelor.spartanwar.utils.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.minelor.spartanwar.consts.PaymentChannel;
import com.minelor.spartanwar.utils.store.OrderInfo;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Static access layer over the order_info table. Every method works on one shared writable handle,
 * which init() sets and purge() clears.
 */
public class DBUtils {
	private static final String TAG = "DBUtils";
	private static final boolean DEBUG = false;

	private static SQLiteDatabase mDb = null;

	public static void init() {
		// Must run before any query. Until then mDb is null, and the read and insert methods
		// silently return empty results or do nothing.
		mDb = GameDB.sharedDB().getWritableDatabase();
	}

	/**
	 * Returns false both when no row matches and when the database is not open, so callers can't
	 * tell the two apart.
	 */
	public static boolean isOrderSaved(String orderId) {
		boolean exist = false;
		if (mDb != null) {
			Cursor cursor = mDb.rawQuery("SELECT count(*) FROM order_info where order_id = ?",
					new String[]{ orderId });
			if (cursor.moveToFirst()) {
				if (cursor.getInt(0) > 0) {
					exist = true;
				}
			}
			cursor.close();
		}
		return exist;
	}

	/**
	 * Synchronized with closeOrder so an insert and an update on the same row are not interleaved
	 * by this class. The readers are not synchronized.
	 */
	public static synchronized void saveOrderInfo(OrderInfo orderInfo) {
		try {
			if (mDb != null) {
				// SQLException from the insert, for example a constraint violation on a repeated
				// order_id, is logged and swallowed, so the caller never learns the save failed.
				mDb.execSQL("INSERT INTO order_info(order_id, item_id, user_name, payment_channel, item_name, serial_num) "
								+ "VALUES(?, ?, ?, ?, ?, ?);",
						new Object[]{
								orderInfo.getOrderId(),
								orderInfo.getItemId(),
								orderInfo.getUserName(),
								orderInfo.getPaymentChannel().value(),
								orderInfo.getItemName(),
								orderInfo.getSerialNum()
						}
				);
			}
		} catch (SQLException e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	/**
	 * Unlike the other methods, this does not check mDb. Calling it before init() or after purge()
	 * throws NullPointerException, which the SQLException catch does not handle.
	 */
	public static synchronized void closeOrder(String orderId, boolean succeeded) {
		try {
			// "HH" is the 24-hour clock, so 14:05 and 02:05 stay apart. The default locale applies.
			mDb.execSQL("UPDATE order_info SET is_closed=1 , close_date=? , is_succeeded=? WHERE order_id = ?",
					new Object[]{
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
							succeeded ? 1 : 0,
							orderId
					}
			);
		} catch (SQLException e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	/**
	 * Matches on both order id and user name, so an order owned by another user yields null, the
	 * same as a missing order.
	 */
	public static String getOrderItemName(String userName, String orderId) {
		if (mDb != null) {
			Cursor cursor = mDb.rawQuery("SELECT item_name FROM order_info WHERE order_id = ? AND user_name = ?",
					new String[]{orderId, userName});
			// Only the first matching row is read. The cursor is closed on both paths.
			if (cursor.moveToNext()) {
				String itemName = cursor.getString(0);
				cursor.close();
				return itemName;
			}
			cursor.close();
		}
		return null;
	}

	/**
	 * Returns a raw list of OrderInfo for every user's open orders. It is empty, never null, when
	 * nothing matches or the database is closed.
	 */
	public static ArrayList getAllUserUnclosedOrder() {
		ArrayList list = new ArrayList();
		if (mDb != null) {
			Cursor cursor = mDb.rawQuery("SELECT * FROM order_info WHERE is_closed = 0",
					new String[]{});
			while (cursor.moveToNext()) {
				final OrderInfo orderInfo = new OrderInfo();
				orderInfo.setOrderId(cursor.getString(cursor.getColumnIndex("order_id")));
				orderInfo.setItemId(cursor.getString(cursor.getColumnIndex("item_id")));
				orderInfo.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
				// PaymentChannel.valueOf(int) maps the stored value() back to the enum, so the
				// stored integers must keep matching what value() produced when the row was saved.
				orderInfo.setPaymentChannel(PaymentChannel.valueOf(cursor.getInt(cursor.getColumnIndex("payment_channel"))));
				orderInfo.setItemName(cursor.getString(cursor.getColumnIndex("item_name")));
				orderInfo.setSerialNum(cursor.getString(cursor.getColumnIndex("serial_num")));
				orderInfo.setSucceeded(cursor.getInt(cursor.getColumnIndex("is_succeeded")) != 0);
				orderInfo.setCreateDate(cursor.getString(cursor.getColumnIndex("create_date")));
				orderInfo.setCloseDate(cursor.getString(cursor.getColumnIndex("close_date")));
				orderInfo.setClosed(cursor.getInt(cursor.getColumnIndex("is_closed")) != 0);
				list.add(orderInfo);
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Same mapping as getAllUserUnclosedOrder, but filtered to one user name. Keep the two column
	 * mappings in step when the schema changes.
	 */
	public static ArrayList getSpecifiedUserUnclosedOrder(final String userName) {
		ArrayList list = new ArrayList();
		if (mDb != null) {
			Cursor cursor = mDb.rawQuery("SELECT * FROM order_info WHERE user_name = ? AND is_closed = 0",
					new String[]{userName});
			while (cursor.moveToNext()) {
				final OrderInfo orderInfo = new OrderInfo();
				orderInfo.setOrderId(cursor.getString(cursor.getColumnIndex("order_id")));
				orderInfo.setItemId(cursor.getString(cursor.getColumnIndex("item_id")));
				orderInfo.setUserName(cursor.getString(cursor.getColumnIndex("user_name")));
				orderInfo.setPaymentChannel(PaymentChannel.valueOf(cursor.getInt(cursor.getColumnIndex("payment_channel"))));
				orderInfo.setItemName(cursor.getString(cursor.getColumnIndex("item_name")));
				orderInfo.setSerialNum(cursor.getString(cursor.getColumnIndex("serial_num")));
				orderInfo.setSucceeded(cursor.getInt(cursor.getColumnIndex("is_succeeded")) != 0);
				orderInfo.setCreateDate(cursor.getString(cursor.getColumnIndex("create_date")));
				orderInfo.setCloseDate(cursor.getString(cursor.getColumnIndex("close_date")));
				orderInfo.setClosed(cursor.getInt(cursor.getColumnIndex("is_closed")) != 0);
				list.add(orderInfo);
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Throws NullPointerException if called twice or before init(), because mDb is not
	 * null-checked.
	 */
	public static void purge() {
		mDb.close();
		mDb = null;
	}

}
