package com.lenovo.RPSFeedback.sdk.model.local;

import java.io.File;

/**
 * One file sent with a message.
 */
public class FileAttachment {

    public enum FileType {
        PIC, LOG
    }

    /** Largest file the server takes: 30 MB. */
    private static final long MAX_LENGTH = 30L * 1024 * 1024;

    private String filePath;
    private FileType type;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public FileType getType() {
        return type;
    }

    public void setType(FileType type) {
        this.type = type;
    }

    public boolean exists() {
        return filePath != null && new File(filePath).isFile();
    }

    /**
     * True when the file is within the size limit.
     */
    public boolean isLengthLimit() {
        return new File(filePath).length() <= MAX_LENGTH;
    }
}
