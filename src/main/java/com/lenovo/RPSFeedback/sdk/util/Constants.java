package com.lenovo.RPSFeedback.sdk.util;

/**
 * Constants of the SDK.
 */
public class Constants {

    public static class Task {
        public enum TaskType {
            TASK_TYPE_MSG_SEND, TASK_TYPE_MSG_QUERY, TASK_TYPE_MSG_VOTE
        }
    }

    public static class MsgConstants {
        /**
         * Kind of one content part of an upload: the message text, or an attached file.
         */
        public enum DataType {
            MSG, PIC, LOG
        }
    }
}
