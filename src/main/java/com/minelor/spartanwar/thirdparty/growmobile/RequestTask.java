/*
 * Runs one tracking request on the tracker's executor and applies the retry policy from its
 * outcome.
 */
package com.minelor.spartanwar.thirdparty.growmobile;

class RequestTask implements Runnable
{
	String query = "";
	String path = "";
	final GrowMobileTracker tracker;

	public RequestTask(GrowMobileTracker tracker, String path, String query) {
		this.tracker = tracker;
		this.query = query;
		this.path = path;
	}

	public void run() {
		try {
			boolean success = GrowMobileTracker.instance.invokeUrl(path, query);
			if (success) {
				this.tracker.adjustPendingCount(-1);
				this.tracker.updateRetryDelay(true);
			} else {
				// With more than five requests pending, a failure is dropped. Otherwise it is
				// rescheduled after the current delay, which then doubles (for example 4, then 8
				// seconds), and it stays counted as pending.
				if (this.tracker.pendingCount > 5) {
					this.tracker.adjustPendingCount(-1);
				} else {
					int retryDelay = this.tracker.retryDelay;
					this.tracker.updateRetryDelay(false);
					GrowMobileTracker.instance.scheduleRequest(path, query, retryDelay);
				}
			}
		} catch (Exception exception) {
			GrowMobileLog.logError("RequestThread failed with exception: " + exception.toString());
		}
	}
}
