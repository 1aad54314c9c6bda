/*
 * Plain holder of a URL, a long task id and an int id, filled and read only through its setters
 * and getters, with no parsing or other logic.
 */
package com.quavovo.hsing.model;

public class ActiveCarsItem{
    private String url;
    private long taskId;
    private int id;

    public int getId() {
        return id;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getUrl() {
        return url;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
