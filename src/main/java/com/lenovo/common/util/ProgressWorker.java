/*
 * Base class for long-running jobs that report progress to a UI Handler. Each send method turns
 * its value into a string and posts a Message whose Bundle holds a single key, such as
 * "update_max" or "update_over", so the receiving handler dispatches on that key. Subclasses
 * supply cancel and onDone, and ProgressWorkerThread calls initHelper and then onDone. A pending
 * counter lets a worker block in awaitPending until the counter is set back to 0.
 */
package com.lenovo.common.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class ProgressWorker {

	/**
	 * Stops the work: sets the worker's cancel flag.
	 */
	public abstract void cancel();

	public abstract void onDone();
	
	protected Handler handler;
	
	protected MediaStoreHelper uiHelper;
	
	/**
	 * a counter for queued events not yet processed.
	 * awaitPending() waits until this counter is 0.
	 */
	private AtomicInteger pending = new AtomicInteger(0);
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void reset() {
		setPending(0);
	}
	
	/**
	 * If no handler is set, the update is silently dropped. For example, sendMax(2048) posts the
	 * key "update_max" with the value "2048".
	 */
	protected void sendData(String key, String data) {
		if (handler != null) {
			Bundle b = new Bundle();
			b.putString(key, data);
			Message msg = handler.obtainMessage();
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
	
	protected void sendMax(long max) {
		String data = Long.toString(max);
		sendData("update_max", data);
	}
	
	public void sendMaxNum(int maxnum) {
		String data = Integer.toString(maxnum);
		sendData("update_max_num", data);
	}
	
	public void sendCurrentNum(int Currentnum) {
		String data = Integer.toString(Currentnum);
		sendData("update_current_num", data);
	}
	
	public void sendCurrentSize(long currentSize) {
		String data = Long.toString(currentSize);
		sendData("update_current_SIZE", data);
	}
	
	public void sendCurrentMaxSize(long currentMaxSize) {
		String data = Long.toString(currentMaxSize);
		sendData("update_current_max_size", data);
	}
	
	protected void sendMsg(String msg) {
		sendData("update_msg", msg);
	}
	
	protected void sendValue(long value) {
		String data = Long.toString(value);
		sendData("update_value", data);
	}
	
	protected void sendOver() {
		// sendOver and sendOverMsg share the "update_over" key. A plain end is marked by "-1", so
		// the handler must treat any other value as a message.
		sendData("update_over", "-1");
	}
	
	protected void sendOverMsg(String msg) {
		sendData("update_over", msg);
	}
	
	/**
	 * Replaces the counter with the given value rather than adding to it, whatever the parameter
	 * name suggests.
	 */
	public void setPending(int delta) {
		pending.set(delta);
	}
	
	public void setMax(long max) {
		sendMax(max);
	}
	
	public void setMessage(String msg) {
		sendMsg(msg);
	}
	
	public void setValue(long value) {
		sendValue(value);
	}
	
	/**
	 * Polls every 10 ms. An interrupt is printed and then ignored, so only a count of 0 ends the
	 * wait.
	 */
	public void awaitPending() {
		int count = pending.get();
		while (count != 0) {
			try {
		        Thread.sleep(10L);
		    } catch (InterruptedException e) {
		    	e.printStackTrace();
		    }
		    count = pending.get();
		}
	}
	
	/**
	 * initialize a media store helper
	 */
	public void initHelper(Context context) {
		// The helper is built once, with whatever handler is set at this moment. A later
		// setHandler does not reach it.
		if (uiHelper == null) {
			uiHelper = new MediaStoreHelper(context, handler);
		}
	}
}
