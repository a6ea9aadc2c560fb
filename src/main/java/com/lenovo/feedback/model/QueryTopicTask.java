/*
 * Loads a page of feedback topics on a background thread and converts each returned message into a
 * FeedbackInfo for the QueryTopicListener. The packet's topicId only chooses which call to make,
 * and both calls receive pageIndex, loginId and loginIdType. On success, each message's body, id,
 * times, vote, sender, labels, picture URLs and JSON extra fill one topic. On failure, only the
 * error code is delivered.
 */
package com.lenovo.feedback.model;

import android.text.TextUtils;

import com.lenovo.RPSFeedback.sdk.model.local.FileAttachment.FileType;
import com.lenovo.RPSFeedback.sdk.model.local.Message;
import com.lenovo.RPSFeedback.sdk.model.local.QueryMessageResult;
import com.lenovo.feedback.util.Logger;
import com.lenovo.feedback.util.api.TopicApi;
import com.lenovo.feedback.util.api.TopicQueryListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryTopicTask extends BaseRequest {
	public static class QueryTopicPacket {
		public String topicId;
		public String pageIndex;
		public String pageSize;
		public String loginId;
		public String loginIdType;
		public String category;
	}

	public static class QueryTopicResult extends ResultPacket {
		public int status;

		public ArrayList<FeedbackInfo> topics;
	}

	public interface QueryTopicListener {
		void onResult(QueryTopicResult result);
	}

	private QueryTopicPacket packet;
	private QueryTopicListener listener;

	public QueryTopicTask(QueryTopicPacket packet, QueryTopicListener listener) {

		this.packet = packet;
		this.listener = listener;
	}

	public void queryTopic() {

		final TopicQueryListener queryTopicListener = new TopicQueryListener() {

			@Override
			public void onSuccess(QueryMessageResult result) {

				if (listener != null) {
					QueryTopicResult replyPacket = new QueryTopicResult();
					replyPacket.code = 0;
					Logger.log(QueryTopicTask.class.getName()
							, "onQueryTopicSuccess:" + replyPacket.code);
					// As with replies, status is 1 when the server reports messages left beyond
					// this page and 0 otherwise.
					replyPacket.status = result.getLeftCount() > 0 ? 1 : 0;
					Message[] messages = result.getMessages();
					// When there are no messages, topics stays null.
					if (messages != null && messages.length > 0) {
						replyPacket.topics = new ArrayList<FeedbackInfo>();
						for (Message m : messages) {
							FeedbackInfo topic = new FeedbackInfo();
							topic.message = m.getBody();
							topic.id = m.getMessageID();
							topic.time = m.getServerTime();
							topic.latestReplyTime = m.getLatestReplyTime();
							topic.vote = m.getVote();
							if(m.getUserInfo()!=null){
									topic.userId = m.getUserInfo().getLoginID();
									topic.name = m.getUserInfo().getName();
									topic.phone = m.getUserInfo().getPhone();
									topic.email = m.getUserInfo().getEmail();
									topic.loginType=m.getUserInfo().getLoginIDType();
							}
							// Each remove returns null for a key that is absent, which leaves that
							// field null.
							HashMap<String, String> labels = TopicApi
									.parseLabel(m.getLabel());
							topic.packageName = labels.remove("pkg");
							topic.type = labels.remove("type");
							topic.appName = labels.remove("appName");
							topic.versionName = labels.remove("versionName");
							topic.source = labels.remove("source");
							topic.isBuiltIn = labels.remove("isBuiltIn");
							// parseInt throws NumberFormatException on null or non-numeric text,
							// so a missing or malformed versionCode leaves the field at its
							// default.
							try {
								topic.versionCode = Integer
										.parseInt(labels
												.remove("versionCode"));
							} catch (NumberFormatException e) {
							}
							// labels not taken above are kept as extras
							topic.extras = labels;
							// Type and URL lists are paired by index, so they are used only when
							// both are non-empty and of equal length. Only PIC entries become
							// images, so a topic whose files are all logs gets an empty image
							// list.
							if (m.getFile() != null
									&& m.getFile().getDataType() != null
									&& m.getFile().getDataType().size() > 0
									&& m.getFile().getUrl() != null
									&& m.getFile().getUrl().size() > 0
									&& m.getFile().getDataType().size() == m
											.getFile().getUrl().size()) {
								int size = m.getFile().getDataType().size();
								topic.images = new ArrayList<ImageInfo>();
								for (int i = 0; i < size; i++) {
									FileType type = m.getFile().getDataType()
											.get(i);
									String url = m.getFile().getUrl().get(i);
									if (type == FileType.PIC) {
										ImageInfo img = new ImageInfo();
										img.url = url;
										topic.images.add(img);
									}

								}
							}
							
							
							// getString throws JSONException on a missing key, so the first absent
							// key leaves that field and every later one unset, while fields read
							// before it are kept.
							String mExtra = m.getExtra();
							if (mExtra != null) {
								try {
									JSONObject jSON = new JSONObject(mExtra);
									topic.model = jSON.getString("deviceModel");
									topic.softwareVersion = jSON.getString("buildVersion");
									topic.feedbackVersionName = jSON.getString("verName");
									topic.resolution = jSON.getString("resolution");
								} catch (JSONException e) {
								
									e.printStackTrace();
								}
							}
							replyPacket.topics.add(topic);
						}
					}
					listener.onResult(replyPacket);
				}
			}

			@Override
			public void onFail(int errorCode) {

				if (listener != null) {
					QueryTopicResult replyPacket = new QueryTopicResult();
					replyPacket.code = errorCode;
					Logger.log(QueryTopicTask.class.getName()
							, "onQueryTopicFail:" + replyPacket.code);
					listener.onResult(replyPacket);
				}

			}
		};

		new Thread(new Runnable() {

			@Override
			public void run() {

				// An empty or null topicId selects queryAllTopics and any other value selects
				// queryMyTopics; the id itself is passed to neither.
				if (TextUtils.isEmpty(packet.topicId)) {
					getFeedbackClient().queryAllTopics(packet.pageIndex,
							packet.loginId, packet.loginIdType, queryTopicListener);
				} else {
					getFeedbackClient().queryMyTopics(packet.pageIndex,
							packet.loginId, packet.loginIdType, queryTopicListener);
				}
			}
		}).start();
	}
}
