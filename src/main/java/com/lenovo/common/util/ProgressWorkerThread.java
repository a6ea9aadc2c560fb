/*
 * Runs a ProgressWorker off the calling thread. It first prepares the worker's media store helper
 * with the stored context, then calls onDone on this thread.
 */
package com.lenovo.common.util;

import android.content.Context;

public class ProgressWorkerThread extends Thread {

	private Context context;
	private ProgressWorker worker;
	
	public ProgressWorkerThread(Context context, ProgressWorker worker) {
		this.context = context;
		this.worker = worker;
	}
	
	@Override
	public void run() {
		super.run();
		worker.initHelper(context);
		worker.onDone();
	}

	@Override
	public void start() {
		super.start();
	}
	
}
