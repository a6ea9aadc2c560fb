/*
 * Submits a new feedback topic on a background thread. commitFeedback turns the packet's log,
 * crash log and image paths into file attachments, then a worker thread passes those with the
 * packet's fields to TopicApi.sendTopic. The send callback reports a ResultPacket to the
 * CommitListener, with code 0 on success or the server error code on failure. The listener's
 * isCancelled is checked before sending and before reporting a failure.
 */
package com.lenovo.feedback.model;

import android.text.TextUtils;

import com.lenovo.RPSFeedback.sdk.model.local.FileAttachment;
import com.lenovo.RPSFeedback.sdk.model.local.FileAttachment.FileType;
import com.lenovo.feedback.util.Logger;
import com.lenovo.feedback.util.api.TopicListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommitTask extends BaseRequest {

	public static class CommitPacket {
		public String topicId;
		public String category;
		public String type;
		public String content;
		public String contact;
		public long timestamp = -1;
		public ArrayList<String> imagePaths;
		public String logPath;
		public String crashLogPath;
		public HashMap<String, String> extras;
		public String appName;
		public String buildVersion;
		public String resolution;
		public String verName;
		public int appIdCode = -1;
		public String name;
		public String phone;
		public String email;
		public String versionCode;
		public String versionName;
	}

	public interface CommitListener {
		void onResult(ResultPacket result);

		boolean isCancelled();
	}

	private CommitPacket packet;
	private CommitListener listener;
	/**
	 * Set when the commit starts and when it succeeds; their difference is logged as the
	 * round-trip time in milliseconds.
	 */
	long startTime = 0;
	long endTime = 0;

	public CommitTask(CommitPacket packet, CommitListener listener) {

		this.packet = packet;
		this.listener = listener;
	}

	public void commitFeedback() {

		startTime = System.currentTimeMillis();

		List<FileAttachment> files = new ArrayList<FileAttachment>();

		// Both logs are attached with type LOG, and a null or empty path is skipped, so a packet
		// with neither log adds no log files.
		if (!TextUtils.isEmpty(packet.logPath)) {
			FileAttachment file = new FileAttachment();
			file.setFilePath(packet.logPath);
			file.setType(FileType.LOG);
			files.add(file);
		}
		if (!TextUtils.isEmpty(packet.crashLogPath)) {
			FileAttachment file = new FileAttachment();
			file.setFilePath(packet.crashLogPath);
			file.setType(FileType.LOG);
			files.add(file);
		}

		if (packet.imagePaths != null && packet.imagePaths.size() > 0) {
			for (String path : packet.imagePaths) {
				FileAttachment file = new FileAttachment();
				file.setFilePath(path);
				file.setType(FileType.PIC);
				files.add(file);
			}
		}
		new Thread(new Runnable() {

			@Override
			public void run() {

				// A null listener still sends, but nobody hears the result; a cancelled listener
				// skips the network call entirely.
				if (listener == null || !listener.isCancelled()) {

					getFeedbackClient().sendTopic(packet.topicId, packet.email,
							packet.type, packet.category, packet.appIdCode,
							packet.appName, packet.buildVersion,
							packet.verName, packet.extras, files,
							new TopicListener() {
								@Override
								public void onSuccess(String topicId) {

									// Unlike onFail, success is reported even if the listener was
									// cancelled after sending started.
									if (listener != null) {

										endTime = System.currentTimeMillis();
										Logger.log(
												CommitTask.class,
												"onCommitedFeedback(onSendTopicSuccess) ，takes time："
														+ (endTime - startTime)
														+ "ms");
										listener.onResult(new ResultPacket(0));
									}
								}

								@Override
								public void onFail(String topicId, int errorCode) {

									if (listener != null
											&& !listener.isCancelled()) {
										listener.onResult(new ResultPacket(
												errorCode));
									}
								}
							});
				}
			}
		}).start();
	}

}
