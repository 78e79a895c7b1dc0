/*
 * Holds three string fields of a pushed message's extra data, its push type, task id and push
 * timestamp. They have plain getters and setters, no checks, and all start as null. The timestamp
 * stays a string and is not parsed here.
 */
package com.meizu.cloud.pushsdk.notification;

/**
 * The control and statistics fields of a pushed message (its "ext" JSON).
 */
public class NotifyExtra {
    private String pushType;
    private String taskId;
    private String pushTimestamp;

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getPushTimestamp() {
        return pushTimestamp;
    }

    public void setPushTimestamp(String pushTimestamp) {
        this.pushTimestamp = pushTimestamp;
    }
}
