/*
 * Downloads one URL on an AsyncTask worker, writes the bytes to the save path, and reports success
 * and the URL to the listener from onPostExecute on the main thread.
 */
package com.lenovo.feedback.model;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.lenovo.feedback.net.http.HttpClient;
import com.lenovo.feedback.util.FileUtils;
import com.lenovo.feedback.util.Logger;

public class DownloadImageTask extends AsyncTask<Void, Void, Boolean> {

	public interface DownloadListener {
		void onDownloaded(boolean success, String url);
	}

	private String url;
	private String filePath;
	private DownloadListener listener;
	long startTime = 0;
	long endTime = 0;

	@Override
	protected Boolean doInBackground(Void... params) {

		return downloadImage(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {

		deliverResult(result);
	}

	public DownloadImageTask(String url, String savePath,
			DownloadListener listener) {

		this.url = url;
		this.filePath = savePath;
		this.listener = listener;
	}

	protected Boolean downloadImage(Void... params) {

		startTime = System.currentTimeMillis();
		boolean success = true;
		// Success means only that a non-empty body arrived: with an empty save path nothing is
		// written but true is still returned, and the write's outcome is not checked.
		byte[] bytes = HttpClient.getInstance().download(url);
		endTime = System.currentTimeMillis();
		Logger.log(DownloadImageTask.class, "img download takes time：" + (endTime - startTime) + "ms");

		if (bytes != null && bytes.length != 0) {
			if (!TextUtils.isEmpty(filePath)) {
				FileUtils.writeBytes(bytes, filePath);
				Logger.log(getClass(),"download--mFilePath:"+filePath);
			}
		} else {
			success = false;
		}
		return success;
	}

	protected void deliverResult(Boolean result) {

		if (listener != null) {
			listener.onDownloaded(result, url);
		}
	}

	/**
	 * An AsyncTask instance can run execute only once, so each download needs a new task.
	 */
	public void startDownload() {

		super.execute();
	}
}
