/*
 * Process-wide holder for a flag that records whether a real log was caught, plus a read-only log
 * path that stays empty here.
 */
package com.lenovo.feedback.log;

public class LogState {
	private boolean hasCaughtRealLog = false;
	private String logPath = "";

	private static LogState instance;

	public static LogState getInstance() {
		if (instance == null) {
			instance = new LogState();
		}
		return instance;
	}

	public void setHasCaughtRealLog(boolean hasCatchRealLog) {
		this.hasCaughtRealLog = hasCatchRealLog;
	}

	public boolean isHasCaughtRealLog() {
		return hasCaughtRealLog;
	}

	public String getLogPath() {
		return logPath;
	}

}
