/*
 * Posts a reply to an existing topic on a new thread through TopicApi.sendReply and reports a
 * ResultPacket to the listener, with code 0 on success or the error code on failure.
 */
package com.lenovo.feedback.model;

public class ReplyTask extends BaseRequest {
	public static class ReplyPacket {
		public String content;
		public String topicId;
		public long timestamp = -1;
		public String contact;
		public String name;
		public String phone;
		public String email;
	}

	public interface ReplyListener {
		void onResult(ResultPacket result);
	}

	private ReplyPacket packet;
	private ReplyListener listener;

	public ReplyTask(ReplyPacket packet, ReplyListener listener) {

		this.packet = packet;
		this.listener = listener;
	}

	public void sendReply() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				// Only topicId and content are sent and the third argument is null; unlike
				// CommitTask, there is no cancellation check.
				getFeedbackClient().sendReply(packet.topicId, packet.content, null,
						new com.lenovo.feedback.util.api.ReplyListener() {

							@Override
							public void onSuccess(String topicId) {

								if (listener != null) {
									listener.onResult(new ResultPacket(0));
								}
							}

							@Override
							public void onFail(String topicId, int errorCode) {

								if (listener != null) {
									listener.onResult(new ResultPacket(errorCode));
								}
							}
						});
			}
		}).start();
	}
}
