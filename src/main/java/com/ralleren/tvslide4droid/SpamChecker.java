/*
 * Rate-limits actions: a call is approved only when more than the delay, in milliseconds, has
 * passed since the last approved call.
 */
package com.ralleren.tvslide4droid;

public class SpamChecker {
	private long antiSpamDelay;
	private long lastSpamApproval = 0;
	
	public SpamChecker(long pAntiSpamDelay) {
		antiSpamDelay = pAntiSpamDelay;
	}
	
	public long getDelay() {
		return antiSpamDelay;
	}
	
	// Anti-spamming mechanism
	public boolean isSpamming() {
		long curTime = System.currentTimeMillis();
		// Only approvals update lastSpamApproval, so rejected calls do not push the next approval
		// later.
		if ((curTime - lastSpamApproval) > antiSpamDelay) {
			lastSpamApproval = curTime;
			return false;
		} else {
			return true;
		}
	}
}
