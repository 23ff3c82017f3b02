/*
 * Polls one order's payment result by queueing a Lua call on the GL thread until the order id
 * leaves PollingUtils.unfinishedOrders, the set is dropped to null, or the poll limit is passed.
 * The constructor registers the id in that shared set, so the loop's first check passes, and
 * PollingUtils.finishOrder removes it again.
 */
package com.minelor.spartanwar.utils.store;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.luajavabridge.LuaJavaBridge;

import java.util.HashSet;

class PollingThread extends Thread 
{
	private OrderInfo mOrder = null;
	private String mOrderId = null;
	private int pollCount = 0;
	
	public PollingThread(OrderInfo order) 
	{
		super.setName("PollingPaymentResult");
		
		this.mOrder = order;
		this.mOrderId = order.getOrderId();
		
		PollingUtils.addUnfinishedOrder(mOrderId);
	}
	
	@Override
	public void run() 
	{
		try 
		{
			HashSet orders;
			// the set is dropped once all orders are cleared
			while((orders = PollingUtils.unfinishedOrders) != null && orders.contains(mOrderId)) {
				if (pollCount <= PollingUtils.POLLING_MAX_TIMES)
				{
					GameActivity.instance.glSurfaceView.queueEvent(new Runnable() {   
					    @Override 
					    public void run() {   
					        // the engine asks the server for the payment result of this order
					        LuaJavaBridge.callLuaGlobalFunctionWithString("on_polling_payment_result", mOrder.toString());
					    } 
					}); 
					
					pollCount++;
					// Waits grow linearly, so with an interval of 60 s the waits run 1, 2, up to
					// 11 minutes; 11 calls are queued (pollCount 0 to 10) before the loop breaks,
					// about 66 minutes in all.
					Thread.sleep(pollCount * PollingUtils.POLLING_TIME_INTERVAL);
				}
				else{
					break;
				}
			} 
		} 
		catch(InterruptedException e) 
		{
			e.printStackTrace();
		}
	}
}
