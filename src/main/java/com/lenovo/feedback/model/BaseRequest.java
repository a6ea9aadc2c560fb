/*
 * Gives feedback task subclasses the shared context from FeedbackDatabase and a TopicApi client
 * obtained with it.
 */
package com.lenovo.feedback.model;

import android.content.Context;

import com.lenovo.feedback.data.FeedbackDatabase;
import com.lenovo.feedback.util.api.TopicApi;

public abstract class BaseRequest {
	protected Context getContext() {

		return FeedbackDatabase.context;
	}

	protected TopicApi getFeedbackClient() {

		return TopicApi.getInstance(getContext());
	}
}
