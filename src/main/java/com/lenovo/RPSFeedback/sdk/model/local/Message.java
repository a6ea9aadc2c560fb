package com.lenovo.RPSFeedback.sdk.model.local;

import java.util.List;

/**
 * One topic or reply as the server returns it.
 */
public class Message {

    /**
     * Files of a message: kinds and download URLs, paired by index.
     */
    public static class MessageFile {
        private List<FileAttachment.FileType> dataType;
        private List<String> url;

        public List<FileAttachment.FileType> getDataType() {
            return dataType;
        }

        public List<String> getUrl() {
            return url;
        }
    }

    private String messageID;
    private String body;
    private String label;
    private long serverTime;
    private long latestReplyTime;
    private int vote;
    private String extra;
    private UserInfo userInfo;
    private MessageFile file;

    public String getMessageID() {
        return messageID;
    }

    public String getBody() {
        return body;
    }

    public String getLabel() {
        return label;
    }

    public long getServerTime() {
        return serverTime;
    }

    public long getLatestReplyTime() {
        return latestReplyTime;
    }

    public int getVote() {
        return vote;
    }

    /**
     * JSON text with the sender's deviceModel, buildVersion, verName and resolution.
     */
    public String getExtra() {
        return extra;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public MessageFile getFile() {
        return file;
    }
}
