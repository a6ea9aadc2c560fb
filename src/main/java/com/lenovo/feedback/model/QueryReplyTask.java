/*
 * Fetches the replies to one topic on a background thread through TopicApi.queryReplies and
 * converts the result into a QueryReplyResult for the listener. Success gives code 0 and a list of
 * ReplyInfo, while failure gives only the error code.
 */
package com.lenovo.feedback.model;

import com.lenovo.RPSFeedback.sdk.model.local.Message;
import com.lenovo.RPSFeedback.sdk.model.local.QueryMessageResult;
import com.lenovo.feedback.util.api.ReplyQueryListener;

import java.util.ArrayList;

public class QueryReplyTask extends BaseRequest {
	public static class QueryReplyPacket {
		public String topicId;
		public String loginId;
		public int pageIndex = -1;
	}

	public static class QueryReplyResult extends ResultPacket {
		public int status;
		public ArrayList<ReplyInfo> replies;
	}

	public interface QueryReplyListener {
		void onResult(QueryReplyResult result);
	}

	private QueryReplyPacket packet;
	private QueryReplyListener listener;

	public QueryReplyTask(QueryReplyPacket packet, QueryReplyListener listener) {

		this.packet = packet;
		this.listener = listener;
	}

	public void queryReply() {

		final ReplyQueryListener queryReplyListener = new ReplyQueryListener() {

			@Override
			public void onSuccess(QueryMessageResult result) {

				if (listener != null) {
					QueryReplyResult replyPacket = new QueryReplyResult();
					replyPacket.code = 0;
					// status is 1 when the server reports messages left beyond this page and 0
					// when none are left; for example, a left count of 3 yields 1.
					replyPacket.status = result.getLeftCount() > 0 ? 1 : 0;
					Message[] messages = result.getMessages();
					// With no messages, replies stays null rather than becoming an empty list, so
					// callers must check it for null.
					if (messages != null && messages.length > 0) {
						replyPacket.replies = new ArrayList<ReplyInfo>();
						for (Message m : messages) {
							ReplyInfo reply = new ReplyInfo();
							reply.content = m.getBody();
							reply.id = m.getMessageID();
							reply.time = m.getServerTime();
							// Sender fields are copied only when user info is present; otherwise
							// they keep ReplyInfo's defaults.
							if(m.getUserInfo()!=null){
								reply.userId = m.getUserInfo().getLoginID();
								reply.userName = m.getUserInfo().getName();
								reply.phone = m.getUserInfo().getPhone();
								reply.email = m.getUserInfo().getEmail();
								reply.role = m.getUserInfo().getLoginIDType();
						      }						
							replyPacket.replies.add(reply);
						}
					}
					listener.onResult(replyPacket);
				}
			}

			@Override
			public void onFail(int errorCode) {

				if (listener != null) {
					QueryReplyResult replyPacket = new QueryReplyResult();
					replyPacket.code = errorCode;
					listener.onResult(replyPacket);
				}
			}
		};

		new Thread(new Runnable() {

			@Override
			public void run() {

				getFeedbackClient().queryReplies(packet.topicId,
						packet.loginId, queryReplyListener);
			}
		}).start();
	}
}
