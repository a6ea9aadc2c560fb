/*
 * Vote parameters read by TaskManager's vote task. messageID is sent and echoed to the listener,
 * which may be null.
 */
package com.lenovo.RPSFeedback.sdk.task;

import com.lenovo.RPSFeedback.sdk.callbacklistener.OnVoteListener;

/**
 * A vote request handed to TaskManager.
 */
public class DispatchVoteModel {
    OnVoteListener listener;
    String messageID;

    public void setListener(OnVoteListener listener) {
        this.listener = listener;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }
}
