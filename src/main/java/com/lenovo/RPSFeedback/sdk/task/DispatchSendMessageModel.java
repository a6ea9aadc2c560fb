/*
 * Carries one send's parameters to TaskManager.createCommitTask, which reads these package-private
 * fields directly.
 */
package com.lenovo.RPSFeedback.sdk.task;

import com.lenovo.RPSFeedback.sdk.model.local.FileAttachment;
import com.lenovo.RPSFeedback.sdk.model.server.Header;

import java.util.List;

/**
 * A send request handed to TaskManager.
 */
public class DispatchSendMessageModel {
    Header.Mode mode;
    /**
     * Becomes the upload's parentMessageID. The upload's own id is the fresh UUID that dispatch
     * returns.
     */
    String messageID;
    String title;
    String body;
    String label;
    /**
     * May be null. Each entry is read for its type name and file path when the content list is
     * built.
     */
    List<FileAttachment> fileAttachments;

    public void setMode(Header.Mode mode) {
        this.mode = mode;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setFileAttachments(List<FileAttachment> fileAttachments) {
        this.fileAttachments = fileAttachments;
    }
}
