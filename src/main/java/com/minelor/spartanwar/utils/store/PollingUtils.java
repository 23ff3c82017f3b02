package com.minelor.spartanwar.utils.store;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.db.DBUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Payment result polling stuff
 * 
 */
public class PollingUtils 
{
	private static final long DEFAULT_POLLING_DELAY = 1000 * 60;
	private static final long START_POLLING_UNCLOSED_ORDER_DELAY = 1000 * 10;
	
	/**
	 * Base polling interval; the n-th wait lasts n intervals
	 */
	static final long POLLING_TIME_INTERVAL = 1000 * 60;
	static final int POLLING_MAX_TIMES = 10;
	/**
	 * Shared by polling threads and the finish and clear calls. Null means nothing is being
	 * polled, and volatile makes a null assignment visible to running threads.
	 */
	static volatile HashSet unfinishedOrders = null;
	
	private static final boolean DEBUG = false;
	private static final String TAG = "PollingUtils";
	
	/**
	 * Start a thread polling the payment result of the given order
	 */
	public static void startPollingForPayingResult(OrderInfo order) 
	{
		new PollingThread(order).start();
	}
	
	/**
	 * Delayed polling task for payment result
	 */
	public static void startPollingForPayingResultDelay(OrderInfo order) 
	{
		startPollingForPayingResultDelay(order, DEFAULT_POLLING_DELAY);
	}
	
	/**
	 * Delayed polling task for payment result(with delay time param)
	 */
	public static void startPollingForPayingResultDelay(final OrderInfo order, final long delay) 
	{
		GameActivity.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new PollingThread(order).start();
			}
		}, delay);
	}
	
	static void addUnfinishedOrder(String orderId)
	{
		if (unfinishedOrders == null)
			unfinishedOrders = new HashSet();
		unfinishedOrders.add(orderId);
	}

	public static void finishOrder(String orderId, boolean isSucceeded)
	{
		// The database row is closed even when the id is not being polled or the set is null.
		DBUtils.closeOrder(orderId, isSucceeded);
		
		if (unfinishedOrders != null)
		{
			unfinishedOrders.remove(orderId);
		}
	}

	/**
	 * Cancels all unfinished polling tasks
	 */
	public static void clearUnfinishedOrders()
	{
		if (unfinishedOrders != null)
		{
			unfinishedOrders.clear();
			// Setting the set to null ends every PollingThread at its next loop check. Orders
			// added later start a fresh set.
			unfinishedOrders = null;
		}
	}
	
	/**
	 * Ten seconds after the call, starts one polling thread for each order the database still
	 * holds as unclosed.
	 */
	public static void startPollingResultForUnclosedOrder()
	{
		// This only guards the posting. Exceptions thrown inside the runnable happen later on the
		// handler and are not caught here.
		try
		{
			GameActivity.handler.postDelayed(new Runnable() {
				public void run() {
					// query all need-polling orders from database
					ArrayList unclosedOrders = DBUtils.getAllUserUnclosedOrder();
					if (unclosedOrders.size() > 0) {
						for (Object order : unclosedOrders) {
							new PollingThread((OrderInfo)order).start();
						}
					}
				}
			}, START_POLLING_UNCLOSED_ORDER_DELAY);
		}
		catch(Exception e)
		{
			DebugUtil.LogException(TAG, e);
		}
	}
}
