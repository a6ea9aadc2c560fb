/*
 * Carries one query's parameters to TaskManager, whose query task reads these package-private
 * fields directly. The setters only assign.
 */
package com.lenovo.RPSFeedback.sdk.task;

import com.lenovo.RPSFeedback.sdk.callbacklistener.OnQueryMessageListener;
import com.lenovo.RPSFeedback.sdk.model.local.FetchFilter;
import com.lenovo.RPSFeedback.sdk.model.server.Header;
import com.lenovo.RPSFeedback.sdk.model.server.ServerFetchFilter;

/**
 * A query request handed to TaskManager: topics of all users or of the own user, or the replies
 * of one topic.
 */
public class DispatchQueryMessageModel {

    /**
     * Sent as the "user" parameter of topic queries. OWN also adds the stored login id and type,
     * but only when a user is stored.
     */
    public enum USER {
        ALL, OWN
    }

    /**
     * Starts as a fresh FetchFilter, so a query that never sets a filter still has a limit, start
     * id, match field and time limits to read.
     */
    FetchFilter filter = new FetchFilter();
    Header.Mode mode;
    ServerFetchFilter.FetchType fetchType;
    /**
     * May be null: the request is still sent, but nothing is reported.
     */
    OnQueryMessageListener listener;
    /**
     * Read only for REPLY queries, as the topic whose replies are fetched.
     */
    String messageID;
    USER user;

    public void setFilter(FetchFilter filter) {
        this.filter = filter;
    }

    public void setMode(Header.Mode mode) {
        this.mode = mode;
    }

    public void setFetchType(ServerFetchFilter.FetchType fetchType) {
        this.fetchType = fetchType;
    }

    public void setListener(OnQueryMessageListener listener) {
        this.listener = listener;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public void setUser(USER user) {
        this.user = user;
    }
}
