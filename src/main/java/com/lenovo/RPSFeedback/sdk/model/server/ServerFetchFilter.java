package com.lenovo.RPSFeedback.sdk.model.server;

/**
 * What a query fetches: topics, or the replies of one topic.
 */
public class ServerFetchFilter {
    public enum FetchType {
        TOPIC, REPLY
    }
}
