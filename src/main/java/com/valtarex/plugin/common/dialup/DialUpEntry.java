/*
 * Holds the state of one dial-up connection keyed by an oid: an IP address, failure reason, done
 * flag, creation time and test flag. Callers pair increaseCount with decreaseCount, and
 * isStillInUse reports whether any holder remains.
 */
package com.valtarex.plugin.common.dialup;

public class DialUpEntry {
	private int count;

	private String ipAddress;

	private String failureReason;

	private Long oid; 
	
	private boolean done;
	
	private long startTime;
	
	private boolean shouldTestDialUpConnection;

	/**
	 * Records creation time in epoch milliseconds and starts not done.
	 */
	public DialUpEntry(Long oid) {
		this.oid = oid;
		this.setDone(false);
		startTime = System.currentTimeMillis();
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void increaseCount() {
		count++;
	}

	public void decreaseCount() {
		count--;
	}

	/**
	 * A count of zero, or a negative count after unmatched decreases, reads as not in use.
	 */
	public boolean isStillInUse() {
		return count > 0;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setShouldTestDialUpConnection(
			boolean shouldTestDialUpConnection) {
		this.shouldTestDialUpConnection = shouldTestDialUpConnection;
	}

	public boolean shouldTestDialUpConnection() {
		return shouldTestDialUpConnection;
	}
}
