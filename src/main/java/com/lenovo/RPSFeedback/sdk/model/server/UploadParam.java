package com.lenovo.RPSFeedback.sdk.model.server;

import com.lenovo.RPSFeedback.sdk.config.local.LocalConfigManager;
import com.lenovo.RPSFeedback.sdk.model.local.UserInfo;
import com.lenovo.RPSFeedback.sdk.util.JsonUtil;

/**
 * Descriptor of one upload, sent as the "UploadParam" part: the message, its content parts and the
 * user who sends it.
 */
public class UploadParam {

    /**
     * messageID names this upload; parentMessageID is the topic a reply or attachment belongs to.
     * dataType and localFileName are comma lists paired by index with the content parts.
     */
    public static class MsgInfo {
        private String messageID;
        private String parentMessageID;
        private String dataType = "";
        private String localFileName = "";

        public String getMessageID() {
            return messageID;
        }

        public void setMessageID(String messageID) {
            this.messageID = messageID;
        }

        public void setParentMessageID(String parentMessageID) {
            this.parentMessageID = parentMessageID;
        }

        public String getDataType() {
            return dataType;
        }

        public String getLocalFileName() {
            return localFileName;
        }

        /**
         * Appends one content part.
         */
        public void addContent(String type, String fileName) {
            dataType = dataType.length() == 0 ? type : dataType + "," + type;
            localFileName = localFileName.length() == 0 ? fileName : localFileName + "," + fileName;
        }
    }

    private MsgInfo msgInfo = new MsgInfo();
    private UserInfo userInfo;

    public UploadParam(LocalConfigManager localCfgMgr) {
        userInfo = localCfgMgr.getUserInfo();
    }

    public MsgInfo getMsgInfo() {
        return msgInfo;
    }

    public String toJsonString() {
        return JsonUtil.toJson(this);
    }
}
